/*
 * Shows one of two paged lists of entries, chosen by the "TYPEBADFORM" extra. It links to the
 * forum, to this same screen for the other type, and to the add form. The scroll listener and the
 * refresh menu item each start an ItemsLoadTask, which fetches the page held in page through
 * BadGoodsOwnerApi and appends it to items on the UI thread. The listener and the task share
 * loading, needsReload, hasMore, page and scrollPosition. loading blocks a second scroll-started
 * load, and onPostExecute clears it and sets hasMore to decide whether scrolling may fetch another
 * page.
 */
package com.ralnovan.vezuzerno.badgoddsowner;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.forum.ForumActivity;

import java.util.ArrayList;

public class BadGoodsActivity extends DrawerActivity {
    protected TextView badItemView;
    protected TextView forumView;
    protected LinearLayout progressLayout;
    protected Context context;
    /**
     * Replaced in onCreate by the "TYPEBADFORM" extra. Only "goods" versus any other value matters
     * to the title, the link text and the API URLs.
     */
    protected String type = "goods";
    protected ListView listView;
    /**
     * True until the first load finishes, so the first scroll callback loads whatever the scroll
     * position is.
     */
    public Boolean needsReload = true;
    public Boolean initialLoad = true;
    /**
     * First visible row when a scroll load started; it is reselected after the load when it is
     * above 1.
     */
    public Integer scrollPosition = -1;
    public Boolean loading = false;
    private Boolean hasMore = true;
    /**
     * Page number for the next request. The scroll listener increments it before each load, so the
     * first load asks for page 1.
     */
    public Integer page = 0;
    /**
     * Row count before the last page was appended; it is compared with the new count to set
     * hasMore.
     */
    private Integer previousCount = 0;
    protected ArrayList<BadGood> items;
    protected BadGoodsAdapter adapter;
    // The running load, cancelled by a refresh so its page is not added to the cleared list.
    private ItemsLoadTask loadTask;

    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bad_goods);
        context = this;
        Intent intent = getIntent();
        type = intent.getStringExtra("TYPEBADFORM");

        setupToolbar();
        forumView = (TextView) findViewById(R.id.forum);
        badItemView = (TextView) findViewById(R.id.badItem);

        forumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(BadGoodsActivity.this, ForumActivity.class);
                startActivity(intent);
            }
        });
        badItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BadGoodsActivity.this, BadGoodsActivity.class);
                // Opens a new instance of this screen for the other list: "goods" goes to "cars",
                // and any other type goes to "goods".
                intent.putExtra("TYPEBADFORM", type.equals("goods") ? "cars" : "goods");
                startActivity(intent);
            }
        });
        if (type.equals("goods")) {
            setTitle("Недоб. грузовладельцы");
            badItemView.setText("Недобросовестные\nперевозчики");
        } else {
            setTitle("Недоб. перевозчики");
            badItemView.setText("Недобросовестные\nгрузовладельцы");
        }

        items = new ArrayList<BadGood>() {
        };
        progressLayout = (LinearLayout) findViewById(R.id.progressbar_view);
        listView = (ListView) findViewById(R.id.listViews);
        // The adapter is built over items, so appending to items and calling notifyDataSetChanged
        // shows the new rows. It is attached to the list only after a load.
        adapter = new BadGoodsAdapter(this, items);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // needsReload starts true, so the first scroll callback loads page 1 (page goes
                // from 0 to 1); callbacks while it runs start nothing. After that, a load needs the
                // list end in view, no load running, a first visible item past 0 and hasMore.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount) && !loading && (firstVisibleItem > 0) &&
                        hasMore || needsReload && !loading) {
                    scrollPosition = firstVisibleItem;
                    page++;
                    loading = true;
                    loadTask = new ItemsLoadTask();
                    loadTask.execute();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bad_goods, menu);
        // loggedIn comes from DrawerActivity; without it the add action is hidden.
        if (!loggedIn) {
            menu.findItem(R.id.action_addBadGoods).setVisible(false);
        }
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_refresh:
                // Refresh restarts at page 1 with an empty list; a load still running is
                // cancelled, so its page is not added.
                if (loadTask != null)
                    loadTask.cancel(false);
                items.clear();
                page = 1;
                loadTask = new ItemsLoadTask();
                loadTask.execute();
                return true;
            // The add form gets the same type, so it posts to the matching URL.
            case R.id.action_addBadGoods:
                intent = new Intent(this, BadGoodsAddActivity.class);
                intent.putExtra("TYPEBADFORM", type);
                startActivityForResult(intent, 0);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is done when the add form returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    }


    private class ItemsLoadTask extends AsyncTask<Void,Void,String>{
        // The page read in the background; onPostExecute adds it to items on the UI thread.
        private ArrayList<BadGood> loaded = new ArrayList<BadGood>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set here too because the refresh path starts the task without setting it.
            loading = true;
            progressLayout.setVisibility(View.VISIBLE);
            // The list is hidden while a page loads and shown again in onPostExecute.
            listView.setVisibility(View.GONE);

        }

        @Override
        protected String doInBackground(Void... params) {
            String errorMsg="";
            try {
                // A failed page adds nothing and sets hasMore to false; its error is shown.
                new BadGoodsOwnerApi(context, type).fetchOwners(loaded, false, page, false);

            } catch (Exception e) {
                errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return errorMsg;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            previousCount = items.size();
            items.addAll(loaded);
            if (!TextUtils.isEmpty(result))
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            // For example, 20 rows before and still 20 after an empty or failed page gives hasMore
            // false, so reaching the list end fetches nothing more.
            hasMore = previousCount != items.size();
            // Setting the adapter again returns the list to its top, which is why the saved
            // position is selected afterwards.
            listView.setAdapter(adapter);
            progressLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            // Positions 0 and 1 stay at the top; a load started with row 15 first visible
            // reselects row 15.
            if (scrollPosition > 1)
                listView.setSelection(scrollPosition);
            loading = false;
            initialLoad = false;
            // From now on, only reaching the list end starts a scroll load.
            needsReload = false;
        }

    }

}
