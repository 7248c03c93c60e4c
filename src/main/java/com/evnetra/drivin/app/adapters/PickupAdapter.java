/*
 * Shows DrivinPickup items with their code, loaded units, a status icon and a status text. A tap
 * on a row goes to the PickupSelectedListener supplied to the constructor. The status id chooses
 * both the icon and the text. The text table is rebuilt from string resources on every getView
 * call, and there is no setter for the listener.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.DrivinPickup;

import java.util.List;

public class PickupAdapter extends ArrayAdapter<DrivinPickup> {


    /**
     * Pickup status ids. They serve as switch cases and, minus one, as indexes into mStatusList.
     */
    public static final int KEY_PRODUCTO_PENDIND = 1;
    public static final int KEY_PRODUCTO_FULL_ACCEPTED = 2;
    public static final int KEY_PRODUCTO_PARTIAL_REJECTED = 3;
    public static final int KEY_PRODUCTO_FULL_REJECTED = 4;
    private Context mContext;
    private List<DrivinPickup> mProductList;
    private LayoutInflater mInflater;
    private String[] mStatusList;
    private PickupSelectedListener mListener;

    public PickupAdapter(Context context, List<DrivinPickup> listaProducto, PickupSelectedListener mListener) {
        super(context, R.layout.list_item_pickup, listaProducto);
        this.mContext = context;
        this.mProductList = listaProducto;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = mListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Rebuilt on each bind. Index i belongs to status id i + 1.
        mStatusList = new String[]{
                mContext.getResources().getString(R.string.status_pending),
                mContext.getResources().getString(R.string.status_full),
                mContext.getResources().getString(R.string.status_partially),
                mContext.getResources().getString(R.string.status_rejected),
        };

        getItemViewType(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_pickup, parent, false);
        }
        final DrivinPickup pickup = getItem(position);

        TextView mTextViewCode = convertView.findViewById(R.id.textViewCode);
        TextView mTextViewQuantity = convertView.findViewById(R.id.textViewQuantity);

        mTextViewCode.setText(pickup.getCode());
        mTextViewQuantity.setText(String.valueOf(pickup.getLoaded_units()));

        ImageView mImageViewStatus = (ImageView) convertView.findViewById(R.id.imageViewStatus);

        int status_id = pickup.getPickup_status_id();
        // Ids below 1 are shown as fully accepted. For example, an id of 0 becomes 2, which gives
        // the green box and the second label.
        if(status_id<1){status_id = 2;}
        switch (status_id) {
            case KEY_PRODUCTO_FULL_ACCEPTED:
                mImageViewStatus.setImageResource(R.drawable.drivin_boxgreen_01);
                break;

            case KEY_PRODUCTO_FULL_REJECTED:
                mImageViewStatus.setImageResource(R.drawable.drivin_boxred_01);
                break;

            case KEY_PRODUCTO_PENDIND:
                mImageViewStatus.setImageResource(R.drawable.drivin_pending_01);
                break;
                
            case KEY_PRODUCTO_PARTIAL_REJECTED:
                mImageViewStatus.setImageResource(R.drawable.drivin_boxorange_01);
                break;
        }

        // The handler is rebound for each row so it captures the pickup now shown. A null listener
        // from the constructor makes taps do nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != mListener){
                    mListener.onPickupSelected(pickup);
                }
            }
        });

        TextView mTextViewStatus = (TextView) convertView.findViewById(R.id.textViewStatus);
        // The text uses the same adjusted id as the icon. For example, id 3 shows the third label
        // next to the orange box.
        mTextViewStatus.setText(mStatusList[status_id - 1]);


        return convertView;
    }

    public interface PickupSelectedListener{
        void onPickupSelected(DrivinPickup pickup);
    }
}
