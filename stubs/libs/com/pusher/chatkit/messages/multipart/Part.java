// Stand-in for Chatkit's message part (the chat service is gone).
package com.pusher.chatkit.messages.multipart;

public class Part {

    private final PartType mPartType;
    private final Payload mPayload;

    public Part(PartType partType, Payload payload) {
        mPartType = partType;
        mPayload = payload;
    }

    public PartType getPartType() {
        return mPartType;
    }

    public Payload getPayload() {
        return mPayload;
    }
}
