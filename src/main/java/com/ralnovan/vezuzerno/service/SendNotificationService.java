/*
 * Receives an alarm type and a NotificationItem list through intent extras and has
 * NotificationHelper build and post them. On API 26+ it then puts itself in the foreground with
 * each built notification. Errors are logged, and every path returns START_STICKY.
 */
package com.ralnovan.vezuzerno.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class SendNotificationService extends Service {
    private NotificationHelper helper = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        if (this.helper == null) {
            // The application context is passed because the helper keeps its context in a static
            // field.
            this.helper = NotificationHelper.getInstance(getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Defaults used when extras are absent: type 1 and alarm id 0.
            int alarmTypeId = 1;
            Long alarmId = new Long(0L);
            ArrayList<NotificationItem> notificationItemList = new ArrayList<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                try {
                    alarmId = extras.getLong("ALARM_ID", 0);
                    alarmTypeId = extras.getInt("TYPE_ALARM", 1);
                    extras.getString("ALARM_MESSAGE");
                    notificationItemList = (ArrayList) extras.getSerializable("NOTIFICATION_LIST");
                } catch (Exception exception) {
                    Log.i("123", exception.getMessage());
                }
            }
            // Without a positive alarm id and with no items, there is nothing to post.
            if (alarmId <= 0 && notificationItemList.size()<= 0) {
                return START_STICKY;
            }

            ArrayList<NotificationEntry> notifications = helper.buildNotifications( alarmTypeId, notificationItemList);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (NotificationEntry notificationEntry : notifications) {
                    // Each call makes the entry's notification the foreground one under its item
                    // id, so after the loop the last entry is the one tied to the service.
                    startForeground((int) notificationEntry.notificationId, notificationEntry.notification);
                }
            }
        } catch (Exception exception) {
            Log.v("Service", exception.getMessage());
        }
        return START_STICKY;
    }
}
