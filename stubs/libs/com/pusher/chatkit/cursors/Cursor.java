// Stand-in for Chatkit's read cursor (the chat service is gone): the last message id a user has read in a room.
package com.pusher.chatkit.cursors;

public class Cursor {

    private final String mUserId;
    private final int mPosition;

    public Cursor(String userId, int position) {
        mUserId = userId;
        mPosition = position;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getPosition() {
        return mPosition;
    }
}
