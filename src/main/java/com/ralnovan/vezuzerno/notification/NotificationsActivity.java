/*
 * Shows the user's notifications as a paged list that loads more rows as the user scrolls to the
 * end. The scroll listener and the two reload paths start LoadNotificationsTask, which fetches one
 * page into its own list off the UI thread and then appends it to the shared list the adapter
 * draws from, using the count holder to decide whether more pages remain. Tapping a row opens
 * NotificationShowActivity for a result, and the returned id drives UpdateNotificationTask, which
 * copies the refreshed read state onto matching rows. The loading flag stops the scroll listener
 * from starting a second load while one runs.
 */
package com.ralnovan.vezuzerno.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.drawer.Holder;

import java.util.ArrayList;

/**
 * List of all notifications of current user
 */
public class NotificationsActivity extends DrawerActivity {

    protected Context context;
    protected LinearLayout progressView;
    protected LinearLayout emptyView;
    protected ListView listView;
    protected NotificationAdapter adapter;

    private SharedPreferences preferences;

    /**
     * Shared with the adapter; rows are added or cleared only on the UI thread.
     */
    protected ArrayList<Notification> notifications;
    /**
     * Set from a result returned by NotificationShowActivity and filled by UpdateNotificationTask.
     */
    protected Notification pendingNotification;
    protected long pendingId;

    private Boolean isRefreshing = false;
    public Boolean firstLoad = true;
    private Boolean wasNotified = false;
    public Integer scrollPosition = -1;
    public Boolean loading = false;
    /**
     * Last page requested; each scroll load increments it first, so the first load asks for page
     * 1, and reloads set it to 1 directly.
     */
    public Integer page = 0;

    /**
     * Turns false once the list size matches the count reported by the last load.
     */
    private Boolean hasMorePages = true;

    private Holder<Integer> counts = new Holder<Integer>();
    // The running load, cancelled by a reload so its page is not added to the cleared list.
    private LoadNotificationsTask loadTask;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result with no intent carries nothing to act on.
        if (data == null) {
            return;
        }

        Bundle extras = data.getExtras();
        pendingId = data.getLongExtra("com.zernovoz.zernovoz.BID", 0);
        pendingNotification = new Notification();

        // 0 is the default when the extra is absent, so only a real id starts the refresh of that
        // row.
        if (pendingId > 0) {
            //notification was shown and it should be changed to "read" status
            new NotificationsActivity.UpdateNotificationTask().execute();
        }

        // A true ISSHOW extra reloads the whole list from page 1, and scrollPosition -1 skips
        // restoring the old position.
        if (data.getBooleanExtra("com.zernovoz.zernovoz.ISSHOW", false)==true) {
            if (loadTask != null)
                loadTask.cancel(false);
            notifications.clear();
            this.scrollPosition = -1;
            this.page = 1;
            loadTask = new NotificationsActivity.LoadNotificationsTask();
            loadTask.execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        this.context = this;

        this.setupToolbar();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);

        notifications = new ArrayList<Notification>() {
        };
        progressView = (LinearLayout)findViewById(R.id.progressbar_view);
        listView = (ListView)this.findViewById(R.id.listViews);
        emptyView = (LinearLayout)this.findViewById(R.id.emptyLabel);
        // The adapter is attached to the ListView only after a load finishes, in
        // onNotificationsLoaded.
        adapter = new NotificationAdapter(this, notifications);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                Intent intent = new Intent(NotificationsActivity.this, NotificationShowActivity.class);
                // The row id the adapter reports becomes the id that NotificationShowActivity
                // loads and later returns.
                intent.putExtra("com.zernovoz.zernovoz.BID", id);
                startActivityForResult(intent, 0);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Loads the next page when the last row is visible, no load is running, the list
                // is scrolled off the top and more pages remain. firstLoad forces the initial load
                // regardless of position, once.
                if (((firstVisibleItem + visibleItemCount) >= totalItemCount && !loading &&
                        (firstVisibleItem > 0) && hasMorePages) || (firstLoad && !loading)) {

                    // Remembered so this row can be shown again after the list is hidden and
                    // re-attached during the load.
                    scrollPosition = firstVisibleItem;
                    page++;
                    loading = true;

                    loadTask = new NotificationsActivity.LoadNotificationsTask();
                    loadTask.execute();
                }
            }
        });
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    //main content of the activity
    //   -showing list of notifications
    private class LoadNotificationsTask extends AsyncTask<Void, Void, String> {
        // The page read in the background; onNotificationsLoaded adds it on the UI thread.
        private ArrayList<Notification> loaded = new ArrayList<Notification>();

        /**
         * counts is seeded with the list size before the page is fetched into loaded. A failed
         * fetch returns its error, and onNotificationsLoaded shows it.
         */
        protected String loadNotifications(Void... params) {

            try {
                counts.setValue(notifications.size());

                NotificationApi notificationApi =
                        new NotificationApi(context);

                notificationApi.fetchNotifications(
                        false,
                        authToken,
                        loaded,
                        page,
                        counts, //holder for counts
                        false,
                        false);
            }catch (Exception e) {
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return "";
        }

        protected void onNotificationsLoaded(String reply) {
            super.onPostExecute(reply);
            // Rows are appended even when the fetch failed, so whatever reached loaded before the
            // error is kept and the error text is shown as a toast.
            notifications.addAll(loaded);
            if (!TextUtils.isEmpty(reply))
                Toast.makeText(getApplicationContext(), reply, Toast.LENGTH_SHORT).show();

            if (notifications.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);

            }

            // Example: if counts holds 45 after the fetch and the list now has 45 rows, paging
            // stops; with 20 of 45 rows it continues.
            hasMorePages = (counts.getValue() == notifications.size())? false : true;

            // The list was hidden during the load; here it is re-attached and shown, and the saved
            // position is restored below.
            listView.setAdapter(adapter);
            progressView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            adapter.notifyDataSetChanged();

            // Positions 0 and 1, and the -1 set by reloads, leave the list where it is.
            if (scrollPosition > 1) {
                listView.setSelection(scrollPosition);
            }
            loading = false;
            // From here on, only the end-of-list condition in the scroll listener can start a
            // load.
            firstLoad = false;
        }

        @Override
        protected String doInBackground(Void... params) {
            return this.loadNotifications(params);
        }

        @Override
        protected void onPostExecute(String result) {
            this.onNotificationsLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Also set for reloads from a result or the refresh menu, which bypass the scroll
            // listener.
            loading = true;
            progressView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    //Notification load
    private class UpdateNotificationTask extends AsyncTask<Void, Void, String> {

        /**
         * Fetches the returned notification again to learn its current read state; on failure it
         * returns the exception message, or the exception's own text when it has none.
         */
        protected String updateNotification(Void... params) {

            try {
                NotificationApi notificationApi =
                        new NotificationApi(context);

                notificationApi.fetchNotificationById(
                        pendingId,
                        pendingNotification,
                        authToken);
            }catch (Exception e) {
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return "";
        }

        protected void onNotificationUpdated(String reply) {
            super.onPostExecute(reply);

            if (pendingNotification != null) {
                if (TextUtils.isEmpty(reply)) {
                    // Each row with the returned id gets the fresh shown flag; the progress view
                    // is hidden whether or not the fetch succeeded.
                    for (Notification n : notifications) {
                        if (n.getId().equals(pendingId)) {
                            n.setShown(pendingNotification.isShown());
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            progressView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            return this.updateNotification(params);
        }

        @Override
        protected void onPostExecute(String result) {
            this.onNotificationUpdated(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_with_only_refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Same reload as a true ISSHOW result: it drops the rows, starts again at page 1 and does
        // not restore a position.
        if (id == R.id.action_refresh) {
            if (loadTask != null)
                loadTask.cancel(false);
            notifications.clear();
            page = 1;
            scrollPosition = -1;
            loadTask = new NotificationsActivity.LoadNotificationsTask();
            loadTask.execute();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
