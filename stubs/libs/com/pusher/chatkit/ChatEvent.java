// Stand-in for Chatkit's connection events (the chat service is gone).
package com.pusher.chatkit;

import com.pusher.chatkit.rooms.Room;

/**
 * Holds only two room events, unlike Chatkit's many event kinds.
 */
public abstract class ChatEvent {

    public static class AddedToRoom extends ChatEvent {

        private final Room mRoom;

        public AddedToRoom(Room room) {
            mRoom = room;
        }

        public Room getRoom() {
            return mRoom;
        }
    }

    public static class RoomUpdated extends ChatEvent {

        private final Room mRoom;

        public RoomUpdated(Room room) {
            mRoom = room;
        }

        public Room getRoom() {
            return mRoom;
        }
    }
}
