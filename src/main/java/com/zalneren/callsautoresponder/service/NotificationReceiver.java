/*
 * Watches notifications posted by messaging apps and answers them automatically.
 * onNotificationPosted picks a handler by the posting package. Each handler reads the sender, text
 * and group flag from the notification extras and asks StatusHandlerUtils for a reply. The reply
 * goes back through the notification's own reply action (a RemoteInput-backed PendingIntent). When
 * it is sent, the response is recorded, a summary notification is shown and the original is
 * cancelled. SMS packages are different: sender and text go to StatusHandlerUtils.startSmsAction
 * instead. onCreate must run first, because it sets the shared context and the language-dependent
 * reply keywords and self names that the handlers read.
 */
package com.zalneren.callsautoresponder.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Profile;

import app.util.LocaleStrings;

import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.billing.model.AppConfig;

import app.notification.MessageInfo;
import app.notification.NotificationHandler;

/**
 * Android binds this listener once the user grants notification access. After that, every posted
 * notification arrives through onNotificationPosted, and a disconnect goes through
 * onListenerDisconnected.
 */
public class NotificationReceiver extends NotificationListenerService
{
    /**
     * Package names are matched exactly through indexOf in onNotificationPosted, and a match sends
     * the notification to receiveSmsMessage. Two entries also get special handling further down:
     * the Samsung messaging package in isOutgoingSms and the OnePlus package in cleanSenderName.
     */
    public static final List<String> smsPackages = Arrays.asList(new String[]{"com.google.android.apps.messaging",
            "com.samsung.android.messaging",
            "com.calea.echo",
            "com.handcent.app.nextsms",
            "xyz.klinker.messenger",
            "com.verizon.messaging.vzmsgs",
            "com.textra",
            "com.p1.chompsms",
            "com.link.messages.sms",
            "com.samsung.android.communicationservice",
            "com.android.mms",
            "com.mysms.android.sms",
            "com.oneplus.mms",
            "com.microsoft.android.smsorganizer",
            "com.truecaller",
            "free.text.sms",
            "com.banana.studio.sms",
            "org.whiteglow.antinuisance",
            "sms.mms.messages.text.free",
            "com.moez.QKSMS",
            "com.messaging.textrasms.manager",
            "com.messages.chat",
            "rpkandrodev.yaata"
    });
    /**
     * A match sends the notification to receiveTypedMessage with source type 6.
     */
    public static final List<String> googleVoicePackages = Arrays.asList(new String[]{"com.google.android.apps.googlevoice", ""});
    /**
     * Both WhatsApp lists go to receiveWhatsAppMessage; the boolean passed there selects source
     * type 3 for this list and 4 for the business list.
     */
    public static final List<String> whatsAppPackages = Arrays.asList(new String[]{"com.whatsapp"});
    public static final List<String> whatsAppBusinessPackages = Arrays.asList(new String[]{"com.whatsapp.w4b"});
    /**
     * These packages go to receiveFacebookMessage, where the notification tag chooses source type
     * 5 or 1.
     */
    public static final List<String> facebookPackages = Arrays.asList(new String[]{"com.facebook.orca", "com.facebook.mlite", "com.facebook.katana"});
    /**
     * A match sends the notification to receiveTypedMessage with source type 7.
     */
    public static final List<String> hangoutsPackages = Arrays.asList(new String[]{"com.google.android.gm", "com.google.android.apps.dynamite"});
    /**
     * Instagram and LinkedIn get their own parsers. The remaining lists each map to a fixed source
     * type passed to receiveTypedMessage: 9, 11, 12, 13, 14, 15, 16 and 17, in the order the
     * else-if chain tests them.
     */
    public static final List<String> instagramPackages = Arrays.asList(new String[]{"com.instagram.android"});
    public static final List<String> telegramPackages = Arrays.asList(new String[]{"org.telegram.messenger"});
    public static final List<String> linkedInPackages = Arrays.asList(new String[]{"com.linkedin.android"});
    public static final List<String> viberPackages = Arrays.asList(new String[]{"com.viber.voip"});
    public static final List<String> skypePackages = Arrays.asList(new String[]{"com.skype.raider"});
    public static final List<String> linePackages = Arrays.asList(new String[]{"jp.naver.line.android"});
    public static final List<String> kakaoTalkPackages = Arrays.asList(new String[]{"com.kakao.talk"});
    public static final List<String> signalPackages = Arrays.asList(new String[]{"org.thoughtcrime.securesms"});
    public static final List<String> discordPackages = Arrays.asList(new String[]{"com.discord"});
    public static final List<String> teamsPackages = Arrays.asList(new String[]{"com.microsoft.teams"});
    /**
     * Holds the application context and is set in onCreate. Every handler passes it to
     * StatusHandlerUtils, NotificationHandler or AppConfig, so it is null until onCreate has run.
     */
    private Context context;
    /**
     * Lowercased substrings searched for in action titles to find a reply action. updateLanguage
     * replaces the array with the localized prompt entries plus defaultReplyKeyword.
     */
    private String[] replyKeywords = {"reply"};
    /**
     * Sender names that mark a notification as the user's own message, so no reply is sent.
     * updateLanguage replaces the array for the current device language.
     */
    private String[] meContactNames = {"me", "you"};
    /**
     * Always appended by updateLanguage, so this keyword still matches whatever the device
     * language is.
     */
    private String defaultReplyKeyword = "reply";
    /**
     * Checked on its own in isOutgoingSms, so it still matches when the localized self names leave
     * it out.
     */
    private String defaultMeName = "me";
    /**
     * Language code the keywords were last built for. onNotificationPosted compares it with the
     * device language so keywords are rebuilt only when the language changes.
     */
    private String language = "";
    /**
     * Used only to keep this app's own notifications out of the package log line.
     */
    private String ownPackageName = "";


    /**
     * Checks whether the notification belongs to a message sent from this phone, which must not be answered.
     *
     * @param packageName
     * @param flags
     * @param contactNameOrPhoneNumber
     * @return
     */
    private boolean isOutgoingSms(String packageName, int flags, String contactNameOrPhoneNumber)
    {
        // Stays false unless one of the checks below returns early.
        boolean result = false;
        // For the Samsung messaging package, a notification flagged FLAG_ONLY_ALERT_ONCE counts as
        // outgoing whatever the contact name is. A null packageName, as passed by the WhatsApp
        // path, skips this rule, because equals is called on the constant.
        if (
                ("com.samsung.android.messaging".equals(packageName))
                        &&
                        ((flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
        )
        {
            return true;
        }

        // Both sides are lowercased, so a sender titled "Me" matches the entry "me". Callers pass
        // names built from getBundleText or from NotificationData, which give "" rather than null.
        for (String meName : meContactNames)
        {
            if (meName.toLowerCase().equals(contactNameOrPhoneNumber.toLowerCase()))
            {
                return true;
            }
        }
        // Separate case-insensitive check of the built-in default name, in addition to the
        // localized list.
        if (defaultMeName.equalsIgnoreCase(contactNameOrPhoneNumber))
        {
            return true;
        }
        return result;
    }

    /**
     * Checks whether the title of the notification action contains a reply keyword.
     *
     * @param notificationAction
     * @return
     */
    private boolean hasReplyAction(Notification.Action notificationAction)
    {
        String actionTitle;
        // An action with no title cannot be matched, so it is never treated as a reply action.
        if (notificationAction != null && notificationAction.title != null)
        {
            actionTitle = notificationAction.title.toString().toLowerCase();
            return isReplyString(actionTitle);
        }
        return false;
    }

    private boolean isReplyCompatAction(NotificationCompat.Action action)
    {
        // Same rule as hasReplyAction, applied to the androidx compat action that sendCompatReply
        // uses.
        if (action != null && action.getTitle() != null)
        {
            String actionTitle = action.getTitle().toString().toLowerCase();
            return isReplyString(actionTitle);
        }
        return false;
    }

    /**
     * Substring test against every reply keyword. With the keyword "reply", titles such as "Reply"
     * or "Quick reply" match once lowercased.
     */
    private boolean isReplyString(String actionTitle)
    {
        boolean replyFound = false;
        // An empty title never matches.
        if (!TextUtils.isEmpty(actionTitle))
        {
            for (String replyKeyword : replyKeywords)
            {
                // Keywords come from a comma split in updateLanguage and may carry spaces, so each
                // one is trimmed and lowercased before the search.
                replyKeyword = replyKeyword.trim().toLowerCase();
                // Empty keywords are skipped because indexOf("") returns 0, which would make every
                // title match. The loop keeps going after a hit, but the result does not change.
                if (!TextUtils.isEmpty(replyKeyword) && actionTitle.indexOf(replyKeyword) >= 0)
                {
                    replyFound = true;
                }
            }
        }
        Logger.debug("NotificationReceiver", "isReplyString for actionTitle=" + actionTitle + " is reply " + replyFound);

        return replyFound;
    }

    /**
     * This option is only for OnePlus only
     * Remove everything until : from senderName;
     *
     * @param packageName
     * @param senderName
     * @return
     */
    private String cleanSenderName(String packageName, String senderName)
    {
        // Only the OnePlus package gets this cleanup. A title like "Work: Alice" becomes "Alice".
        if ("com.oneplus.mms".equals(packageName))
        {
            int defixIndex = senderName.indexOf(":");
            // The index must be above 0, so a title that starts with ":" is left as it is.
            if (defixIndex > 0)
            {
                senderName = senderName
                        .substring(defixIndex + 1)
                        .trim();
            }
        }
        return senderName;
    }

    /**
     * Ask Android API notification system to rebind this service as notification listener.
     */
    private void requestRebindIfNeeded(boolean hasPermission)
    {
        // requestRebind exists only from API 24 (N). It is requested only while this app is still
        // among the enabled listeners, because a rebind is pointless without access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && hasPermission)
        {
            requestRebind(new ComponentName(getApplicationContext(), NotificationReceiver.class));
        }
    }

    /**
     * Unlike the WhatsApp and SMS handlers, this handler does no expiry check. Sender, group and
     * source type come from getFacebookNotificationData.
     */
    private void receiveFacebookMessage(StatusBarNotification sbn, boolean isWhatsApp, long currTime)
    {
        Logger.info("NotificationReceiver", "receiveFacebookMessage");
        Notification notification = sbn.getNotification();
        if (notification != null && notification.extras != null)
        {
            // Returns null only when extras are null, which the guard above already rules out.
            NotificationData notificationData = getFacebookNotificationData(notification, notification.extras, sbn.getTag());
            if (notificationData != null)
            {

                // Read before sending so the summary notification can carry the same tap target as
                // the original.
                PendingIntent contentIntent = notification.contentIntent;
                Bitmap contactPhoto = notification.largeIcon;

                // Response type is always 1 here. The group name taken from the title is passed
                // along with the tag-derived source type (5, or 1 for "SMS:" tags).
                MessageInfo respondForMessageStr = StatusHandlerUtils.getMessageStringRespond(context, notificationData.sourceType, 1, notificationData.phoneNumber, notificationData.contactName, notificationData.groupName, notificationData.text, notificationData.isGroup, contactPhoto, currTime);
                if (respondForMessageStr != null && !TextUtils.isEmpty(respondForMessageStr.getMessage()))
                {
                    // sendReply has already recorded the response and marked it sent when it
                    // returns true.
                    boolean success = sendReply(notification, respondForMessageStr, notificationData.sourceType, notificationData.phoneNumber, notificationData.contactName, notificationData.text, notificationData.isGroup, currTime);
                    if (success)
                    {
                        // The responder type passed to the summary is the constant 5, not
                        // notificationData.sourceType.
                        NotificationHandler.getInstance(context).showAllRespondersNotification(notificationData.contactName, respondForMessageStr.getMessage(), notificationData.text, contentIntent, 5);
                        // The original is dismissed only after a successful send, so a failed
                        // reply leaves it visible.
                        cancelNotification(sbn.getKey());
                    }
                }
            }
        }
    }


    private void receiveInstagramMessage(StatusBarNotification statusBarNotification, long currTime)
    {
        long notificationPostTime = statusBarNotification.getPostTime();

        Notification notification = statusBarNotification.getNotification();
        Logger.info("NotificationReceiver", "receiveMassageByType notificationPostTime=" + notificationPostTime + " Notification=" + notification);
        if (notification != null && notification.extras != null)
        {
            Bundle bundle = notification.extras;
            Logger.info("NotificationReceiver", "receiveMassageByType bundle=" + bundle);
            String text = getBundleText(bundle, Notification.EXTRA_TEXT);
            String contactNameOrPhoneNumber = "";

            // Instagram puts the sender in the text before the first colon. "alice: hi" gives
            // sender "alice" and text "hi"; without a colon the sender stays "" and the whole text
            // is kept.
            int defixIndex = text.indexOf(":");
            if (defixIndex >= 0)
            {
                contactNameOrPhoneNumber = text.substring(0, defixIndex).trim();
                text = text.substring(defixIndex + 1).trim();
            }

            Bitmap shortCutBitmap = notification.largeIcon;

            Logger.info("NotificationReceiver", "receiveMassageByType contactNameOrPhoneNumber=" + contactNameOrPhoneNumber + " text=" + text);
            // Source type 8 with response type 1. No phone number or group name, and the message
            // is always treated as non-group.
            MessageInfo replayMessagePhrase = StatusHandlerUtils.getMessageStringRespond(context, 8, 1, null, contactNameOrPhoneNumber, null, text, false, shortCutBitmap, currTime);
            // replyAndDismiss returns at once when no reply message was produced.
            replyAndDismiss(statusBarNotification, currTime, notification, 8, contactNameOrPhoneNumber, text, shortCutBitmap, replayMessagePhrase, false);

        }
    }

    private void receiveLinkedInMessage(StatusBarNotification statusBarNotification, long currTime)
    {
        long notificationPostTime = statusBarNotification.getPostTime();

        Notification notification = statusBarNotification.getNotification();
        Logger.info("NotificationReceiver", "receiveMassageByType notificationPostTime=" + notificationPostTime + " Notification=" + notification);
        if (notification != null && notification.extras != null)
        {
            Bundle bundle = notification.extras;
            Logger.info("NotificationReceiver", "receiveMassageByType bundle=" + bundle);
            // The LinkedIn sender comes from the title; any prefix up to the first colon is
            // removed below.
            String contactNameOrPhoneNumber = getBundleText(bundle, Notification.EXTRA_TITLE);

            int defixIndex = contactNameOrPhoneNumber.indexOf(":");
            // "Chat: Bob" becomes "Bob". A colon at position 0 is also stripped here, unlike the
            // other parsers, which need it past the first character.
            if (defixIndex > -1)
            {
                contactNameOrPhoneNumber = contactNameOrPhoneNumber.substring(defixIndex + 1).trim();
            }

            String text = getBundleText(bundle, Notification.EXTRA_TEXT);

            // Removes a "Bob:" prefix found anywhere in the text. "Bob: hello" becomes "hello"; if
            // the marker is missing, the text is kept whole.
            String markText = contactNameOrPhoneNumber + ":";
            int markTextIndex = text.indexOf(markText);
            if (markTextIndex >= 0)
            {
                text = text.substring(markTextIndex + markText.length()).trim();
            }

            Bitmap shortCutBitmap = notification.largeIcon;

            Logger.info("NotificationReceiver", "receiveMassageByType contactNameOrPhoneNumber=" + contactNameOrPhoneNumber + " text=" + text);
            // Source type 10, response type 1, always non-group.
            MessageInfo replayMessagePhrase = StatusHandlerUtils.getMessageStringRespond(context, 10, 1, null, contactNameOrPhoneNumber, null, text, false, shortCutBitmap, currTime);
            replyAndDismiss(statusBarNotification, currTime, notification, 10, contactNameOrPhoneNumber, text, shortCutBitmap, replayMessagePhrase, false);

        }
    }

    /**
     * Shared parser for the apps without their own parser. The title gives the sender and group
     * flag through recordReplyData, and EXTRA_TEXT is used unchanged as the message.
     */
    private void receiveTypedMessage(StatusBarNotification statusBarNotification, long currTime, int sourceType)
    {
        long notificationPostTime = statusBarNotification.getPostTime();

        Notification notification = statusBarNotification.getNotification();
        Logger.info("NotificationReceiver", "receiveMassageByType notificationPostTime=" + notificationPostTime + " Notification=" + notification);
        if (notification != null && notification.extras != null)
        {
            Bundle bundle = notification.extras;
            Logger.info("NotificationReceiver", "receiveMassageByType bundle=" + bundle);
            String title = getBundleText(bundle, Notification.EXTRA_TITLE);
            String text = getBundleText(bundle, Notification.EXTRA_TEXT);

            Bitmap shortCutBitmap = notification.largeIcon;

            // A title of "Team: Ann" yields contact "Ann" with isGroup true, while "Ann" yields
            // contact "Ann" with isGroup false.
            NotificationSimpleData replyData = recordReplyData(title);
            Logger.info("NotificationReceiver", "receiveMassageByType " + replyData.toString() + " text=" + text);
            MessageInfo replayMessagePhrase = StatusHandlerUtils.getMessageStringRespond(context, sourceType, 1, null, replyData.contactName, null, text, replyData.isGroup, shortCutBitmap, currTime);
            replyAndDismiss(statusBarNotification, currTime, notification, sourceType, replyData.contactName, text, shortCutBitmap, replayMessagePhrase, replyData.isGroup);

        }
    }

    /**
     * Synchronized on this service instance, so it shares one lock with receiveSmsMessage, the
     * send methods and the data extractors. Two notifications are therefore never processed at the
     * same time.
     */
    private synchronized void receiveWhatsAppMessage(StatusBarNotification statusBarNotification, boolean isWhatsAppBusiness, long currTime)
    {
        Logger.info("NotificationReceiver", "receiveWhatsApp isBusiness=" + isWhatsAppBusiness);
        Notification notification = statusBarNotification.getNotification();
        // Only the post-time rule applies here: a notification posted more than 10 seconds before
        // the check is ignored.
        if (isNotificationExpired(statusBarNotification, notification, true, false))
        {
            Logger.info("NotificationReceiver", "Notification Expired. Return.");
            return;
        }
        if (notification != null && notification.extras != null)
        {
            Bundle bundle = notification.extras;
            // The sort-key parser runs first. It returns null when there is no sort key or when it
            // throws. The text-lines parser is the fallback, and it returns null only on an
            // exception.
            NotificationData notificationData = getSoftKeyNotificationData(notification, bundle, statusBarNotification.getTag());
            if (notificationData == null)
            {
                notificationData = getTextNotificationData(notification, bundle);
            }
            if (notificationData == null)
            {
                return;
            }

            // Can only switch a non-group result to group, never the other way.
            if (!notificationData.isGroup)
            {
                notificationData.isGroup = isGroupConversation(bundle);
            }

            // Passing a null package skips the Samsung flag rule, so only the self-name check
            // applies.
            if (isOutgoingSms(null, notification.flags, notificationData.contactName))
            {
                Logger.info("NotificationReceiver", "isOutgoingSmsNotification contactName=" + notificationData.contactName + " don't respond.");
                return;
            }
            PendingIntent contentIntent = notification.contentIntent;
            Bitmap contactPhoto = notification.largeIcon;

            int sourceType = 3;
            if (isWhatsAppBusiness)
            {
                sourceType = 4;
            }
            // response type 2 when enabled in the app config, else 1
            int respondType = AppConfig.isExtendedResponseEnabled(context) ? 2 : 1;

            // The phone number comes from the notification tag on the sort-key path and is "" on
            // the text path. The group name is always passed as null here.
            MessageInfo respondForMessageStr = StatusHandlerUtils.getMessageStringRespond(context, sourceType, respondType, notificationData.phoneNumber, notificationData.contactName, null, notificationData.text, notificationData.isGroup, contactPhoto, currTime);
            if (respondForMessageStr != null && !TextUtils.isEmpty(respondForMessageStr.getMessage()))
            {
                // The reply is sent first; the summary notification and the dismissal happen only
                // if it succeeds.
                boolean success = sendReply(notification, respondForMessageStr, sourceType, notificationData.phoneNumber, notificationData.contactName, notificationData.text, notificationData.isGroup, currTime);
                if (success)
                {
                    NotificationHandler.getInstance(context).showAllRespondersNotification(notificationData.contactName, respondForMessageStr.getMessage(), notificationData.text, contentIntent, sourceType);
                    cancelNotification(statusBarNotification.getKey());
                }
            }
        }
    }

    /**
     * SMS notifications are not answered inline. After the filters, sender and text go to
     * StatusHandlerUtils.startSmsAction, and the notification is not cancelled.
     */
    private synchronized void receiveSmsMessage(StatusBarNotification statusBarNotification, long currentTime, String packageName)
    {

        long notificationPostTime = statusBarNotification.getPostTime();
        Notification notification = statusBarNotification.getNotification();
        Logger.info("NotificationReceiver", "SMS_PACKEGES notificationPostTime=" + notificationPostTime + " Notification=" + notification);
        // Only the when-time rule applies: a notification whose when field is more than 3 seconds
        // old is ignored.
        if (isNotificationExpired(statusBarNotification, notification, false, true))
        {
            Logger.info("NotificationReceiver", "Notification Expired. Return.");
            return;
        }
        if (notification != null && notification.extras != null)
        {
            Bundle bundle = notification.extras;
            Logger.info("NotificationReceiver", "SMS_PACKEGES bundle=" + bundle);

            // The order matters: bidi marks and carets are removed first, so cleanSenderName
            // searches for the colon in the cleaned title.
            String contactNameOrPhoneNumber = getBundleText(bundle, Notification.EXTRA_TITLE);
            contactNameOrPhoneNumber = stripCaretAndBidi(contactNameOrPhoneNumber);
            contactNameOrPhoneNumber = cleanSenderName(packageName, contactNameOrPhoneNumber);

            String text = getBundleText(bundle, Notification.EXTRA_TEXT);
            Logger.info("NotificationReceiver", "Incoming Sms : contactNameOrPhoneNumber=" + contactNameOrPhoneNumber + " text=" + text);
            // Uses the real package name, so the Samsung FLAG_ONLY_ALERT_ONCE rule can apply.
            if (isOutgoingSms(packageName, notification.flags, contactNameOrPhoneNumber))
            {
                Logger.info("NotificationReceiver", "isOutgoingSmsNotification packageName=" + packageName + " flags=" + notification.flags + " contactNameOrPhoneNumber=" + contactNameOrPhoneNumber + " don't respond.");
                return;
            }

            // The leading true is passed unchanged; how it is used is up to startSmsAction.
            StatusHandlerUtils.startSmsAction(true, context, contactNameOrPhoneNumber, text);

        }
    }

    // Removes the bidi isolate characters (U+2068, U+2069) and a leading or trailing caret from a contact name.
    private static String stripCaretAndBidi(String name)
    {
        // The marks are turned into spaces and the ends trimmed, so marks at either end disappear
        // and marks inside become spaces. Only one caret is taken off each end, and only after the
        // trim: "^^Bob" becomes "^Bob" and "^ Bob" becomes " Bob".
        if (name != null)
        {
            name = name.replace((char) 0x2068, ' ');
            name = name.replace((char) 0x2069, ' ');
            name = name.trim();
            if (name.startsWith("^"))
            {
                name = name.substring(1);
            }
            if (name.endsWith("^"))
            {
                name = name.substring(0, name.length() - 1);
            }
        }
        return name;
    }

    /**
     * Platform-API fallback, used when sendCompatReply has failed. The reply action is searched in
     * this order: wearable extension actions, then the notification's own actions by title, then
     * an action built from the car extender.
     */
    private synchronized boolean sendInlineReply(Notification notification, String replayMessage)
    {
        Notification.Action replyAction = getWearableReplyAction(notification.extras);

        if (replyAction == null)
        {
            replyAction = getReplyActionFromActions(notification);
        }

        // The intent only carries the RemoteInput results. The target app's PendingIntent supplies
        // the actual destination when it is sent.
        Intent myIntent = new Intent();
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// used to start new activity from service
        Bundle messageBundle = new Bundle();

        Logger.debug("NotificationReceiver", "replyAction=" + replyAction);

        // An action without RemoteInputs cannot carry text, so the car-extender action is tried
        // instead. It may also be null.
        if (replyAction == null || replyAction.getRemoteInputs() == null)
        {
            replyAction = createReplyAction(notification);
        }

        if (replyAction != null)
        {
            Logger.debug("NotificationReceiver", "replyAction process");

            // Every RemoteInput result key gets the same reply text.
            RemoteInput[] remoteInputs = replyAction.getRemoteInputs();
            if (remoteInputs != null)
            {

                for (RemoteInput remoteInput : remoteInputs)
                {
                    messageBundle.putCharSequence(remoteInput.getResultKey(), replayMessage);
                }
                // Packs the results into the intent in the form the receiving app reads back with
                // RemoteInput.getResultsFromIntent.
                RemoteInput.addResultsToIntent(remoteInputs,
                        myIntent, messageBundle);

            }

            try
            {
                // An empty message is never sent and the method returns false. Callers have
                // already rejected empty messages.
                if (!replayMessage.isEmpty())
                {
                    // Sent with this service as context and request code 0. If the owning app has
                    // cancelled the PendingIntent, CanceledException leads to a false return.
                    replyAction.actionIntent.send(this, 0, myIntent);
                    Logger.debug("NotificationReceiver", "## replyMessage sent");
                    return true;
                }
            }
            catch (PendingIntent.CanceledException e)
            {
                Logger.error("NotificationReceiver", "replyMessage CanceledException " + e.getMessage(), e);
            }
        }
        Logger.debug("NotificationReceiver", "## replyMessage NOT sent");
        return false;
    }

    /**
     * Tried first by sendReply. It uses the androidx NotificationCompat view of the actions, which
     * can also read actions stored in the extras on older platforms.
     */
    private synchronized boolean sendCompatReply(Notification notification, String replayMessage)
    {
        NotificationCompat.Action replyAction = getCompatReplyAction(notification);

        Intent myIntent = new Intent();
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// used to start new activity from service
        Bundle messageBundle = new Bundle();

        // Falls back to the compat CarExtender unread conversation. A synthetic "send_reply"
        // action is built from its reply PendingIntent and RemoteInput.
        if (replyAction == null || replyAction.getRemoteInputs() == null)
        {
            NotificationCompat.CarExtender.UnreadConversation extender = new NotificationCompat.CarExtender(notification)
                    .getUnreadConversation();
            if (extender != null)
            {
                Logger.debug("NotificationReceiver", "Create send reply action");
                replyAction = new NotificationCompat.Action.Builder(0, "send_reply",
                        extender.getReplyPendingIntent())
                        .addRemoteInput(extender.getRemoteInput())
                        .build();
            }
        }

        if (replyAction != null)
        {
            Logger.debug("NotificationReceiver", "reply compat Action process");

            // The same text goes under every result key, as in sendInlineReply.
            androidx.core.app.RemoteInput[] remoteInputs = replyAction.getRemoteInputs();
            if (remoteInputs != null)
            {

                for (androidx.core.app.RemoteInput remoteInput : remoteInputs)
                {
                    messageBundle.putCharSequence(remoteInput.getResultKey(), replayMessage);
                }
                androidx.core.app.RemoteInput.addResultsToIntent(replyAction.getRemoteInputs(),
                        myIntent, messageBundle);

            }

            try
            {
                // An empty message returns false without sending.
                if (!replayMessage.isEmpty())
                {
                    replyAction.actionIntent.send(this, 0, myIntent);
                    Logger.debug("NotificationReceiver", "reply compat action send");
                    return true;
                }
            }
            catch (PendingIntent.CanceledException e)
            {
                Logger.error("NotificationReceiver", "reply compat Message CanceledException " + e.getMessage(), e);
            }
        }
        Logger.debug("NotificationReceiver", "## reply compat Message NOT sent");
        return false;
    }

    /**
     * Tries the compat path, then the platform path. After whichever succeeds first, the response
     * is recorded through recordAutoResponse and then marked sent through recordReply.
     * stringForRespond must be non-null because the log line reads its message; every caller
     * checks this.
     */
    private synchronized boolean sendReply(Notification paramNotification, MessageInfo stringForRespond, int responderType, String phoneNumber, String contactNameOrPhoneNumber, String text, boolean isGroup, long currTime)
    {
        Logger.debug("NotificationReceiver", "## replyMessage paramNotification=" + paramNotification + " actions=" + (paramNotification != null ? paramNotification.actions : "null") + " replayMessage=" + stringForRespond.getMessage());
        boolean success = false;
        // A null notification cannot be replied to, so the method returns false.
        if (paramNotification != null)
        {
            // When this succeeds, sendInlineReply is never tried, so the message goes out once at
            // most.
            success = sendCompatReply(paramNotification, stringForRespond.getMessage());
            if (success)
            {
                recordAutoResponse(context, responderType, phoneNumber, contactNameOrPhoneNumber, text, stringForRespond.getProfile(), isGroup, currTime, stringForRespond.getMessage());
                recordReply(stringForRespond);
                return true;
            }

            success = sendInlineReply(paramNotification, stringForRespond.getMessage());
            if (success)
            {
                recordAutoResponse(context, responderType, phoneNumber, contactNameOrPhoneNumber, text, stringForRespond.getProfile(), isGroup, currTime, stringForRespond.getMessage());
                recordReply(stringForRespond);
                return true;
            }

        }
        Logger.debug("NotificationReceiver", "## replyMessage NOT sent");
        return false;
    }

    /**
     * Shared send-then-dismiss path for the Instagram, LinkedIn and typed handlers. It always
     * passes a null phone number to sendReply.
     */
    private void replyAndDismiss(StatusBarNotification statusBarNotification, long currTime, Notification notification, int responderType, String contactNameOrPhoneNumber, String text, Bitmap shortCutBitmap, MessageInfo replayMessagePhrase, boolean isGroup)
    {
        // Nothing to send, so the notification is left alone.
        if (replayMessagePhrase == null || TextUtils.isEmpty(replayMessagePhrase.getMessage()))
        {
            return;
        }

        boolean success = sendReply(notification, replayMessagePhrase, responderType, null, contactNameOrPhoneNumber, text, isGroup, currTime);
        if (success)
        {
            PendingIntent contentIntent = notification.contentIntent;
            NotificationHandler.getInstance(context).showAllRespondersNotification(contactNameOrPhoneNumber, replayMessagePhrase.getMessage(), text, contentIntent, responderType);
            // An exception from cancelNotification is swallowed, so it cannot reach
            // onNotificationPosted after the reply has already gone out.
            try
            {
                cancelNotification(statusBarNotification.getKey());
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Parses the title only and records nothing. A colon past the first character marks a group,
     * and the text after it becomes the contact. ":x" has its colon at index 0, so it counts as
     * non-group and the whole title is kept.
     */
    private NotificationSimpleData recordReplyData(String title)
    {
        int delimiter = title.indexOf(":");
        if (delimiter > 0)
        {
            String updatedContactName = title.substring(delimiter + 1).trim();

            return new NotificationSimpleData(updatedContactName, true);
        }
        else
        {
            return new NotificationSimpleData(title, false);
        }
    }

    /**
     * Builds a synthetic platform action from the car extender's unread conversation, with icon 0
     * and title "send_reply". It returns null when the notification has no unread conversation.
     */
    private Notification.Action createCarReplyAction(Notification notification)
    {
        Logger.debug("NotificationReceiver", "createReplyActionFromUnreadConversationM");
        Notification.CarExtender carExtender = new Notification.CarExtender(notification);
        Notification.CarExtender.UnreadConversation unreadConv = carExtender.getUnreadConversation();

        if (unreadConv != null)
        {
            PendingIntent replyTo = unreadConv.getReplyPendingIntent();
            RemoteInput remoteInput = unreadConv.getRemoteInput();
            Notification.Action action = new Notification.Action.Builder(
                    0, "send_reply", replyTo)
                    .addRemoteInput(remoteInput)
                    .build();

            return action;
        }
        return null;
    }

    /**
     * Reads only the last text line. The part before its first colon is taken, then cut after the
     * first "@" found past position 0. "Ann @ Family: hi" gives " Family", which NotificationData
     * later trims.
     */
    private String extractGroupName(CharSequence[] text)
    {
        String groupName;
        if (text != null)
        {
            // An empty array throws here. getTextNotificationData catches the exception and
            // returns null.
            CharSequence lastLine = text[text.length - 1];
            int delimiter = lastLine.toString().indexOf(":");

            Logger.debug("NotificationReceiver", "extract delim=" + delimiter);
            // A line without a colon, or starting with one, yields no group name.
            if (delimiter > 0)
            {
                groupName = lastLine.toString().substring(0, delimiter);

                int groupDelim = groupName.indexOf("@");
                Logger.debug("NotificationReceiver", "extract groupDelim=" + groupDelim);

                if (groupDelim > 0)
                {
                    groupName = groupName.substring(groupDelim + 1);
                }

                return groupName;
            }
        }
        return null;
    }

    /**
     * The presence of a sort key is the signal for this parser. The title up to the first colon is
     * the contact, EXTRA_TEXT is the message, and the tag gives the phone number and part of the
     * group test.
     */
    private synchronized NotificationData getSoftKeyNotificationData(Notification notification, Bundle bundle, String notificationTag)
    {
        NotificationData notificationData = null;
        try
        {
            String softKey = notification.getSortKey();
            Logger.info("NotificationReceiver", "extractDataFromNotificationSoftKey softKey=" + softKey + " notificationTag=" + notificationTag);
            if (softKey != null)
            {
                String title = getBundleText(bundle, Notification.EXTRA_TITLE);
                // "Ann: Family" gives contact "Ann"; a title with no colon, or one at index 0, is
                // used whole.
                int defixIndex = title.indexOf(":");
                String contactName = "";
                if (defixIndex > 0)
                {
                    contactName = title.substring(0, defixIndex);
                }
                else
                {
                    contactName = title;
                }
                String text = getBundleText(bundle, Notification.EXTRA_TEXT);

                // Group if the channel id, the tag suffix or an "@" in the contact name says so.
                boolean isGroup = isGroupMessage(notification, notificationTag, contactName);

                String phoneNumber = extractPhoneNumber(notificationTag);
                Logger.info("NotificationReceiver", "Incoming NotificationData : phoneNumber=" + phoneNumber + " contactName=" + contactName + " text=" + text);

                notificationData = new NotificationData(contactName, phoneNumber, isGroup, text);

            }
        }
        catch (Exception e)
        {
            // Any exception turns into a null result, which makes receiveWhatsAppMessage fall back
            // to getTextNotificationData.
            Logger.error("NotificationReceiver", "extractDataFromNotificationSoftKey exception " + e.getMessage(), e);
        }
        return notificationData;
    }

    /**
     * Fallback parser for notifications without a sort key, or when the sort-key parser threw.
     * Most of the extras are read only for logging. The result is built from the title, the text
     * lines, the ticker and EXTRA_TEXT.
     */
    private synchronized NotificationData getTextNotificationData(Notification notification, Bundle bundle)
    {
        NotificationData notificationData = null;
        try
        {
            Logger.info("NotificationReceiver", "extractDataFromText bundle=" + bundle);
            String title = getBundleText(bundle, Notification.EXTRA_TITLE);
            String text = getBundleText(bundle, Notification.EXTRA_TEXT);
            String subText = getBundleText(bundle, Notification.EXTRA_SUB_TEXT);
            // Read raw rather than through getBundleText, because it is an array. It is null when
            // the notification has no text lines.
            CharSequence[] textLinesSprt = bundle.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            String infoText = getBundleText(bundle, Notification.EXTRA_INFO_TEXT);
            String summaryText = getBundleText(bundle, Notification.EXTRA_SUMMARY_TEXT);
            String conversationTitle = getBundleText(bundle, Notification.EXTRA_CONVERSATION_TITLE);
            CharSequence bigText = bundle.getCharSequence(Notification.EXTRA_BIG_TEXT);
            CharSequence tickerText = notification.tickerText;
            String tickText = null;
            if (tickerText != null)
            {
                tickText = tickerText.toString();
            }

            Logger.info("NotificationReceiver", "title=" + title + " text=" + text + " subtext=" + subText + " textLines=" +
                    textLinesSprt + " infoText=" + infoText + " summaryText=" + summaryText + " conversationTitle="
                    + conversationTitle + " bigText=" + bigText + " tickerText=" + tickText);
            if (textLinesSprt != null)
            {
                int i = 0;
                for (CharSequence charSequence : textLinesSprt)
                {
                    Logger.info("NotificationReceiver", "textLines[=" + i + "] =" + charSequence.toString());
                    i++;
                }
            }

            // The title is the contact unless the last text line yields a group name, which then
            // replaces it.
            String contactNameOrPhoneNumber = title;
            String potentialGroupName = extractGroupName(textLinesSprt);

            if (!TextUtils.isEmpty(potentialGroupName))
            {
                contactNameOrPhoneNumber = potentialGroupName;
            }

            // The group flag comes only from the ticker text, which must contain "@" past its
            // first character.
            boolean isGroup = isGroupDelimited(tickText);

            // The last text line takes priority over EXTRA_TEXT, and only its text after the first
            // colon is kept.
            String lineText = extractLastLineText(textLinesSprt);

            String realText = text;
            if (lineText != null)
            {
                realText = lineText;
            }
            else
            {
                // Without text lines, EXTRA_TEXT is used with any sender prefix before the first
                // colon removed.
                realText = stripSenderPrefix(text);
            }

            // This path never has a phone number; NotificationData stores it as "".
            String phoneNumber = null;
            Logger.info("NotificationReceiver", "Incoming NotificationData : phoneNumber=NULL isGroup=" + isGroup + " contactName=" + contactNameOrPhoneNumber + " text=" + stripNamePrefix(text));

            notificationData = new NotificationData(contactNameOrPhoneNumber, phoneNumber, isGroup, realText);
        }
        catch (Exception e)
        {
            Logger.error("NotificationReceiver", "extractDataFromText exception " + e.getMessage(), e);
        }
        return notificationData;
    }

    /**
     * Splits the title at the middle dot: "Ann · Family" gives contact "Ann" and group "Family"
     * after trimming. Without the dot, the title is the contact and the group name ends up "".
     */
    private NotificationData getFacebookNotificationData(Notification notification, Bundle bundle, String notificationTag)
    {
        NotificationData notificationData = null;

        if (bundle != null)
        {
            String title = getBundleText(bundle, Notification.EXTRA_TITLE);
            String text = getBundleText(bundle, Notification.EXTRA_TEXT);

            String contactNameOrPhoneNumber = title;
            String groupName = null;

            if (!TextUtils.isEmpty(title))
            {
                int defixIndex = title.indexOf("\u00b7");
                if (defixIndex > 0)
                {
                    contactNameOrPhoneNumber = title.substring(0, defixIndex);
                    groupName = title.substring(defixIndex + 1, title.length());
                }
            }
            Logger.info("NotificationReceiver", "extractFacebookData contactNameOrPhoneNumber=" + contactNameOrPhoneNumber + " title=" + groupName + " text=" + text + " tag=" + notificationTag);
            // Group status comes only from a "GROUP:" tag prefix. For groups, the sender prefix is
            // removed from the text: "Ann: hi" becomes "hi" once trimmed.
            boolean isGroup = notificationTag != null && notificationTag.startsWith("GROUP:");
            if (isGroup)
            {
                int delimiter = text.indexOf(":");
                if (delimiter >= 0)
                {
                    text = text.substring(delimiter + 1);
                }
            }


            // Source type defaults to 5 and becomes 1 for tags starting with "SMS:". This value is
            // what receiveFacebookMessage later uses.
            int sourceType = 5;
            if (notificationTag != null && notificationTag.startsWith("SMS:"))
            {
                sourceType = 1;
            }
            notificationData = new NotificationData(contactNameOrPhoneNumber, null, groupName, sourceType, isGroup, text);
        }

        return notificationData;
    }

    /**
     * "Ann: hi" gives " hi"; the leading space is trimmed later by NotificationData. A colon at
     * index 0 leaves the text unchanged.
     */
    private String stripSenderPrefix(String text)
    {
        String realText;
        int delimiter = text.indexOf(":");
        if (delimiter > 0)
        {
            realText = text.substring(delimiter + 1, text.length());
        }
        else
        {
            realText = text;
        }
        return realText;
    }

    private String getBundleText(Bundle bundle, String key)
    {
        // String values are returned as they are and SpannableString values are converted. Any
        // other type, or a missing key, gives "", so callers never receive null and can call
        // indexOf directly.
        return bundle.get(key) instanceof String ? bundle.getString(key) : (bundle.get(key) instanceof SpannableString ? ((SpannableString) bundle.get(key)).toString() : "");
    }

    private String extractPhoneNumber(String notificationTag)
    {
        // An empty or null tag gives "".
        if (TextUtils.isEmpty(notificationTag))
        {
            return "";
        }
        int defixIndex = notificationTag.indexOf("@");
        String phoneNumber = "";
        // Keeps only digits and "+" from the part before the first "@". "+12 34-56@x" gives
        // "+123456". No "@", or one at index 0, gives "".
        if (defixIndex > 0)
        {
            //clean from possible letters and spaces and dashes
            phoneNumber = notificationTag.substring(0, defixIndex).replaceAll("[^0-9+]*", "");
        }

        return phoneNumber;
    }

    /**
     * Reads only the last text line. "Ann: hi" gives " hi", and a line without a colon past the
     * first character is returned whole. A null array gives null, so the caller falls back to
     * EXTRA_TEXT.
     */
    private String extractLastLineText(CharSequence[] text)
    {
        if (text != null)
        {
            CharSequence lastLine = text[text.length - 1];
            int delimiter = lastLine.toString().indexOf(":");

            if (delimiter > 0)
            {
                return lastLine.toString().substring(delimiter + 1);
            }
            return lastLine.toString();
        }
        return null;
    }

    /**
     * Same result as stripSenderPrefix. It is used only to build the log text in
     * getTextNotificationData.
     */
    private String stripNamePrefix(String text)
    {
        String realText;
        int delimiter = text.indexOf(":");
        if (delimiter > 0)
        {
            realText = text.substring(delimiter + 1);
        }
        else
        {
            realText = text;
        }
        return realText;
    }

    /**
     * Returns the first notification action whose title contains a reply keyword. The action may
     * have no RemoteInputs; sendInlineReply checks for that.
     */
    private Notification.Action getReplyActionFromActions(Notification notification)
    {
        Logger.debug("NotificationReceiver", "getActionFromNotification");

        Notification.Action[] actions = notification.actions;
        if (actions != null)
        {
            for (Notification.Action next : actions)
            {
                Logger.debug("NotificationReceiver", "next notification action=" + next.title);
                if (hasReplyAction(next))
                {
                    return next;
                }
            }
        }
        return null;
    }

    /**
     * Looks inside the wearable-extension bundle for its "actions" list. It returns the first
     * action whose title matches a reply keyword, or null if there is no such bundle or no match.
     */
    private Notification.Action getWearableReplyAction(Bundle bundle)
    {
        Logger.debug("NotificationReceiver", "getActionFromWearableExtention bundle=" + bundle);
        for (String key : bundle.keySet())
        {
            Object object = bundle.get(key);
            if ("android.wearable.EXTENSIONS".equals(key))
            {
                Bundle value = (Bundle) object;
                for (String key2 : value.keySet())
                {
                    Object object2 = value.get(key2);
                    if (key2 != null && object2 != null)
                    {
                        if ("actions".equals(key2) && object2 instanceof ArrayList)
                        {
                            // The list is copied into a new ArrayList before it is iterated.
                            ArrayList<Notification.Action> innerActions = new ArrayList<>();
                            innerActions.addAll((ArrayList<Notification.Action>) object2);
                            for (Notification.Action action : innerActions)
                            {
                                Logger.debug("NotificationReceiver", "next action=" + action.title);
                                action.getRemoteInputs();
                                //Check every action, the first one may not be a reply action
                                if (hasReplyAction(action))
                                {
                                    return action;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private String getDeviceLanguage()
    {
        // Uses the system resources' configuration, so the result follows the device locale as a
        // language code such as "en".
        String systemLocaleLang = Resources.getSystem().getConfiguration().locale.getLanguage();
        Logger.info("NotificationReceiver", "deviceLAnguage=" + systemLocaleLang);

        return systemLocaleLang;
    }

    /**
     * Compat counterpart of getReplyActionFromActions. It walks the actions by index through
     * NotificationCompat and returns the first title match, or null.
     */
    private NotificationCompat.Action getCompatReplyAction(Notification notification)
    {
        NotificationCompat.Action replyAction = null;
        int count = NotificationCompat.getActionCount(notification);
        Logger.debug("NotificationReceiver", "## Compat getReplyActionByName count=" + count);
        for (int i = 0; i < count; ++i)
        {
            NotificationCompat.Action action = NotificationCompat.getAction(notification,
                    i);
            if (isReplyCompatAction(action))
            {
                return action;
            }

        }
        return replyAction;
    }

    private boolean hasNotificationPermission()
    {
        // True when this app's package is among the enabled notification listeners, meaning the
        // user's access grant is still in place.
        boolean result = NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());
        Logger.debug("NotificationReceiver", "hasNotificationPermissions " + result);
        return result;
    }

    /**
     * Rebuilds both lookup tables for a language code. If LocaleStrings returns "a,b", the
     * keywords become "a", "b" and "reply". An empty localized string keeps the previous keywords,
     * but the self names are always replaced.
     */
    private void updateLanguage(String replyStr)
    {
        this.language = replyStr;
        String localisedStr = LocaleStrings.getReplyPrompt(context, replyStr);
        if (!TextUtils.isEmpty(localisedStr))
        {
            replyKeywords = (localisedStr + "," + defaultReplyKeyword).split(",");
        }

        meContactNames = LocaleStrings.getSelfParticipantNames(context, replyStr);
    }

    /**
     * Checks whether the notification was posted more than 10 seconds ago
     * or its when time is more than 3 seconds old.
     *
     * @param postTimeCheck
     * @param whenTimeCheck
     * @return
     */
    private boolean isNotificationExpired(StatusBarNotification statusBarNotification, Notification notification, boolean postTimeCheck, boolean whenTimeCheck)
    {
        // The check uses its own clock reading, not the currTime captured in onNotificationPosted.
        long currTime = System.currentTimeMillis();
        long notificationPostTime = statusBarNotification.getPostTime();
        // A post time of 0 is taken as now, so it never expires on the post-time rule.
        long postTime = notificationPostTime == 0 ? currTime : notificationPostTime;
        long notificationWhenTime = notification.when;
        // A zero when field is likewise treated as now, so the when-time rule cannot expire it.
        if (notificationWhenTime == 0)
        {
            Logger.info("NotificationReceiver", "SET NOW to whenTime");
            notificationWhenTime = currTime;
        }
        // A notification posted 12 s ago gives 12000 > 10000, so it has expired. For the when
        // field, 3500 ms is already past the 3000 ms limit.
        boolean isPostTimeExpired = (currTime - postTime) > 10000;
        long whenDiff = currTime - notificationWhenTime;
        boolean isWhenTimeExpired = (whenDiff) > 3000;

        Logger.info("NotificationReceiver", "postTime=" + new Date(postTime).toString() + " isPostTimeExpired=" + isPostTimeExpired);
        Logger.info("NotificationReceiver", "whenTime=" + new Date(notificationWhenTime).toString() + " whenDiff=" + whenDiff + " isWhenTimeExpired=" + isWhenTimeExpired);
        boolean isExpired = false;

        // Both flags true means either rule expires the notification. One flag applies only its
        // own rule, and with both flags false nothing ever expires.
        if (postTimeCheck && whenTimeCheck)
        {
            isExpired = isPostTimeExpired || isWhenTimeExpired;
        }
        else
        {
            if (postTimeCheck)
            {
                isExpired = isPostTimeExpired;
            }
            else if (whenTimeCheck)
            {
                isExpired = isWhenTimeExpired;
            }
        }

        return isExpired;
    }

    private boolean isGroupMessage(Notification notification, String notificationTag, String contactNameOrPhoneNumber)
    {
        boolean hasGroupChannel = hasGroupChannel(notification);
        // WhatsApp-style group chat tags end with "@g.us"; a tag with that ending counts as a
        // group.
        boolean hasGroupTag = !TextUtils.isEmpty(notificationTag) && notificationTag.endsWith("@g.us");
        boolean hasGroupDelimiter = isGroupDelimited(contactNameOrPhoneNumber);

        Logger.debug("NotificationReceiver", "hasGroupChannel=" + hasGroupChannel + " hasGroupTag=" + hasGroupTag + " hasGroupDelimiter=" + hasGroupDelimiter);

        // True when any one of the three signals is true.
        return !(!hasGroupChannel && !hasGroupTag && !hasGroupDelimiter);
    }

    private boolean hasGroupChannel(Notification notification)
    {
        // Notification channels exist only from API 26 (O). Earlier versions never report a group
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return isGroupChannelId(notification);
        }
        return false;
    }

    private boolean isGroupChannelId(Notification notification)
    {
        String channelId = notification.getChannelId();
        // A channel id starting with "group_chat_" marks a group; a null channel id does not.
        return channelId != null && channelId.startsWith("group_chat_");
    }

    private boolean isGroupConversation(Bundle bundle)
    {
        // Reads the "android.isGroupConversation" extra that messaging-style notifications can
        // set. A missing key or a non-Boolean value gives false.
        for (String key : bundle.keySet())
        {
            Object object = bundle.get(key);
            if ("android.isGroupConversation".equals(key))
            {
                if (object instanceof Boolean)
                {
                    return (Boolean) object;
                }
                break;
            }
        }
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come before updateLanguage, which passes the context to LocaleStrings.
        this.context = getApplicationContext();
        // Seeds language so that onNotificationPosted rebuilds keywords only after a real change
        // of device language.
        language = getDeviceLanguage();
        updateLanguage(language);
        ownPackageName = CallsAutoresponderApplication.getAppPackageName(context);
        Logger.info("NotificationReceiver", "onCreate NotificationReceiver replyStrArr=" + replyKeywords[0] + " meContactNames=" + meContactNames);
    }

    @Override
    public void onListenerConnected()
    {
        super.onListenerConnected();
        Logger.debug("NotificationReceiver", "onListenerConnected");
    }

    @Override
    public void onListenerDisconnected()
    {
        super.onListenerDisconnected();
        Logger.debug("NotificationReceiver", "onListenerDisconnected");

        // The check runs on a new thread after a 200 ms pause. If access is still granted, a
        // rebind is requested; if not, the user is shown a missing-permission notification.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    sleep(200);
                }
                catch (InterruptedException ignore)
                {
                }
                boolean hasPermissions = hasNotificationPermission();
                requestRebindIfNeeded(hasPermissions);
                if (!hasPermissions)
                {
                    // Uses the application context from CallsAutoresponderApplication rather than
                    // the context field.
                    NotificationHandler.getInstance(CallsAutoresponderApplication.getAppContext()).showMissingNotificationPermissionsNotification();
                }
            }
        }.start();

    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification)
    {
        super.onNotificationPosted(statusBarNotification);

        // Ongoing notifications, such as calls or media playback, are never answered.
        if (statusBarNotification == null || statusBarNotification.isOngoing())
        {
            return;
        }

        // The device language is checked on every notification, so a locale change between
        // notifications updates the reply keywords and self names before parsing.
        String nlang = getDeviceLanguage();
        if (!this.language.equals(nlang))
        {
            updateLanguage(nlang);
        }
        String packageName = statusBarNotification.getPackageName();

        if (packageName != null && !packageName.equals(ownPackageName))
        {
            Logger.info("NotificationReceiver", "onNotificationPosted packageName=" + packageName);
        }

        // Captured once and passed to every handler and on to StatusHandlerUtils as the message
        // time.
        long currTime = System.currentTimeMillis();
        // Only the first matching list is used. Packages in none of the lists, including this app
        // itself, are ignored.
        if (smsPackages.indexOf(packageName) > -1)
        {
            receiveSmsMessage(statusBarNotification, currTime, packageName);
        }
        else if (whatsAppPackages.indexOf(packageName) > -1)
        {
            receiveWhatsAppMessage(statusBarNotification, false, currTime);
        }
        else if (whatsAppBusinessPackages.indexOf(packageName) > -1)
        {
            receiveWhatsAppMessage(statusBarNotification, true, currTime);
        }
        else if (facebookPackages.indexOf(packageName) > -1)
        {
            receiveFacebookMessage(statusBarNotification, true, currTime);
        }
        else if (googleVoicePackages.indexOf(packageName) > -1)
        {
            Logger.info("NotificationReceiver", "receiveGoogleVoiceMessage");
            receiveTypedMessage(statusBarNotification, currTime, 6);
        }
        else if (hangoutsPackages.indexOf(packageName) > -1)
        {
            Logger.info("NotificationReceiver", "receiveHangoutsMessage");
            receiveTypedMessage(statusBarNotification, currTime, 7);
        }
        else if (instagramPackages.indexOf(packageName) > -1)
        {
            Logger.info("NotificationReceiver", "receiveInstagramMessage");
            receiveInstagramMessage(statusBarNotification, currTime);
        }
        else if (telegramPackages.indexOf(packageName) > -1)
        {
            Logger.info("NotificationReceiver", "receiveTelegramMessage");
            receiveTypedMessage(statusBarNotification, currTime, 9);
        }
        else if (linkedInPackages.indexOf(packageName) > -1)
        {
            Logger.info("NotificationReceiver", "receiveLinkedInMessage");
            receiveLinkedInMessage(statusBarNotification, currTime);
        }
        else if (viberPackages.indexOf(packageName) > -1)
        {
            Logger.info("NotificationReceiver", "receiveViberMessage");
            receiveTypedMessage(statusBarNotification, currTime, 11);
        }
        else if (skypePackages.indexOf(packageName) > -1)
        {
            Logger.info("NotificationReceiver", "receiveSkypeMessage");
            receiveTypedMessage(statusBarNotification, currTime, 12);
        }
        else if (linePackages.indexOf(packageName) > -1)
        {
            Logger.info("NotificationReceiver", "receive Line Message");
            receiveTypedMessage(statusBarNotification, currTime, 13);
        }
        else if (kakaoTalkPackages.indexOf(packageName) > -1)
        {
            Logger.info("NotificationReceiver", "receive KakaoTalk Message");
            receiveTypedMessage(statusBarNotification, currTime, 14);
        }
        else if (signalPackages.indexOf(packageName) > -1)
        {
            Logger.info("NotificationReceiver", "receive Signal Message");
            receiveTypedMessage(statusBarNotification, currTime, 15);
        }
        else if (discordPackages.indexOf(packageName) > -1)
        {
            Logger.info("NotificationReceiver", "receive Discord Message");
            receiveTypedMessage(statusBarNotification, currTime, 16);
        }
        else if (teamsPackages.indexOf(packageName) > -1)
        {
            Logger.info("NotificationReceiver", "receive Ms Teams Message");
            receiveTypedMessage(statusBarNotification, currTime, 17);
        }
    }

    private void recordReply(MessageInfo stringForRespond)
    {
        // Called by sendReply only after a successful send and after recordAutoResponse.
        StatusHandlerUtils.markSentStatus(context, stringForRespond);

    }

    private Notification.Action createReplyAction(Notification notification)
    {
        // The car extender is the only fallback source for a platform reply action.
        return createCarReplyAction(notification);
    }

    private boolean isGroupDelimited(String extractedText)
    {
        // An "@" at index 0 does not count, so "@Ann" is not a group but "Ann@Family" is.
        return extractedText != null && extractedText.indexOf("@") > 0;
    }

    private void recordAutoResponse(Context context, int responderType, String phoneNumber, String contactNameOrPhoneNumber, String text, Profile profile, boolean isGroup, long currTime, String message)
    {
        // Forwards all fields unchanged. phoneNumber is null for the replyAndDismiss handlers.
        StatusHandlerUtils.recordResponse(context, responderType, phoneNumber, contactNameOrPhoneNumber, text, profile, isGroup, currTime, message);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification s)
    {
        super.onNotificationRemoved(s);
    }

    /**
     * Result of recordReplyData: the contact name with any group prefix removed, and whether a
     * prefix was found.
     */
    private class NotificationSimpleData
    {
        String contactName;
        boolean isGroup;

        NotificationSimpleData(String updatedContactName, boolean isGroup)
        {
            this.contactName = updatedContactName;
            this.isGroup = isGroup;
        }

        @Override
        public String toString()
        {
            return "NotificationSimpleData{" +
                    "contactNameOrPhoneNumber='" + contactName + '\'' +
                    ", isGroup=" + isGroup +
                    '}';
        }
    }

    /**
     * Parsed sender, text and group details. Both constructors trim the strings and replace null
     * with "". groupName is set only by the six-argument constructor and stays null otherwise.
     * sourceType stays -1 unless given, and only the Facebook path reads it.
     */
    private class NotificationData
    {
        private int sourceType = -1;
        private String contactName;
        private String phoneNumber;
        private String groupName;
        private boolean isGroup;
        private String text;

        public NotificationData(String contactName, String phoneNumber, boolean isGroup, String text)
        {
            this.contactName = contactName != null ? contactName.trim() : "";
            this.phoneNumber = phoneNumber != null ? phoneNumber.trim() : "";
            this.isGroup = isGroup;
            this.text = text != null ? text.trim() : "";
        }

        public NotificationData(String contactName, String phoneNumber, String groupName, int type, boolean isGroup, String text)
        {
            this.contactName = contactName != null ? contactName.trim() : "";
            this.phoneNumber = phoneNumber != null ? phoneNumber.trim() : "";
            this.groupName = groupName != null ? groupName.trim() : "";
            this.sourceType = type;
            this.isGroup = isGroup;
            this.text = text != null ? text.trim() : "";
        }
    }

}
