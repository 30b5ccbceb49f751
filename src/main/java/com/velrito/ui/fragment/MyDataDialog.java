/*
 * Keeps the begin and end times in the argument bundle, shows each as a date and a time, and
 * enables OK only while begin is strictly before end. The four change buttons send commands so the
 * target can open a picker and then write the new values back through updateTime. updateTime
 * refreshes the views once they exist, and OK checks the range again before returning both times.
 */
package com.velrito.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrito.BaseDialogFragment;
import com.velrito.R;
import com.velrito.struct.MyDate;

/**
 * Picks a begin and end time; editing each part is handed to the target through DIALOG_COMMAND.
 */
public class MyDataDialog extends BaseDialogFragment implements View.OnClickListener , DialogInterface.OnClickListener {

	/**
	 * Command codes are sent under the REZ_COMMAND key together with REZ_DATE_INDEX, which is 0
	 * for the begin time and 1 for the end time.
	 */
	public static final int COMMAND_TIME_DIALOG = 216;
	public static final int COMMAND_DATE_DIALOG = 217;
	/**
	 * бандл с 2-мя long значением
	 */
	private static final String KEY_BEG = "BEG_TIME";
	private static final String KEY_END = "END_TIME";
	/*ключи результирующего бандла*/
	public static final String REZ_BEG = "REZ_BEG";
	public static final String REZ_END = "REZ_END";
	public static final String REZ_DATE_INDEX = "REZ_DATE_INDEX";
	
	private TextView mTime1 , mTime2 , mDate1 , mDate2; 
	/**
	 * Set once onCreateDialog has found the text views. Until then updateTime only stores the
	 * values, since refresh would dereference null views.
	 */
	private boolean mInit = false;
	
	public static MyDataDialog newInstance(final long time1 , final long time2){
		MyDataDialog rez = new MyDataDialog();
		Bundle b = new Bundle();
		b.putLong(KEY_BEG, time1);
		b.putLong(KEY_END, time2);
		rez.setArguments(b);
		return rez;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View layout = getActivity().getLayoutInflater().inflate(R.layout.date_range_dialog, null, false);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.date_dialog_title)
		.setView(layout)
		.setPositiveButton(R.string.ok_H , this)
		.setNegativeButton(R.string.cancel, this);
		
		mDate1 = (TextView)layout.findViewById(R.id.datatext1);
		mDate2 = (TextView)layout.findViewById(R.id.datatext2);
		mTime1 = (TextView)layout.findViewById(R.id.timetext1);
		mTime2 = (TextView)layout.findViewById(R.id.timetext2);
		((Button)layout.findViewById(R.id.time1changebutton)).setOnClickListener(this);
		((Button)layout.findViewById(R.id.time2changebutton)).setOnClickListener(this);
		((Button)layout.findViewById(R.id.data1changebutton)).setOnClickListener(this);
		((Button)layout.findViewById(R.id.data2changebutton)).setOnClickListener(this);
		mInit = true;
		// getDialog is still null during onCreateDialog, so this call fills the texts but leaves
		// the OK button alone; the refresh in onStart handles it.
		refresh();
		return b.create();
	}
	public void updateTime(final long b , final long e){
		Bundle args = getArguments();
		if(args == null){
			args = new Bundle();
			setArguments(args);
		}
		args.putLong(KEY_BEG, b);
		args.putLong(KEY_END, e);
		if(mInit)refresh();
	}
	@Override
	public void onStart() {
		super.onStart();
		// super.onStart shows the dialog, so the OK button exists by now and can be enabled or
		// disabled.
		refresh();
	}
	private void refresh(){
		final Bundle b = getArguments();
		// A missing key reads as 0.
		final long t1 = b.getLong(KEY_BEG);
		final long t2 = b.getLong(KEY_END);
    	MyDate date = new MyDate(t1);
		mDate1.setText(date.getshortDate());
		mTime1.setText(date.getshortTime());
		date.setDate(t2);
		mDate2.setText(date.getshortDate());
		mTime2.setText(date.getshortTime());
		// Any failure while toggling the button is printed and ignored, so the texts stay updated.
		try{
			final AlertDialog mDialog = (AlertDialog)getDialog();
			if(mDialog != null){
				// The comparison is strict, so equal times, for example both 1,000 ms, disable OK.
				mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(t1<t2);
			}
		}catch (Exception e) { e.printStackTrace(); }
	}
	@Override
	public void onClick(View v) {
		Bundle out;
		// Each button sends the same command shape; only the command code and the 0/1 index
		// differ.
		switch(v.getId()){
		case R.id.time1changebutton:
			out = new Bundle();
			out.putInt("REZ_COMMAND", COMMAND_TIME_DIALOG);
			out.putInt(REZ_DATE_INDEX , 0);
			sendMessage(DIALOG_COMMAND , out);
			break;
		case R.id.time2changebutton:
			out = new Bundle();
			out.putInt("REZ_COMMAND", COMMAND_TIME_DIALOG);
			out.putInt(REZ_DATE_INDEX , 1);
			sendMessage(DIALOG_COMMAND , out);
			break;
		case R.id.data1changebutton:
			out = new Bundle();
			out.putInt("REZ_COMMAND", COMMAND_DATE_DIALOG);
			out.putInt(REZ_DATE_INDEX , 0);
			sendMessage(DIALOG_COMMAND , out);
			break;
		case R.id.data2changebutton:
			out = new Bundle();
			out.putInt("REZ_COMMAND", COMMAND_DATE_DIALOG);
			out.putInt(REZ_DATE_INDEX , 1);
			sendMessage(DIALOG_COMMAND , out);
			break;
        default:
            break;
		}
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		final Bundle b = getArguments();
		final long _beg = b.getLong(KEY_BEG);
		final long _end = b.getLong(KEY_END);
		final Bundle out = new Bundle();
		switch (which){
		case DialogInterface.BUTTON_POSITIVE:
			// Rechecked from the bundle, so equal or reversed times never reach the target as a
			// result.
			if(_beg < _end) {
				out.putLong(REZ_BEG, _beg);
				out.putLong(REZ_END, _end);
				sendMessage(DIALOG_RESULT , out);
				dismissAllowingStateLoss();
			}else {
				out.putString("REZ_TOAST_MES", getString(R.string.time_range_error));
				// COMMAND_TOAST with the toast text reports an invalid range; the dialog stays open.
				out.putInt("REZ_COMMAND", COMMAND_TOAST);
	        	sendMessage(DIALOG_COMMAND , out);
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			dismissAllowingStateLoss();
			break;
		}		
	}

}
