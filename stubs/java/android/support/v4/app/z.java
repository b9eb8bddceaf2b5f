package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Stand-in for the support library's NotificationCompat; its builder c hands on to
 * Notification.Builder.
 */
public class z {

    public static class c {

        private final Notification.Builder builder;

        public c(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public c a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public c a(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        public c a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public c b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public c a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public c a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public c a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        // The hint under the text, also shown as the ticker
        public c c(CharSequence text) {
            builder.setSubText(text);
            builder.setTicker(text);
            return this;
        }

        public Notification b() {
            return builder.build();
        }
    }
}
