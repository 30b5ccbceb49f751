/*
 * Edits a password in a text field with a show-password checkbox. The argument bundle is the live
 * store: afterTextChanged writes the text and onCheckedChanged writes the checkbox state, so both
 * survive recreation. OK returns the stored text under REZ_PSW rather than reading the field.
 */
package com.velrito.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.velrito.BaseDialogFragment;
import com.velrito.R;

public class PswChangeDialog extends BaseDialogFragment implements CompoundButton.OnCheckedChangeListener,  DialogInterface.OnClickListener , TextWatcher {
	private final static String KEY_SHOW = "KEY_SHOW";
	private final static String KEY_PSW = "KEY_PSW";
	
	private EditText mText;
	private CheckBox mCheck;
	
	public static final String REZ_PSW = "REZ_PSW";
	
	public static PswChangeDialog newInstance(final String pass){
		PswChangeDialog rez = new PswChangeDialog();
		Bundle b = new Bundle();
		b.putString(KEY_PSW, pass);
		b.putBoolean(KEY_SHOW, false);
		rez.setArguments(b);
		return rez;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();
		// A missing or null password starts the field empty.
		String p = b.getString(KEY_PSW);
		if(p == null)p = "";
		View layout = getActivity().getLayoutInflater().inflate(R.layout.text_change_dialog, null, false);
		mText = (EditText)layout.findViewById(R.id.textField);
		mCheck = (CheckBox)layout.findViewById(R.id.showBox);
		mCheck.setOnCheckedChangeListener(this);
		mCheck.setText(R.string.show_password);
		mText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mText.addTextChangedListener(this);
		// Listeners are attached first, so restoring a checked state switches the field to plain
		// text, and setText below also writes the text back into the arguments.
		mCheck.setChecked(b.getBoolean(KEY_SHOW));
		mText.setText(p);
		layout.setBackgroundColor(Color.WHITE);
		final Dialog rez =  new AlertDialog.Builder(getActivity())
		.setTitle(R.string.change_password)
		.setView(layout)
		.setPositiveButton(R.string.ok_H , this)
		.setNegativeButton(R.string.cancel, this)
		.create();
		return rez;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Unchecked masks the text as a password; checked shows it as plain text.
		if(!isChecked){
			mText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}else {
			mText.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		getArguments().putBoolean(KEY_SHOW, isChecked);
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		final Bundle _b = getArguments();
		switch (which){
		case DialogInterface.BUTTON_POSITIVE:
			final Bundle out = new Bundle();
			String s = _b.getString(KEY_PSW);
			// Never sends null: a missing value becomes an empty string.
			if(s == null)s = "";
			out.putString(REZ_PSW, s);
			sendMessage(DIALOG_RESULT ,out);
			dismissAllowingStateLoss();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// Cancel sends nothing, and the edits stay only in this fragment's arguments.
			dismissAllowingStateLoss();
			break;
		}
	}
	@Override
	public void afterTextChanged(Editable arg0) {
		// Runs on every edit, including the initial setText, keeping the bundle equal to the
		// field.
		getArguments().putString(KEY_PSW, arg0.toString());
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
