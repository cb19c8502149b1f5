package com.zalneren.callsautoresponder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zalneren.callsautoresponder.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A push message with a notification payload is shown as notification 11. */
@RunWith(AppTestRunner.class)
public class PushMessageTest {

    private static RemoteMessage push(String title, String body) {
        Bundle message = new Bundle();
        message.putString("from", "/topics/news");
        message.putString("offer", "spring");
        if (title != null) {
            message.putString("gcm.notification.e", "1");
            message.putString("gcm.notification.title", title);
            message.putString("gcm.notification.body", body);
        }
        return new RemoteMessage(message);
    }

    @Test
    public void pushWithANotificationBecomesNotification11AndDataAloneShowsNothing() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onMessageReceived(push(null, null));
        assertNull(shadowOf(notifications).getNotification(11));

        service.onMessageReceived(push("New in 12.1", "Replies to Signal messages"));
        Notification shown = shadowOf(notifications).getNotification(11);
        assertEquals("New in 12.1", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Replies to Signal messages", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("firebase_messages_channel", shown.getChannelId());
    }
}
