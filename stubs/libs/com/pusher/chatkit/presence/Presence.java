// Stand-in for Chatkit's presence states (the chat service is gone).
package com.pusher.chatkit.presence;

public abstract class Presence {

    public static final class Online extends Presence {
        public static final Online INSTANCE = new Online();
    }

    public static final class Offline extends Presence {
        public static final Offline INSTANCE = new Offline();
    }
}
