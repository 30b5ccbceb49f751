/*
 * Opens a 24-hour time picker set to the hour and minute of the millisecond timestamp given to
 * newInstance. When the user sets a time, it sends the chosen hour and minute as a dialog result
 * and closes.
 */
package com.velrito.ui.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.velrito.BaseDialogFragment;

import java.util.Calendar;

public class TimeChangeDialog extends BaseDialogFragment implements
		TimePickerDialog.OnTimeSetListener {

    public static TimeChangeDialog newInstance(final long pTime) {
        TimeChangeDialog lFragment = new TimeChangeDialog();

        Bundle lArg = new Bundle();
        lArg.putLong(KEY_TIME, pTime);
        lFragment.setArguments(lArg);

        return lFragment;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle lArg = getArguments();
        Calendar lCalend = Calendar.getInstance();
        // The timestamp is split in the device's default time zone, so the same millis can show a
        // different hour on another device.
        lCalend.setTimeInMillis( lArg.getLong(KEY_TIME) );

		TimePickerDialog res = new TimePickerDialog(getActivity(), this, lCalend.get(Calendar.HOUR_OF_DAY),
				lCalend.get(Calendar.MINUTE), true);
		return res;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Bundle lRet = new Bundle();
        lRet.putInt(KEY_REZ_HOUR, hourOfDay);
        lRet.putInt(KEY_REZ_MINUTE, minute);
        sendMessage(DIALOG_RESULT, lRet);
        dismissAllowingStateLoss();
	}

    private static final String KEY_TIME = "KEY_TIME";

    public static final String KEY_REZ_HOUR = "REZ_HOUR";
    public static final String KEY_REZ_MINUTE = "REZ_MINUTE";
}
