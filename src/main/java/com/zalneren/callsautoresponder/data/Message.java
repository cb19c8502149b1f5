package com.zalneren.callsautoresponder.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A reply text (row of table "messages"). Type 1 is a plain SMS text, type 2 an MMS whose parts
 * are the attachments.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id = -1;
    private int type = 1;
    private String text;
    private int statusId = -1;
    private ArrayList<Attachment> attachments;

    public Message() {
    }

    public Message(int id, int type, String text, int statusId) {
        this.id = id;
        this.type = type;
        this.text = text;
        this.statusId = statusId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    public String describe() {
        return "Message{id=" + id + " type=" + type + " statusId=" + statusId + " text=" + text
                + " attachments=" + (attachments == null ? 0 : attachments.size()) + "}";
    }
}
