/*
 * Binds ReceiveActivity.OrderToReceive items into the list_give_item row layout that the address
 * list also uses. It fills the order code, the first address line, the order sub-type and a check
 * icon that follows the item's selected flag. Check-icon taps go by position to the
 * OnCheckListener given at construction.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.ReceiveActivity;

import java.util.ArrayList;

public class ReceiveAddressesAdapter extends ArrayAdapter<ReceiveActivity.OrderToReceive> {

    private static final String TAG = GiveAddressesAdapter.class.getSimpleName();
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Fixed at construction, since there is no setter. A null value turns check taps into no-ops.
     */
    private OnCheckListener listener;

    public ReceiveAddressesAdapter(@NonNull Context context, @LayoutRes int resource,
                                   @NonNull ArrayList<ReceiveActivity.OrderToReceive> orders,
                                   OnCheckListener onCheckListener) {
        super(context, resource, orders);
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = onCheckListener;
    }

    @Override
    public @NonNull
    View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        final ReceiveActivity.OrderToReceive order = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_give_item, parent, false);
        }

        TextView mTextViewCode = convertView.findViewById(R.id.txt_description);
        TextView mTextViewVisitType = convertView.findViewById(R.id.mTextView_visitType);
        TextView mTextViewTitle = convertView.findViewById(R.id.txt_title);
        ImageView mImageViewCheck = convertView.findViewById(R.id.check_image);
        TextView mTextViewPosition = convertView.findViewById(R.id.txt_position);

        mTextViewVisitType.setText(order.getOrder_sub_type());
        // The shared layout has a position text that this list does not use, so it is hidden on
        // every bind. No path here makes it visible again.
        mTextViewPosition.setVisibility(View.GONE);
        // In the give list this slot holds the second address line. Here it holds the order code.
        mTextViewCode.setText(order.getCode());
        mTextViewTitle.setText(order.getAddress_1());
        if (order.isSelected()) {
            mImageViewCheck.setImageResource(R.drawable.icon_check_filled);
        } else {
            mImageViewCheck.setImageResource(R.drawable.icon_check_empty);
        }

        // Re-created on each bind, so the reported position is that of the row now shown.
        mImageViewCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCheckClick(position);
                }
            }
        });

        return convertView;
    }

    public interface OnCheckListener {
        void onCheckClick(int position);
    }
}
