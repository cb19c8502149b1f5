package com.zalneren.callsautoresponder.data;

import java.io.Serializable;

/**
 * One entry of a status block list (table "block_lists"): either a single phone number (type 1)
 * or a number range (type 2).
 */
public class BlockData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id = -1;
    private String phoneNumber;
    private String startRange;
    private String endRange;
    private String contactName;
    private transient boolean selected;

    public BlockData() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** 1 = single phone number, 2 = number range. */
    public int getType() {
        return (phoneNumber != null && phoneNumber.length() > 0) ? 1 : 2;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getStartRange() {
        return startRange;
    }

    public void setStartRange(String startRange) {
        this.startRange = startRange;
    }

    public String getEndRange() {
        return endRange;
    }

    public void setEndRange(String endRange) {
        this.endRange = endRange;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "BlockData{id=" + id + " phone=" + phoneNumber + " range=" + startRange + "-" + endRange + "}";
    }
}
