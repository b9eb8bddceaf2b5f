/*
 * Builds and posts one notification per item for one of three alarm types: 1 for transport, 2 for
 * cargo, 3 for custom notices. The type picks the ringtone and vibration preference keys, the
 * title and subtext, and the activity a tap opens. On API 26+ a shared channel is created on first
 * use. Each notification is posted under its item id and returned with that id. A single static
 * instance is shared, and getInstance only swaps the stored context on later calls.
 */
package com.ralnovan.vezuzerno.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.cars.CarsShowActivity;
import com.ralnovan.vezuzerno.drawer.ReferenceData;
import com.ralnovan.vezuzerno.goods.GoodsShowActivity;
import com.ralnovan.vezuzerno.notification.NotificationShowActivity;

import java.util.ArrayList;

public class NotificationHelper {
    private static final String TAG = "c";
    private static NotificationHelper instance = null;
    private static String channelId = "vezuzerno_channel_id_01";
    /**
     * Static, rebound by every getInstance call, and used for builders, intents and resources.
     */
    private static Context appContext;
    private NotificationManager notificationManager;
    private SharedPreferences preferences;

    private NotificationHelper(Context context) {
        appContext = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * The first caller's context also sets notificationManager and preferences; later contexts
     * replace only appContext, so those two keep the first one.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        } else {
            try {
                appContext = context;
            } catch (Exception exception) {
                instance = new NotificationHelper(context);
            }
        }
        return instance;
    }

    public ArrayList<NotificationEntry> buildNotifications(int alarmTypeId, ArrayList<NotificationItem> notificationItemList) {
        ArrayList<NotificationEntry> notifications = new ArrayList<>();

        String keyRingtonePreference = null;
        String keyIsVibratePreference = null;
        String title = null;
        String message = null;

        // Types 2 and 3 share the new-message ringtone and vibration keys; only type 1 reads the
        // car keys.
        if(alarmTypeId == 1){
            keyRingtonePreference = "notifications_car_ringtone";
            keyIsVibratePreference = "notifications_car_vibrate";
            title = "Появился новый транспорт";
            message = "Нажмите на уведомление, чтобы открыть транспорт";
        }
        else if(alarmTypeId == 2){
            keyRingtonePreference = "notifications_new_message_ringtone";
            keyIsVibratePreference = "notifications_new_message_vibrate";
            title = "Появился новый груз";
            message = "Нажмите на уведомление, чтобы открыть груз";
        }
        else if(alarmTypeId == 3){
            keyRingtonePreference = "notifications_new_message_ringtone";
            keyIsVibratePreference = "notifications_new_message_vibrate";
            title = "Уведомление";
            message = "Нажмите на уведомление, чтобы прочитать подробнее";
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannelCheck = this.notificationManager.getNotificationChannel(channelId);
            // The system fixes a channel's vibration once it is created, so the vibration
            // preference read here counts only at first creation; on API 26+ the builder's own
            // vibrate setting is not used.
            if (notificationChannelCheck == null) {
                NotificationChannel mChannel = new NotificationChannel(channelId, "Оповещения о новом грузе или транспорте", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("Появился новый транспорт или транспорт");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                if(this.preferences.getBoolean(keyIsVibratePreference, false))
                {
                    mChannel.setVibrationPattern(new long[]{0L, 1000L, 500L, 1000L});
                    mChannel.enableVibration(true);
                }

                this.notificationManager.createNotificationChannel(mChannel);
                ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
            }
        }
        for (NotificationItem reminder : notificationItemList) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId);
            builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
            if (this.preferences.getBoolean(keyIsVibratePreference, false)) {
                builder.setVibrate(ReferenceData.millisFactors);
            }
            // An empty or unset ringtone preference falls back to the default sound; otherwise the
            // stored string is parsed as a sound URI.
            String prefRingtone = this.preferences.getString(keyRingtonePreference, "");
            if (!TextUtils.isEmpty(prefRingtone)) {
                builder.setSound(Uri.parse(prefRingtone));
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }

            Intent intent = null;
            if(alarmTypeId == 1) {
                intent = new Intent(appContext, CarsShowActivity.class);
            }
            else if(alarmTypeId == 2)
            {
                intent = new Intent(appContext, GoodsShowActivity.class);
            }
            else if(alarmTypeId == 3)
            {
                intent = new Intent(appContext, NotificationShowActivity.class);
            }

            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // New task plus clear task starts the target activity in a fresh task. The extras
            // carry the item id and the value 1, marking a launch from a notification.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.zernovoz.zernovoz.BID", reminder.itemId);
            intent.putExtra("com.zernovoz.zernovoz.ISFROMNOTIFICATION", 1);

            // The item id, narrowed to int, is the request code, so each item gets its own
            // PendingIntent with its own extras; FLAG_ONE_SHOT lets it fire once.
            PendingIntent contentIntent = PendingIntent.getActivity(appContext, (int) reminder.itemId, intent, PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            Bitmap icon = BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher);
            builder.setLargeIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(reminder.text);
            builder.setSubText(message);
            Notification notification = builder.build();
            // Narrowing to int keeps the low 32 bits of the id. Posting an id that is already
            // shown replaces that notification, so item 42 sent twice updates rather than
            // duplicates.
            this.notificationManager.notify((int) reminder.itemId, notification);
            notifications.add(new NotificationEntry(notification, reminder.itemId));
        }
        return notifications;
    }
}
