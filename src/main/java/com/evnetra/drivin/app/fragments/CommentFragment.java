/*
 * Shows a dialog for editing a comment on the active address. The listener supplies the starting
 * text and receives the edited text when the user accepts. On accept, the comment is also put into
 * an `AddressScenario` built from `SessionCache`'s active vehicle, address and scenario, and the
 * dialog is dismissed.
 */
package com.evnetra.drivin.app.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.AddressScenario;
import com.evnetra.drivin.app.session.SessionCache;

public class CommentFragment extends DialogFragment {

    private AddressDataListener mListener;
    public String mComment;

    public static CommentFragment newInstance() {

        CommentFragment fragment = new CommentFragment();

        return fragment;
    }

    /**
     * Optional; without a listener the text field starts empty and an accepted comment is not
     * reported anywhere.
     */
    public void setListener(AddressDataListener listener) {
        mListener = listener;
    }

    /**
     * Calls methods directly on the cached active vehicle, address and scenario, so all three must
     * be set in `SessionCache`.
     */
    public void updateAddressScenario() {

        AddressScenario  mAddressScenario = new AddressScenario();
        SessionCache cache = SessionCache.getCache(getActivity());

        mAddressScenario.setVehicle(cache.getActiveVehicle().getVehicleId());
        mAddressScenario.setETA(cache.getActiveAddress().getDelivery_time());
        mAddressScenario.setSecenario(cache.getActiveScenario().getId());
        mAddressScenario.setAddress(cache.getActiveAddress().getId());
        mAddressScenario.setComment(mComment);
        mAddressScenario.setAddressScenarioId(cache.getActiveAddress().getAddressScenarioId());

        if (mListener != null) {
            mListener.setAddressComment(mComment);
        }
        // Allows dismissing even after the host activity has saved its state, when a plain dismiss
        // would throw.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog gets its content, which is why
        // it comes before inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.add_comment_fragment, container, false);

        final EditText comment = (EditText) view.findViewById(R.id.txt_comment);
        if (mListener != null) {
            comment.setText(mListener.getAddressComment());
        }

        LinearLayout cancel = (LinearLayout) view.findViewById(R.id.layout_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards the edit; the listener is not called.
                dismiss();
            }
        });

        LinearLayout buttonVisited = (LinearLayout) view.findViewById(R.id.layout_accept);
        buttonVisited.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mComment = comment.getText().toString();
                updateAddressScenario();
            }
        });

        return view;
    }

    /**
     * Implemented by the host to provide the starting comment and receive the accepted one.
     */
    public interface AddressDataListener {

        void setAddressComment(String comment);

        String getAddressComment();
    }

}
