/*
 * Draws one checkbox per user and records which user ids are ticked in a set owned by the adapter,
 * apart from the row views. Each bind detaches the old checkbox listener, restores the tick from
 * the set, then attaches a listener that updates the set and then informs the optional outside
 * listener. Because rows are recycled, the set and not the CheckBox is what decides which users
 * are selected.
 */
package com.evnetra.drivin.app.Chat.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evnetra.drivin.app.Chat.CreateGroupChannelActivity;
import com.evnetra.drivin.app.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of users that can be ticked. The ticks are kept by user id, so they survive a new list from
 * setUserList, and the listener hears each real toggle exactly once.
 */
public class SelectableUserListAdapter extends RecyclerView.Adapter<SelectableUserListAdapter.UserHolder> {

    private Context mContext;
    private List<CreateGroupChannelActivity.PusherUser> mUsers = new ArrayList<>();
    /**
     * setUserList does not clear this set, so an id stays ticked when its user drops out of a new
     * list and shows ticked again if that user comes back.
     */
    private Set<String> mCheckedIds = new HashSet<>();
    private OnItemCheckedChangeListener mCheckedChangeListener;

    public interface OnItemCheckedChangeListener {
        void OnItemChecked(CreateGroupChannelActivity.PusherUser user, boolean isChecked);
    }

    public SelectableUserListAdapter(Context context) {
        mContext = context;
    }

    public void setItemCheckedChangeListener(OnItemCheckedChangeListener listener) {
        mCheckedChangeListener = listener;
    }

    public void setUserList(List<CreateGroupChannelActivity.PusherUser> users) {
        mUsers = users;
        notifyDataSetChanged();
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_selectable_user, parent, false);
        return new UserHolder(view);
    }

    @Override
    public void onBindViewHolder(UserHolder holder, int position) {
        holder.bind(mUsers.get(position));
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    class UserHolder extends RecyclerView.ViewHolder {
        CheckBox mCheckBox;

        UserHolder(View itemView) {
            super(itemView);
            mCheckBox = (CheckBox) itemView.findViewById(R.id.checkbox_selectable_user_list);
        }

        void bind(final CreateGroupChannelActivity.PusherUser user) {
            mCheckBox.setText(user.getName());
            // Cleared first, so restoring the tick of a recycled row reports nothing.
            mCheckBox.setOnCheckedChangeListener(null);
            // A user not in the set is shown unticked, which also clears a tick left on a reused
            // row.
            mCheckBox.setChecked(mCheckedIds.contains(user.getId()));
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // add and remove do nothing when the id is already in or out, so a repeated
                    // event for the same state leaves the selection unchanged.
                    if (isChecked) {
                        mCheckedIds.add(user.getId());
                    } else {
                        mCheckedIds.remove(user.getId());
                    }
                    if (mCheckedChangeListener != null) {
                        mCheckedChangeListener.OnItemChecked(user, isChecked);
                    }
                }
            });
        }
    }
}
