package com.zalneren.callsautoresponder.data;

import java.io.Serializable;

/**
 * One contact of a status contact list (table "contact_lists_2"). The lookup key is the contacts
 * provider lookup key, or the phone number for a number typed in by hand.
 */
public class ContactData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String lookupKey;
    private final String displayName;
    private long contactId = -1;
    private int messageId = -1;
    private String messageText;
    private transient boolean marked;

    public ContactData(long id, String lookupKey, String displayName) {
        this.id = id;
        this.lookupKey = lookupKey;
        this.displayName = displayName;
    }

    public long getId() {
        return id;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    /** The personalized reply text of this contact, or null. */
    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    @Override
    public String toString() {
        return "ContactData{id=" + id + " lookup=" + lookupKey + " name=" + displayName
                + " contactId=" + contactId + " messageId=" + messageId + "}";
    }
}
