// Stand-in for Chatkit's multipart message (the chat service is gone).
package com.pusher.chatkit.messages.multipart;

import com.pusher.chatkit.users.User;

import java.util.Date;
import java.util.List;

public class Message {

    /**
     * Unlike Chatkit's message, this one carries no room id or update time.
     */
    private final int mId;
    private final User mSender;
    private final List<Part> mParts;
    private final Date mCreatedAt;

    public Message(int id, User sender, List<Part> parts, Date createdAt) {
        mId = id;
        mSender = sender;
        mParts = parts;
        mCreatedAt = createdAt;
    }

    public int getId() {
        return mId;
    }

    public User getSender() {
        return mSender;
    }

    public List<Part> getParts() {
        return mParts;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }
}
