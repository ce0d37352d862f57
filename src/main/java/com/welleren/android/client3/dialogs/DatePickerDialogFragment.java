/*
 * Shows the platform date picker, starting at a stored date or at the current time, and reports
 * the chosen day to whichever host implements DateSetListener. The arguments set in newInstance
 * are read back in onCreateDialog, and onDateSet turns the picked year, month and day into epoch
 * milliseconds.
 */
package com.welleren.android.client3.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;

import java.util.Date;

public class DatePickerDialogFragment extends BaseDialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    public static DatePickerDialogFragment newInstance(boolean arg_show_day, long arg_date) {
        DatePickerDialogFragment f = new DatePickerDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("arg_show_day", arg_show_day);
        // A date of zero or less is left out, so onCreateDialog falls back to the current time.
        if (arg_date > 0) {
            args.putLong("arg_date", arg_date);
        }
        f.setArguments(args);
        return f;
    }

    // Hides the platform picker's internal day view, looked up by its system id
    private void hideDayField(DatePickerDialog d) {
        // Any failure, such as the id not resolving and the lookup giving null, is swallowed, and
        // the day field then stays visible.
        try {
            DatePicker datePicker = d.getDatePicker();

            Resources system = Resources.getSystem();
            int dayId = system.getIdentifier("day", "id", "android");
            View dayPickerView = datePicker.findViewById(dayId);
            dayPickerView.setVisibility(View.GONE);
        } catch(Throwable t) {
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        Bundle args = getArguments();

        Date dateToShow = new Date(args.containsKey("arg_date") ? args.getLong("arg_date") : System.currentTimeMillis());
        // Date.getYear() counts from 1900, so 1900 is added here and taken off again in onDateSet;
        // months are zero-based in both APIs and pass through as they are.
        android.app.DatePickerDialog d = new android.app.DatePickerDialog(
                activity,
                this,
                dateToShow.getYear() + 1900,
                dateToShow.getMonth(),
                dateToShow.getDate());

        // Past days cannot be picked; the one-second margin keeps the current moment itself within
        // range.
        d.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

        if (args.getBoolean("arg_show_day", false)) {
            hideDayField(d);
        }
        return d;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        DateSetListener dateSetListener = findCallback(DateSetListener.class);
        if (dateSetListener != null) {
            // The deprecated constructor builds local midnight of the picked day, so the reported
            // milliseconds depend on the device time zone.
            Date dd = new Date((year - 1900), month, day);
            dateSetListener.onDateSelected(this, dd.getTime());
        }
    }

    public interface DateSetListener {
        public void onDateSelected(DatePickerDialogFragment dialog, long dateMs);
    }
}
