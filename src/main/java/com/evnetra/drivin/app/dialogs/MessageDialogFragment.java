/*
 * Holds the title, message and optional listener in plain fields kept alive by the retained
 * instance. The dialog is built from those fields, and its single button forwards the click to the
 * listener. onDestroyView clears the dismiss message so rotation does not close the retained
 * dialog.
 */
package com.evnetra.drivin.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evnetra.drivin.app.R;

/**
 * One-button alert. The button notifies the listener, if any.
 */
public class MessageDialogFragment extends DialogFragment {
    private String mMessage;
    private String mTitle;
    private MessageDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title, message and listener are plain fields, so retaining the instance keeps them
        // across configuration changes.
        setRetainInstance(true);
    }

    public interface MessageDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    /**
     * Values are set on fields, not arguments, so they persist only while the instance is
     * retained.
     */
    public static MessageDialogFragment newInstance(String title, String message, MessageDialogListener listener) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.mTitle = title;
        dialog.mMessage = message;
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mMessage).setTitle(mTitle);
        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener, the button only closes the dialog.
                if (mListener != null) {
                    mListener.onDialogPositiveClick(MessageDialogFragment.this);
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Without this, destroying the dialog's view during a configuration change would be taken
        // as a dismissal of the retained fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
