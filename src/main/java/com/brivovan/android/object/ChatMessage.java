package com.brivovan.android.object;

/**
 * One chat message. It is stored as JSON through Jackson, so it keeps a no-argument constructor and
 * a getter/setter pair for each field.
 */
public class ChatMessage {
    private int id;
    private String userId;
    private String text;

    public ChatMessage() {
    }

    public ChatMessage(int id, String userId, String text) {
        setId(id);
        setUserId(userId);
        setText(text);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
