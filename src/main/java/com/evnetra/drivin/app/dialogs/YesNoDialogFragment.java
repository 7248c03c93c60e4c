/*
 * Shows an AlertDialog with a title, a message, and accept and cancel buttons. Only accept reaches
 * the listener, which receives this fragment. Title, message and listener live in fields on a
 * retained instance rather than in arguments.
 */
package com.evnetra.drivin.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evnetra.drivin.app.R;

public class YesNoDialogFragment extends DialogFragment {
    private String mMessage;
    private String mTitle;
    private YesNoDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the title, message and listener fields across configuration
        // changes.
        setRetainInstance(true);
    }

    public interface YesNoDialogListener {
        void onYesNoDialogPositiveClick(DialogFragment dialog);
    }

    public static YesNoDialogFragment newInstance(String title, String message, YesNoDialogListener listener) {
        YesNoDialogFragment dialog = new YesNoDialogFragment();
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
                // With no listener, accept simply closes the dialog, since AlertDialog buttons
                // dismiss it automatically.
                if (mListener != null) {
                    mListener.onYesNoDialogPositiveClick(YesNoDialogFragment.this);
                }
            }
        });
        // A null click listener means cancel only closes the dialog, with no callback.
        builder.setNegativeButton(getString(R.string.cancel), null);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps a retained dialog from being dismissed when its view
        // is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }


}
