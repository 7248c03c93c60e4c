// Stand-in for Chatkit's connected user (the chat service is gone): works on the process-wide chat store.
package com.pusher.chatkit;

import com.pusher.chatkit.cursors.Cursor;
import com.pusher.chatkit.messages.Direction;
import com.pusher.chatkit.messages.multipart.Message;
import com.pusher.chatkit.messages.multipart.NewPart;
import com.pusher.chatkit.rooms.Room;
import com.pusher.chatkit.rooms.RoomListeners;
import com.pusher.util.Result;

import java.util.List;
import java.util.Map;

import elements.Subscription;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CurrentUser {

    private final String mId;
    private final Function1<? super ChatEvent, Unit> mListeners;

    CurrentUser(String id, Function1<? super ChatEvent, Unit> listeners) {
        mId = id;
        mListeners = listeners;
    }

    Function1<? super ChatEvent, Unit> getListeners() {
        return mListeners;
    }

    public String getId() {
        return mId;
    }

    public List<Room> getRooms() {
        return ChatStore.get().getRooms(mId);
    }

    public void createRoom(String id, String name, String pushNotificationTitleOverride, boolean isPrivate,
                           Map<String, Object> customData, List<String> userIds,
                           Function1<? super Result<Room, elements.Error>, Unit> callback) {
        // pushNotificationTitleOverride, isPrivate and customData are dropped here, whereas
        // Chatkit sends them along with the new room.
        ChatStore.post(callback, ChatStore.get().createRoom(id, name, mId, userIds));
    }

    public void fetchMultipartMessages(String roomId, Integer initialId, Direction direction, int limit,
                                       Function1<? super Result<List<Message>, elements.Error>, Unit> callback) {
        ChatStore.post(callback, ChatStore.get().fetchMessages(mId, roomId, initialId, direction, limit));
    }

    public void sendMultipartMessage(String roomId, List<NewPart> parts,
                                     Function1<? super Result<Integer, elements.Error>, Unit> callback) {
        ChatStore.post(callback, ChatStore.get().sendMessage(mId, roomId, parts));
    }

    public void setReadCursor(String roomId, int position) {
        ChatStore.get().setReadCursor(mId, roomId, position);
    }

    public Result<Cursor, elements.Error> getReadCursor(String roomId, String userId) {
        return ChatStore.get().getReadCursor(mId, roomId, userId);
    }

    public void isTypingIn(String roomId, Function1<? super Result<Unit, elements.Error>, Unit> callback) {
        ChatStore.post(callback, ChatStore.get().typing(mId, roomId));
    }

    public void subscribeToRoomMultipart(String roomId, RoomListeners listeners, int messageLimit,
                                         Function1<? super Subscription, Unit> callback) {
        ChatStore.post(callback, ChatStore.get().subscribe(mId, roomId, listeners, messageLimit));
    }
}
