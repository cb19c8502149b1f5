/*
 * Holds the id a notification was posted under together with its built Notification; both are set
 * once and exposed read-only.
 */
package app.notification;

import android.app.Notification;

public class NotificationRecord {


    private int id;
    private Notification notification;

    public NotificationRecord(int id, Notification notification){

        this.id = id;
        this.notification = notification;

    }


    public int getId() {
        return id;
    }


    public Notification getNotification() {
        return notification;
    }
}
