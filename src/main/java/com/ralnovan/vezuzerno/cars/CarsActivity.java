/*
 * Shows car offers as a list that is loaded one page at a time by CarsListTask through CarService,
 * filtered by start region and by the own-requests flag. A fresh load comes from a filter change,
 * a refresh, or a returned show flag. It cancels the running task, clears cars, sets page to 1 and
 * starts a new task. Scrolling to the end increments page and appends the next page instead. When
 * a detail or map screen returns a bid id, BidDetailsTask fetches that car again and copies its
 * counters and flags into the matching row.
 */
package com.ralnovan.vezuzerno.cars;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.drawer.Option;
import com.ralnovan.vezuzerno.drawer.ReferenceData;
import com.ralnovan.vezuzerno.filter.FilterCriteria;

import java.util.ArrayList;

public class CarsActivity extends DrawerActivity {


    protected ListView listView;
    protected CarsAdapter adapter;
    /**
     * Backing list of the adapter; it is cleared before each fresh load and only grows in
     * CarsListTask.onPostExecute.
     */
    protected ArrayList<Car> cars;

    /**
     * Receives the car fetched by BidDetailsTask for bidId, and is replaced by an empty Car each
     * time a result with data arrives.
     */
    protected Car car;
    protected long bidId;
    protected Context context;
    protected LinearLayout progressView;
    protected LinearLayout emptyView;


    // фильтр по городу/региону
    protected Integer regionId = 0;
    protected ArrayList<Option> regions = new ArrayList<>();

    private SharedPreferences prefs;
    private Boolean myRequestOnly = false;
    private Menu menu;
    private LinearLayout bottomMenu;

    @Override
    protected void onFilterApplied(FilterCriteria criteria) {
        super.onFilterApplied(criteria);
        // regionStartId becomes the region that every following page request sends to CarService.
        regionId = criteria.regionStartId;
        myRequestOnly = criteria.myRequestOnly;

        // -1 keeps onPostExecute from restoring an old scroll position on the new first page.
        scrollPosition = -1;
        cancelLoad();
        cars.clear();

        // Pages start at 1; the scroll listener counts up from here for the following pages.
        page = 1;
        new CarsListTask().execute();
    }

    /**
     * While true, any onScroll call starts a load whatever the position; onPostExecute clears it,
     * and onCreate clears it when a stored region was restored.
     */
    public Boolean forceReload = true;
    /**
     * First visible row when the next page was requested; onPostExecute selects it again so
     * appending does not jump back to the top.
     */
    public Integer scrollPosition = -1 ;
    public Boolean loading = false;
    /**
     * Starts at 0 so that the forced first load increments it to page 1.
     */
    public  Integer page = 0;
    private Boolean pendingFlag = false;
    /**
     * Becomes false when a page adds no rows, which stops the scroll listener from asking for
     * more.
     */
    private Boolean hasNextPage = true;
    private Integer previousCount = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The notification count is reloaded on every return, even when the result carries no
        // data.
        loadNotificationCount();
        if (data == null) {
            return;
        }
        // A missing extra gives 0, which skips the single-row refresh.
        bidId = data.getLongExtra("com.zernovoz.zernovoz.BID", 0);
        car = new Car();
        if (bidId > 0) {

            new BidDetailsTask().execute();
        }
        // The show flag asks for a full reload from page 1 on top of any single-row refresh.
        if (data.getBooleanExtra("com.zernovoz.zernovoz.ISSHOW", false)) {
            cancelLoad();
            cars.clear();
            scrollPosition = -1;
            page = 1;
            new CarsListTask().execute();

        }




    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cars);
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews(2);
        setFilterButtonVisible(true);

        // car icon in menu
        ImageView icon = (ImageView) findViewById(R.id.trucMenuIcon);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_select2));

        cars = new ArrayList<Car>() {
        };
        progressView = (LinearLayout) findViewById(R.id.progressbar_view);
        listView = (ListView) findViewById(R.id.listViews);

        bottomMenu = (LinearLayout) findViewById(R.id.menuBottom);

        bottomMenu.setVisibility(View.GONE);

        emptyView = (LinearLayout) findViewById(R.id.emptyLabel);

        bottomMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomMenu.setVisibility(View.GONE);
            }
        });

        adapter = new CarsAdapter(this, cars);

// Implement On Item click listener

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                Intent intent = new Intent(CarsActivity.this, CarsShowActivity.class);
                // The adapter's row id is passed on as the bid id of the car to show.
                intent.putExtra("com.zernovoz.zernovoz.BID", id);
                startActivityForResult(intent, 0);
            }
        });


        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        ArrayList<Option> regions = ReferenceData.getRegions();

        regions.get(0).name = "Любой регион";
        String storedSelection = "";
        if (loggedIn) {
            try {
                // An empty or non-numeric stored value makes parseInt throw. The filter is then
                // not restored and forceReload stays true, so the scroll listener loads page 1
                // without a region.
                storedSelection = prefs.getString("carsRegion", "");
                Integer found = Integer.parseInt(storedSelection);
                int i = 0;
                for (Option o : regions) {
                    if (o.getId().equals(found)) {
                        i = regions.indexOf(o);
                    }
                }

                setFilterRegion(found);
                regionId = found;
                // setFilterRegion has started page 1, so the scroll listener set below does not.
                forceReload = false;
            } catch (Exception e) {

            }

        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The next page is loaded when the last row is visible, no load is running, the
                // list has scrolled past its first row and the last page added rows; forceReload
                // skips every one of these checks. Example: with 20 rows, first visible 12 and 8
                // visible, 12 + 8 >= 20, so page goes from 1 to 2.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount && !loading && firstVisibleItem > 0 && hasNextPage) || forceReload) {

                    scrollPosition = firstVisibleItem;
                    page++;
                    loading = true;
                    new CarsListTask().execute();
                }
            }
        });



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cars, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            // Same reset as a filter change: cancel, clear, then page 1 again.
            case R.id.action_refresh:
                cancelLoad();
                cars.clear();
                page = 1;
                scrollPosition = -1;
                new CarsListTask().execute();

                return true;

            case R.id.action_mapCars:

                Intent intent = new Intent(this, CarsMapActivity.class);
                // The map screen is started for a result, so a bid id it returns goes through
                // onActivityResult like one from the detail screen.
                startActivityForResult(intent, 0);


                return true;
            default:

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A list load still running is cancelled before the list is cleared, so its rows are never
     * added to the new list.
     */
    private void cancelLoad() {
        if (listTask != null) {
            listTask.cancel(false);
        }
    }

    // the list load started last
    private CarsListTask listTask;

    /**
     * Reads one page into its own pageCars in the background, so cars is only changed on the UI
     * thread. A cancelled AsyncTask does not reach onPostExecute, so its page is dropped.
     */
    private class CarsListTask extends AsyncTask<Void, Void, String> {
        // the page read in the background, added to cars in onPostExecute
        private final ArrayList<Car> pageCars = new ArrayList<>();


        @Override
        protected String doInBackground(Void... params) {
            String error = "";
            try {
                // The service reads the page into pageCars; onPostExecute adds it to cars on the
                // UI thread, and the size before that decides hasNextPage.
                CarService service = new CarService(context);
                service.getCars(false, authToken, pageCars, false, page, false,regionId, myRequestOnly);
            } catch (Exception ex) {
                // Exceptions without a message fall back to toString; the text is shown as a
                // toast.
                error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            return error;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Recorded here so that cancelLoad reaches the task started last.
            listTask = this;
            loading = true;
            progressView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            // The size before appending decides hasNextPage. Example: 40 rows plus an empty page
            // leaves 40, so 40 == 40 and hasNextPage becomes false.
            previousCount = cars.size();
            cars.addAll(pageCars);
            if (!TextUtils.isEmpty(error)) {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
            if (cars.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            hasNextPage = !(previousCount == cars.size());
            // Setting the adapter again puts the list back at its top, which the setSelection
            // below undoes for appended pages.
            listView.setAdapter(adapter);
            progressView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();

            // Fresh loads leave this at -1, and positions 0 or 1 need no restoring.
            if (scrollPosition > 1) {
                listView.setSelection(scrollPosition);
            }

            // Both flags are cleared only after the rows are shown, so scrolling cannot start an
            // overlapping page load.
            loading = false;
            forceReload = false;

        }


    }

    /**
     * Fetches the car for bidId into car, then copies its show and request flags and counts into
     * the list row with the same id.
     */
    private class BidDetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String error = "";
            try {
                CarService service = new CarService(context);

                service.getCarById(bidId, car, authToken);
            } catch (Exception ex) {
                error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            return error;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            // A failed fetch leaves every row unchanged but still hides the progress view.
            if (car != null && TextUtils.isEmpty(error)) {


                // Only the four flag and count fields are copied; the rest of the row keeps its
                // listed values.
                for (Car Bid : cars) {
                    if (Bid.getId().equals(bidId)) {
                        Bid.showFlag = car.showFlag;
                        Bid.requestFlag = car.requestFlag;
                        Bid.requestCount = car.requestCount;
                        Bid.showCount = car.showCount;
                        adapter.notifyDataSetChanged();
                    }
                }


            }
            progressView.setVisibility(View.GONE);




        }

    }





}
