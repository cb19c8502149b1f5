package com.zalneren.callsautoresponder.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A status: a reply template (row of table "statuses") with its message, its contact lists and its
 * block list. Types: 1 responder, 2 sender, 3 keyword responder, 4 subscription message.
 * Contact list types: 1 emergency, 2 personalized, 3 the sender's recipients.
 */
public class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id = -1;
    private int type;
    private String name;
    private int messageId = -1;
    private String keywords;
    private boolean keywordPartOfSentence;
    private int subscriptionId;
    private boolean sendOptIn;
    private boolean addLegalText;
    private boolean addPrivacyPolicy;
    private boolean addSignature;
    private boolean addOptOut;
    private boolean visible = true;
    private boolean isDefault;
    private boolean respondToCalls;
    private boolean respondToSms;
    private boolean respondToWhatsapp;
    private boolean respondToWhatsappBusiness;
    private boolean respondToFacebook;
    private boolean respondToGoogleVoice;
    private boolean respondToHangouts;
    private boolean respondToInstagram;
    private boolean respondToTelegram;
    private boolean respondToLinkedin;
    private boolean respondToViber;
    private boolean respondToSkype;
    private boolean respondToLine;
    private boolean respondToKakaoTalk;
    private boolean respondToSignal;
    private boolean respondToDiscord;
    private boolean respondToMsTeams;

    private Message message;
    private HashMap<Integer, ArrayList<ContactData>> contacts = new HashMap<>();
    private ArrayList<BlockData> blockDataList;

    public Status(int id, int type, String name, int messageId, String keywords,
                  boolean keywordPartOfSentence, int subscriptionId, boolean sendOptIn,
                  boolean addLegalText, boolean addPrivacyPolicy, boolean addSignature,
                  boolean addOptOut, boolean visible,
                  boolean respondToCalls,
                  boolean respondToSms,
                  boolean respondToWhatsapp,
                  boolean respondToWhatsappBusiness,
                  boolean respondToFacebook,
                  boolean respondToGoogleVoice,
                  boolean respondToHangouts,
                  boolean respondToInstagram,
                  boolean respondToTelegram,
                  boolean respondToLinkedin,
                  boolean respondToViber,
                  boolean respondToSkype,
                  boolean respondToLine,
                  boolean respondToKakaoTalk,
                  boolean respondToSignal,
                  boolean respondToDiscord,
                  boolean respondToMsTeams) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.messageId = messageId;
        this.keywords = keywords;
        this.keywordPartOfSentence = keywordPartOfSentence;
        this.subscriptionId = subscriptionId;
        this.sendOptIn = sendOptIn;
        this.addLegalText = addLegalText;
        this.addPrivacyPolicy = addPrivacyPolicy;
        this.addSignature = addSignature;
        this.addOptOut = addOptOut;
        this.visible = visible;
        this.respondToCalls = respondToCalls;
        this.respondToSms = respondToSms;
        this.respondToWhatsapp = respondToWhatsapp;
        this.respondToWhatsappBusiness = respondToWhatsappBusiness;
        this.respondToFacebook = respondToFacebook;
        this.respondToGoogleVoice = respondToGoogleVoice;
        this.respondToHangouts = respondToHangouts;
        this.respondToInstagram = respondToInstagram;
        this.respondToTelegram = respondToTelegram;
        this.respondToLinkedin = respondToLinkedin;
        this.respondToViber = respondToViber;
        this.respondToSkype = respondToSkype;
        this.respondToLine = respondToLine;
        this.respondToKakaoTalk = respondToKakaoTalk;
        this.respondToSignal = respondToSignal;
        this.respondToDiscord = respondToDiscord;
        this.respondToMsTeams = respondToMsTeams;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMessageId() {
        return messageId;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public String getKeywords() {
        return keywords;
    }

    public boolean isKeywordPartOfSentence() {
        return keywordPartOfSentence;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public boolean isSendOptIn() {
        return sendOptIn;
    }

    public void setSendOptIn(boolean sendOptIn) {
        this.sendOptIn = sendOptIn;
    }

    public boolean isAddLegalText() {
        return addLegalText;
    }

    public void setAddLegalText(boolean addLegalText) {
        this.addLegalText = addLegalText;
    }

    public boolean isAddPrivacyPolicy() {
        return addPrivacyPolicy;
    }

    public void setAddPrivacyPolicy(boolean addPrivacyPolicy) {
        this.addPrivacyPolicy = addPrivacyPolicy;
    }

    public boolean isAddSignature() {
        return addSignature;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isRespondToCalls() {
        return respondToCalls;
    }

    public boolean isRespondToSms() {
        return respondToSms;
    }

    public boolean isRespondToWhatsapp() {
        return respondToWhatsapp;
    }

    public boolean isRespondToWhatsappBusiness() {
        return respondToWhatsappBusiness;
    }

    public boolean isRespondToFacebook() {
        return respondToFacebook;
    }

    public boolean isRespondToGoogleVoice() {
        return respondToGoogleVoice;
    }

    public boolean isRespondToHangouts() {
        return respondToHangouts;
    }

    public boolean isRespondToInstagram() {
        return respondToInstagram;
    }

    public boolean isRespondToTelegram() {
        return respondToTelegram;
    }

    public boolean isRespondToLinkedin() {
        return respondToLinkedin;
    }

    public boolean isRespondToViber() {
        return respondToViber;
    }

    public boolean isRespondToSkype() {
        return respondToSkype;
    }

    public boolean isRespondToLine() {
        return respondToLine;
    }

    public boolean isRespondToKakaoTalk() {
        return respondToKakaoTalk;
    }

    public boolean isRespondToSignal() {
        return respondToSignal;
    }

    public boolean isRespondToDiscord() {
        return respondToDiscord;
    }

    public boolean isRespondToMsTeams() {
        return respondToMsTeams;
    }

    /** The contacts of one list type, or null when that list was not loaded. */
    public ArrayList<ContactData> getContactsByType(int listType) {
        return contacts.get(listType);
    }

    public void setContactsByType(int listType, ArrayList<ContactData> list) {
        contacts.put(listType, list);
    }

    public ArrayList<BlockData> getBlockDataList() {
        return blockDataList;
    }

    public void setBlockDataList(ArrayList<BlockData> blockDataList) {
        this.blockDataList = blockDataList;
    }

    public String describe() {
        return "Status{id=" + id + " type=" + type + " name=" + name + " messageId=" + messageId
                + " keywords=" + keywords + " partOfSentence=" + keywordPartOfSentence
                + " subscriptionId=" + subscriptionId + " visible=" + visible + " default=" + isDefault
                + " calls=" + respondToCalls + " sms=" + respondToSms + " whatsapp=" + respondToWhatsapp + " whatsappBusiness=" + respondToWhatsappBusiness + " facebook=" + respondToFacebook + " googleVoice=" + respondToGoogleVoice + " hangouts=" + respondToHangouts + " instagram=" + respondToInstagram + " telegram=" + respondToTelegram + " linkedin=" + respondToLinkedin + " viber=" + respondToViber + " skype=" + respondToSkype + " line=" + respondToLine + " kakaoTalk=" + respondToKakaoTalk + " signal=" + respondToSignal + " discord=" + respondToDiscord + " msTeams=" + respondToMsTeams + "}";
    }

    /** The name, as shown by the status spinners. */
    @Override
    public String toString() {
        return name;
    }
}
