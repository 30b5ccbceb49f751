/*
 * Shows a multi-choice list in an AlertDialog built from the arguments set by newInstance, and
 * sends back which items are checked when the positive button is pressed. The checked array lives
 * in the fragment's arguments Bundle. Each tick writes back into it, so a rebuilt dialog and the
 * positive-button handler both see the latest values. The negative button dismisses without
 * sending anything.
 */
package com.velrito.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.velrito.BaseDialogFragment;
import com.velrito.R;

public class SelectListDialogFragment extends BaseDialogFragment implements
		DialogInterface.OnClickListener,
		DialogInterface.OnMultiChoiceClickListener {

    /**
     * Each tick indexes pChecked by item position, so pChecked should be at least as long as
     * pItems.
     */
    public static SelectListDialogFragment newInstance(final String pTitle, final String [] pItems,
                                            final boolean[] pChecked,
                                            final String pBtnOk, final String pBtnCanc) {
        SelectListDialogFragment lFragment = new SelectListDialogFragment();

        Bundle lArg = new Bundle();
        lArg.putString(KEY_TITLE, pTitle);
        lArg.putString(KEY_BTN_OK, pBtnOk);
        lArg.putString(KEY_BTN_CANC, pBtnCanc);
        lArg.putStringArray(KEY_VALUES, pItems);
        lArg.putBooleanArray(KEY_CHECKED, pChecked);
        lFragment.setArguments(lArg);

        return lFragment;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle      lArg = getArguments();
		String      lTitle = "";
		String      lBtnOK = "";
        String lBtnCanc = "";
		// These defaults cover keys missing from the arguments, which gives an empty list with
		// blank title and buttons.
		boolean []  lChecked = new boolean[0];
		String []   lValues = new String[0];

		if ( lArg != null ) {
			if ( lArg.containsKey(KEY_TITLE) ) {
                lTitle = lArg.getString(KEY_TITLE);
            }
            if ( lArg.containsKey(KEY_BTN_OK) ) {
                lBtnOK = lArg.getString(KEY_BTN_OK);
            }
            if ( lArg.containsKey(KEY_BTN_CANC) ) {
                lBtnCanc = lArg.getString(KEY_BTN_CANC);
            }
			if ( lArg.containsKey(KEY_VALUES) ) {
                lValues = lArg.getStringArray(KEY_VALUES);
            }
			if ( lArg.containsKey(KEY_CHECKED) ) {
                lChecked = lArg.getBooleanArray(KEY_CHECKED);
            }
		}

		// This object handles both item ticks and button presses, which arrive through the two
		// onClick overloads.
		return new AlertDialog.Builder(getActivity())
			.setTitle(lTitle)
			.setMultiChoiceItems(lValues, lChecked, this)
			.setPositiveButton(lBtnOK, this)
			.setNegativeButton(lBtnCanc, this)
			.setIcon(getResources().getDrawable(R.drawable.warning))
			.create();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no fragment manager the fragment is no longer attached, so the click is logged and
		// dropped instead of sending a result.
		if ( getFragmentManager() == null ) {
			Log.e("DROIDFLEETRIWLOGTAG", this.getClass().getSimpleName() + "::onClick: BADSTATE");
			return;
		}
		
		switch ( which ) {
			case DialogInterface.BUTTON_POSITIVE:
				// Reads the array the tick handler keeps current, not the initial one. For
				// example, with items A, B, C starting as {false, false, false}, ticking B sends
				// {false, true, false} under REZ_CHECKED.
				boolean[] lChecked = getArguments().getBooleanArray(KEY_CHECKED);
				Bundle lRez = new Bundle();
				lRez.putBooleanArray(REZ_CHECKED, lChecked);
				// DIALOG_RESULT is the same code the other dialogs here send; the receiver
				// tells them apart by which dialog it opened.
				sendMessage(DIALOG_RESULT, lRez);
				dismissAllowingStateLoss();
				break;
            case DialogInterface.BUTTON_NEGATIVE:
                dismissAllowingStateLoss();
                break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// Stores the changed flag back into the arguments so that onCreateDialog restores the
		// current ticks if the dialog is re-created.
		Bundle		lArg = getArguments();
		boolean[]	lChecked = lArg.getBooleanArray(KEY_CHECKED);
		lChecked[which] = isChecked;
		lArg.putBooleanArray(KEY_CHECKED, lChecked);
	}
	
	private static final String 	KEY_TITLE = "TITLE";
	private static final String 	KEY_BTN_OK = "BTN_OK";
    private static final String 	KEY_BTN_CANC = "BTN_CANC";

	private static final String     KEY_VALUES = "KEY_VALUES";
	private static final String     KEY_CHECKED = "KEY_CHECKED";

	/**
	 * Result key for the checked array, with one flag per item in the original order.
	 */
	public static final String      REZ_CHECKED = "REZ_CHECKED";
}
