/*
 * Fetches the first notification page in the background only to read the count left in a holder,
 * then reports that count to a ResultCallback on the UI thread. The fetched notifications
 * themselves are discarded, and a null count becomes 0 before the callback runs.
 */
package com.ralnovan.vezuzerno.notification;

import android.content.Context;
import android.os.AsyncTask;

import com.ralnovan.vezuzerno.drawer.Holder;

import java.util.ArrayList;

/**
 * Loads the notification count in the background and passes it to the listener.
 */
public class NotificationCountTask extends AsyncTask<Void, Void, Integer> {

    public ResultCallback<Integer> listener = null;
    private Context context;
    private String apiKey;
    private Holder<Integer> results;

    public NotificationCountTask(Context context, String apiKey, ResultCallback<Integer> listener) {
        this.context = context;
        this.apiKey = apiKey;
        this.listener = listener;
    }


    protected Integer countNotifications(Void... params) {

        try {

            ArrayList<Notification> notifications = new ArrayList<Notification>();
            // A fresh holder for each run; the count is read from it after the fetch, even when
            // the fetch threw.
            results = new Holder<Integer>();

            NotificationApi notificationApi =
                    new NotificationApi(this.context);

            notificationApi.fetchNotifications(
                    false,
                    apiKey,
                    notifications,
                    0, //current page
                    results,
                    true,
                    true);

        }catch (Exception e) {
        }

        return results.getValue();
    }

    protected void onCountLoaded(Integer reply) {
        // A failed fetch can leave the holder empty, so the listener always gets a number.
        if (reply == null) { reply = 0; }
        super.onPostExecute(reply);
        listener.onResult(reply);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return this.countNotifications(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        this.onCountLoaded(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
