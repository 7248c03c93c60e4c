// Stand-in for Chatkit's room listeners (the chat service is gone): the 12 handlers, by position.
package com.pusher.chatkit.rooms;

import com.pusher.chatkit.cursors.Cursor;
import com.pusher.chatkit.messages.multipart.Message;
import com.pusher.chatkit.users.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// The chat store never deletes messages or rooms, changes members or a room's name, or sends
// single-part messages, so those handlers are taken but never called.
public class RoomListeners {

    private final Function1<? super Message, Unit> mOnMultipartMessage;
    private final Function1<? super User, Unit> mOnUserStartedTyping;
    private final Function1<? super User, Unit> mOnUserStoppedTyping;
    private final Function1<? super User, Unit> mOnPresenceChange;
    private final Function1<? super Cursor, Unit> mOnNewReadCursor;
    private final Function1<? super elements.Error, Unit> mOnErrorOccurred;

    /**
     * Keeps only six of the twelve handlers, each with a getter, whereas Chatkit's RoomListeners
     * keeps and exposes every handler it is given.
     */
    public RoomListeners(Function1<Object, Unit> onMessage,
                         Function1<? super Message, Unit> onMultipartMessage,
                         Function1<? super Integer, Unit> onMessageDeleted,
                         Function1<? super User, Unit> onUserStartedTyping,
                         Function1<? super User, Unit> onUserStoppedTyping,
                         Function1<? super User, Unit> onUserJoined,
                         Function1<? super User, Unit> onUserLeft,
                         Function1<? super User, Unit> onPresenceChange,
                         Function1<? super Cursor, Unit> onNewReadCursor,
                         Function1<? super Room, Unit> onRoomUpdated,
                         Function1<? super String, Unit> onRoomDeleted,
                         Function1<? super elements.Error, Unit> onErrorOccurred) {
        mOnMultipartMessage = onMultipartMessage;
        mOnUserStartedTyping = onUserStartedTyping;
        mOnUserStoppedTyping = onUserStoppedTyping;
        mOnPresenceChange = onPresenceChange;
        mOnNewReadCursor = onNewReadCursor;
        mOnErrorOccurred = onErrorOccurred;
    }

    public Function1<? super Message, Unit> getOnMultipartMessage() {
        return mOnMultipartMessage;
    }

    public Function1<? super User, Unit> getOnUserStartedTyping() {
        return mOnUserStartedTyping;
    }

    public Function1<? super User, Unit> getOnUserStoppedTyping() {
        return mOnUserStoppedTyping;
    }

    public Function1<? super User, Unit> getOnPresenceChange() {
        return mOnPresenceChange;
    }

    public Function1<? super Cursor, Unit> getOnNewReadCursor() {
        return mOnNewReadCursor;
    }

    public Function1<? super elements.Error, Unit> getOnErrorOccurred() {
        return mOnErrorOccurred;
    }
}
