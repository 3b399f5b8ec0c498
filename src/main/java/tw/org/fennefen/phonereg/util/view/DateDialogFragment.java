/*
 * Dialog fragment that lists the dates of one week and reports a tap on an open date to the host
 * Activity. newInstance stores the date strings and the week index as fragment arguments.
 * onCreateDialog reads them and takes that week's slot list from the host M03_I16_Reg_Register.
 * The list row position indexes both dates and slots, so dates[i] and slots.get(i) must describe
 * the same day. onAttach takes the selection listener from the same host.
 */
package tw.org.fennefen.phonereg.util.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import tw.org.fennefen.phonereg.M03_I16_Reg_Register;
import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.model.ScheduleSlot;
import tw.org.fennefen.phonereg.util.callback.IntCallback;

public class DateDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private String[] dates;
    private ListView dateList;
    private IntCallback dateSelectListener;
    /**
     * Argument bundle keys shared by newInstance and onCreateDialog.
     */
    private static String KEY_DATES = "Dates";
    private static String KEY_WEEK_INDEX = "WeekIndex";
    private int weekIndex = 0;


    /**
     * Passing values as arguments rather than fields keeps them across fragment recreation, since
     * onCreateDialog reads them back from getArguments.
     */
    public static DateDialogFragment newInstance(String[] aryDates, int index) {
        DateDialogFragment df = new DateDialogFragment();
        Bundle arg = new Bundle();
        arg.putStringArray(KEY_DATES, aryDates);
        arg.putInt(KEY_WEEK_INDEX, index);
        df.setArguments(arg);
        return df;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            //指稱日期切換的選擇
            if (activity instanceof M03_I16_Reg_Register) {
                // Under any other host the listener stays null, and taps on open dates then do
                // nothing.
                this.dateSelectListener = ((M03_I16_Reg_Register) activity).pickerListener;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("tag", activity.toString() + " must implemenet MyDateListener");
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button carries the cancel label and only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.SelectRegDate)
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View content = inflater.inflate(R.layout.dialog_fragment, null, false);

        dateList = (ListView) content.findViewById(R.id.list);
        dates = getArguments().getStringArray(KEY_DATES);
        weekIndex = getArguments().getInt(KEY_WEEK_INDEX);
        // Casts the host without a check, so this dialog only works inside M03_I16_Reg_Register,
        // and weekIndex must be a valid index into that host's list.
        final List<ScheduleSlot> slots = ((M03_I16_Reg_Register) getActivity()).GetGridHisRegRoomNoticesList.get(weekIndex).slots;
        // If either list is null, no adapter is set, and the dialog shows an empty list.
        if (slots != null && dates != null) {
            ArrayAdapter<String> dateAdapter = new ArrayAdapter<>(getActivity(), R.layout.layout_date, dates);
            dateList.setAdapter(dateAdapter);
            dateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // A slot is closed when registerFlag is "N", fullFlag is "Y", availableFlag is
                    // "N", appointmentClinic is true, or status is "3"; any one is enough. For
                    // example, fullFlag "Y" shows the toast even if every other flag is open.
                    // registerFlag and fullFlag are dereferenced, so they must be non-null.
                    if (slots.get(position).registerFlag.equals("N") || slots.get(position).fullFlag.equals("Y") || "N".equals(slots.get(position).availableFlag) || slots.get(position).appointmentClinic || "3".equals(slots.get(position).status)) {
                        Toast.makeText(getActivity(), "close", Toast.LENGTH_SHORT).show();
                    } else {
                        // The reported value is the list position, which is also the slot index;
                        // the dialog is not dismissed here.
                        if (dateSelectListener != null)
                            dateSelectListener.onSelected(position);
                    }
                }
            });
        }

        builder.setView(content);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Dismisses on any item click delivered to the fragment itself as a listener.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        dismiss();
    }

}
