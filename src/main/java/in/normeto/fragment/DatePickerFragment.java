package in.normeto.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog that reports the chosen date to listener.
 */
public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    /**
     * month is 0-based, following Calendar.
     */
    public interface DatePickerTaskDone {
        public void updateDate(int year, int month, int day);
    }

    /**
     * This is static, so every instance shares it. Once it is true, no later pick reaches any
     * listener, and this class never resets it.
     */
    public static boolean dateShown = false;

    /**
     * Must be set before a date is picked.
     */
    public DatePickerTaskDone listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        Boolean arePastDatesAllowed = false;
        // If "pastDates" is missing the value is false, so only today and later dates can be
        // picked. getArguments() must not be null.
        arePastDatesAllowed = bundle.getBoolean("pastDates");
        
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create the picker dialog and return it
        IBSDatePickerDialog datePickerDialog = new IBSDatePickerDialog(getActivity(), this, year, month,
                day);
       
        // A null listener makes Cancel just dismiss the dialog.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);

        // Allow only future dates, or only past dates when requested
        Date date = new Date();
        if (!arePastDatesAllowed) {
            // The bound sits two seconds before now, so today stays inside the allowed range.
            datePickerDialog.getDatePicker().setMinDate(date.getTime() - 2000);
        } else {
            datePickerDialog.getDatePicker().setMaxDate(date.getTime() - 2000);
        }
        
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Pass the picked date to the listener only once
        if(!dateShown){
            listener.updateDate(year, month, day);
            dateShown=true;
        }

    }

}
