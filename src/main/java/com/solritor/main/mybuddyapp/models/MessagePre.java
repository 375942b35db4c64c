package com.solritor.main.mybuddyapp.models;

/**
 * A preset message slot: its position, its text, and the string resource that gives the text when
 * resId is not 0.
 */
public class MessagePre {

    int position, resId;
    String message;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }
}
