/*
 * Displays one notification, chosen by the id in the launching intent, and then reports it as
 * read. onCreate starts LoadNotificationTask, which fills the shared Notification in place; only
 * on success does it show the name and text and start MarkReadTask, which sets the shown and sent
 * flags and sends them. Back navigation either opens the goods screen or returns the id to the
 * list screen so that screen can refresh the row.
 */
package com.ralnovan.vezuzerno.notification;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.goods.GoodsActivity;

/**
 * Shows a single notification and marks it as read.
 */
public class NotificationShowActivity extends DrawerActivity {

    protected Context context;
    protected Long notificationId;
    protected Notification notification;
    protected LinearLayout progressView;
    protected TextView nameView, textView;
    /**
     * Non-zero when the intent says the screen was opened from a notification; this changes where
     * back leads.
     */
    protected Integer isFromNotification;

    @Override
    public void onBackPressed() {
        // Logged out or opened from a notification: starts the goods screen and leaves this one
        // open. Otherwise it returns the id with RESULT_OK, and NotificationsActivity reads it to
        // refresh that row's read state.
        if (!(this.loggedIn) || this.isFromNotification != 0) {
            //user is not logged in or came from a notification
            Intent intent = new Intent(this, GoodsActivity.class);
            startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent(this, NotificationsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("com.zernovoz.zernovoz.BID", this.notificationId);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_show);
        this.setupToolbar();

        this.context = this;
        this.isFromNotification = 0;
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Both extras default to 0 when absent, so a plain launch counts as not from a
        // notification.
        this.notificationId = this.getIntent().getLongExtra("com.zernovoz.zernovoz.BID", 0);
        this.isFromNotification = this.getIntent().getIntExtra("com.zernovoz.zernovoz.ISFROMNOTIFICATION", 0);

        // Empty object that the load fills in place and that the mark-read task later changes and
        // sends.
        this.notification = new Notification();

        this.progressView = (LinearLayout)findViewById(R.id.progressbar_view);
        this.progressView.setVisibility(View.GONE);
        this.nameView = (TextView)findViewById(R.id.name);
        this.textView = (TextView)findViewById(R.id.text);

        new NotificationShowActivity.LoadNotificationTask().execute();
    }

    //Notification load
    private class LoadNotificationTask extends AsyncTask<Void, Void, String> {

        /**
         * Fills the shared notification object in place. An empty string means success; otherwise
         * it returns the exception message, or the exception's own text when it has none.
         */
        protected String loadNotification(Void... params) {

            try {

                NotificationApi notificationApi =
                        new NotificationApi(context);

                notificationApi.fetchNotificationById(
                        notificationId,
                        notification,
                        authToken);
            }catch (Exception e) {
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return "";
        }

        /**
         * Runs on the UI thread. On an empty reply the loaded fields are shown and the read report
         * starts, so a failed load never marks anything read; the progress view is hidden either
         * way.
         */
        protected void onNotificationLoaded(String reply) {
            super.onPostExecute(reply);

            if (notification!=null) {
                if (TextUtils.isEmpty(reply)) {
                    nameView.setText(notification.getName());
                    textView.setText(notification.getText());
                    new NotificationShowActivity.MarkReadTask().execute();
                }
            }

            progressView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            return this.loadNotification(params);
        }

        @Override
        protected void onPostExecute(String result) {
            this.onNotificationLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }
    }

    //Mark notification as read
    private class MarkReadTask extends AsyncTask<Void, Void, String> {

        protected String sendReadStatus(Void... params) {

            String reply;
            try {
                // The flags are set on the shared object before the call so the report carries the
                // read state.
                notification.setShown(true);
                notification.setSent(true);

                NotificationApi notificationApi =
                        new NotificationApi(context);

                reply = notificationApi.reportSent(
                        notification, authToken);
            }catch (Exception e) {
                reply = e.getMessage();
            }

            // Maps a null reply or a null exception message to "".
            return TextUtils.isEmpty(reply) ? "" : reply;
        }

        /**
         * The reply is neither shown nor acted on.
         */
        protected void onReadStatusSent(String reply) {
            super.onPostExecute(reply);
        }

        @Override
        protected String doInBackground(Void... params) {
            return this.sendReadStatus(params);
        }

        @Override
        protected void onPostExecute(String result) {
            this.onReadStatusSent(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
