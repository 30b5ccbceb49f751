/*
 * Builds a yes/no alert from four strings that newInstance stores in the argument bundle, so they
 * survive the fragment being recreated. onCreateDialog reads them back with empty-string fallbacks
 * and routes both buttons to onClick, which dismisses the dialog in either case.
 */
package com.velrito.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.velrito.BaseDialogFragment;
import com.velrito.R;

/**
 * Yes/no confirmation dialog; only the positive button reports back to the target, with
 * DIALOG_RESULT and no bundle.
 */
public class ConfirmDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
	private static final String KEY_TITLE = "TITLE";
	private static final String KEY_MESSAGE = "MESSAGE";
	private static final String KEY_BTN_OK = "BTN_OK";
	private static final String KEY_BTN_CANC = "BTN_CANC";

	public static ConfirmDialogFragment newInstance(final String title , final String message , final String btnOk , final String btnCanc) {
		ConfirmDialogFragment rez = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putString(KEY_TITLE, title);
		args.putString(KEY_MESSAGE, message);
		args.putString(KEY_BTN_OK, btnOk);
		args.putString(KEY_BTN_CANC, btnCanc);
		rez.setArguments(args);
		return rez;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();
		// Empty strings are used only when a key is absent. A key stored with a null value, as
		// newInstance does for a null argument, still yields null.
		String title = "" , message = "" , btn_ok = "" , btn_cancel = "";
		if (b != null) {
			title = b.containsKey(KEY_TITLE) ? b.getString(KEY_TITLE) : title ;
			message = b.containsKey(KEY_MESSAGE) ? b.getString(KEY_MESSAGE) : message ;
			btn_ok = b.containsKey(KEY_BTN_OK) ? b.getString(KEY_BTN_OK) : btn_ok;
			btn_cancel = b.containsKey(KEY_BTN_CANC) ? b.getString(KEY_BTN_CANC) : btn_cancel;
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(btn_ok, this)
				.setNegativeButton(btn_cancel , this)
				.setIcon(getResources().getDrawable(R.drawable.warning))
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Without a fragment manager the click is only logged: nothing is sent and the dialog is
		// not dismissed.
		if(getFragmentManager() == null){
			Log.e("DROIDFLEETRIWLOGTAG" , getClass().getSimpleName() + "::onClick: BADSTATE");
			return;
		}
		switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				sendMessage(DIALOG_RESULT , null);
				// dismissAllowingStateLoss lets the dialog close even if the host's state has
				// already been saved, where a plain dismiss would throw.
				dismissAllowingStateLoss();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// Cancel sends nothing; the target learns only from the absence of DIALOG_RESULT.
				dismissAllowingStateLoss();
				break;
		}
	}
}
