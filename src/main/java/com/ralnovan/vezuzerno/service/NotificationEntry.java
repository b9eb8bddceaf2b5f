package com.ralnovan.vezuzerno.service;

import android.app.Notification;

/**
 * Pairs a built notification with the id it was posted under, which is the item id.
 */
public class NotificationEntry {
    public Notification notification;
    public long notificationId;

    public NotificationEntry(Notification notification2, long notificationId2) {
        this.notificationId = notificationId2;
        this.notification = notification2;
    }
}
