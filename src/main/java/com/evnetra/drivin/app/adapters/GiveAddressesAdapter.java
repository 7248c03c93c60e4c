/*
 * Binds each Address in the list to a list_give_item row. The row shows the two address lines, the
 * original position, the visit type of the first order and a check icon that follows the item's
 * selected flag. Taps on the check icon go by row position to the OnCheckListener set through
 * setListener. The adapter never changes the selected flag itself.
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
import com.evnetra.drivin.app.model.Address;

import java.util.List;

public class GiveAddressesAdapter extends ArrayAdapter<Address> {

    private static final String TAG = "GiveAddressesAdapter";
    private final Context mContext;
    private final LayoutInflater mInflater;
    private List<Address> mAddressList;
    /**
     * Receives check-icon taps. It may stay null, and taps are then ignored.
     */
    private OnCheckListener listener;

    public GiveAddressesAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Address> addresses) {
        super(context, resource, addresses);
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mAddressList = addresses;
    }

    @Override
    public @NonNull
    View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Address address = getItem(position);


        // Rows are recycled, so a view is inflated only when there is none to reuse. Every field
        // below is therefore set on each call, which overwrites values left by an earlier row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_give_item, parent, false);
        }

        TextView mTextViewCode = (TextView) convertView.findViewById(R.id.txt_description);
        TextView mTextViewVisitType = (TextView) convertView.findViewById(R.id.mTextView_visitType);
        TextView mTextViewTitle = (TextView) convertView.findViewById(R.id.txt_title);
        ImageView mImageViewCheck = (ImageView) convertView.findViewById(R.id.check_image);
        TextView mTextViewPosition = (TextView) convertView.findViewById(R.id.txt_position);

        // An address with a null or empty order list shows an empty visit type instead of failing.
        // Otherwise only the first order's type is shown.
        mTextViewVisitType.setText(address.getOrders() != null && !address.getOrders().isEmpty()
                ? address.getOrders().get(0).getTipo_visita() : "");
        mTextViewPosition.setText(String.valueOf(address.getOriginalPosition()));
        mTextViewCode.setText(address.getAddress_2());
        mTextViewTitle.setText(address.getAddress_1());
        if (address.isSelected()) {
            mImageViewCheck.setImageResource(R.drawable.icon_check_filled);
        } else {
            mImageViewCheck.setImageResource(R.drawable.icon_check_empty);
        }

        // A new handler is attached on every bind, so the captured position matches the row this
        // recycled view now shows.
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

    public void setListener(OnCheckListener listener) {
        this.listener = listener;
    }

    public interface OnCheckListener {
        void onCheckClick(int position);
    }

    /**
     * Delegates unchanged to ArrayAdapter, which looks the item up in its backing list.
     */
    @Override
    public int getPosition(@Nullable Address item) {
        return super.getPosition(item);
    }
}
