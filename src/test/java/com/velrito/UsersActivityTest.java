/*
 * Drives the account screens in Robolectric against a WorkManager whose work runs on the calling
 * thread. Account checks done by a worker therefore finish within the test. waitFor then pumps the
 * main looper until their results reach the UI. One test adds an account through SignInActivity
 * and hands its result back to UsersActivity by hand. The other edits the first user's password
 * twice and watches the worker's saved result and toasts.
 */
package com.velrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.material.textfield.TextInputLayout;
import com.velrito.struct.UserSettings;
import com.velrito.ui.activity.SignInActivity;
import com.velrito.ui.activity.UsersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Accounts against the stand-in server: a new user adds a REST API account, first with a wrong
 * password, then with the right one; an edited account is kept, and only a failed check is
 * reported.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersActivityTest {

    /** Runs the main looper until the condition holds (the worker runs on WorkManager's thread). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop allows up to 600 rounds of 50 ms, about 30 s, and stops early once the
        // condition holds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // After the loop the condition is asserted, so a timeout fails the test instead of passing
        // it silently.
        assertTrue(condition.getAsBoolean());
    }

    /** A WorkManager for this test's application that runs each worker at once on its thread. */
    static void initWorkManager(Context context) {
        // The executor Runnable::run makes work execute inline on whichever thread hands it over,
        // with no pool.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).build();
        // setDelegate installs this instance as the one WorkManager.getInstance returns, so the
        // app's own code uses it.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
    }

    @Test
    public void newUserSignsInToRestApiAccount() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // This must happen before the activity is built so the first check already uses the inline
        // WorkManager.
        initWorkManager(app);
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        RecyclerView list = users.findViewById(R.id.users_list);
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter position equal to the user count is the row after the last user. Clicking it
        // starts the sign-in screen for a result.
        list.findViewHolderForAdapterPosition(app.getGlobal().getUserCount()).itemView.performClick();

        // The same request intent is used to build SignInActivity and later to deliver its result
        // back.
        Intent request = shadowOf(users).getNextStartedActivityForResult().intent;
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, request).setup().get();
        TextInputLayout login = signIn.findViewById(R.id.textInputLogin);
        TextInputLayout psw = signIn.findViewById(R.id.textInputPassword);
        TextView error = signIn.findViewById(R.id.textViewSignIn);
        login.getEditText().setText("rest");
        psw.getEditText().setText("wrong");
        ((CheckBox) signIn.findViewById(R.id.checkBox)).setChecked(true);
        signIn.findViewById(R.id.loginSignUpButton).performClick();
        // The server rejects the wrong password, so the error text appears and the screen stays
        // open.
        waitFor(() -> error.getText().length() > 0);
        // The error shown is the auth_error string.
        assertEquals(signIn.getString(R.string.auth_error), error.getText().toString());

        psw.getEditText().setText("rest-pass");
        signIn.findViewById(R.id.loginSignUpButton).performClick();
        // Finishing is the sign-in screen's sign of success.
        waitFor(signIn::isFinishing);
        // Robolectric does not route results between separately built activities, so the result
        // intent is delivered to UsersActivity here.
        shadowOf(users).receiveResult(request, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());

        UserSettings user = app.getGlobal().getCurSettings();
        // The app had no users before, so exactly one now exists, the one just added.
        assertEquals(1, app.getGlobal().getUserCount());
        assertEquals("rest", user.getLogin());
        assertTrue(user.getFlag(121));
        assertNotNull(user.getRefreshToken());
        // UsersActivity reports through this extra that the accounts changed.
        assertTrue(shadowOf(users).getResultIntent().getBooleanExtra("FLAG_USER_CHANGE", false));
        // The reload from file shows that the password, flag and token were saved, not only held
        // in memory.
        app.clearGlobal();
        UserSettings saved = app.getGlobal().getCurSettings();
        assertEquals("rest-pass", saved.getmPsw());
        assertTrue(saved.getFlag(121));
        assertEquals(user.getRefreshToken(), saved.getRefreshToken());
    }

    /** Sets the password of the first user in UserEditDialog and presses OK. */
    private static void editPassword(UsersActivity users, String psw) {
        RecyclerView list = users.findViewById(R.id.users_list);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the edit icon inside row 0, not the row itself.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_item_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The edit dialog is found by its fragment tag.
        DialogFragment dlg = (DialogFragment) users.getSupportFragmentManager().findFragmentByTag("EDIT_DLG_TAG");
        ((EditText) dlg.getDialog().findViewById(R.id.dlg_edit_user_psw)).setText(psw);
        ((AlertDialog) dlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void editedUserIsSavedAndOnlyAFailedCheckIsReported() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        initWorkManager(app);
        // The login is set in memory only; nothing is saved before the screen opens.
        app.getGlobal().getCurSettings().setLogin("demo");
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        // The worker stores its outcome in these preferences under RESULT_JSON, so that key's
        // presence shows the check has run.
        SharedPreferences checked = app.getSharedPreferences(MyWorker.KEY_USER_INFO_RESULT, Context.MODE_PRIVATE);

        editPassword(users, "demo-pass");
        waitFor(() -> checked.contains(MyWorker.RESULT_JSON));
        // Idling lets any toast posted after the result run before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A passing check shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());

        editPassword(users, "wrong");
        // The test waits for the toast with the text the failed check shows.
        waitFor(() -> "Ошибка авторизации".equals(ShadowToast.getTextOfLatestToast()));
        // The wrong password is kept even though the check failed.
        assertEquals("wrong", app.getGlobal().getCurSettings().getmPsw());
        assertTrue(shadowOf(users).getResultIntent().getBooleanExtra("FLAG_USER_CHANGE", false));
        app.clearGlobal();
        // After reload the wrong password is still there, so the edit was written to file.
        assertEquals("wrong", app.getGlobal().getCurSettings().getmPsw());
    }
}
