// Stand-in for Chatkit's message part content (the chat service is gone).
package com.pusher.chatkit.messages.multipart;

public abstract class Payload {

    public static class Inline extends Payload {

        private final String mContent;

        public Inline(String content) {
            mContent = content;
        }

        public String getContent() {
            return mContent;
        }
    }
}
