// Stand-in for Chatkit's paging direction (the chat service is gone).
package com.pusher.chatkit.messages;

public enum Direction {
    NEWER_FIRST,
    OLDER_FIRST
}
