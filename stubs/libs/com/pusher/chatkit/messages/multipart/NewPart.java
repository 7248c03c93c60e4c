// Stand-in for Chatkit's part of a message being sent (the chat service is gone).
package com.pusher.chatkit.messages.multipart;

public abstract class NewPart {

    public static class Inline extends NewPart {

        private final String mContent;

        public Inline(String content) {
            mContent = content;
        }

        public String getContent() {
            return mContent;
        }
    }
}
