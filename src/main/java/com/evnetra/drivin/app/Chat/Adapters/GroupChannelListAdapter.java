/*
 * Feeds a RecyclerView from a list of Room objects, one inflated row per room, and passes taps and
 * long presses on a row to listeners the owner registers. The owner hands in the list once with
 * setGroupChannelList and can then push single changes through updateOrInsert; both redraw every
 * row. Each bind installs fresh click handlers that capture that row's room, so a recycled row
 * always reports the room it currently shows. Listeners are read at click time, so they may be set
 * before or after the list.
 */
package com.evnetra.drivin.app.Chat.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.pusher.chatkit.rooms.Room;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the user's chat rooms: the room name and its unread count. The list handed in by
 * setGroupChannelList is kept as is, so rooms added by updateOrInsert also reach its owner.
 */
public class GroupChannelListAdapter extends RecyclerView.Adapter<GroupChannelListAdapter.ChannelHolder> {

    private Context mContext;
    /**
     * Starts empty so getItemCount is 0 before any list is set; after setGroupChannelList it is
     * the caller's own list, which must allow add and set for updateOrInsert to work.
     */
    private List<Room> mChannelList = new ArrayList<>();
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;

    public interface OnItemClickListener {
        void onItemClick(Room room);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(Room room);
    }

    public GroupChannelListAdapter(Context context) {
        mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    public void setGroupChannelList(List<Room> channelList) {
        mChannelList = channelList;
        notifyDataSetChanged();
    }

    /**
     * Replaces the room with the same id, or puts a room not seen before at the top.
     */
    public void updateOrInsert(Room room) {
        // indexOf matches by Room.equals, so whether a room counts as already present depends on
        // that method; a result of -1 sends it to the insert branch.
        int index = mChannelList.indexOf(room);
        if (index >= 0) {
            mChannelList.set(index, room);
        } else {
            // Index 0 puts it first: with rooms [A, B], a new room C gives [C, A, B].
            mChannelList.add(0, room);
        }
        // A full refresh covers both the changed row and the shift of every later row after an
        // insert.
        notifyDataSetChanged();
    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_group_channel, parent, false);
        return new ChannelHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelHolder holder, int position) {
        holder.bind(mChannelList.get(position));
    }

    @Override
    public int getItemCount() {
        return mChannelList.size();
    }

    class ChannelHolder extends RecyclerView.ViewHolder {
        TextView mNameText;
        TextView mUnreadCountText;

        ChannelHolder(View itemView) {
            super(itemView);
            mNameText = (TextView) itemView.findViewById(R.id.text_group_channel_list_topic);
            mUnreadCountText = (TextView) itemView.findViewById(R.id.text_group_channel_list_unread_count);
        }

        void bind(final Room room) {
            mNameText.setText(room.getName());

            // The count may be null when the service has not computed it.
            Integer unreadCount = room.getUnreadCount();
            // The null test must come first, because unboxing a null Integer throws; a count of 0
            // hides the badge as well.
            if (unreadCount != null && unreadCount > 0) {
                mUnreadCountText.setVisibility(View.VISIBLE);
                mUnreadCountText.setText(String.valueOf(unreadCount));
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so rows with and without
                // unread messages keep the same layout.
                mUnreadCountText.setVisibility(View.INVISIBLE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(room);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mItemLongClickListener != null) {
                        mItemLongClickListener.onItemLongClick(room);
                    }
                    // Returning true consumes the long press, so a plain click is not delivered as
                    // well, even when no listener is set.
                    return true;
                }
            });
        }
    }
}
