/*
 * Adapts a list of route stops (Address) to a draggable list, with warehouse rows (type "deposit",
 * compared case-insensitively) shown differently from service rows. onBindViewHolder fills each
 * recycled row completely: the address text, an ETA in which an edited timestamp overrides the
 * scheduled time, the order code, up to two time windows and the status icons. Time windows are
 * coloured by comparing the current clock with the window end. The bound Address is stored as the
 * row's tag, which the click handlers pass to the listener. Drag mode and app settings can be
 * changed and take effect on the next bind.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Time_windows;
import com.woxthebox.draglistview.DragItemAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AddressesAdapter extends DragItemAdapter<Address, AddressesAdapter.ViewHolder> {

    private static final String TAG = "AddressesAdapter";
    private static final int VIEW_TYPE_WAREHOUSE = 0;
    private static final String VIEW_TYPE_WAREHOUSE_STRING = "deposit";
    private static final int VIEW_TYPE_SERVICE = 1;
    /**
     * When true, service rows show the move icon instead of the visit-type icon.
     */
    private boolean mDragMode = false;

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;

    private Context mContext;

    private AddressesSelectedListener mListener;
    /**
     * Read for isForce_sequence on every service-row bind, so it must be non-null before rows are
     * bound.
     */
    private AppSettings appSettings;


    public void setDragMode(boolean dragMode) {
        mDragMode = dragMode;
    }

    public interface AddressesSelectedListener {
        void onAddressSelected(Address address);

        void onLongPressed();
    }

    public AddressesAdapter(ArrayList<Address> addressesList, int layoutId, int grabHandleId, boolean dragOnLongPress,
                            Context context, AppSettings appSettings) {
        // Layout and grab-handle ids are stored before any ViewHolder is created, because the
        // inner ViewHolder passes them to its superclass.
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        mContext = context;
        this.appSettings = appSettings;
        // Stable ids must be enabled before the adapter has observers, which is the case during
        // construction.
        setHasStableIds(true);
        setItemList(addressesList);
    }

    @Override
    public long getItemId(int position) {
        // Builds the id from the address id followed by its delivery time. For example, id 12 with
        // "10:30" hashes "1210:30", so the same address at two delivery times gets two ids.
        Address currentAddress = mItemList.get(position);
        String id = String.valueOf(currentAddress.getId()) + currentAddress.getDelivery_time();
        return id.hashCode();
    }

    @Override
    public void onBindViewHolder(final AddressesAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final int viewType = getItemViewType(position);
        final Address address = mItemList.get(position);

        // Rows are recycled, so each colour and visibility below is set in both branches instead
        // of relying on the layout defaults.
        holder.mAddressText.setText(address.getAddress_1());
        if (!address.getIsGeoref()) {
            holder.mAddressText.setTextColor(mContext.getResources().getColor(R.color.route_non_georef_item));
        } else {
            holder.mAddressText.setTextColor(mContext.getResources().getColor(R.color.black_chilexpress));
        }
        // The secondary line shows the first order's service code and the area, and is only set
        // when there is at least one order.
        if (address.getOrders().size() > 0)
            holder.mAddress2Text.setText(String.format("%s | %s", address.getOrders().get(0).getCod_servicio(), address.getmAreaLevel3()));

        // Keeps the first five characters of the human delivery time, such as "14:30:00" becoming
        // "14:30"; the string must have at least five characters.
        String editedTime = address.getDelivery_time_human().substring(0, 5);
        if (address.getNullableEditedTimestamp() != null) {
            Calendar editedTimestamp = Calendar.getInstance();
            // The edited timestamp is a string of epoch milliseconds. It is formatted as HH:mm in
            // the device time zone and replaces the scheduled time.
            editedTimestamp.setTimeInMillis(Long.parseLong(address.getNullableEditedTimestamp()));
            editedTime = DateFormat.format("HH:mm", editedTimestamp).toString();
        }

        holder.mAddressETA.setText(editedTime);

        if (viewType == VIEW_TYPE_WAREHOUSE) {
            String title;
            // A warehouse at adapter position 0 is the departure; a warehouse anywhere else is
            // labelled as the arrival.
            if (position == 0) {
                title = mContext.getString(R.string.departure_time);
            } else {
                title = mContext.getString(R.string.arrival_time);
            }
            holder.mAddressTitleETA.setText(title);
        }

        // The odd-row background is reset on every bind; closed addresses overwrite it further
        // down.
        holder.mItemLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.selector_order_list_odd));

        if (viewType == VIEW_TYPE_WAREHOUSE) {
            holder.mTextView_visitType.setVisibility(View.GONE);
            holder.mTextView_ventanaH.setVisibility(View.GONE);
            holder.mTextView_ot.setVisibility(View.GONE);
            holder.mAddress2Text.setText("");

            holder.mItemImageDrag.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_warehouse));

            // The address's own position, not the adapter position, decides it: a warehouse above
            // 0 is clickable and shows the go icon, and one at 0 or below is disabled with the
            // icon hidden.
            if (address.getPosition() > 0) {
                holder.mItemLayout.setEnabled(true);
                holder.mItemLayout.setClickable(true);
                holder.mItemImagePOD.setVisibility(View.VISIBLE);
            } else {
                holder.mItemLayout.setEnabled(false);
                holder.mItemLayout.setClickable(false);
                holder.mItemImagePOD.setVisibility(View.INVISIBLE);
            }
        } else {
            // When the sequence is forced, open addresses that are not yet available are dimmed
            if (appSettings.isForce_sequence() && !address.getClosed()) {
                if (address.isIs_available()) {
                    holder.background_transparent.setVisibility(View.GONE);
                } else {
                    holder.background_transparent.setVisibility(View.VISIBLE);
                }
            } else {
                holder.background_transparent.setVisibility(View.GONE);
            }

            // Service rows assume at least one order. The prefix is "OT " unless the visit type is
            // a pickup, in which case the sheet label is used, for example "OT 12345"; a null code
            // shows the not-specified text.
            holder.mTextView_ot.setText(getStringByVisitType((address.getOrders().get(0))) +
                    (address.getOrders().get(0).getCode() != null ? address.getOrders().get(0).getCode() : mContext.getString(R.string.not_specified)));
            holder.mTextView_ventanaH.setVisibility(View.VISIBLE);
            // Default window text from the human start and end. The time-window block below
            // overwrites it when the address carries a window list.
            holder.mTextView_ventanaH.setText(String.format("%s - %s", address.getTimeWindowStartHuman(),
                    address.getTimeWindowEndHuman()));


            // Shows the address's original position number rather than the adapter position.
            holder.mAddressPosition.setText(String.valueOf(address.getOriginalPosition()));
            // In drag mode, or without orders, the move icon replaces the visit-type icon and
            // name.
            if (address.getOrders() == null || mDragMode) {
                holder.mItemImageDrag.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.move_address_01));
            } else {
                if (address.getOrders().size() > 0) {
                    setImageByVisitType(holder, address.getOrders().get(0).getTipo_visita());
                    setNameByVisitType(holder, address.getOrders().get(0).getTipo_visita());
                }
            }

        }

        // The asterisk marks revisited addresses; INVISIBLE keeps its space in the row.
        holder.mItemAsterisk.setVisibility(address.getRevisit() ? View.VISIBLE : View.INVISIBLE);

        // Closed addresses get the even-row background and a padlock, and open ones get the go
        // icon.
        if (address.getClosed()) {
            holder.mItemLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.selector_order_list_even));
            holder.mItemImagePOD.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.padlock));
        } else {
            holder.mItemImagePOD.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drivin_go_01));
        }

        if (address.getClosed()) {
            // The ETA title is hidden for closed addresses.
            holder.mAddressTitleETA.setVisibility(View.INVISIBLE);
        } else {
            holder.mAddressTitleETA.setVisibility(View.VISIBLE);
        }

        // The first window goes to mTextView_ventanaH and the second to mTextView_ventanaH_end; a
        // missing or null entry hides its view. When the list is null, ventanaH keeps the text set
        // above.
        if (address.getTime_windows() != null) {
            if (address.getTime_windows().size() > 0 && address.getTime_windows().get(0) != null) {
                holder.mTextView_ventanaH.setVisibility(View.VISIBLE);
                setColorTimeWindow(address, address.getTime_windows().get(0).getStart(), address.getTime_windows().get(0).getEnd(),
                        holder.mTextView_ventanaH);
            } else {
                holder.mTextView_ventanaH.setVisibility(View.GONE);
            }
            if (address.getTime_windows().size() > 1 && address.getTime_windows().get(1) != null) {
                holder.mTextView_ventanaH_end.setVisibility(View.VISIBLE);
                setColorTimeWindow(address, address.getTime_windows().get(1).getStart(), address.getTime_windows().get(1).getEnd(),
                        holder.mTextView_ventanaH_end);
            } else {
                holder.mTextView_ventanaH_end.setVisibility(View.GONE);
            }
        } else {
            holder.mTextView_ventanaH_end.setVisibility(View.GONE);
        }
        // onItemClicked reads this tag to find the row's Address.
        holder.itemView.setTag(mItemList.get(position));
    }

    private void setNameByVisitType(ViewHolder holder, String mTipoVisita) {

        // The returned value is the visit-type display name, despite the variable's name.
        final String imageId = TipoVisita.getNameByVisitType(mTipoVisita, mContext);
        holder.mTextView_visitType.setText(imageId);

    }

    private String getStringByVisitType(final Orden order) {
        if (!TipoVisita.checkIsRetiro(order.getTipo_visita())) {
            return "OT ";
        } else {
            return mContext.getString(R.string.sheet) + " ";
        }
    }

    private void setImageByVisitType(ViewHolder holder, String mTipoVisita) {

        // The image resource id for the visit type.
        final int imageId = TipoVisita.getImageByVisitType(mTipoVisita);
        // 0 means no image is mapped for this type, so the recycled row's drawable is cleared.
        if (imageId != 0) {
            holder.mItemImageDrag.setImageDrawable(ContextCompat.getDrawable(mContext, imageId));
        } else {
            holder.mItemImageDrag.setImageDrawable(null);
        }
    }


    /**
     * Writes "start - end" and colours the view by comparing "HH:mm" strings, which order like
     * times for zero-padded 24-hour values. For an end of "14:00" the threshold is "13:30": at
     * "13:00" the normal button colour is used, at "13:45" yellow, and at "14:00" or later the
     * non-georeferenced colour. Closed addresses are always dark grey.
     */
    private void setColorTimeWindow(Address address, String timeWindowStart, String timeWindowEnd, TextView mView) {
        mView.setText(String.format("%s - %s", timeWindowStart, timeWindowEnd));

        if (!address.getClosed()) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

            String getCurrentTime = dateFormat.format(calendar.getTime());

            String getTestTime = timeWindowEnd;
            String getMinus30minTestTime = "";
            try {
                // Parsing gives only a time of day, so subtracting 30 minutes yields the start of
                // the warning band. If parsing fails the threshold equals the end, and the yellow
                // band can never match.
                calendar.setTime(dateFormat.parse(getTestTime));
                calendar.add(Calendar.MINUTE, -30);
                getMinus30minTestTime = dateFormat.format(calendar.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                getMinus30minTestTime = getTestTime;
            }


            int compareValue = getTestTime.compareTo(getCurrentTime);

            // Strictly before the end; a current time equal to the end falls to the overdue
            // branch.
            if (getCurrentTime.compareTo(getTestTime) < 0) {
                if (getCurrentTime.compareTo(getMinus30minTestTime) > 0 && getCurrentTime.compareTo(getTestTime) < 0) {
                    mView.setBackgroundResource(R.color.yellow);
                } else {
                    mView.setBackgroundResource(R.color.button_background_color);
                    Log.i("Return", "getTestTime less than getCurrentTime ");
                }
            } else {
                Log.i("Return", "getTestTime older than getCurrentTime ");
                mView.setBackgroundResource(R.color.route_non_georef_item);
            }

        } else {
            mView.setBackgroundResource(R.color.grey_dark);
            mView.setBackgroundResource(R.color.grey_dark);
        }
    }

    @Override
    public AddressesAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Every view type uses the same layout; binding alone makes warehouse and service rows
        // look different.
        final View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new AddressesAdapter.ViewHolder(view);
    }

    public void setAppSettings(AppSettings appSettings) {
        this.appSettings = appSettings;
    }

    @Override
    public int getItemViewType(final int position) {
        final Address address = mItemList.get(position);
        // Case-insensitive match against "deposit", so "Deposit" or "DEPOSIT" both give a
        // warehouse row; any other type is a service row.
        return address.getType().toUpperCase().equals(VIEW_TYPE_WAREHOUSE_STRING.toUpperCase()) ? VIEW_TYPE_WAREHOUSE : VIEW_TYPE_SERVICE;
    }

    public void setListener(final AddressesSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Inner class, so it reads the adapter's grab-handle id, long-press setting and listener.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {

        TextView mTextView_visitType;

        TextView mAddressText;
        TextView mAddress2Text;
        TextView mAddressETA;
        TextView mAddressTitleETA;
        TextView mAddressPosition;
        FrameLayout mItemLayout;
        ImageView mItemImagePOD;
        ImageView mItemImageDrag;
        ImageView mImageView_visitType;
        TextView mItemAsterisk;
        TextView mTextView_ventanaH;
        TextView mTextView_ventanaH_end;
        TextView mTextView_ot;
        View background_transparent;

        ViewHolder(final View itemView) {
            // The drag library uses the handle id and the long-press flag to decide how a drag
            // begins on this row.
            super(itemView, mGrabHandleId, mDragOnLongPress);

            mTextView_visitType = (TextView) itemView.findViewById(R.id.mTextView_visitType);

            mAddressText = (TextView) itemView.findViewById(R.id.txt_address);
            mAddress2Text = (TextView) itemView.findViewById(R.id.txt_address2);
            mAddressETA = (TextView) itemView.findViewById(R.id.txt_eta);
            mAddressTitleETA = (TextView) itemView.findViewById(R.id.title_eta);
            mAddressPosition = (TextView) itemView.findViewById(R.id.txt_position_beta);
            mItemLayout = (FrameLayout) itemView.findViewById(R.id.layout_item_route_id);
            mItemImagePOD = (ImageView) itemView.findViewById(R.id.routes_logo_pod);
            mItemImageDrag = (ImageView) itemView.findViewById(R.id.img_drag_address);
            mImageView_visitType = (ImageView) itemView.findViewById(R.id.mImageView_visitType);
            mItemAsterisk = (TextView) itemView.findViewById(R.id.txt_asterisk);
            mTextView_ventanaH = (TextView) itemView.findViewById(R.id.mTextView_ventanaH);
            mTextView_ventanaH_end = (TextView) itemView.findViewById(R.id.mTextView_ventanaH_end);
            mTextView_ot = (TextView) itemView.findViewById(R.id.mTextView_ot);

            // The overlay that dims unavailable addresses when the sequence is forced.
            background_transparent = (View) itemView.findViewById(R.id.background_transparent);

        }

        @Override
        public void onItemClicked(View view) {
            // The tag is the Address stored at the end of onBindViewHolder.
            Address address = (Address) view.getTag();

            if (mListener != null) {
                mListener.onAddressSelected(address);
            }
        }

        @Override
        public boolean onItemLongClicked(View view) {
            if (mListener != null) {
                mListener.onLongPressed();
            }
            // Returns true even when no listener is set, so the long click always counts as
            // handled.
            return true;
        }

    }
}
