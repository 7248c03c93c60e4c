// Stand-in for Chatkit's user (the chat service is gone): one object per user id in the chat store.
package com.pusher.chatkit.users;

import com.pusher.chatkit.presence.Presence;

public class User {

    private final String mId;
    private String mName;
    private Presence mPresence = Presence.Offline.INSTANCE;

    public User(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Presence getPresence() {
        return mPresence;
    }

    public void setPresence(Presence presence) {
        mPresence = presence;
    }
}
