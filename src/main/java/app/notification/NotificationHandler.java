package app.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import app.billing.model.AppConfig;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.screen.About;
import com.zalneren.callsautoresponder.screen.ActivationScreen;
import com.zalneren.callsautoresponder.screen.BuyKeywords;
import com.zalneren.callsautoresponder.screen.MainActivity;
import com.zalneren.callsautoresponder.screen.ReportsList;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.service.AlarmNotificationService;
import com.zalneren.callsautoresponder.service.TestReceiver;
import com.zalneren.web.keywordsmsautoreply.R;
import logging.Logger;

public class NotificationHandler {

    /**
     * Feature flags are copied from AppConfig in the constructor only and are never reassigned, so
     * AppConfig changes made after the singleton exists do not affect channel creation, channel
     * choice or the refresh notice's target screen.
     */
    private boolean responderEnabled;
    private boolean senderEnabled;
    private boolean keywordEnabled;
    private boolean whatsappEnabled;

    /**
     * Display strings loaded once in the constructor. In responderMessage and senderMessage every
     * literal %s is replaced with a status name before the text is shown.
     */
    String responderMessage = null;
    String senderMessage = null;
    String keywordMessage = null;
    String appLabel = null;
    String appActiveText = null;
    String alarmMessage = null;
    String refreshingText = null;
    private Context context;
    private NotificationManager notificationManager;
    /**
     * Records of background notices posted on O and later. Once one is set, the matching show
     * method returns it without posting again, and nothing in this class sets it back to null.
     */
    private NotificationRecord refreshNotification;
    private NotificationRecord sendingNotification;
    private NotificationRecord mediaNotification;
    private NotificationRecord textToSpeechNotification;
    private NotificationRecord debugNotification;
    /**
     * Builder kept from showLogUploadNotification so the two update methods can repost under id 5
     * with the same title, icon and settings. It stays null until showLogUploadNotification has
     * run.
     */
    private NotificationCompat.Builder debugBuilder;
    private static NotificationHandler instance;
    /**
     * Group shared by the reply notices, their summary (id 15) and the WhatsApp trial notice, so
     * the system bundles them under one summary.
     */
    private String groupKey = "com.zalneren.notification.responder";

    /**
     * Lazily creates the single instance; synchronized so two threads cannot each build one. Only
     * the first caller's context is stored, and the context passed on later calls is ignored.
     */
    public static synchronized NotificationHandler getInstance(Context context) {
        if (instance == null) instance = new NotificationHandler(context);
        return instance;
    }

    private NotificationHandler(Context context) {

        Logger.d(NotificationHandler.class.getSimpleName(), "Ctor " + this);

        this.context = context;
        // Used for the channel-based and legacy posts. The methods that use
        // NotificationManagerCompat reach the same system service.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        senderMessage = context.getString(R.string.sender_notification);
        appLabel = context.getString(R.string.app_label);
        appActiveText = context.getString(R.string.app_active_notification_text);
        responderMessage = context.getString(R.string.notification);
        keywordMessage = context.getString(R.string.keyword_notification);
        refreshingText = context.getString(R.string.refreshing_notification_text);
        responderEnabled = AppConfig.isResponderEnabled(context);
        senderEnabled = AppConfig.isSenderEnabled(context);
        keywordEnabled = AppConfig.hasKeywords(context);
        whatsappEnabled = AppConfig.isWhatsappResponderEnabled(context);
        // Must run after the flags above are read, because createNotificationChannels decides from
        // them which optional channels to create.
        createNotificationChannels();
    }

    /**
     * On O and later, posts the ongoing debug notice under id 5 on debug_channel and caches its
     * record; a later call returns the cached record without posting, so notificationTextId only
     * matters on the first call. Below O nothing is posted and null is returned.
     */
    private NotificationRecord buildDebugNotification(int notificationTextId) {

        NotificationRecord debugNotification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            debugNotification = this.debugNotification;
            if (debugNotification != null) return debugNotification;

            String notificationText = context.getString(notificationTextId);
            // The debug channel is not created by createNotificationChannels, so it is created
            // here before anything is posted on it.
            createDebugChannel();
            Intent notificationIntent = new Intent(context, About.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 5, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // autoCancel and ongoing are both true: the notice can't be swiped away, but tapping
            // it opens About and clears it.
            debugNotification = postChannelNotification(5, "debug_channel", notificationText, pendingIntent, true, true);
            this.debugNotification = debugNotification;

        }

        return debugNotification;
    }


    /**
     * Pre-O form of the keyword turn-off notice. It uses no channel and the default notification
     * sound, posts under id 4 like the O path, and opens the buy-keywords screen.
     */
    private void showKeywordTurnOffNotificationLegacy() {

        Logger.d(NotificationHandler.class.getSimpleName(), "showKeywordTurnOffNotificationBeforeO");
        String notificationText = getKeywordTurnOffMessage();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_icon).setContentTitle(appLabel).setContentText(notificationText).setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        notificationBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
        // Makes a tap on the notice also dismiss it.
        notificationBuilder.setAutoCancel(true);
        Intent notificationIntent = createBuyKeywordsIntent();
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Puts BuyKeywords' declared parent activities under the target, so Back from that screen
        // returns through them instead of leaving the app.
        stackBuilder.addParentStack(BuyKeywords.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification currentNotification = notificationBuilder.build();
        notificationManager.notify(4, currentNotification);

    }


    /**
     * Pre-O Firebase notice, posted under id 2, the same id as the sender notice, so each one
     * replaces the other. The tap action is the caller's pendingIntent; the task stack built here
     * is not used for it.
     */
    private void showFirebaseNotificationLegacy(String title, String msg, Intent notificationIntent, PendingIntent pendingIntent) {

        Logger.d(NotificationHandler.class.getSimpleName(), "showFirebaseMessagesNotificationBeforeO title=" + title + " body=" + msg);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_icon).setContentTitle(title).setContentText(msg).setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        notificationBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
        notificationBuilder.setAutoCancel(true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ReportsList.class);
        stackBuilder.addNextIntent(notificationIntent);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification currentNotification = notificationBuilder.build();
        notificationManager.notify(2, currentNotification);

    }


    /**
     * Pre-O sender notice under id 2. It uses the same text as the O path and opens ReportsList
     * with that screen's parent stack behind it.
     */
    private void showSenderNotificationLegacy(String statusName) {

        Logger.d(NotificationHandler.class.getSimpleName(), "showSenderNotificationBeforeO statusName=" + statusName);
        String notificationText = formatSenderMessage(statusName);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_icon).setContentTitle(appLabel).setContentText(notificationText).setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        notificationBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
        notificationBuilder.setAutoCancel(true);
        Intent notificationIntent = createReportsIntent();
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ReportsList.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification currentNotification = notificationBuilder.build();
        notificationManager.notify(2, currentNotification);

    }

    /**
     * Cuts text to at most maxLength characters and appends "..." when anything was removed. For
     * example, ("Hello world", 5) gives "Hello...", while "Hi" is returned unchanged. A null text
     * throws.
     */
    private String truncateText(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + "...";
    }

    /**
     * Posts one low-priority notice per incoming message and reply, under a fresh id from
     * getUniqueId, and then reposts the group summary under the fixed id 15. The channel comes
     * from getChannelId, and the caller's PendingIntent is used as the tap action.
     */
    public void showAllRespondersNotification(String title, String msg, String response, PendingIntent pi, int messageType) {

        Logger.d(NotificationHandler.class.getSimpleName(), "showAllRespondersNotification contactName=" + title + " message=" + msg + " replay=" + response + " messageType=" + messageType);
        String channelId = getChannelId();

        // Each part is cut to 30 characters. A 40-character message and an 8-character reply give
        // the first 30 message characters, then "...", then " > ", then the full reply.
        String body =truncateText(msg, 30) +" > " +truncateText(response,30);
        String title_summary = context.getResources().getString(R.string.notification_summery_title);
        String text_summary = context.getResources().getString(R.string.notification_summery_text);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(Notification.PRIORITY_LOW)
                .setGroup(groupKey)
                .setContentIntent(pi)
                .setAutoCancel(true);

        // Gives null for message types without an icon case, such as 2, which leaves the notice
        // without a large icon.
        Bitmap icon = getResponderIcon(messageType);
        notificationBuilder.setLargeIcon(icon);
        Notification currentNotification = notificationBuilder.build();

        Notification summeryNotification;
        // setGroupSummary marks this as the bundle header for groupKey. It is reposted on every
        // call under the same id, so only one summary ever shows.
        NotificationCompat.Builder summeryNotificationBuilder = new NotificationCompat.Builder(context, channelId);
        summeryNotification = summeryNotificationBuilder
                .setContentTitle(title_summary)
                .setContentText(text_summary)
                .setSmallIcon(R.drawable.notification_icon)
                .setStyle(new NotificationCompat.InboxStyle().addLine(text_summary))
                .setGroup(groupKey)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .build();

        NotificationManagerCompat compat = NotificationManagerCompat.from(context);

        // The id changes with each call, so new reply notices add to the group rather than
        // replacing the previous one.
        int uniquId =  getUniqueId(title);
        Logger.log(NotificationHandler.class.getSimpleName(), "UniqueId="+uniquId);
        compat.notify(uniquId, currentNotification);
        compat.notify(15, summeryNotification);

    }

    /**
     * Returns the last five digits of the current epoch time in milliseconds, so results fall
     * between 0 and 99999. For example, a time ending in ...04217 gives 4217. If that fails, the
     * contact name's hash code is used, and if that also throws, for example on a null name, the
     * result is 1.
     */
    private int getUniqueId(String contactName){
        int uniquId;
        try {
            String timestemp = String.valueOf(System.currentTimeMillis());
            // substring takes the five trailing characters, and parseInt drops any leading zeros.
            uniquId = Integer.parseInt(timestemp.substring(timestemp.length() - 5, timestemp.length()));
        }catch (Exception ex){
            Logger.error(NotificationHandler.class.getSimpleName(),"getUniqueId Exception="+ex.getMessage());
            try {
                //Fall back to the hash code of the contact name
                uniquId = contactName.hashCode();
            }catch (Exception ex2){
                Logger.error(NotificationHandler.class.getSimpleName(),"getUniqueId hashCode Exception="+ex2.getMessage());
                //If all fail put default 1
                uniquId =1;
            }
        }
        return uniquId;
    }


    /**
     * Maps a messageType code to the matching responder icon and decodes it into a Bitmap. Codes 1
     * and 3 to 17 have icons; any other code returns null.
     */
    private Bitmap getResponderIcon(int messageType){

        int iconCode =0;

        switch (messageType) {

            case 1:
                iconCode = R.drawable.sms_resp_selected;
                break;
            case 3:
                iconCode = R.drawable.whatsapp_resp_selected;
                break;
            case 4:
                iconCode = R.drawable.whatsapp_business_resp_selected;
                break;
            case 5:
                iconCode = R.drawable.facebook_resp_selected;
                break;
            case 6:
                iconCode = R.drawable.googlevoice_resp_selected;
                break;
            case 7:
                iconCode = R.drawable.google_chat_selected;
                break;
            case 8:
                iconCode = R.drawable.instagram_resp_selected;
                break;
            case 9:
                iconCode = R.drawable.telegram_resp_selected;
                break;
            case 10:
                iconCode = R.drawable.linkedin_resp_selected;
                break;
            case 11:
                iconCode = R.drawable.viber_resp_selected;
                break;
            case 12:
                iconCode = R.drawable.skype_resp_selected;
                break;
            case 13:
                iconCode = R.drawable.line_resp_selected;
                break;
            case 14:
                iconCode = R.drawable.kakao_talk_resp_selected;
                break;
            case 15:
                iconCode = R.drawable.signal_resp_selected;
                break;
            case 16:
                iconCode = R.drawable.discord_resp_selected;
                break;
            case 17:
                iconCode = R.drawable.ms_teams_resp_selected;
                break;

        }

        // Generated drawable ids are positive, so 0 means no case matched.
        if (iconCode>0) {
            return BitmapFactory.decodeResource(context.getResources(), iconCode);
        } else {
            return null;
        }

    }

    /**
     * Creates channels only on O and later. Responder, sender, keyword and WhatsApp channels exist
     * only when their flag was set at construction; low_level_channel and
     * firebase_messages_channel are created every time. Posting on a channel id that was not
     * created here is not guarded against.
     */
    private void createNotificationChannels() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.d(NotificationHandler.class.getSimpleName(), "createNotificationChannels");
            if (responderEnabled) {
                createChannel("responder_channel", R.string.responder_notification_channel, NotificationManager.IMPORTANCE_HIGH);
            }
            if (senderEnabled) {
                createChannel("sender_channel", R.string.sender_notification_channel, NotificationManager.IMPORTANCE_HIGH);
            }
            if (keywordEnabled) {
                createChannel("keyword_channel", R.string.keyword_notification_channel, NotificationManager.IMPORTANCE_HIGH);
            }

            if (whatsappEnabled) {
                createChannel("whatsapp_channel", R.string.whatsapp_notification_channel, NotificationManager.IMPORTANCE_HIGH);
            }

            createChannel("low_level_channel", R.string.low_level_notification_channel, NotificationManager.IMPORTANCE_LOW);

            createChannel("firebase_messages_channel", R.string.default_notification_channel_id, NotificationManager.IMPORTANCE_HIGH);
        }
    }


    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(String channelId, int channelNameId, int importance) {

        // The importance argument only reaches this constructor.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(channelNameId), importance);
        notificationChannel.setLightColor(Color.BLUE);
        // Lets the notice's content show on a locked screen.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // the channel ends up with low importance whatever was requested
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        // Turns off the channel's sound; notices on these channels rely on other defaults.
        notificationChannel.setSound(null, null);
        // Android accepts a repeat call with an existing channel id; on a repeat call it keeps the
        // user's settings for that channel.
        notificationManager.createNotificationChannel(notificationChannel);

    }


    /**
     * First step of the O-and-later posting chain; it only reorders the arguments for
     * postDefaultTitleNotification.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationRecord postChannelNotification(int notificationId, String channelId, String notificationText, PendingIntent pendingIntent, boolean autoCancel, boolean isOngoing) {
        return postDefaultTitleNotification(channelId, notificationId, notificationText, pendingIntent, autoCancel, isOngoing);
    }


    /**
     * Uses the app label as the title.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationRecord postDefaultTitleNotification(String channelId, int notificationId, String notificationText, PendingIntent pendingIntent, boolean autoCancel, boolean isOngoing) {
        return postIconNotification(channelId, notificationId, notificationText, appLabel, pendingIntent, autoCancel, isOngoing);
    }

    /**
     * Uses the standard notification icon and passes 0 as the large icon, which
     * postBuiltNotification treats as "no large icon".
     */
    private NotificationRecord postIconNotification(String channelId, int notificationId, String notificationText, String title, PendingIntent pendingIntent, boolean autoCancel, boolean isOngoing) {
        return postBuiltNotification(channelId, notificationId, notificationText, title, pendingIntent, autoCancel, isOngoing, R.drawable.notification_icon, 0);
    }

    /**
     * Builds a framework Notification on channelId and posts it under notificationId, replacing
     * any notice with that id. Returns the id and the built Notification in a record. The tap
     * action is set only when pendingIntent is non-null.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationRecord postBuiltNotification(String channelId, int notificationId, String notificationText, String title, PendingIntent pendingIntent, boolean autoCancel, boolean isOngoing, int smallIconResourceId, int largeIconResourceId) {


        Logger.d(NotificationHandler.class.getSimpleName(), "showNotificationForOandMoreByBuilder channelId=" + channelId + " id=" + notificationId + " body=" + notificationText + " isAutoCancel=" + autoCancel);
        Notification.Builder currentNotificationBuilder = new Notification.Builder(context, channelId);
        if (pendingIntent != null) {
            currentNotificationBuilder.setContentIntent(pendingIntent);
        }
        // DEFAULT_ALL asks for the default sound, vibration and lights; isOngoing makes the notice
        // impossible to swipe away.
        currentNotificationBuilder.setContentTitle(title).setContentText(notificationText).setSmallIcon(smallIconResourceId).setVisibility(Notification.VISIBILITY_PUBLIC).setDefaults(Notification.DEFAULT_ALL).setOngoing(isOngoing);
        // Only a positive resource id is decoded; 0 skips the large icon.
        if (largeIconResourceId > 0) {
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconResourceId);
            currentNotificationBuilder.setLargeIcon(largeIcon);
        }
        if (autoCancel) {
            currentNotificationBuilder.setAutoCancel(true);
        }

        Notification currentNotification = currentNotificationBuilder.build();
        // Sets the flag on the built object as well as through the builder, so the posted notice
        // is cleared when tapped.
        if (autoCancel) {
            currentNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

        Logger.d(NotificationHandler.class.getSimpleName(), "create currentNotificationBuilder");
        notificationManager.notify(notificationId, currentNotification);
        // Callers keep this record so they can reuse the same Notification and id later.
        return new NotificationRecord(notificationId, currentNotification);

    }

    /**
     * Loads the activity class whose name is stored in a string resource and targets it. Returns
     * null, after logging, if the class can't be loaded.
     */
    private Intent createBuyKeywordsIntent() {

        String keywordBuyAction = context.getResources().getString(R.string.buy_keyword_class);
        Intent notificationIntent = null;

        try {
            notificationIntent = new Intent(context, Class.forName(keywordBuyAction));
        }
        catch (Exception ex) {
            Logger.errorWithException(this.getClass().getSimpleName(), "SetProfile Class not found by name : " + keywordBuyAction, ex);
        }

        return notificationIntent;

    }

    private Intent createSetProfileIntent() {
        return new Intent(context, SetProfile.class);
    }

    private String getKeywordTurnOffMessage() {
        return context.getString(R.string.keyword_turn_off_msg);
    }

    /**
     * NEW_TASK with CLEAR_TASK starts the responder screen in a fresh task, removing any screens
     * already in that task. The activity class comes from the application class.
     */
    private Intent createResponderIntent() {

        Intent notificationIntent = new Intent(context, CallsAutoresponderApplication.getResponderActivityClass(context));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return notificationIntent;
    }

    private Intent createMainIntent() {

        return new Intent(context, CallsAutoresponderApplication.getMainActivityClass(context));
    }

    private Intent createReportsIntent() {

        return new Intent(context, ReportsList.class);
    }

    /**
     * Replaces every literal %s in the sender template. For example, a template "Sender %s" with
     * status "on" gives "Sender on". A null statusName throws.
     */
    private String formatSenderMessage(String statusName) {
        return senderMessage.replace("%s", statusName);
    }

    /**
     * Posts the ongoing responder notice under id 1; autoCancel is off, so tapping opens the
     * responder screen but leaves the notice in place. removeResponderNotification cancels it.
     */
    public void showResponderNotification(String statusName) {

        Logger.d(NotificationHandler.class.getSimpleName(), "showResponderNotification statusName=" + statusName);
        String s = responderMessage.replace("%s", statusName);
        Intent intent = createResponderIntent();
        PendingIntent pi = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The WhatsApp flag takes priority here, unlike in getChannelId, where the responder flag
        // comes first.
        String channelId = whatsappEnabled ? "whatsapp_channel" : "responder_channel";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)

                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(appLabel)
                .setContentText(s)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pi)
                .setAutoCancel(false)
                .setOngoing(true);

        Notification currentNotification = notificationBuilder.build();
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.notify(1, currentNotification);

    }

    /**
     * Posts the WhatsApp trial notice under id 14 in the shared group. The title and text depend
     * on whether the trial has already expired. A tap and the buy button both open MainActivity,
     * each with a different boolean extra set.
     */
    public void showWhatsappTrailExpirationNotification(boolean isNotificationExpired) {

        Logger.d(NotificationHandler.class.getSimpleName(), "showWhatsappTrailExpirationNotification expired=" + isNotificationExpired);
        String notificationTitle = getWhatsappExpirationTitle(isNotificationExpired);
        String notificationMessage = getWhatsappExpirationMessage(isNotificationExpired);
        Intent intent = createWhatsappIntent("bue_whtsapp");
        // Request codes 14 and 16 keep the two PendingIntents apart. Both target MainActivity, and
        // extras are not used when the system matches PendingIntents, so a shared code would let
        // FLAG_UPDATE_CURRENT merge them into one.
        PendingIntent pi = PendingIntent.getActivity(context, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent watednIntent = createWhatsappIntent("bye_whatsapp_process");
        PendingIntent idPi = PendingIntent.getActivity(context, 16, watednIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.wa_large_notification);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "whatsapp_channel")

                .setColor(context.getResources().getColor(R.color.apptheme_color_dark))
                .setSmallIcon(R.drawable.letter_wa)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setLargeIcon(largeIcon)
                .setPriority(Notification.PRIORITY_MAX)
                .setGroup(groupKey)
                .setContentIntent(pi)
                .addAction(R.drawable.notification_icon, context.getString(R.string.notification_buy_button), idPi)
                .setAutoCancel(false);

        Notification currentNotification = notificationBuilder.build();
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.notify(14, currentNotification);
    }


    /**
     * Chooses the text for an expired trial or for one that is about to expire.
     */
    private String getWhatsappExpirationMessage(boolean isNotificationExpired){

        return  isNotificationExpired ?
                context.getString(R.string.whatsapp_expired_message_notification) :
                context.getString(R.string.whatsapp_expiration_message_notification);
    }
    private String getWhatsappExpirationTitle(boolean isNotificationExpired){

        return  isNotificationExpired ?
                context.getString(R.string.whatsapp_expired_title_notification) :
                context.getString(R.string.whatsapp_expiration_title_notification);
    }


    /**
     * Opens MainActivity with the given extra key set to true. CLEAR_TOP brings an existing
     * MainActivity to the top, closing the screens above it.
     */
    private Intent createWhatsappIntent(String activityExtra) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(activityExtra, true);

        return intent;
    }

    /**
     * Posts the ongoing app-active notice under id 18, using the alarm category and high priority.
     * Tapping opens the responder screen but leaves the notice in place.
     * deleteApplicationActiveNotification cancels it.
     */
    public void showApplicationActiveNotification() {
        Logger.d(NotificationHandler.class.getSimpleName(), "showApplicationActiveNotification ");
        String channelId = getChannelId();
        Intent intent = new Intent(context, CallsAutoresponderApplication.getResponderActivityClass(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 18, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.app_active_icon)
                .setContentTitle(appLabel)
                .setContentText(appActiveText)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setContentIntent(pi)
                .setAutoCancel(false);
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.notify(18, notificationBuilder.build());
    }


    /**
     * Posts the activation-required notice under id 19. It opens ActivationScreen in a cleared
     * task and dismisses itself when tapped.
     */
    public void showActivationRequiredNotification() {
        Logger.d(NotificationHandler.class.getSimpleName(), "showActivationRequeredNotification ");
        String channelId = getChannelId();
        Intent intent = new Intent(context, ActivationScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 19, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.app_error_icon)
                .setContentTitle(appLabel)
                .setContentText(context.getString(R.string.app_requare_activation_text))
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(pi)
                .setAutoCancel(true);
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.notify(19, notificationBuilder.build());
    }


    /**
     * Picks the channel for general notices in this order: responder, then keyword, then WhatsApp.
     * When no flag is set it returns responder_channel as well.
     */
    public String getChannelId() {
        String channelId;

        if (responderEnabled) {
            channelId = "responder_channel";
        } else if (keywordEnabled) {
            channelId = "keyword_channel";
        } else if (whatsappEnabled) {
            channelId = "whatsapp_channel";
        } else {
            channelId = "responder_channel";
        }
        return channelId;
    }


    /**
     * On O and later, posts the sender notice under id 2 on sender_channel, opening ReportsList
     * and dismissed when tapped. Older releases use the legacy method.
     */
    public void showSenderNotification(String statusName) {

        Logger.d(NotificationHandler.class.getSimpleName(), "showSenderNotification : statusName=" + statusName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String notificationText = formatSenderMessage(statusName);
            Intent notificationIntent = createReportsIntent();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            postChannelNotification(2, "sender_channel", notificationText, pendingIntent, true, false);
        } else {

            showSenderNotificationLegacy(statusName);
        }

    }

    /**
     * Posts the keyword turn-off notice under id 4, which opens the buy-keywords screen.
     */
    public void showKeywordTurnOffNotification() {

        // The log call is wrapped in a Logger.enabled check here, while the other methods call
        // Logger.d directly.
        if (Logger.enabled) {
            Logger.d(NotificationHandler.class.getSimpleName(), "showKeywordTurnOffNotification");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String notificationText = getKeywordTurnOffMessage();
            Intent notificationIntent = createBuyKeywordsIntent();
            // If createBuyKeywordsIntent returned null, that null is passed on to getActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 4, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            postChannelNotification(4, "keyword_channel", notificationText, pendingIntent, true, false);
        } else {

            showKeywordTurnOffNotificationLegacy();
        }

    }

    /**
     * Makes sure a debug notice record exists, then cancels id 5. If no debug notice was cached
     * yet, the "turned off" text is posted and removed right away. The cached record is kept, so a
     * later showDebugNotification returns it without posting again.
     */
    public void stopDebugNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Logger.d(NotificationHandler.class.getSimpleName(), "stopDebugNotification");
            buildDebugNotification(R.string.debug_turned_off);
            notificationManager.cancel(5);
        }

    }

    /**
     * Returns null below O.
     */
    public NotificationRecord showDebugNotification() {
        return buildDebugNotification(R.string.debug_notification);
    }

    /**
     * On O and later, posts the ongoing keyword notice under id 6 on every call; it is not cached.
     * Below O it posts nothing and returns null. removeKeywordNotification cancels it.
     */
    public NotificationRecord showKeywordNotification() {

        Logger.d(NotificationHandler.class.getSimpleName(), "showKeywordNotification");
        NotificationRecord keywordNotification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent notificationIntent = createSetProfileIntent();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // The back stack is MainActivity's parents, then MainActivity, then SetProfile on top,
            // so Back from SetProfile lands on MainActivity.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(new Intent(context, MainActivity.class));
            stackBuilder.addNextIntent(notificationIntent);

            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            keywordNotification = postDefaultTitleNotification("keyword_channel", 6, keywordMessage, pendingIntent, true, true);
        }

        return keywordNotification;

    }

    /**
     * Posts the keyword sale notice under id 20, with the expiration text shown in full through
     * BigTextStyle, opening BuyKeywords in a cleared task.
     */
    public void showKeywordSaleExpirationNotification(){

        Logger.d(NotificationHandler.class.getSimpleName(), "showKeywordSaleExpirationNotification");

        String keywordsPromotionScreenPath = context.getString(R.string.keyword_expiration_text);

        // The method goes on only when the text is empty or keywords are configured; in every
        // other case it returns without posting.
        if (!(TextUtils.isEmpty(keywordsPromotionScreenPath)  || AppConfig.hasKeywords(context))){
            return;
        }

        String channelId = getChannelId();
        Intent notificationIntent = new Intent(context, BuyKeywords.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 20, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)

                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(appLabel)
                .setContentText(keywordsPromotionScreenPath)
                .setStyle(new  NotificationCompat.BigTextStyle().bigText(keywordsPromotionScreenPath))
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(pi)
                .setAutoCancel(true);
        Notification currentNotification = notificationBuilder.build();
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.notify(20, currentNotification);

     }


     /**
      * Posts a notice under id 17 that opens the system notification-listener settings screen.
      */
     public void showMissingNotificationPermissionsNotification(){

        Logger.d(NotificationHandler.class.getSimpleName(), "showMissingNotificationPermissionsNotification");

         String title = context.getString(R.string.change_mode_to_notification_title);
         String text = context.getString(R.string.missing_notification_permissions_text);
         Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
         // Without FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused as it is.
         PendingIntent pi = PendingIntent.getActivity(context, 22, intent, PendingIntent.FLAG_IMMUTABLE);
         Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);

        // Reads the keyword state from AppConfig now rather than from the keywordEnabled flag
        // cached at construction.
        String channelId = AppConfig.hasKeywords(context)? "keyword_channel": "responder_channel";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)

                .setColor(context.getResources().getColor(R.color.apptheme_color_dark))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(largeIcon)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pi)
                .setAutoCancel(true);

        Notification currentNotification = notificationBuilder.build();
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.notify(17, currentNotification);

     }



    /**
     * On O and later, posts the media notice under id 9 on low_level_channel once and caches its
     * record; later calls return that record. Below O it returns null.
     */
    public NotificationRecord showMediaNotification() {

        Logger.d(NotificationHandler.class.getSimpleName(), "showMediaNotification mediaNotification=" + mediaNotification);
        // The local variable hides the field; the log line above reads the field.
        NotificationRecord mediaNotification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaNotification = this.mediaNotification;
            if (mediaNotification != null) return mediaNotification;
            String notificationText = context.getString(R.string.media_notification_text);
            Intent notificationIntent = createMainIntent();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 9, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mediaNotification = postChannelNotification(9, "low_level_channel", notificationText, pendingIntent, true, false);
            this.mediaNotification = mediaNotification;
        }

        return mediaNotification;
    }

    /**
     * Same caching pattern as showMediaNotification, for the text-to-speech notice under id 10.
     */
    public NotificationRecord showTextToSpeechNotification() {

        Logger.d(NotificationHandler.class.getSimpleName(), "showTextToSpeachNotification textToSpeachNotification=" + this.textToSpeechNotification);
        NotificationRecord textToSpeechNotification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            textToSpeechNotification = this.textToSpeechNotification;
            if (textToSpeechNotification != null) return textToSpeechNotification;
            String notificationText = context.getString(R.string.text_to_speach_notification_text);
            Intent notificationIntent = createMainIntent();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 10, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            textToSpeechNotification = postChannelNotification(10, "low_level_channel", notificationText, pendingIntent, true, false);
            this.textToSpeechNotification = textToSpeechNotification;
        }

        return textToSpeechNotification;
    }

    /**
     * Same caching pattern, for the refresh notice under id 8.
     */
    public NotificationRecord showRefreshNotification() {

        Logger.d(NotificationHandler.class.getSimpleName(), "showRefreshNotification refreshNotification=" + refreshNotification);
        NotificationRecord refreshNotification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            refreshNotification = this.refreshNotification;
            if (refreshNotification != null) return refreshNotification;

            // The tap target is chosen from the flags: the responder screen if the responder is
            // enabled, otherwise SetProfile if keywords are set, otherwise ReportsList.
            Intent notificationIntent = responderEnabled ? createResponderIntent() : keywordEnabled ? createSetProfileIntent() : createReportsIntent();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 8, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            refreshNotification = postChannelNotification(8, "low_level_channel", refreshingText, pendingIntent, true, false);
            this.refreshNotification = refreshNotification;

        }

        return refreshNotification;
    }
    /**
     * Same caching pattern, for the sending notice under id 7.
     */
    public NotificationRecord showSendingNotification() {

        Logger.d(NotificationHandler.class.getSimpleName(), "showSendingNotification sendingNotification=" + sendingNotification);
        NotificationRecord sendingNotification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            sendingNotification = this.sendingNotification;
            if (sendingNotification != null) return sendingNotification;
            String notificationText = context.getString(R.string.sending_notification_text);
            Intent notificationIntent = createMainIntent();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 7, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            sendingNotification = postChannelNotification(7, "low_level_channel", notificationText, pendingIntent, true, false);
            this.sendingNotification = sendingNotification;

        }

        return sendingNotification;
    }

    /**
     * Posts a Firebase message under id 11 on O and later, with the given title and text. Below O
     * it uses the legacy method, which posts under id 2.
     */
    public void showFirebaseMessageNotification(String title, String msg) {

        Logger.d(NotificationHandler.class.getSimpleName(), "showFirebaseMessageNotification");
        Intent notificationIntent = new Intent(context, CallsAutoresponderApplication.getMainActivityClass(context));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap action fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 11, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            postIconNotification("firebase_messages_channel", 11, msg, title, pendingIntent, true, false);
        } else {

            showFirebaseNotificationLegacy(title, msg, notificationIntent, pendingIntent);
        }

    }

    /**
     * The debug channel is created with low importance, and like every channel from createChannel
     * it has no sound.
     */
    public void createDebugChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Logger.d(NotificationHandler.class.getSimpleName(), "createDebugNotificationChannel");
            createChannel("debug_channel", R.string.debug_notification_channel, NotificationManager.IMPORTANCE_LOW);
        }
    }

    /**
     * Starts a log-upload notice under id 5 on debug_channel, the same id as the debug notice, so
     * the two replace each other. It stores the builder that the two update methods need.
     */
    public void showLogUploadNotification(int appActiveNotificationVersionCode) {

        String logUploadTitle = context.getResources().getString(R.string.log_upload_title);
        String logUploadText = context.getResources().getString(R.string.log_upload_text);

        createDebugChannel();
        debugBuilder = new NotificationCompat.Builder(context, "debug_channel");
        NotificationCompat.Builder debugBuilder = this.debugBuilder;
        // setOnlyAlertOnce stops each later progress update from alerting again; VISIBILITY_SECRET
        // hides the notice on the lock screen.
        debugBuilder.setContentTitle(logUploadTitle)
                .setContentText(logUploadText)
                .setSmallIcon(R.drawable.notification_icon)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_LOW)
                .setOnlyAlertOnce(true);

        // setProgress takes (max, progress), so the bar starts at 1 out of
        // appActiveNotificationVersionCode.
        debugBuilder.setProgress(appActiveNotificationVersionCode, 1, false);
        notificationManager.notify(5, debugBuilder.build());
    }

    /**
     * Reposts id 5 with the bar at appActiveNotificationVersionCode out of maxVersionCode; for
     * example, (3, 10) shows 30%. showLogUploadNotification must run first, or the null builder
     * throws.
     */
    public void updateLogUploadProgress(int appActiveNotificationVersionCode, int maxVersionCode) {

        NotificationCompat.Builder debugBuilder = this.debugBuilder;
        debugBuilder.setProgress(maxVersionCode, appActiveNotificationVersionCode, false);
        notificationManager.notify(5, debugBuilder.build());

    }

    /**
     * Switches the text to "finished" and removes the bar, since a max of 0 with indeterminate
     * false hides the bar. It has the same precondition as updateLogUploadProgress.
     */
    public void updateLogUploadFinished() {

        String logUploadText = context.getResources().getString(R.string.log_upload_finished_text);

        NotificationCompat.Builder debugBuilder = this.debugBuilder;
        debugBuilder.setContentText(logUploadText).setProgress(0, 0, false);
        notificationManager.notify(5, debugBuilder.build());
    }

    /**
     * Cancels any notice with this id, but only on O and later; below O it does nothing.
     */
    public void removeNotificationById(int id) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Logger.d(NotificationHandler.class.getSimpleName(), "removeNotificationById id=" + id);
            notificationManager.cancel(id);
        }

    }

    /**
     * NotificationChannel needs O or later, so callers must check the version first, as
     * showAlarmNotification does. Unlike createChannel, this keeps high importance and the default
     * sound.
     */
    private void createAlarmChannel() {
        NotificationChannel channel = new NotificationChannel("alarm_channel", "Alarm Channel", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Used for showing alarm");
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Posts the alarm notice under id 21 with the alarm ringtone, a full-screen intent and a Close
     * action, and returns the built Notification.
     */
    public Notification showAlarmNotification(String msg) {

        Logger.log(NotificationHandler.class.getSimpleName(), "#### showAlarmNotification");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createAlarmChannel();
        }

        Intent intent = new Intent(context, TestReceiver.class);
        // The full-screen intent is a broadcast to TestReceiver, sent when the system shows the
        // notice full screen rather than only on a tap.
        PendingIntent pi = PendingIntent.getBroadcast(context, 12000, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent dismissIntent = AlarmNotificationService.Companion.createDismissIntent(context);
        // Looks up the user's current default alarm ringtone.
        Uri alarmSon = RingtoneManager.getActualDefaultRingtoneUri(context,RingtoneManager.TYPE_ALARM);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "alarm_channel")
                .setSmallIcon(R.drawable.alarm_white_active)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(msg)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setSound(alarmSon)
                .setFullScreenIntent(pi, true)
                .addAction(R.drawable.notification_icon, "Close", dismissIntent);

        Notification notification = notificationBuilder.build();
        // The flag is set on the built object, because the builder chain above does not call
        // setAutoCancel.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.notify(21, notification);
        return notification;
    }

    /**
     * Removes the alarm notice posted under id 21.
     */
    public void deleteAlarmNotification() {

        Logger.d(NotificationHandler.class.getSimpleName(), "deleteAlarmNotification");
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.cancel(21);
    }

    /**
     * Cancels the ongoing keyword notice from showKeywordNotification (id 6).
     */
    public void removeKeywordNotification() {

        Logger.d(NotificationHandler.class.getSimpleName(), "removeKeywordNotification");

        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.cancel(6);

    }

    /**
     * Cancels the ongoing responder notice (id 1).
     */
    public void removeResponderNotification() {

        Logger.d(NotificationHandler.class.getSimpleName(), "removeResponderNotification");

        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.cancel(1);

    }

    /**
     * Cancels the ongoing app-active notice (id 18).
     */
    public void deleteApplicationActiveNotification() {

        Logger.d(NotificationHandler.class.getSimpleName(), "deleteApplicationActiveNotification");
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.cancel(18);

    }

}
