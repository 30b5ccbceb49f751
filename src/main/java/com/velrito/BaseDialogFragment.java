/*
 * Base dialog fragment that reports its lifecycle to the hosting activity: creation sends
 * DIALOG_CREATE, and cancel or dismiss send DIALOG_CLOSE, all through sendMessage to the
 * activity's dialogMessage. It also defines the command codes and bundle keys, such as the toast
 * command, that subclasses send with DIALOG_COMMAND.
 */
package com.velrito;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseDialogFragment extends DialogFragment
{
    private static final String LOG_TAG = "BaseDialogFragment";

    public static final int     DIALOG_CREATE   = 0x7f;
    public static final int     DIALOG_CLOSE    = 0x80;
    public static final int     DIALOG_UPDATE   = 0x81;
    public static final int     DIALOG_RESULT   = 0x82;
    public static final int     DIALOG_COMMAND  = 0x83;

    public static final String  REZ_COMMAND     = "REZ_COMMAND";
    public static final String  REZ_TOAST_MES   = "REZ_TOAST_MES";
    public static final int     COMMAND_TOAST   = 0xd7;


    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        // Cancelling a dialog also dismisses it, so the host can receive DIALOG_CLOSE twice for
        // one closing.
        sendMessage(DIALOG_CLOSE, null);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        sendMessage(DIALOG_CREATE, null);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
        sendMessage(DIALOG_CLOSE, null);
    }

    protected void sendMessage(int message, Bundle params)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "BaseDialogFragment::Activity is null");
            return;
        }
        // A host that is not a DialogCallback only gets a log entry, and the message is dropped.
        if (activity instanceof DialogCallback == false)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "BaseDialogFragment::Activity is not DialogCallback :: " + activity.getClass().getName());
            return;
        }
        ((DialogCallback)activity).dialogMessage(this, message, params);
    }
}
