package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evnetra.drivin.app.R;

/**
 * Fragment that creates the Dialog for changing the quantity of loads.
 */
public class LoadQuantityFragment extends DialogFragment {
    public static final String KEY_QUANTITY = "quantity";
    private Integer mOriginalValue;
    private EditText mValuePicker;
    private Integer mCurrentValue;
    private OnAcceptActions mListener;
    public static final String TAG="fragment_dialog_load_qty";

    public void setListener(OnAcceptActions listener) {
        mListener = listener;
    }

    /**
     *  Creates a new instance of the class and sets the starting quantity.
     * @param origQuantity  The original quantity of loads.
     * @return  the created LoadQuantityFragment instance, with the originalQuantity set.
     */
    public static LoadQuantityFragment newInstance(Integer origQuantity) {
        LoadQuantityFragment instance = new LoadQuantityFragment();
        // Back and outside touches do not close it. Only the accept and cancel buttons do.
        instance.setCancelable(false);
        Bundle args = new Bundle();
        // origQuantity must be non-null. toString() and the unboxing in putInt throw otherwise.
        Log.i("TEST", origQuantity.toString());
        args.putInt(KEY_QUANTITY, origQuantity);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Creates the view and gets the layout elements.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A window feature must be requested before content is set, so this comes first in
        // onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.mOriginalValue = getArguments().getInt(KEY_QUANTITY);

        View view = inflater.inflate(R.layout.fragment_load_quantity, container, false);
        this.mValuePicker = (EditText) view.findViewById(R.id.int_quantity);
        this.mValuePicker.setText(this.mOriginalValue.toString());

        LinearLayout acceptButton = (LinearLayout) view.findViewById(R.id.layout_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, accept does nothing and the dialog stays open.
                if (mListener != null) {
                    // Empty text dismisses without a callback. A callback fires only when the
                    // value differs from the original. For example, original 3 and entered 3 give
                    // no call.
                    if (mValuePicker.getText().length() > 0) {
                        mCurrentValue = Integer.parseInt(mValuePicker.getText().toString());
                        if (!mCurrentValue.equals(mOriginalValue)) {
                            mListener.sendAcceptLoadQuantityChanged(mCurrentValue);
                        }
                    }
                    dismissAllowingStateLoss();
                }
            }
        });
        LinearLayout cancelButton = (LinearLayout) view.findViewById(R.id.layout_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    public interface OnAcceptActions {
        /**
         * Triggers a listener when the user accepts the changed value.
         * @param value the new quantity of loads.
         */
        void sendAcceptLoadQuantityChanged(Integer value);
    }
}
