/*
 * Shows a TimePickerDialog that opens at the current time and uses the device's 12 or 24 hour
 * setting. The fragment is the dialog's OnTimeSetListener and forwards the picked time to the
 * public listener field, which the caller sets after creating the fragment.
 */
package in.normeto.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker dialog that reports the chosen time to listener.
 */
public class TimePickerFragment extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener {

    /**
     * hourOfDay is 0-23, whatever clock the picker shows.
     */
    public interface TimePickerTaskDone {
        public void updateTime(int hourOfDay, int minute);
    }

    /**
     * Must be set before a time is picked.
     */
    public TimePickerTaskDone listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default time in the picker
        final Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY runs from 0 to 23, the form TimePickerDialog takes whichever clock it
        // displays, so 3 pm starts the picker at 15.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create the picker dialog with the device's 12 or 24 hour clock and return it
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));

        // A null listener makes Cancel just dismiss the dialog.
        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);

        return timePickerDialog;
    }

    /**
     * The dialog calls this once a time is set.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Pass the picked time to the listener
        listener.updateTime(hourOfDay, minute);
    }

}
