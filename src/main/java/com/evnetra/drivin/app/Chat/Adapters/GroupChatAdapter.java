/*
 * Keeps the messages of one room as MessageDetails and draws each as a row whose side, name label
 * and status mark depend on whether the current user sent it. The owner loads the list with
 * setMessagesList and then adds live messages through addFirst, which also swaps a pending local
 * copy for the confirmed one; setReadMessages later flips the read flag on messages up to an id.
 * Ownership is decided by comparing the text form of the user id given at construction with each
 * message's user id. Taps and long presses go to optional listeners, the long press also passing
 * the row's current adapter position.
 */
package com.evnetra.drivin.app.Chat.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetra.drivin.app.Chat.Fragments.GroupChatFragment.MessageDetails;
import com.evnetra.drivin.app.R;
import com.pusher.chatkit.rooms.Room;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one chat room, newest first (the fragment reverses the layout). The current user's rows
 * sit on the right with a read tick; other members' rows sit on the left with the sender's name.
 */
public class GroupChatAdapter extends RecyclerView.Adapter<GroupChatAdapter.MessageHolder> {

    private Context mContext;
    // Chat user ids are the text form of the vehicle's user id.
    private String mMyUserId;
    private Room mChannel;
    private List<MessageDetails> mMessageList = new ArrayList<>();
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;

    public interface OnItemClickListener {
        void onUserMessageItemClick(MessageDetails message);
    }

    public interface OnItemLongClickListener {
        void onUserMessageItemLongClick(MessageDetails message, int position);
    }

    public GroupChatAdapter(Context context, int myUserId) {
        mContext = context;
        // Stored as text once so isMine can compare it with equals against each message's string
        // user id; e.g. 42 becomes "42".
        mMyUserId = String.valueOf(myUserId);
    }

    public void setItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    public void setChannel(Room channel) {
        mChannel = channel;
    }

    public void setMessagesList(List<MessageDetails> messages) {
        mMessageList = messages;
        notifyDataSetChanged();
    }

    /**
     * Puts a message at the top. My own message coming back from the service takes the place of
     * the oldest pending row with the same text instead of showing twice.
     */
    public void addFirst(MessageDetails message) {
        // Only a confirmed message of my own can take a pending row's place; messages of others
        // and pending ones go straight to the top.
        if (!isTempMessage(message) && isMine(message)) {
            // Index 0 is the newest row, so walking down from the last index visits rows from
            // oldest to newest and the first match found is the oldest.
            for (int i = mMessageList.size() - 1; i >= 0; i--) {
                MessageDetails pending = mMessageList.get(i);
                // Text equality is the only link between the local copy and the server copy; two
                // pending rows with the same text are confirmed one returned message at a time.
                if (isTempMessage(pending) && isMine(pending) && pending.getMessage().equals(message.getMessage())) {
                    mMessageList.set(i, message);
                    // The row keeps its position, so only it is redrawn and its status mark
                    // changes in place.
                    notifyItemChanged(i);
                    // Returning here keeps the confirmed message from also being inserted at the
                    // top.
                    return;
                }
            }
        }
        mMessageList.add(0, message);
        // notifyItemInserted(0) lets the list animate just the new row instead of rebinding all of
        // them.
        notifyItemInserted(0);
    }

    /**
     * Marks every message up to the given id as read by the other members.
     */
    public void setReadMessages(int position) {
        for (MessageDetails message : mMessageList) {
            // The value is compared with message ids, not list indexes: with ids 5, 7 and 9 and a
            // value of 7, messages 5 and 7 become read and 9 does not.
            if (message.getId() <= position) {
                message.setRead(true);
            }
        }
        // Flags may change on any row, so every row is redrawn.
        notifyDataSetChanged();
    }

    public boolean isFailedMessage(MessageDetails message) {
        return MessageDetails.STATE_FAILED.equals(message.getState());
    }

    public boolean isTempMessage(MessageDetails message) {
        return MessageDetails.STATE_PENDING.equals(message.getState());
    }

    private boolean isMine(MessageDetails message) {
        // equals is called on the stored id, so a message with a null user id simply counts as
        // someone else's.
        return mMyUserId.equals(message.getUserId());
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_group_chat, parent, false);
        return new MessageHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        holder.bind(mMessageList.get(position));
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    class MessageHolder extends RecyclerView.ViewHolder {
        TextView mNameText;
        TextView mMessageText;
        TextView mTimeText;
        TextView mStatusText;

        MessageHolder(View itemView) {
            super(itemView);
            mNameText = (TextView) itemView.findViewById(R.id.text_group_chat_nickname);
            mMessageText = (TextView) itemView.findViewById(R.id.text_group_chat_message);
            mTimeText = (TextView) itemView.findViewById(R.id.text_group_chat_time);
            mStatusText = (TextView) itemView.findViewById(R.id.text_group_chat_status);
        }

        void bind(final MessageDetails message) {
            // The row's root view must be a LinearLayout, since bind casts itemView to one to push
            // my rows to the end and others' rows to the start.
            boolean mine = isMine(message);
            ((LinearLayout) itemView).setGravity(mine ? Gravity.END : Gravity.START);

            // GONE also frees the name's space on my own rows.
            mNameText.setVisibility(mine ? View.GONE : View.VISIBLE);
            mNameText.setText(message.getUserName());
            mMessageText.setText(message.getMessage());
            // The time follows the device's 12 or 24-hour setting; a message with no creation time
            // shows an empty time.
            mTimeText.setText(message.getCreatedAt() != null ? DateFormat.getTimeFormat(mContext).format(message.getCreatedAt()) : "");

            // Only my rows carry a state: "!" failed, nothing while pending, one tick sent, two read.
            mStatusText.setVisibility(mine ? View.VISIBLE : View.GONE);
            // Failure is tested before pending, so a message is shown as sent or read only when it
            // is neither.
            if (isFailedMessage(message)) {
                mStatusText.setText("!");
            } else if (isTempMessage(message)) {
                mStatusText.setText("");
            } else {
                mStatusText.setText(message.isRead() ? "\u2713\u2713" : "\u2713");
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        mItemClickListener.onUserMessageItemClick(message);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mItemLongClickListener != null) {
                        // getAdapterPosition is read at press time, so it reflects inserts made
                        // after the row was bound; it can be NO_POSITION while a layout update is
                        // pending.
                        mItemLongClickListener.onUserMessageItemLongClick(message, getAdapterPosition());
                    }
                    return true;
                }
            });
        }
    }
}
