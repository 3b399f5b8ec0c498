/*
 * Builds a dialog fragment that keeps its start date in its arguments bundle, and for the
 * date-and-time form also the start time and the button texts. onCreateDialog rebuilds the
 * platform pickers from that bundle. OK formats the pickers' values as zero-padded text, with the
 * month shifted from 0 based to 1 based and the time in 24-hour form. Cancel sends "" to the
 * listener, and both buttons always report picker id 0.
 */
package simonvt.net.holopicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Stand-in for a date / date-time picker dialog library that no registry serves: a dialog with
 * the platform's DatePicker (and TimePicker for date and time). OK reports the picked value as
 * "yyyy/MM/dd" or "yyyy/MM/dd/HH/mm" to the listener; cancel reports "".
 */
public class PickerDialog extends DialogFragment {
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String WITH_TIME = "withTime";
    private static final String OK = "ok";
    private static final String CANCEL = "cancel";

    private OnPickListener listener;
    private DatePicker datePicker;
    private TimePicker timePicker;

    public PickerDialog() {
    }

    /** A date picker starting at year, month (0 based), day. */
    public static PickerDialog newDatePicker(int year, int month, int day) {
        Bundle args = new Bundle();
        args.putInt(YEAR, year);
        args.putInt(MONTH, month);
        args.putInt(DAY, day);
        PickerDialog picker = new PickerDialog();
        picker.setArguments(args);
        return picker;
    }

    /** A date and time picker with these button texts, starting at the given date (month 0 based) and time. */
    public static PickerDialog newDateTimePicker(String ok, String cancel, int year, int month, int day, int hour, int minute) {
        PickerDialog picker = newDatePicker(year, month, day);
        Bundle args = picker.getArguments();
        args.putBoolean(WITH_TIME, true);
        args.putInt(HOUR, hour);
        args.putInt(MINUTE, minute);
        args.putString(OK, ok);
        args.putString(CANCEL, cancel);
        return picker;
    }

    /** Sets who is told the result. */
    public void setOnPickListener(OnPickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        datePicker = new DatePicker(context);
        datePicker.setCalendarViewShown(false);
        datePicker.updateDate(args.getInt(YEAR), args.getInt(MONTH), args.getInt(DAY));
        layout.addView(datePicker);

        if (args.getBoolean(WITH_TIME)) {
            timePicker = new TimePicker(context);
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(args.getInt(HOUR));
            timePicker.setCurrentMinute(args.getInt(MINUTE));
            layout.addView(timePicker);
        }

        String ok = args.getString(OK);
        String cancel = args.getString(CANCEL);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(ok != null ? ok : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(which, pickedValue());
                    }
                })
                .setNegativeButton(cancel != null ? cancel : getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(which, "");
                    }
                })
                .create();
    }

    private String pickedValue() {
        datePicker.clearFocus();
        String value = String.format(Locale.US, "%04d/%02d/%02d",
                datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
        if (timePicker != null) {
            timePicker.clearFocus();
            value += String.format(Locale.US, "/%02d/%02d",
                    timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
        return value;
    }

    private void report(int which, String value) {
        if (listener != null) {
            listener.onPick(0, which, value);
        }
    }
}
