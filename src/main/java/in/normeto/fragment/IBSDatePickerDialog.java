/*
 * Adds nothing to DatePickerDialog; the constructor forwards the context, the listener and the
 * starting date unchanged.
 */
package in.normeto.fragment;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The date picker dialog that DatePickerFragment shows. The fragment sets its buttons and date
 * bounds; the picked date goes to the given listener.
 */
public class IBSDatePickerDialog extends DatePickerDialog {

    /**
     * month is 0-based, following Calendar.
     */
    public IBSDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
            int dayOfMonth) {
        // For example, monthOfYear 0 with dayOfMonth 31 starts the picker on 31 January.
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

}
