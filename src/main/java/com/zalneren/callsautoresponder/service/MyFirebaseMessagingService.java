/*
 * Handles incoming Firebase Cloud Messaging messages: it logs the sender and any data payload, and
 * shows a notification only when the message carries a notification payload. Data-only messages
 * are logged and nothing else. The title and body are passed to NotificationHandler as received,
 * and either may be null if the payload lacks them.
 */
package com.zalneren.callsautoresponder.service;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import logging.Logger;

import app.notification.NotificationHandler;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Uses the application context to get the shared NotificationHandler.
     */
    private void showNotification(String title, String body) {
        Logger.logInfo("MyFirebaseMessagingService", "showNotification");
        Context context = getApplicationContext();
        NotificationHandler notificationHandler = NotificationHandler.getInstance(context);
        notificationHandler.showFirebaseMessageNotification(title, body);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logInfo("MyFirebaseMessagingService", "Firebase Message From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.logInfo("MyFirebaseMessagingService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            Logger.logInfo("MyFirebaseMessagingService", "Message Notification title=" + title + " body=" + body);
            showNotification(title, body);
        }
    }
}
