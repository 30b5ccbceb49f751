/*
 * Shows an information alert with one OK button and no icon. newInstance stores the title and
 * message in the argument bundle, onCreateDialog reads them back with empty-string fallbacks, and
 * OK reports to the target before closing.
 */
package com.velrito.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velrito.BaseDialogFragment;
import com.velrito.R;

public class InfoDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {
	private static final String KEY_TITLE = "TITLE";
	private static final String KEY_MESSAGE = "MESSAGE";

	public static InfoDialog newInstance(final String title , final String message) {
		InfoDialog rez = new InfoDialog();
		Bundle args = new Bundle();
		args.putString(KEY_TITLE, title);
		args.putString(KEY_MESSAGE, message);
		rez.setArguments(args);
		return rez;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();
		// Only an absent bundle or key gives empty text; a stored null stays null.
		String title = "" , message="";
		if (b != null) {
			title = b.containsKey(KEY_TITLE) ? b.getString(KEY_TITLE) : title ;
			message = b.containsKey(KEY_MESSAGE) ? b.getString(KEY_MESSAGE) : message ;
		}
		return new AlertDialog.Builder(getActivity())
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.ok_H, this)
		.setCancelable(false)
		.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// OK always reports DIALOG_RESULT with no data.
		sendMessage(DIALOG_RESULT , null);
		// Dismissal allows state loss, so a click after the host saved its state does not throw.
		dismissAllowingStateLoss();
	}
}
