/*
 * Base list adapter for spinners and auto-complete fields that filters its items by word prefix
 * and leaves each row's binding to a subclass's bindView. getView and getDropDownView inflate a
 * row from the main or drop-down layout, or reuse one, and pass it with its item to bindView.
 * getFilter hands out a single ItemFilter. On its first run the filter copies the current items
 * into originalValues, and later runs filter that copy. publishResults swaps the shown items for
 * the result and notifies observers, and the lock guards each copy taken from the item lists.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {

    private List<T> items;
    private LayoutInflater inflater;
    private Context context;
    private int resource;
    private int textViewResourceId;
    private int dropDownResource;
    private final Object lock = new Object();
    /**
     * Snapshot taken on the first filtering; later filters start from it, so the full list comes
     * back when the prefix is cleared.
     */
    private ArrayList<T> originalValues;
    private ItemFilter filter;
    private boolean dataChanged;

    protected abstract void bindView(View view, T item, boolean isDropdown);

    public FilterableArrayAdapter(Context context, int resource, List<T> list) {

        // Both constructors pass 0 as the text view id, so createViewFromResource casts the whole
        // row to TextView.
        this.textViewResourceId = 0;
        this.dataChanged = true;

        init(context, resource, 0, list);
    }

    public FilterableArrayAdapter(Context context, int resource, T[] items) {

        this.textViewResourceId = 0;
        this.dataChanged = true;

        // Arrays.asList wraps the array without copying, so items follows later writes to the
        // array's elements and cannot grow or shrink.
        init(context, resource, 0, Arrays.asList(items));
    }

    private View createViewFromResource(int position, View view, ViewGroup parent, int resource,
            boolean isDropdown) {

        View curView;
        // A null view means no recycled row is available, so a new one is inflated from the layout
        // passed in.
        if (view == null) {
            curView = this.inflater.inflate(resource, parent, false);
        } else {
            curView = view;
        }

        TextView textView;

        try {
            // A row root that is not a TextView fails the cast; the ClassCastException is logged
            // and rethrown as IllegalStateException.
            if (this.textViewResourceId == 0) {
                textView = (TextView) curView;
            } else {
                textView = (TextView) curView.findViewById(this.textViewResourceId);
            }
        } catch (ClassCastException e) {
            AppLog.error("ArrayAdapter", new Object[]{
                    "You must supply a resource ID for a TextView"
            });
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        this.bindView(curView, this.getItem(position), isDropdown);
        return curView;
    }

    private void init(Context context, int resource, int textViewResourceId, List<T> list) {

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The drop-down layout equals the main layout until setDropDownViewResource replaces it.
        this.dropDownResource = resource;
        this.resource = resource;
        this.items = list;
        this.textViewResourceId = textViewResourceId;
    }

    public void setDropDownViewResource(int resource) {
        this.dropDownResource = resource;
    }

    public int getCount() {
        return this.items.size();
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return this.createViewFromResource(position, convertView, parent, this.dropDownResource,
                true);
    }

    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new ItemFilter();
        }

        return this.filter;
    }

    public T getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Ids are positions, so an item's id changes when filtering reorders or shortens the list.
     */
    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return this.createViewFromResource(position, convertView, parent, this.resource, false);
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        this.dataChanged = true;
    }

    private class ItemFilter extends Filter {

        /**
         * Filter runs this off the UI thread. Matching is case-insensitive on each item's
         * toString: prefix "ne" keeps "Network One" through the whole-text check and "BBC News"
         * through its word "news", but drops "Channel".
         */
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            if (FilterableArrayAdapter.this.originalValues == null) {
                synchronized (FilterableArrayAdapter.this.lock) {
                    FilterableArrayAdapter.this.originalValues = new ArrayList(
                            FilterableArrayAdapter.this.items);
                }
            }

            // A null or empty prefix returns a copy of the whole snapshot.
            if (prefix != null && prefix.length() != 0) {

                String prefixString = prefix.toString().toLowerCase();
                ArrayList values;

                synchronized (FilterableArrayAdapter.this.lock) {
                    values = new ArrayList(FilterableArrayAdapter.this.originalValues);
                }

                int count = values.size();
                ArrayList<T> newValues = new ArrayList();

                for (int i = 0; i < count; ++i) {

                    T value = (T) values.get(i);
                    String valueText = value.toString().toLowerCase();

                    // match either the whole text or the start of any word in it
                    if (!valueText.startsWith(prefixString)) {
                        // Words are split on single spaces only, so "e-news" stays one word and
                        // does not match "ne".
                        String[] words = valueText.split(" ");

                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    } else {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            } else {
                ArrayList values;
                synchronized (FilterableArrayAdapter.this.lock) {
                    values = new ArrayList(FilterableArrayAdapter.this.originalValues);
                }

                results.values = values;
                results.count = values.size();
            }

            return results;
        }

        protected void publishResults(CharSequence constraint,
                FilterResults results) {

            // Runs on the UI thread. An empty result calls notifyDataSetInvalidated instead of
            // notifyDataSetChanged.
            FilterableArrayAdapter.this.items = (List) results.values;
            if (results.count > 0) {
                FilterableArrayAdapter.this.notifyDataSetChanged();
            } else {
                FilterableArrayAdapter.this.notifyDataSetInvalidated();
            }

        }
    }
}
