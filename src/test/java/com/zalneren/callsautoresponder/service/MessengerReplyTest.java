package com.zalneren.callsautoresponder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.ArrayList;
import java.util.List;

import app.billing.model.AppConfig;
import app.db.DbHandler;

/**
 * Messenger notifications answered through their reply action. A new user sets the default
 * status ("Busy") to the channels (as the status editor saves it) and switches the default profile
 * on; the messenger's notification is handed to NotificationReceiver as the system posts it, and the
 * reply is read from the intent the code sends through the notification's reply action.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class MessengerReplyTest {

    private static final String BUSY = "Sorry, I can't talk right now. I will call you back later.";
    private Application app;
    private NotificationReceiver receiver;
    private String replyLabel = "Reply";
    private boolean facebook;

    @Before
    public void newUser() throws Exception {
        app = AndroidRun.newUser();
    }

    /** Saves a status's channels and keywords as the status editor (EditStatus) does. */
    private void saveStatus(int statusId, String keywords, boolean whatsapp, boolean telegram) throws Exception {
        Status s = DbHandler.getInstance(app).getStatus(statusId, false);
        DbHandler.getInstance(app).getStatusDao().updateStatus(statusId, s.getName(), s.getMessageId(), keywords, false,
                true, true, whatsapp, false, facebook, false, false, false, telegram,
                false, false, false, false, false, false, false, false);
        StatusHandlerUtils.updateStatusForCurrentProfile(false, app, statusId);
        AndroidRun.run(app);
    }

    private Notification.Builder message(Application app, String title, String text) {
        PendingIntent replyTo = PendingIntent.getBroadcast(app, 0, new Intent("messenger.REPLY"), PendingIntent.FLAG_MUTABLE);
        return new Notification.Builder(app, "messages")
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .addAction(new Notification.Action.Builder(null, replyLabel, replyTo)
                        .addRemoteInput(new RemoteInput.Builder("reply_text").setLabel("Reply").build()).build());
    }

    /** Posts a notification of pkg as the system does; the reply the code sent through it, or null. */
    private String post(String pkg, Notification.Builder notification) throws Exception {
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 7, "tag", Process.myUid(), 0,
                notification.build(), Process.myUserHandle(), null, System.currentTimeMillis());
        int before = shadowOf(app).getBroadcastIntents().size();
        receiver = Robolectric.buildService(NotificationReceiver.class).create().get();
        shadowOf(receiver).addActiveNotification(sbn);
        receiver.onNotificationPosted(sbn);
        AndroidRun.run(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent.subList(before, sent.size())) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            if ("messenger.REPLY".equals(intent.getAction()) && results != null) {
                return String.valueOf(results.getCharSequence("reply_text"));
            }
        }
        return null;
    }

    /** The app's notification shown with this title, or null. */
    private Notification shown(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void whatsAppMessageIsAnsweredThroughItsReplyAction() throws Exception {
        saveStatus(1, "", true, false);
        AndroidRun.switchOn(app, 1);

        assertEquals(BUSY, post("com.whatsapp", message(app, "Ann", "are you there?")));
        assertEquals(1, AndroidRun.rows(app).size());
        assertEquals("2", AndroidRun.rows(app).get(0)[1]);
        // the app's own notification, on one of its channels, grouped under the summary
        Notification own = shown("Ann");
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(own.getChannelId()));
        assertEquals(own.getGroup(), shown(app.getString(R.string.notification_summery_title)).getGroup());
        assertEquals("the original is cancelled", 0, receiver.getActiveNotifications().length);
        // the history keys: the same message again gets no second reply
        assertNull(post("com.whatsapp", message(app, "Ann", "are you there?")));
        assertEquals(1, AndroidRun.rows(app).size());
    }

    @Test
    public void replyGoesThroughTheWearableOrCarReplyWhenTheNotificationHasNoAction() throws Exception {
        saveStatus(1, "", true, false);
        AndroidRun.switchOn(app, 1);
        Notification.Action reply = message(app, "", "").build().actions[0];
        Notification.Builder wearable = new Notification.Builder(app, "messages").setContentTitle("Ann")
                .setContentText("are you there?").extend(new Notification.WearableExtender().addAction(reply));
        assertEquals(BUSY, post("com.whatsapp", wearable));

        Notification.Builder car = new Notification.Builder(app, "messages").setContentTitle("Bob")
                .setContentText("where are you?").extend(new Notification.CarExtender().setUnreadConversation(
                        new Notification.CarExtender.Builder("Bob").addMessage("where are you?")
                                .setReplyAction(reply.actionIntent, reply.getRemoteInputs()[0]).build()));
        assertEquals(BUSY, post("com.whatsapp", car));
        assertEquals(2, AndroidRun.rows(app).size());
    }

    @Test
    public void telegramNeedsItsFeatureAndTheStatusChannel() throws Exception {
        saveStatus(1, "", true, true);
        AndroidRun.switchOn(app, 1);
        // IS_TELEGRAM is off in app.properties: no reply until the feature is bought
        assertNull(post("org.telegram.messenger", message(app, "Bob", "hi")));
        AppConfig.updateUiConst(app, "has.telegram", true); // what the purchase handler does
        saveStatus(1, "", true, false);
        assertNull(post("org.telegram.messenger", message(app, "Bob", "hello")));
        saveStatus(1, "", true, true);
        assertEquals(BUSY, post("org.telegram.messenger", message(app, "Bob", "hey")));
        assertEquals(1, AndroidRun.rows(app).size());
    }

    @Test
    public void facebookMessengerMessageIsAnsweredWhenTheStatusAnswersFacebook() throws Exception {
        facebook = true;
        saveStatus(1, "", false, false);
        AndroidRun.switchOn(app, 1);
        assertEquals(BUSY, post("com.facebook.orca", message(app, "Ann", "are you there?")));
        assertEquals(1, AndroidRun.rows(app).size());
        assertNotNull(shown("Ann"));
    }

    @Test
    public void groupChatFollowsTheProfileGroupSetting() throws Exception {
        saveStatus(1, "", true, false);
        AndroidRun.switchOn(app, 1);
        Notification.Builder group = message(app, "Team", "Ann: are you there?")
                .setStyle(new Notification.MessagingStyle("Me").setConversationTitle("Team").setGroupConversation(true)
                        .addMessage("are you there?", System.currentTimeMillis(), "Ann"));
        assertNull(post("com.whatsapp", group));

        AndroidRun.settings(app).edit()
                .putBoolean(SharedPreferenceData.profilePrefix(app, 1) + "respond_to_whatsapp_group_key", true).commit();
        assertEquals(BUSY, post("com.whatsapp", group));
    }

    @Test
    public void theAppsOwnNotificationsAreIgnored() throws Exception {
        saveStatus(1, "", true, false);
        AndroidRun.switchOn(app, 1);
        assertNull(post(app.getPackageName(), message(app, "Ann", "are you there?")));
        assertEquals(0, AndroidRun.rows(app).size());
        assertEquals(1, receiver.getActiveNotifications().length);
    }

    @Test
    @Config(qualifiers = "de")
    public void germanDeviceFindsItsReplyActionAndSkipsMessagesOfItsUser() throws Exception {
        saveStatus(1, "", true, false);
        AndroidRun.switchOn(app, 1);
        replyLabel = "Antworten";
        assertNull(post("com.whatsapp", message(app, "Ich", "bin gleich da")));
        assertEquals(BUSY, post("com.whatsapp", message(app, "Anna", "bist du da?")));
    }

    @Test
    public void keywordProfileAnswersMatchingMessages() throws Exception {
        int statusId = AndroidRun.addStatus(app, 3, "Prices", "price", "Our prices: see the site", new ArrayList<>());
        saveStatus(statusId, "price", true, false);
        AndroidRun.switchOn(app, AndroidRun.addProfile(app, statusId, -1, -1, null));

        assertNull(post("com.whatsapp", message(app, "Ann", "hello")));
        assertEquals("Our prices: see the site", post("com.whatsapp", message(app, "Ann", "Price")));
        assertEquals(1, AndroidRun.rows(app).size());
    }

    @Test
    public void disconnectedListenerAsksForRebindOrTellsTheUserItLostAccess() throws Exception {
        String title = app.getString(R.string.change_mode_to_notification_title);
        receiver = Robolectric.buildService(NotificationReceiver.class).create().get();
        receiver.onListenerDisconnected();
        for (int i = 0; i < 50 && shown(title) == null; i++) Thread.sleep(100);
        assertNotNull("access withdrawn: the user is told", shown(title));

        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationReceiver.class).flattenToString());
        receiver.onListenerDisconnected();
        for (int i = 0; i < 50 && ShadowNotificationListenerService.getRebindRequestCount() == 0; i++) Thread.sleep(100);
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void smsAppNotificationGoesTheSmsPath() throws Exception {
        AndroidRun.switchOn(app, 1);
        assertNull(post("com.google.android.apps.messaging", message(app, "+1 650-555-0100", "are you there?")));
        assertEquals(1, AndroidRun.sent.size());
        assertEquals("16505550100", AndroidRun.sent.get(0)[0].replaceAll("\\D", ""));
        assertEquals(BUSY, AndroidRun.sent.get(0)[1]);
    }

    @Test
    public void whatsAppSummaryWithoutMessageLinesGetsNoReplyAndTheNextMessageDoes() throws Exception {
        saveStatus(1, "", true, false);
        AndroidRun.switchOn(app, 1);
        assertNull(post("com.whatsapp", message(app, "WhatsApp", "2 new messages").setStyle(new Notification.InboxStyle())));
        assertEquals(0, AndroidRun.rows(app).size());
        assertEquals(BUSY, post("com.whatsapp", message(app, "Ann", "are you there?")));
    }
}
