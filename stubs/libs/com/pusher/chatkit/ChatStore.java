// Stand-in for the Chatkit service (gone): one process-wide store of rooms, members, messages, read cursors, typing and presence.
package com.pusher.chatkit;

import android.os.Handler;
import android.os.Looper;

import com.pusher.chatkit.cursors.Cursor;
import com.pusher.chatkit.messages.Direction;
import com.pusher.chatkit.messages.multipart.Message;
import com.pusher.chatkit.messages.multipart.NewPart;
import com.pusher.chatkit.messages.multipart.Part;
import com.pusher.chatkit.messages.multipart.PartType;
import com.pusher.chatkit.messages.multipart.Payload;
import com.pusher.chatkit.presence.Presence;
import com.pusher.chatkit.rooms.Room;
import com.pusher.chatkit.rooms.RoomListeners;
import com.pusher.chatkit.users.User;
import com.pusher.util.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import elements.Subscription;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class ChatStore {

    // A user counts as typing until this long after their last typing notice.
    private static final long TYPING_TIMEOUT = 3 * 1000;

    private static ChatStore sStore;

    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, RoomData> mRooms = new LinkedHashMap<>();
    private final List<CurrentUser> mConnections = new ArrayList<>();
    private final List<RoomSubscription> mSubscriptions = new ArrayList<>();
    private final Map<String, Object> mTyping = new HashMap<>();
    private int mLastRoomId;
    private int mLastMessageId;

    private static class RoomData {
        final String mId;
        final String mName;
        final Set<String> mMemberIds = new LinkedHashSet<>();
        // Oldest first; ids grow across all rooms.
        final List<Message> mMessages = new ArrayList<>();
        final Map<String, Integer> mCursors = new HashMap<>();

        RoomData(String id, String name) {
            mId = id;
            mName = name;
        }
    }

    private static class RoomSubscription {
        final String mRoomId;
        final RoomListeners mListeners;

        RoomSubscription(String roomId, RoomListeners listeners) {
            mRoomId = roomId;
            mListeners = listeners;
        }
    }

    static synchronized ChatStore get() {
        if (sStore == null) {
            sStore = new ChatStore();
        }
        return sStore;
    }

    // Every callback runs on the main looper.
    static <T> void post(final Function1<? super T, Unit> callback, final T value) {
        new Handler(Looper.getMainLooper()).post(() -> callback.invoke(value));
    }

    synchronized CurrentUser connect(String userId, String name, Function1<? super ChatEvent, Unit> listeners) {
        User user = user(userId);
        user.setName(name);
        CurrentUser currentUser = new CurrentUser(userId, listeners);
        mConnections.add(currentUser);
        if (user.getPresence() != Presence.Online.INSTANCE) {
            user.setPresence(Presence.Online.INSTANCE);
            for (RoomSubscription s : mSubscriptions) {
                if (mRooms.get(s.mRoomId).mMemberIds.contains(userId)) post(s.mListeners.getOnPresenceChange(), user);
            }
        }
        return currentUser;
    }

    /**
     * The user stays online after the last connection goes, where Chatkit sets them offline.
     */
    synchronized void disconnect(CurrentUser currentUser) {
        mConnections.remove(currentUser);
    }

    synchronized List<Room> getRooms(String userId) {
        List<Room> rooms = new ArrayList<>();
        for (RoomData room : mRooms.values()) {
            if (room.mMemberIds.contains(userId)) rooms.add(snapshot(room, userId));
        }
        return rooms;
    }

    synchronized Result<Room, elements.Error> createRoom(String id, String name, String creatorId, List<String> userIds) {
        RoomData room = new RoomData(id != null ? id : String.valueOf(++mLastRoomId), name);
        room.mMemberIds.add(creatorId);
        room.mMemberIds.addAll(userIds);
        mRooms.put(room.mId, room);
        emit(room, null, true);
        return new Result.Success<>(snapshot(room, creatorId));
    }

    // OLDER_FIRST pages back from initialId (or the newest message) and lists the newest first.
    synchronized Result<List<Message>, elements.Error> fetchMessages(String userId, String roomId, Integer initialId,
                                                                     Direction direction, int limit) {
        RoomData room = room(roomId, userId);
        if (room == null) return noRoom(roomId);
        List<Message> messages = new ArrayList<>();
        if (direction == Direction.OLDER_FIRST) {
            for (int i = room.mMessages.size() - 1; i >= 0 && messages.size() < limit; i--) {
                Message m = room.mMessages.get(i);
                if (initialId == null || m.getId() < initialId) messages.add(m);
            }
        } else {
            for (Message m : room.mMessages) {
                if (messages.size() < limit && (initialId == null || m.getId() > initialId)) messages.add(m);
            }
        }
        return new Result.Success<>(messages);
    }

    synchronized Result<Integer, elements.Error> sendMessage(String userId, String roomId, List<NewPart> newParts) {
        RoomData room = room(roomId, userId);
        if (room == null) return noRoom(roomId);
        List<Part> parts = new ArrayList<>();
        for (NewPart part : newParts) {
            // Only inline parts are taken; a URL or attachment part, which Chatkit can send, fails
            // this cast.
            parts.add(new Part(PartType.Inline, new Payload.Inline(((NewPart.Inline) part).getContent())));
        }
        Message message = new Message(++mLastMessageId, user(userId), parts, new Date());
        room.mMessages.add(message);
        for (RoomSubscription s : mSubscriptions) {
            if (s.mRoomId.equals(roomId)) post(s.mListeners.getOnMultipartMessage(), message);
        }
        emit(room, null, false);
        return new Result.Success<>(message.getId());
    }

    synchronized void setReadCursor(String userId, String roomId, int position) {
        RoomData room = room(roomId, userId);
        if (room == null) return;
        room.mCursors.put(userId, position);
        Cursor cursor = new Cursor(userId, position);
        for (RoomSubscription s : mSubscriptions) {
            if (s.mRoomId.equals(roomId)) post(s.mListeners.getOnNewReadCursor(), cursor);
        }
        emit(room, userId, false);
    }

    synchronized Result<Cursor, elements.Error> getReadCursor(String callerId, String roomId, String userId) {
        RoomData room = room(roomId, callerId);
        if (room == null) return noRoom(roomId);
        Integer position = room.mCursors.get(userId);
        if (position == null) return new Result.Failure<>(new elements.Error("No read cursor for user " + userId + " in room " + roomId));
        return new Result.Success<>(new Cursor(userId, position));
    }

    // The first notice tells the room the user started typing; when no other notice comes within
    // TYPING_TIMEOUT, the room is told the user stopped.
    synchronized Result<Unit, elements.Error> typing(final String userId, final String roomId) {
        RoomData room = room(roomId, userId);
        if (room == null) return noRoom(roomId);
        final String key = roomId + "/" + userId;
        final Object mark = new Object();
        if (mTyping.put(key, mark) == null) notifyTyping(roomId, userId, true);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (ChatStore.this) {
                if (mTyping.get(key) == mark) {
                    mTyping.remove(key);
                    notifyTyping(roomId, userId, false);
                }
            }
        }, TYPING_TIMEOUT);
        return new Result.Success<>(Unit.INSTANCE);
    }

    // messageLimit earlier messages are delivered first, then the presence of every member, the
    // subscriber's own first (it came online when it connected).
    synchronized Subscription subscribe(String userId, String roomId, RoomListeners listeners, int messageLimit) {
        RoomData room = room(roomId, userId);
        if (room == null) {
            post(listeners.getOnErrorOccurred(), new elements.Error("No room " + roomId + " for this user"));
            return () -> { };
        }
        final RoomSubscription subscription = new RoomSubscription(roomId, listeners);
        mSubscriptions.add(subscription);
        for (int i = Math.max(0, room.mMessages.size() - messageLimit); i < room.mMessages.size(); i++) {
            post(listeners.getOnMultipartMessage(), room.mMessages.get(i));
        }
        post(listeners.getOnPresenceChange(), user(userId));
        for (String memberId : room.mMemberIds) {
            if (!memberId.equals(userId)) post(listeners.getOnPresenceChange(), user(memberId));
        }
        return () -> unsubscribe(subscription);
    }

    private synchronized void unsubscribe(RoomSubscription subscription) {
        mSubscriptions.remove(subscription);
    }

    private void notifyTyping(String roomId, String userId, boolean started) {
        for (RoomSubscription s : mSubscriptions) {
            if (!s.mRoomId.equals(roomId)) continue;
            if (started) {
                post(s.mListeners.getOnUserStartedTyping(), user(userId));
            } else {
                post(s.mListeners.getOnUserStoppedTyping(), user(userId));
            }
        }
    }

    // Sends AddedToRoom or RoomUpdated to the connections of userId, or of every member when null.
    private void emit(RoomData room, String userId, boolean added) {
        for (CurrentUser c : mConnections) {
            if (!room.mMemberIds.contains(c.getId()) || (userId != null && !userId.equals(c.getId()))) continue;
            Room snapshot = snapshot(room, c.getId());
            post(c.getListeners(), added ? new ChatEvent.AddedToRoom(snapshot) : new ChatEvent.RoomUpdated(snapshot));
        }
    }

    // The room as userId sees it: unread counts the other members' messages after the user's cursor.
    private Room snapshot(RoomData room, String userId) {
        Integer cursor = room.mCursors.get(userId);
        int unread = 0;
        for (Message m : room.mMessages) {
            if ((cursor == null || m.getId() > cursor) && !m.getSender().getId().equals(userId)) unread++;
        }
        return new Room(room.mId, room.mName, Collections.unmodifiableSet(new LinkedHashSet<>(room.mMemberIds)), unread);
    }

    private RoomData room(String roomId, String userId) {
        RoomData room = mRooms.get(roomId);
        return room != null && room.mMemberIds.contains(userId) ? room : null;
    }

    private User user(String userId) {
        User user = mUsers.get(userId);
        if (user == null) {
            user = new User(userId, userId);
            mUsers.put(userId, user);
        }
        return user;
    }

    private static <A> Result<A, elements.Error> noRoom(String roomId) {
        return new Result.Failure<>(new elements.Error("No room " + roomId + " for this user"));
    }
}
