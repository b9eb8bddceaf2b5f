/*
 * Shows the user's account area as a tabbed pager: a profile tab with account details, statistics
 * and an unread-notification badge, plus tabs that page through the user's own goods and cars. The
 * activity builds the pager, runs a bottom pop-up menu opened from the toolbar's settings action,
 * and passes every activity result to all of its fragments. Each fragment reads the activity's
 * context and authToken and runs AsyncTasks that call the API in the background, then fill views
 * and toggle the activity's shared progressBarView on the main thread. The profile tab chains its
 * requests, loading statistics only once a profile exists. The list tabs ask for the next page
 * when scrolling reaches the bottom.
 */
package com.ralnovan.vezuzerno.activity;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.api.AccountApi;
import com.ralnovan.vezuzerno.cars.Car;
import com.ralnovan.vezuzerno.cars.CarService;
import com.ralnovan.vezuzerno.cars.CarsAdapter;
import com.ralnovan.vezuzerno.cars.CarsAddActivity;
import com.ralnovan.vezuzerno.cars.CarsShowActivity;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.drawer.Holder;
import com.ralnovan.vezuzerno.drawer.Item;
import com.ralnovan.vezuzerno.drawer.Stats;
import com.ralnovan.vezuzerno.goods.Goods;
import com.ralnovan.vezuzerno.goods.GoodsAddActivity;
import com.ralnovan.vezuzerno.goods.GoodsApi;
import com.ralnovan.vezuzerno.goods.GoodsListAdapter;
import com.ralnovan.vezuzerno.goods.GoodsShowActivity;
import com.ralnovan.vezuzerno.notification.NotificationCountTask;
import com.ralnovan.vezuzerno.notification.NotificationsActivity;
import com.ralnovan.vezuzerno.notification.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on DrawerActivity for loggedIn, authToken, setupToolbar() and logout(), which this class
 * and its fragments read or call.
 */
public class PrivateRoomActivity extends DrawerActivity {

    /**
     * Set to the activity itself in onCreate; the fragments and their tasks reach it through a
     * cast of getActivity() to build API clients and toasts.
     */
    protected Context context;
    /**
     * Shared progress overlay, shown by the profile and list tasks in onPreExecute and hidden when
     * each finishes, so overlapping tasks may hide it while another is still running.
     */
    protected LinearLayout progressBarView;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Indexed by tab position: 0 profile, 1 goods, 2 cars, matching the order in which
     * setupViewPager adds fragments.
     */
    private int[] tabIcons = {
            R.drawable.ic_privateroom,
            R.drawable.ic_goods2,
            R.drawable.ic_car
    };

    /**
     * Bottom pop-up panel holding the profile and settings entries; it starts hidden and is shown
     * by the toolbar settings action.
     */
    private LinearLayout menuBottom;
    private LinearLayout editProfileView;
    private LinearLayout editSettingsView;

    /**
     * Always creates the profile fragment, but the adapter is set on the pager only inside the
     * loggedIn branch, together with the goods and cars fragments.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        // Titles are empty; tabs are told apart only by the icons set in setupTabIcons.
        adapter.addFragment(new ProfileFragment(), "");
        if (loggedIn) {
            adapter.addFragment(new GoodsFragment(), "");
            adapter.addFragment(new CarsFragment(), "");

            viewPager.setAdapter(adapter);
        }

        // Icons are applied after the adapter is set because tabs exist only once the pager has an
        // adapter that TabLayout can read.
        setupTabIcons();
    }

    /**
     * Sets icons on tabs 0 to 2; the empty catch lets this run when fewer tabs exist, because
     * getTabAt returns null for a missing index and the resulting exception is dropped.
     */
    private void setupTabIcons() {
        try {
            tabLayout.getTabAt(0).setIcon(tabIcons[0]);
            tabLayout.getTabAt(1).setIcon(tabIcons[1]);
            tabLayout.getTabAt(2).setIcon(tabIcons[2]);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called, so this loop is what delivers results to fragments; each fragment
        // gets the same request and result codes, whichever screen started the request.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // ProfileFragment answers any result by refreshing its notification badge; the list
            // fragments do not override this method.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_room);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        tabLayout = (TabLayout)findViewById(R.id.tabs);
        // Binds the tabs to the pager before setupViewPager gives the pager its adapter.
        tabLayout.setupWithViewPager(viewPager);

        progressBarView = (LinearLayout)findViewById(R.id.progressbar_view);
        // Hidden at start; the fragment tasks show it while they load.
        progressBarView.setVisibility(View.GONE);

        menuBottom = (LinearLayout) findViewById(R.id.menuBottom);
        menuBottom.setVisibility(View.GONE);
        editProfileView = (LinearLayout) findViewById(R.id.editProfile);
        editSettingsView = (LinearLayout) findViewById(R.id.editSettings);
        // Both menu entries hide the panel first, then open their screen with request code 0; the
        // result comes back through onActivityResult and refreshes the profile badge.
        editSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuBottom.setVisibility(View.GONE);
                Intent settingsIntent = new Intent(PrivateRoomActivity.this, SettingsActivity.class);
                PrivateRoomActivity.this.startActivityForResult(settingsIntent, 0);
            }
        });
        editProfileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuBottom.setVisibility(View.GONE);
                Intent editProfilIntent = new Intent(PrivateRoomActivity.this, EditProfileActivity.class);
                PrivateRoomActivity.this.startActivityForResult(editProfilIntent, 0);
            }
        });
        // Tapping the panel's own area outside the entries dismisses it.
        menuBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuBottom.setVisibility(View.GONE);
            }
        });

        // Must be assigned before the fragments' views are created, since their tasks read this
        // field instead of calling getActivity() directly.
        context = this;

        setupToolbar();
        // Runs after setupToolbar, so the toolbar exists when LoadProfileTask later looks it up to
        // set the title.
        setupViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.private_room_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings action does not open a screen; it reveals the bottom panel, and the choice
        // made there opens the screen.
        if (id == R.id.action_settings) {
            menuBottom.setVisibility(View.VISIBLE);

            // Fades the panel in from transparent to opaque over 200 ms; no fade is used when
            // hiding it.
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(menuBottom, "alpha", 0f, 1f);
            fadeIn.setDuration(200);
            fadeIn.start();
            
            return true;
        }

        // Any other item, such as the drawer toggle, goes to DrawerActivity.
        return super.onOptionsItemSelected(item);
    }

    //region Tabs adapters
    class TabsAdapter extends FragmentPagerAdapter {
        /**
         * fragments and titles are parallel lists, kept in step by addFragment, so index i in one
         * matches index i in the other.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabsAdapter(FragmentManager fragmentManager) { super(fragmentManager); }

        @Override
        public Fragment getItem(int position) { return fragments.get(position); }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() { return fragments.size(); }

        @Override
        public CharSequence getPageTitle(int position) { return titles.get(position);  }
    }

    //endregion

    //region Profile fragment
    public static class ProfileFragment extends Fragment {

        /**
         * Views are looked up in onViewCreated; the profile and statistics tasks fill them when
         * their results arrive.
         */
        protected TextView companyName;
        protected TextView address;
        protected TextView phone;

        protected TextView goodsCount;
        protected TextView carsCount;
        protected TextView carsRequestCount;
        protected TextView goodsRequestCount;
        protected TextView registrationDate;

        protected Button addGoodButton;
        protected Button addCarButton;

        protected TextView personDataView;
        protected TextView agreementView;
        protected TextView rateAppView;
        protected TextView notificationsView;

        protected TextView newNotificationCountView;

        /**
         * Written by LoadProfileTask in the background and read in its onPostExecute; a failed
         * load leaves any earlier value in place.
         */
        protected Item profile;
        /**
         * Filled by LoadStatisticsTask; if a load fails, the previous value, if any, is shown
         * again.
         */
        protected Stats statistics;

        private Holder<Integer> unreadCountHolder = new Holder<Integer>();


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_privateroom_main, container, false);
        }

        /**
         * Any returning screen, whatever its request code, makes the badge refresh from the
         * server, for example after the notifications screen marks messages read.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            NotificationCountTask getNewMessagesCountTask = new NotificationCountTask(((PrivateRoomActivity) getActivity()).context,
                    ((PrivateRoomActivity) getActivity()).authToken,
                    new ResultCallback<Integer>() {
                @Override
                public void onResult(Integer value) {
                    showNewNotificationCount(value);
                }
            });
            getNewMessagesCountTask.execute();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * The view lookups use getView(), which returns the same view passed in here, because
         * onCreateView has already returned it.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            companyName = (TextView) getView().findViewById(R.id.id_companyName);
            address = (TextView) getView().findViewById(R.id.id_address);
            phone = (TextView) getView().findViewById(R.id.phone);
            goodsCount = (TextView) getView().findViewById(R.id.countGoods);
            carsCount = (TextView) getView().findViewById(R.id.countCars);
            carsRequestCount = (TextView) getView().findViewById(R.id.countCarsRequest);
            goodsRequestCount = (TextView) getView().findViewById(R.id.countGoodsRequest);
            registrationDate = (TextView) getView().findViewById(R.id.regdate);
            addGoodButton = (Button) getView().findViewById(R.id.btnAddGood);
            addCarButton = (Button) getView().findViewById(R.id.btnAddCar);
            personDataView = (TextView) getView().findViewById(R.id.personData);
            agreementView = (TextView) getView().findViewById(R.id.agrement);
            rateAppView = (TextView) getView().findViewById(R.id.rateApplication);
            notificationsView = (TextView) getView().findViewById(R.id.notifications);
            newNotificationCountView = (TextView) getView().findViewById(R.id.countNewNotification);

            addGoodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent goodAddIntent = new Intent(getActivity(), GoodsAddActivity.class);
                    ProfileFragment.this.startActivity(goodAddIntent);
                }
            });
            addCarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent goodAddIntent = new Intent(getActivity(), CarsAddActivity.class);
                    ProfileFragment.this.startActivity(goodAddIntent);
                }
            });
            personDataView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent settingsIntent = new Intent(getActivity(), PersonDataActivity.class);
                    ProfileFragment.this.startActivity(settingsIntent);
                }
            });
            agreementView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent settingsIntent = new Intent(getActivity(), UserAgreementActivity.class);
                    ProfileFragment.this.startActivity(settingsIntent);
                }
            });
            rateAppView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds a store link from this app's package name; the market scheme is
                    // handled by an installed store app if one exists.
                    Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store page out of the back stack, and MULTIPLE_TASK
                    // with NEW_DOCUMENT opens it apart from this app's task.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        ProfileFragment.this.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // No market app installed: open the store page in a browser
                        ProfileFragment.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName())));
                    }
                }
            });
            notificationsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent messageIntent = new Intent(getActivity(), NotificationsActivity.class);
                    ProfileFragment.this.startActivityForResult(messageIntent, 0);
                }
            });

            // Profile loading starts each time the view is created, so returning to a recreated
            // tab fetches the profile again.
            LoadProfileTask loadProfileTask = new LoadProfileTask();
            loadProfileTask.execute();

            // Runs alongside the profile load; the badge does not depend on the profile.
            NotificationCountTask getNewMessagesCountTask = new NotificationCountTask(((PrivateRoomActivity) getActivity()).context,
                    ((PrivateRoomActivity) getActivity()).authToken,
                    new ResultCallback<Integer>() {
                        @Override
                        public void onResult(Integer value) {
                            showNewNotificationCount(value);
                        }
                    });
            getNewMessagesCountTask.execute();

            super.onViewCreated(view, savedInstanceState);
        }

        /**
         * Null or non-positive counts hide the badge; for example, 3 shows "3" and 0 clears the
         * text and sets it to GONE.
         */
        private void showNewNotificationCount(Integer newCount) {
            if (newCount != null && newCount > 0) {
                newNotificationCountView.setText(newCount.toString());
                newNotificationCountView.setVisibility(View.VISIBLE);
            }
            else {
                newNotificationCountView.setText("");
                newNotificationCountView.setVisibility(View.GONE);
            }
        }

        //region Async tasks
        private class LoadProfileTask extends AsyncTask {
            /**
             * Called with no arguments from doInBackground, so it runs off the main thread. It
             * returns "" on success or the exception's message; a null message also counts as
             * empty in showProfile, so no toast appears.
             */
            protected String loadProfile(Void... param) {
                try {
                    AccountApi api = new AccountApi(((PrivateRoomActivity) getActivity()).context);
                    // Assigns the shared field instead of returning the profile, and showProfile
                    // reads that field.
                    profile = api.getProfile(((PrivateRoomActivity) getActivity()).authToken);
                } catch (Exception ex) {
                    return ex.getMessage();
                }

                return "";
            }

            /**
             * The name suggests an error string, but any non-empty value is treated as a failure
             * and leads to a toast and a logout.
             */
            protected void showProfile(String errorString) {
                // Runs AsyncTask's base onPostExecute, not this class's override, so it does not
                // call back into showProfile.
                super.onPostExecute(errorString);
                // The user has left the screen; there is nothing to show.
                if (getActivity() == null) return;

                // A failed profile request signs the user out; the code below still runs and shows
                // any profile kept from before.
                if (!TextUtils.isEmpty(errorString)) {
                    Toast.makeText(((PrivateRoomActivity) getActivity()).context, errorString, Toast.LENGTH_SHORT).show();
                    ((PrivateRoomActivity) getActivity()).logout();
                }

                if (profile != null) {
                    companyName.setText(profile.getCompanyName());
                    address.setText(profile.getAddress());
                    phone.setText(profile.getNormalizedPhone());
                    registrationDate.setText(profile.getFormattedDate());

                    // Statistics are requested only after a profile has arrived, because
                    // loadStatistics reads profile.accountId.
                    LoadStatisticsTask task = new LoadStatisticsTask();
                    task.execute();

                    // The activity's toolbar title shows the phone number in normalized form
                    // instead of a fixed screen name.
                    Toolbar toolbar = (Toolbar)((PrivateRoomActivity) getActivity()).findViewById(R.id.toolbar);
                    TextView title = (TextView)toolbar.findViewById(R.id.toolbar_title);
                    title.setText(profile.getNormalizedPhone());
                }

                ((PrivateRoomActivity) getActivity()).progressBarView.setVisibility(View.GONE);
            }

            @Override
            protected Object doInBackground(Object[] params) { return loadProfile(); }

            @Override
            protected void onPostExecute(Object value) { showProfile((String)value); }

            /**
             * getActivity() is not checked here; the task is started from onViewCreated, while the
             * fragment is attached.
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((PrivateRoomActivity) getActivity()).progressBarView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Started only from showProfile, after profile is non-null.
         */
        private class LoadStatisticsTask extends AsyncTask {
            /**
             * Uses the same error-string rule as loadProfile, with "" meaning success.
             */
            protected String loadStatistics(Void... param) {
                try {
                    AccountApi api = new AccountApi(((PrivateRoomActivity) getActivity()).context);
                    // Needs profile.accountId, which is why this task cannot start before the
                    // profile has loaded.
                    statistics = api.getStatistics(profile.accountId, ((PrivateRoomActivity) getActivity()).authToken);
                } catch (Exception ex) {
                    return ex.getMessage();
                }

                return "";
            }

            protected void showStatistics(String errorString) {
                super.onPostExecute(errorString);
                if (getActivity() == null) return;

                // A statistics failure also logs the user out.
                if (!TextUtils.isEmpty(errorString)) {
                    Toast.makeText(((PrivateRoomActivity) getActivity()).context, errorString, Toast.LENGTH_SHORT).show();
                    ((PrivateRoomActivity) getActivity()).logout();
                }

                if (statistics != null) {
                    // Each count is converted with toString(), so all four getters must return
                    // non-null objects.
                    goodsCount.setText(statistics.getGoodsCount().toString());
                    carsCount.setText(statistics.getCarsCount().toString());
                    carsRequestCount.setText(statistics.getCarsRequestCount().toString());
                    goodsRequestCount.setText(statistics.getGoodsRequestCount().toString());
                }

                // Guarded because getActivity() may be null by this point; the failure is only
                // logged.
                try {
                    ((PrivateRoomActivity) getActivity()).progressBarView.setVisibility(View.GONE);
                }
                catch (Exception ex) {
                    Log.e("GetProfileStatisticTask", ex.getMessage());
                }
            }

            @Override
            protected Object doInBackground(Object[] params) { return loadStatistics(); }

            @Override
            protected void onPostExecute(Object value) { showStatistics((String)value); }

            @Override
            protected void onPreExecute() { super.onPreExecute(); }
        }

        //endregion
    }

    //endregion

    //region Goods fragment
    public static class GoodsFragment extends Fragment {

        /**
         * Replaced by a new empty list in each onViewCreated; the adapter built there and the
         * loading task both use it.
         */
        protected ArrayList<Goods> goods;
        protected ListView goodsListView;
        protected GoodsListAdapter goodsAdapter;

        protected LinearLayout emptyLabel;

        /**
         * Set false after the first load finishes.
         */
        public Boolean isFirstLoad = true;
        /**
         * First visible row when the load started; showResult scrolls back to it after the adapter
         * is set again.
         */
        public Integer scrollPosition = -1;
        /**
         * Set on the main thread before a load starts and cleared in showResult, so scrolling does
         * not start a second load while one is running.
         */
        public Boolean loading = false;
        /**
         * Incremented before each load, so the first request after a reset asks for page 1.
         */
        public Integer page = 0;
        /**
         * Cleared when a load adds nothing, which stops scroll-driven loading.
         */
        private Boolean hasMorePages = true;
        private Integer previousCount = 0;
        /**
         * While true, the scroll check starts a load whatever the position, so the empty list gets
         * its first page; cleared after each result.
         */
        public Boolean forceLoad = true;

        private Integer sortOrder = 0;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_privateroom_goods, container, false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // A new empty list is created each time the view is set up, and the adapter is built
            // on it; paging starts again so the first page loads into it.
            goods = new ArrayList<Goods>() {};
            // Paging is reset together with the list, so the page counter and the list contents
            // stay in step.
            page = 0;
            forceLoad = true;
            goodsListView = ((ListView) getView().findViewById(R.id.listViews));
            emptyLabel = (LinearLayout) getView().findViewById(R.id.emptyLabel);

            // The adapter is created here but set on the ListView only in showResult, after data
            // has arrived.
            goodsAdapter = new GoodsListAdapter(getView().getContext(), goods);
            goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent goodsShowIntent = new Intent(getActivity(), GoodsShowActivity.class);
                    goodsShowIntent.putExtra("FROMACTIVITY", "PrivateRoom");
                    // Passes the row id the adapter reports for the tapped item; the "PrivateRoom"
                    // extra tells the detail screen where it was opened from.
                    goodsShowIntent.putExtra("com.zernovoz.zernovoz.BID", id);
                    GoodsFragment.this.startActivity(goodsShowIntent);
                }
            });
            goodsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) { }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // For a bottom-reached load, all four parts must hold: for example, first 5,
                    // visible 6, total 11 gives 11 >= 11, with no load running, a first row above
                    // 0 and more pages. A list that fits on screen keeps firstVisibleItem at 0 and
                    // loads no further pages by scrolling. forceLoad alone is enough.
                    if (((visibleItemCount + firstVisibleItem >= totalItemCount) && !loading && firstVisibleItem > 0 && hasMorePages) || forceLoad) {
                        // Saved before the load so that showResult can restore this row.
                        scrollPosition = firstVisibleItem;
                        page++;
                        loading = true;
                        LoadGoodsTask loadGoodsTask = new LoadGoodsTask();
                        loadGoodsTask.execute();
                    }
                }
            });
            super.onViewCreated(view, savedInstanceState);
        }

        //region Async tasks
        private class LoadGoodsTask extends AsyncTask {
            protected String loadGoods(Void... param) {
                try {
                    // Recorded before the call so that showResult can tell whether the call
                    // changed the list's size.
                    previousCount = goods.size();
                    GoodsApi api = new GoodsApi(((PrivateRoomActivity) getActivity()).context);
                    // Fills the shared goods list with the requested page and sortOrder.
                    api.loadGoods(true, ((PrivateRoomActivity) getActivity()).authToken, goods, false, page, false, 0, 0, false, sortOrder);

                } catch (Exception ex) {
                    // Failures are dropped and the list keeps its earlier items, so a failed page
                    // also sets hasMorePages to false.
                    return "";
                }

                return "";
            }

            protected void showResult(String errorString) {
                super.onPostExecute(errorString);

                // Setting the adapter again moves the list back to its top, which is why
                // setSelection follows.
                goodsListView.setAdapter(goodsAdapter);
                // No new items means the last page was reached
                hasMorePages = previousCount != goods.size();

                // getActivity() can be null if the fragment was detached during the load; the
                // exception is caught and logged.
                try {
                    ((PrivateRoomActivity) getActivity()).progressBarView.setVisibility(View.GONE);
                }
                catch (Exception ex) {
                    Log.e("PrivateRoomActivity", ex.getMessage());
                }
                // Undoes the hiding done in onPreExecute.
                goodsListView.setVisibility(View.VISIBLE);
                goodsAdapter.notifyDataSetChanged();

                // Rows 0 and 1 are not restored.
                if (scrollPosition > 1) {
                    goodsListView.setSelection(scrollPosition);
                }

                // Cleared only after the list is shown and positioned, so a scroll callback caused
                // by the layout cannot start a load early.
                loading = false;
                isFirstLoad = false;

                // Shows the empty label when the list has no items after the load.
                if(goods == null || goods.size() <= 0) {
                    emptyLabel.setVisibility(View.VISIBLE);
                } else {
                    emptyLabel.setVisibility(View.GONE);
                }

                // Cleared last, so only the first result after a reset ends forced loading.
                forceLoad = false;
            }

            @Override
            protected Object doInBackground(Object[] params) { return loadGoods(); }

            @Override
            protected void onPostExecute(Object value) { showResult((String)value); }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = true;
                ((PrivateRoomActivity) getActivity()).progressBarView.setVisibility(View.VISIBLE);
                // Hidden while loading; showResult makes it visible again.
                goodsListView.setVisibility(View.GONE);
            }
        }

        //endregion
    }

    //endregion

    //region Cars fragment
    public static class CarsFragment extends Fragment {

        /**
         * Works like the goods list: new on each view setup, wrapped by carsAdapter and filled by
         * LoadCarsTask.
         */
        protected ArrayList<Car> cars;
        protected ListView carsListView;
        protected CarsAdapter carsAdapter;

        protected LinearLayout emptyLabel;

        public Boolean isFirstLoad = true;
        public Integer scrollPosition = -1;
        public Boolean loading = false;
        public Integer page = 0;
        private Boolean hasMorePages = true;
        private Integer previousCount = 0;
        /**
         * Starts the first page load from the first scroll callback, as in GoodsFragment.
         */
        public Boolean forceLoad = true;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_privateroom_cars, container, false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // As for goods: a recreated view starts paging again on its new empty list.
            cars = new ArrayList<Car>() {};
            // Reset together with the list so that the next forced load asks for page 1.
            page = 0;
            forceLoad = true;
            carsListView = ((ListView) getView().findViewById(R.id.listViewsCars));
            emptyLabel = (LinearLayout) getView().findViewById(R.id.emptyLabel);

            // Set on the ListView only in showResult, after data has arrived.
            carsAdapter = new CarsAdapter(getView().getContext(), cars);
            carsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent carShowIntent = new Intent(getActivity(), CarsShowActivity.class);
                    // Same extras as the goods rows: the tapped row's id and the "PrivateRoom"
                    // origin tag.
                    carShowIntent.putExtra("com.zernovoz.zernovoz.BID", id);
                    carShowIntent.putExtra("FROMACTIVITY", "PrivateRoom");
                    CarsFragment.this.startActivity(carShowIntent);
                }
            });
            carsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Same trigger as the goods list: reaching the end with no load running, a
                    // first row above 0 and more pages, or a forced load.
                    if (((visibleItemCount + firstVisibleItem >= totalItemCount) && !loading && firstVisibleItem > 0 && hasMorePages) || forceLoad) {
                        scrollPosition = firstVisibleItem;
                        page++;
                        loading = true;
                        LoadCarsTask loadGoodsTask = new LoadCarsTask();
                        loadGoodsTask.execute();
                    }
                }
            });
            super.onViewCreated(view, savedInstanceState);
        }

        //region Async tasks
        private class LoadCarsTask extends AsyncTask {
            /**
             * Every exception is dropped and "" is always returned, so showResult never gets error
             * text; a failed page looks like an empty page.
             */
            protected String loadCars(Void... param) {
                try {
                    // Captured before the request so that showResult can compare sizes afterwards.
                    previousCount = cars.size();
                    CarService carService = new CarService(((PrivateRoomActivity) getActivity()).context);
                    // Unlike the goods request, no sort order is passed.
                    carService.getCars(true, ((PrivateRoomActivity) getActivity()).authToken, cars, false, page, false, 0, false);

                } catch (Exception ex) { }

                return "";
            }

            protected void showResult(String errorString) {
                super.onPostExecute(errorString);

                // Setting the adapter again resets the list to its top; scrollPosition restores it
                // below.
                carsListView.setAdapter(carsAdapter);
                // No new items means the last page was reached
                hasMorePages = previousCount != cars.size();

                try {
                    ((PrivateRoomActivity) getActivity()).progressBarView.setVisibility(View.GONE);
                }
                catch (Exception ex) {
                    Log.e("PrivateRoomonPostExecut", ex.getMessage());
                }
                carsListView.setVisibility(View.VISIBLE);
                carsAdapter.notifyDataSetChanged();

                // As for goods, only positions above 1 are restored.
                if (scrollPosition > 1) {
                    carsListView.setSelection(scrollPosition);
                }

                loading = false;
                isFirstLoad = false;

                // Shows the empty label when the list has no items after the load.
                if(cars == null || cars.size() <= 0) {
                    emptyLabel.setVisibility(View.VISIBLE);
                } else {
                    emptyLabel.setVisibility(View.GONE);
                }

                forceLoad = false;
            }

            @Override
            protected Object doInBackground(Object[] params) { return loadCars(); }

            @Override
            protected void onPostExecute(Object value) { showResult((String)value); }

            /**
             * Sets loading here as well as in onScroll, and hides the list until showResult shows
             * it again.
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = true;
                ((PrivateRoomActivity) getActivity()).progressBarView.setVisibility(View.VISIBLE);
                carsListView.setVisibility(View.GONE);
            }
        }

        //endregion
    }

    //endregion
}
