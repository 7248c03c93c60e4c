/*
 * Stores the request code, title and message in the fragment arguments, so they are rebuilt after
 * recreation. The dialog is then built from those arguments. The OK button and cancelling both
 * call notifyHost, which reports the request code to the host activity if that activity implements
 * the listener interface. Clicking the button does not pass through onCancel, so one close
 * produces one notification.
 */
package com.evnetra.drivin.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evnetra.drivin.app.R;

/**
 * One-button alert. Closing it, by the button or by back, tells the hosting activity through
 * AlertDialogListener with the request code it was created with.
 */
public class AlertDialogFragment extends DialogFragment {
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public interface AlertDialogListener {
        void onAlertDialogDismiss(int requestCode);
    }

    /**
     * The context argument is not read; everything the dialog needs goes into the arguments
     * bundle.
     */
    public static AlertDialogFragment getAlertDialog(Context context, int requestCode, String title, String message) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Read from the arguments each time the dialog is built, so a recreated fragment shows the
        // same text.
        builder.setTitle(getArguments().getString(ARG_TITLE)).setMessage(getArguments().getString(ARG_MESSAGE));
        builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyHost();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyHost();
    }

    private void notifyHost() {
        Activity activity = getActivity();
        // A host that does not implement the interface gets no call, and closing stays silent.
        if (activity instanceof AlertDialogListener) {
            ((AlertDialogListener) activity).onAlertDialogDismiss(getArguments().getInt(ARG_REQUEST_CODE));
        }
    }
}
