/*
 * Pairs a built notification with the item id it was posted under, as returned by
 * NotificationHelper.
 */
package com.ralnovan.vezuzerno.service;

import android.app.Notification;

public class NotificationEntry {
    public Notification notification;
    public long notificationId;

    public NotificationEntry(Notification notification, long notificationId) {
        this.notificationId = notificationId;
        this.notification = notification;
    }
}
