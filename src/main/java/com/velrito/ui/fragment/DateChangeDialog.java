package com.velrito.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.velrito.BaseDialogFragment;

import java.util.Calendar;

/**
 * Date picker that starts at a given time and returns the chosen year, month and day.
 */
public class DateChangeDialog extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {
	/**
	 * время, которое необходимо изменить.
	 * Используется как начальное значение
	 */
	private static final String KEY_TIME = "TIME";
	/*ключи результирующего бандла*/
	public static final String KEY_REZ_YEAR = "REZ_YEAR";
	/**
	 * Month is zero-based as given by DatePicker, so January is 0.
	 */
	public static final String KEY_REZ_MONTH = "REZ_MONTH";
	public static final String KEY_REZ_DAY = "REZ_DAY";

	public static DateChangeDialog newInstance(final long time){
		DateChangeDialog rez = new DateChangeDialog();
		Bundle b = new Bundle();
		b.putLong(KEY_TIME, time);
		rez.setArguments(b);
		return rez;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Calendar calendar = Calendar.getInstance();
		// No null check here, so the dialog must be made through newInstance.
		calendar.setTimeInMillis(args.getLong(KEY_TIME));
        // Use the given time as the default date in the picker
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity() , this, year, month, day);
	}
	@Override
	public void onDateSet(DatePicker view ,int year, int monthOfYear,
			int dayOfMonth) {
		Bundle b = new Bundle();
		b.putInt(KEY_REZ_YEAR, year);
		b.putInt(KEY_REZ_MONTH, monthOfYear);
		b.putInt(KEY_REZ_DAY, dayOfMonth);
		// DIALOG_RESULT carries a bundle keyed by the REZ_ constants; time of day is not
		// included.
		sendMessage(DIALOG_RESULT , b);
		dismissAllowingStateLoss();
	}
}
