package com.sollavo.v2.common;

/**
 * One message of the station chat, as stored in the chat database: its text, the sender's name
 * and avatar, and the time it was written (epoch milliseconds). The id is the database key of the
 * message's node, set when the message is read back.
 */
public class ChatMessage {

    private String id;
    private String message;
    private String user;
    private String avatar;
    private long time;

    /**
     * Used by the database when it maps a stored node back to a message.
     */
    public ChatMessage() {
    }

    public ChatMessage(String message, String user, String avatar) {
        this.message = message;
        this.user = user;
        this.avatar = avatar;
        this.time = System.currentTimeMillis();
    }

    public String getMessage() {
        return message;
    }

    public String getUser() {
        return user;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getTime() {
        return time;
    }

    public void setId(String id) {
        this.id = id;
    }
}
