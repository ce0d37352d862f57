/*
 * Adapts a cursor of regions for a spinner, showing each row's name column and storing its code
 * column as the text view's tag. The closed view and the drop-down rows use separate layouts but
 * are bound by the same bindView. The region type defaults to COUNTRY and can be set by a
 * constructor or the setter; name and code come from the same columns for either type.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.welleren.android.client3.R;

public class RegionCursorAdapter extends CursorAdapter {
    public enum RegionType {
        STATE, COUNTRY
    }

    private final LayoutInflater inflater;

    private RegionType regionType;

    /**
     * Views are inflated from the context passed here, not the one later given to newView.
     */
    public RegionCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setRegionType(RegionType.COUNTRY);
    }

    private String readName(Cursor cursor) {
        if (getRegionType() == RegionType.COUNTRY) {

        }
        // The cursor must have a "name" column; getColumnIndex gives -1 when it doesn't.
        return cursor.getString(
                cursor.getColumnIndex("name"));
    }

    private String readCode(Cursor cursor) {
        if (getRegionType() == RegionType.COUNTRY) {

        }
        return cursor.getString(
                cursor.getColumnIndex("code"));
    }

    public RegionCursorAdapter(Context context, Cursor c, int flags,
                               RegionType regionType) {
        this(context, c, flags);
        setRegionType(regionType);
    }

    public RegionType getRegionType() {
        return regionType;
    }

    public void setRegionType(RegionType regionType) {
        this.regionType = regionType;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Both layouts need a TextView with id android.R.id.text1, since this method binds either.
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        String code = readCode(cursor);
        textView.setText(readName(cursor));
        // The code rides along as the tag, so a selected view yields the code while it shows the
        // name.
        textView.setTag(code);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.setting_spinner_item_dropdown, parent, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.setting_spinner_item, parent, false);
    }
}
