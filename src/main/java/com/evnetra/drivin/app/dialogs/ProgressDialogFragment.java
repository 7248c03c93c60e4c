/*
 * Non-cancelable progress dialog whose title and message come from the arguments that
 * show(Activity, ...) writes. onSaveInstanceState saves both, and onCreateDialog reads the saved
 * copy first, so a re-created dialog shows the same text.
 */
package com.evnetra.drivin.app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class ProgressDialogFragment extends DialogFragment {
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_TITLE = "title";
    private ProgressDialog mDialog;
    private String mTitle;
    private String mMessage;

    public static final String TAG = "fragment_dialog_progress";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, mTitle);
        outState.putString(KEY_MESSAGE, mMessage);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // On first creation there is no saved state, so the title and message come from the
        // arguments bundle.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        mTitle = savedInstanceState.getString(KEY_TITLE);
        mMessage = savedInstanceState.getString(KEY_MESSAGE);

        mDialog = new ProgressDialog(getActivity());

        mDialog.setTitle(mTitle);

        mDialog.setMessage(mMessage);

        return mDialog;
    }

    /**
     * Works only after onCreateDialog has run, because mDialog is null before that.
     */
    public void setMessage(String message) {
        mDialog.setMessage(message);
    }

    /**
     * Reuses the existing arguments bundle when one is present. When the activity is null, the
     * text is stored but no dialog is shown.
     */
    public void show(Activity activity, String title, String message) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);

        if (activity != null) {
            show(activity.getFragmentManager(), TAG);
        }
    }
}
