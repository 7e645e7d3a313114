package com.obrelin.sdorica.wd.Chat;

import java.util.Map;

/**
 * Holds one private message. fastjson serializes the getters, so these names are the keys Unity
 * receives.
 */
public class IPrivateMessage {
    String sender;
    String content;
    long timestamp;

    public IPrivateMessage() {
    }

    /**
     * Reads a message as ChatSDK.SendToPlayerOid stores it.
     */
    public IPrivateMessage(Map data) {
        this.sender = (String) data.get("sender");
        this.content = (String) data.get("content");
        this.timestamp = (Long) data.get("timestamp");
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
