/*
 * Holds a message id and its text together with the Profile they belong to; the values are set
 * once in the constructor and only read back afterwards.
 */
package app.notification;

import com.zalneren.callsautoresponder.data.Profile;

public class MessageInfo {
    private long messageId;
    private String text;
    private Profile profile;

    public MessageInfo(long messageId, String text, Profile profile){
        this.messageId = messageId;
        this.text = text;
        this.profile = profile;
    }

    public String getMessage() {
        return text;
    }

    public Profile getProfile() {
        return profile;
    }

    public long getMessageId() {
        return messageId;
    }
}
