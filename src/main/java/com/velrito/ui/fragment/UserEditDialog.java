/*
 * Edits a login, a password and a Locarus ID flag. Every edit is mirrored into the fragment's
 * arguments, and those arguments are the values that OK reads. On OK it sends them as a dialog
 * result and enqueues a one-time MyWorker job with the same data. It then watches that job from
 * the activity and shows a toast if the job fails. The show-password checkbox switches the
 * password field's input type and stores its state as well.
 */
package com.velrito.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.velrito.BaseDialogFragment;
import com.velrito.MyWorker;
import com.velrito.R;

public class UserEditDialog extends BaseDialogFragment implements
		DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * pEnablelLocarusID is stored under KEY_NEW and only decides whether the Locarus ID checkbox
     * can be changed. Show-password always starts unticked.
     */
    public static UserEditDialog newInstance(final String pLogin, final String pPsw,
                                              final boolean pLocarusID, final boolean pEnablelLocarusID) {
        UserEditDialog lFragment = new UserEditDialog();

        Bundle lArg = new Bundle();
        lArg.putString(KEY_LOGIN, pLogin);
        lArg.putString(KEY_PSW, pPsw);
        lArg.putBoolean(KEY_SHOW, false);
        lArg.putBoolean(KEY_LOCARUS_ID, pLocarusID);
        lArg.putBoolean(KEY_NEW, pEnablelLocarusID);
        lFragment.setArguments(lArg);

        return lFragment;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String lLogin = "";
		String lPsw = "";
		boolean lShow = false;
		boolean lLocarusID = false;
		boolean lEnableLocarusID = false;
		
		Bundle lArg = getArguments();
		if ( lArg != null ) {
			if ( lArg.containsKey(KEY_LOGIN) ) {
				lLogin = lArg.getString(KEY_LOGIN);
			}
			if ( lArg.containsKey(KEY_PSW) ) {
				lPsw = lArg.getString(KEY_PSW);
			}
			if ( lArg.containsKey(KEY_SHOW) ) {
				lShow = lArg.getBoolean(KEY_SHOW);
			}
			if ( lArg.containsKey(KEY_LOCARUS_ID) ) {
				lLocarusID = lArg.getBoolean(KEY_LOCARUS_ID);
			}
			if ( lArg.containsKey(KEY_NEW) ) {
				lEnableLocarusID = lArg.getBoolean(KEY_NEW);
			}
		}

		View lContentView = getActivity().getLayoutInflater().inflate(
				R.layout.dlg_edit_user, null, false);
		
		mLogin = (TextView) lContentView.findViewById(R.id.dlg_edit_user_login);
		// The watcher is added before setText, so the initial login is also copied back into the
		// arguments through onTextChanged.
		mLogin.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				getArguments().putString(KEY_LOGIN, s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mLogin.setText(lLogin);
		
		mPsw = (TextView) lContentView.findViewById(R.id.dlg_edit_user_psw);
		mPsw.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				getArguments().putString(KEY_PSW, s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mPsw.setText(lPsw);
		mLocarusID = (CheckBox) lContentView.findViewById(R.id.dlg_edit_user_locarus_id);
		// The listener is registered before setChecked, so the initial state runs through
		// onCheckedChanged whenever it changes the box.
		mLocarusID.setOnCheckedChangeListener(this);
		mLocarusID.setChecked(lLocarusID);
		// A disabled box still shows its stored value, and OK sends that value unchanged.
		mLocarusID.setEnabled(lEnableLocarusID);

		mShowPsw = (CheckBox) lContentView.findViewById(R.id.dlg_edit_user_show_psw);
		mShowPsw.setOnCheckedChangeListener(this);
		// lShow can be true after re-creation, because the arguments keep the last toggle. In that
		// case setChecked(true) unmasks the password through onCheckedChanged. When it is false,
		// no callback fires, and the field keeps the layout's input type.
		mShowPsw.setChecked(lShow);

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.account)
			.setView(lContentView)
			.setPositiveButton(R.string.ok_H, this)
			.setNegativeButton(R.string.cancel, this)
			.setIcon(getResources().getDrawable(R.drawable.gear))
			.create();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String			lLogin = "";
		String			lPsw = "";
		// Values are read from the arguments, which the watchers and the checkbox listener keep
		// current, not from the views.
		Bundle			lArg = getArguments(); 
		boolean			lLocarusID = false;
		
		switch ( which ) {
			case DialogInterface.BUTTON_POSITIVE:
				Bundle		lRet = new Bundle();
				
				if ( lArg != null ) {
					if ( lArg.containsKey(KEY_LOGIN) ) {
						lLogin = lArg.getString(KEY_LOGIN);
					}
					if ( lArg.containsKey(KEY_PSW) ) {
						lPsw = lArg.getString(KEY_PSW);
					}
					if ( lArg.containsKey(KEY_LOCARUS_ID) ) {
						lLocarusID = lArg.getBoolean(KEY_LOCARUS_ID);
					}
				}
				lRet.putString(REZ_LOGIN, lLogin);
				lRet.putString(REZ_PSW, lPsw);
				lRet.putBoolean(REZ_LOCARUS_ID, lLocarusID);

				sendMessage(DIALOG_RESULT, lRet);

				// The worker receives the same three values as the result bundle, but under the
				// KEY_ names rather than the REZ_ ones.
				final OneTimeWorkRequest request =
						new OneTimeWorkRequest.Builder(MyWorker.class)
								.setInputData(new Data.Builder()
									.putString(KEY_LOGIN, lLogin)
									.putString(KEY_PSW, lPsw)
									.putBoolean(KEY_LOCARUS_ID, lLocarusID)
									.build())
								.build();

				//запуск воркера с введёнными данными входа
				WorkManager.getInstance(getActivity().getApplicationContext()).enqueue(request);

				// Observed by the activity, which outlives this dialog dismissed just below.
				final Context lContext = getActivity().getApplicationContext();
				// The LiveData observer is bound to the activity's lifecycle. It is told of each
				// state change (for example ENQUEUED, RUNNING, SUCCEEDED), and each one is logged.
				WorkManager.getInstance(getActivity().getApplicationContext())
						.getWorkInfoByIdLiveData(request.getId())
						.observe(getActivity(), new Observer<WorkInfo>() {
							@Override
							public void onChanged(WorkInfo workInfo) {
								if (workInfo != null) {
									// The toast fires only when the check failed.
									if (workInfo.getState() != WorkInfo.State.FAILED) {
										Log.d("MyNewLog", "Worker " + workInfo.getState());
									} else {
										Log.d("MyNewLog", "Worker failed");
										// Uses the application context captured above, not this
										// fragment's activity.
										Toast.makeText(lContext,
												"Ошибка авторизации",
														Toast.LENGTH_SHORT).show();
									}
								} else {
									Log.d("MyNewLog", "WorkInfo  = null");
								}
							}
						});
				// Closes the AlertDialog and then removes the fragment itself.
				dialog.dismiss();
				dismissAllowingStateLoss();
				break;
				
            case DialogInterface.BUTTON_NEGATIVE:
                dismissAllowingStateLoss();
                break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both checkboxes share this listener, and the view id picks the branch.
		switch ( buttonView.getId()) {
			case R.id.dlg_edit_user_locarus_id:
				getArguments().putBoolean(KEY_LOCARUS_ID, isChecked);
				break;
			case R.id.dlg_edit_user_show_psw:
				if ( !isChecked ) {
					// Unticked masks the password and ticked shows plain text. The flag is saved
					// so that a rebuilt dialog restores it.
					mPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					mPsw.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				getArguments().putBoolean(KEY_SHOW, isChecked);
				break;
		}
	}
	
	/**
	 * These view references are set in onCreateDialog and stay null until it runs.
	 */
	private TextView	mLogin;
	private TextView	mPsw;

	private CheckBox    mLocarusID;
	private CheckBox    mShowPsw;

	private static final String 	KEY_LOGIN = "KEY_LOGIN";
	private static final String 	KEY_PSW = "KEY_PSW";
	private static final String		KEY_SHOW = "KEY_SHOW";
	private static final String		KEY_LOCARUS_ID = "KEY_LOCARUS_ID";

	/**
	 * Holds whether the Locarus ID checkbox is enabled.
	 */
	private static final String KEY_NEW = "KEY_NEW";

    /**
     * Result keys in the bundle sent with DIALOG_RESULT.
     */
    public static final String REZ_LOGIN = "REZ_LOGIN";
    public static final String REZ_PSW = "REZ_PSW";
	public static final String REZ_LOCARUS_ID = "REZ_LOCARUS_ID";

}
