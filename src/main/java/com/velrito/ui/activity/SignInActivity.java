/*
 * Sign-in screen that is prefilled from the launching intent's extras and checks that both fields
 * are filled. On submit it hands the credentials, the checkbox state and a refresh token to a
 * one-time MyWorker job, then watches that job's WorkInfo. On success it returns the entered
 * values as a RESULT_OK intent and finishes. On failure it shows the worker's error text and
 * re-enables the button. onCreate must run before loginSignUpUser, which compares the input
 * against the login, password and token loaded there.
 */
package com.velrito.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.velrito.BaseActivity;
import com.velrito.MyWorker;
import com.velrito.R;
import com.google.android.material.textfield.TextInputLayout;

public class SignInActivity extends BaseActivity {
    /**
     * Read from the incoming extras and passed back unchanged in the result intent.
     */
    public static final String KEY_NEW_USER = "KEY_NEW_USER";
    private String login;
    private String psw;
    /**
     * Comes from the launching intent and is set to null in loginSignUpUser when the user edits
     * the login or password, so the worker then gets no token.
     */
    private String mRefreshToken;
    private Boolean LocarusID;
    private Boolean newUser;
    private TextInputLayout textInputLogin;
    private TextInputLayout textInputPassword;
    private Button signUp;
    private ProgressBar progressBar;
    private CheckBox checkBox;
    private TextView textView;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        setupActionBar();
        textInputLogin = findViewById(R.id.textInputLogin);
        textInputPassword = findViewById(R.id.textInputPassword);
        signUp = findViewById(R.id.loginSignUpButton);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        textView = (TextView) findViewById(R.id.textViewSignIn);

        // Missing keys fall back to an empty string or false, so the fields and checkbox start
        // blank or unchecked.
        Bundle extras = getIntent().getExtras();
        login = extras.getString("KEY_LOGIN", "");
        psw = extras.getString("KEY_PSW", "");
        LocarusID = extras.getBoolean("KEY_LOCARUS_ID", false);
        newUser = extras.getBoolean(KEY_NEW_USER, false);
        mRefreshToken = extras.getString("KEY_REFRESH_TOKEN", "");
        textInputLogin.getEditText().setText(login);
        textInputPassword.getEditText().setText(psw);
        checkBox.setChecked(LocarusID);
    }

    /**
     * Set up the {@link ActionBar}.
     */
    private void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This ID represents the Home or Up button. In the case of this
        // activity, the Up button is shown.

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Trims the input first, so "   " counts as empty: it sets the error and returns false.
     * Otherwise it clears any earlier error.
     */
    private boolean validateLogin() {
        String loginInput = textInputLogin.getEditText().getText().toString().trim();
        if (loginInput.isEmpty()) {
            textInputLogin.setError("Введите логин");
            return false;
        } else {
            textInputLogin.setError("");
            return true;
        }
    }

    private boolean validatePsw() {
        String pswInput = textInputPassword.getEditText().getText().toString().trim();
        if (pswInput.isEmpty()) {
            textInputPassword.setError("Введите пароль");
            return false;
        } else {
            textInputPassword.setError("");
            return true;
        }
    }

    public void loginSignUpUser(View view) {
        // The non-short-circuit | runs both validators, so an empty login and an empty password
        // are flagged together; with || the password check would be skipped.
        if (!validateLogin() | !validatePsw()) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The button stays disabled while the request is in flight and is re-enabled only on
        // FAILED or a null WorkInfo, which blocks duplicate requests.
        signUp.setEnabled(false);
        // Compares the trimmed current input with the values from the intent. For example, if the
        // intent gave "ivan" and the user typed "ivan2", the stored token is dropped.
        if(!(login.equals(textInputLogin.getEditText().getText().toString().trim()))||
                !(psw.equals(textInputPassword.getEditText().getText().toString().trim()))){
            mRefreshToken = null;
        }

        Data data = new Data.Builder()
                .putString("KEY_LOGIN",textInputLogin.getEditText().getText().toString().trim())
                .putString("KEY_PSW",textInputPassword.getEditText().getText().toString().trim())
                .putBoolean("KEY_LOCARUS_ID",checkBox.isChecked())
                .putString("KEY_REFRESH_TOKEN",mRefreshToken)
                .build();

        OneTimeWorkRequest uploadWorkRequest =
                new OneTimeWorkRequest.Builder(MyWorker.class).setInputData(data)
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueue(uploadWorkRequest);
        // The observation is bound to this activity's lifecycle, and onChanged fires on each state
        // change. Only SUCCEEDED and FAILED act, so other states, including CANCELLED, leave the
        // spinner visible and the button disabled.
        WorkManager.getInstance(getApplicationContext())
                .getWorkInfoByIdLiveData(uploadWorkRequest.getId())
                .observe(this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(@Nullable WorkInfo workInfo) {
                        if(workInfo != null){
                            if(workInfo.getState() == WorkInfo.State.SUCCEEDED){
                                // Uses the same keys as the incoming extras, so the caller reads
                                // the result under the names it sent.
                                Intent intent = new Intent();
                                intent.putExtra("KEY_LOGIN",textInputLogin.getEditText().getText().toString().trim());
                                intent.putExtra("KEY_PSW",textInputPassword.getEditText().getText().toString().trim());
                                intent.putExtra("KEY_LOCARUS_ID",checkBox.isChecked());
                                intent.putExtra(KEY_NEW_USER, newUser);
                                setResult(RESULT_OK, intent);
                                progressBar.setVisibility(View.INVISIBLE);
                                finish();
                            }
                            else if(workInfo.getState() == WorkInfo.State.FAILED){
                                // The message comes from the worker's output under "EXCEPTION" and
                                // replaces the label text.
                                String error = workInfo.getOutputData().getString("EXCEPTION");
                                textView.setText(error);
                                progressBar.setVisibility(View.INVISIBLE);
                                signUp.setEnabled(true);
                            }
                        }
                        else{
                            // A null WorkInfo is treated as an unreachable server: it shows the
                            // server_not_found string and lets the user retry.
                            textView.setText(R.string.server_not_found);
                            progressBar.setVisibility(View.INVISIBLE);
                            signUp.setEnabled(true);
                            Log.d("MyNewLog", "WorkInfo  = null");
                        }
                    }
                });
    }
}
