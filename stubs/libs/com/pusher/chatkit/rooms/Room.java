// Stand-in for Chatkit's room (the chat service is gone): a room as one user sees it, equal to another by id.
package com.pusher.chatkit.rooms;

import java.util.Set;

public class Room {

    private final String mId;
    private final String mName;
    private final Set<String> mMemberUserIds;
    private final Integer mUnreadCount;

    public Room(String id, String name, Set<String> memberUserIds, Integer unreadCount) {
        mId = id;
        mName = name;
        mMemberUserIds = memberUserIds;
        mUnreadCount = unreadCount;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Set<String> getMemberUserIds() {
        return mMemberUserIds;
    }

    public Integer getUnreadCount() {
        return mUnreadCount;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Room && ((Room) o).mId.equals(mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
