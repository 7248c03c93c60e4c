// Stand-in for Chatkit's message part kinds (the chat service is gone).
package com.pusher.chatkit.messages.multipart;

public enum PartType {
    Inline,
    Url,
    Attachment
}
