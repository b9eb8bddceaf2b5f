/*
 * A base activity for screens with a navigation drawer, a custom toolbar title and subtitle, a
 * filter overlay, a bottom bar with add, login and exit buttons, and a notification badge. Login
 * state comes from refreshAuthState, which looks for accounts of type "com.ralnovan.elegion" and
 * stores loggedIn and authToken. The drawer items, bottom-bar handlers, callPhone and
 * loadNotificationCount all read that state. onCreate must run first because it sets
 * accountManager and settings, which logout reads. setupToolbar installs the support action bar,
 * which initViews then uses, and initViews ends by building the drawer on that toolbar. The filter
 * field is shared by the filter overlay and setFilterRegion, and both report changes through
 * onFilterApplied.
 */
package com.ralnovan.vezuzerno.drawer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.ralnovan.vezuzerno.MainActivity;
import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.account.ElegionAccountAuthenticator;
import com.ralnovan.vezuzerno.activity.LoginActivity;
import com.ralnovan.vezuzerno.activity.PersonDataActivity;
import com.ralnovan.vezuzerno.activity.PrivateRoomActivity;
import com.ralnovan.vezuzerno.activity.SettingsActivity;
import com.ralnovan.vezuzerno.activity.UserAgreementActivity;
import com.ralnovan.vezuzerno.cars.CarsActivity;
import com.ralnovan.vezuzerno.cars.CarsAddActivity;
import com.ralnovan.vezuzerno.forum.ForumActivity;
import com.ralnovan.vezuzerno.goods.GoodsActivity;
import com.ralnovan.vezuzerno.goods.GoodsAddActivity;
import com.ralnovan.vezuzerno.notification.NotificationCountTask;
import com.ralnovan.vezuzerno.notification.ResultCallback;
import com.ralnovan.vezuzerno.filter.FilterCriteria;
import com.ralnovan.vezuzerno.filter.FilterListener;
import com.ralnovan.vezuzerno.filter.FilterView;

public class DrawerActivity extends AppCompatActivity {

    /**
     * Recomputed from scratch by every refreshAuthState call. Click handlers read it when the
     * click happens, so they see the latest refresh.
     */
    protected boolean loggedIn = false;
    protected AccountManager accountManager;
    protected LinearLayout privateRoomMenuItem;
    protected TextView privateRoomLabel;
    protected TextView toolbarTitle;
    protected LinearLayout addMenu;
    protected LinearLayout addMenuItems;
    protected ImageView filterButton;
    protected Toolbar toolbar;
    protected FilterCriteria filter;

    protected View drawerFooter;

    /**
     * Shared by setupToolbar and initViews so the toolbar title is copied into the custom title
     * view and the default title hidden only once, whichever runs first.
     */
    private boolean toolbarInitialized = false;

    /**
     * Last value delivered by NotificationCountTask. It stays 0 until the first result arrives.
     */
    protected Integer notificationCount = 0;
    protected Drawer drawer;
    /**
     * Read once in onCreate from the "TYPE_ACCOUNT" preference, defaulting to 0. logout writes 0
     * to the preference but does not update this field.
     */
    public int accountType;
    /**
     * Set by initViews. Value 1 makes the add button open the goods form and 2 the cars form when
     * there is no add overlay. Value 2 also hides the region-end field in the filter.
     */
    private int mode;
    /**
     * Empty until refreshAuthState finds a matching account. It is passed to
     * NotificationCountTask, so initViews refreshes auth before loading the count.
     */
    protected String authToken = "";

    /**
     * The private "mysettings" preferences. This is null until onCreate runs.
     */
    SharedPreferences settings;

    protected LinearLayout privateRoomMenu;
    protected LinearLayout exitMenu;
    protected LinearLayout addMenuButton;
    protected LinearLayout goodsMenu;
    protected LinearLayout carsMenu;




    /**
     * Rebuilds the whole drawer on each call, refreshing auth first so the login or logout entries
     * match the current accounts. Items appear in the order added: main, goods, cars, forum, then
     * either private room and exit or log in, then settings, user agreement, personal data and
     * rate app. Clicks are dispatched by the identifier given to each item.
     */
    protected void buildNavDrawer() {

        refreshAuthState();
        drawerFooter = LayoutInflater.from(this).inflate(R.layout.drawer_footer, null);
        drawer = new Drawer().withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withHeader(R.layout.drawer_header)
                .withFooter(drawerFooter)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {

                        // Identifiers are the R.id values set with withIdentifier below. An
                        // identifier not listed in the switch does nothing.
                        if (drawerItem instanceof Nameable) {
                            switch (drawerItem.getIdentifier()) {

                                case R.id.action_exit:
                                    logout();
                                    break;
                                case R.id.action_in: {
                                    Intent intent = new Intent(DrawerActivity.this, LoginActivity.class);
                                    startActivityForResult(intent, 0);
                                }
                                break;
                                case R.id.action_cabinet: {

                                    Intent intent = new Intent(DrawerActivity.this, PrivateRoomActivity.class);
                                    startActivity(intent);
                                }
                                break;
                                case R.id.action_useragreement: {

                                    Intent intent = new Intent(DrawerActivity.this, UserAgreementActivity.class);
                                    startActivity(intent);
                                }
                                break;
                                case R.id.action_goods: {
                                    Intent intent = new Intent(DrawerActivity.this, GoodsActivity.class);
                                    startActivityForResult(intent, 0);
                                }
                                break;
                                case R.id.action_cars: {

                                    Intent intent = new Intent(DrawerActivity.this, CarsActivity.class);
                                    startActivityForResult(intent, 0);
                                }
                                break;
                                case R.id.action_main: {
                                    Intent intent = new Intent(DrawerActivity.this, MainActivity.class);
                                    startActivityForResult(intent, 0);
                                }
                                break;
                                case R.id.action_persondata: {

                                    Intent intent = new Intent(DrawerActivity.this, PersonDataActivity.class);
                                    startActivity(intent);
                                }
                                break;
                                case R.id.action_rateApplication: {
                                    // Opens the app's store page by package name through the
                                    // market scheme.
                                    String url = "market://details?id=" +
                                            DrawerActivity.this.getApplicationContext().getPackageName();

                                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    // Asks for the store to open as a separate document task that
                                    // is not kept in this task's history.
                                    rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    try {
                                        startActivity(rateIntent);
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=" + DrawerActivity.this.getApplicationContext().getPackageName())));
                                    }
                                }
                                break;
                                case R.id.action_forum: {
                                    Intent intent = new Intent(DrawerActivity.this, ForumActivity.class);
                                    startActivity(intent);
                                }
                                break;
                                case R.id.action_settings: {

                                    Intent intent = new Intent(DrawerActivity.this, SettingsActivity.class);
                                    startActivity(intent);
                                }
                                break;

                            }
                        }
                    }
                });
        drawer.addDrawerItems(new IDrawerItem[]{
                new PrimaryDrawerItem()
                        .withName(R.string.drawer_action_main)
                        .withIdentifier(R.id.action_main)
        });
        drawer.addDrawerItems(new IDrawerItem[]{
                new PrimaryDrawerItem()
                        .withName(R.string.drawer_action_goods)
                        .withIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_goods2_select2, null))
                        .withIdentifier(R.id.action_goods)
        });
        drawer.addDrawerItems(new IDrawerItem[]{
                new PrimaryDrawerItem()
                        .withName(R.string.drawer_action_car)
                        .withIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_car_select2, null))
                        .withIdentifier(R.id.action_cars)
        });
        drawer.addDrawerItems(new IDrawerItem[]{
                new PrimaryDrawerItem()
                        .withName(R.string.drawer_action_forum)
                        .withIdentifier(R.id.action_forum)
        });

        // loggedIn was refreshed at the top of this method. A logged-in user sees private room and
        // exit, and a logged-out user sees only log in.
        if (loggedIn) {
            drawer.addDrawerItems(new IDrawerItem[]{
                    new PrimaryDrawerItem()
                            .withName(R.string.action_privateroom)
                            .withIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_privateroom_select, null))
                            .withIdentifier(R.id.action_cabinet),
                    new PrimaryDrawerItem()
                            .withName(R.string.drawer_action_exit)
                            .withIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_power_off, null))
                            .withIdentifier(R.id.action_exit)
            });
        } else {
            drawer.addDrawerItems(new IDrawerItem[]{
                    new PrimaryDrawerItem()
                            .withName(R.string.drawer_action_in)
                            .withIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_power_off, null))
                            .withIdentifier(R.id.action_in)
            });
        }
        drawer.addDrawerItems(new IDrawerItem[]{
                new PrimaryDrawerItem()
                        .withName(R.string.drawer_action_settings)
                        .withIdentifier(R.id.action_settings)
        });

        drawer.addDrawerItems(new IDrawerItem[]{
                new PrimaryDrawerItem()
                        .withName(R.string.drawer_useragreement)
                        .withIdentifier(R.id.action_useragreement)
        });
        drawer.addDrawerItems(new IDrawerItem[]{
                new PrimaryDrawerItem()
                        .withName(R.string.action_personDataActivity)
                        .withIdentifier(R.id.action_persondata)
        });
        drawer.addDrawerItems(new IDrawerItem[]{
                new PrimaryDrawerItem()
                        .withName(R.string.action_rateApplication)
                        .withIdentifier(R.id.action_rateApplication)
        });
        // All items are added before build, so they appear in the built drawer.
        drawer.build();
    }


    /**
     * An active filter sets a fixed subtitle label. A null or inactive filter passes an empty
     * string, which setToolbarSubtitle turns into a hidden subtitle.
     */
    protected void onFilterApplied(FilterCriteria c) {

        //subtitle
        String filterLabel = "";
        if (c != null && c.isActive()) {
            filterLabel = "Наложен фильтр";
        }
        setToolbarSubtitle(filterLabel);
    }

    /**
     * The title view is found lazily in the toolbar, so toolbar must already be set. An empty
     * subtitle leaves the existing subtitle's text and visibility unchanged, unlike
     * setToolbarSubtitle, which hides it.
     */
    protected void setToolbarTitles(String title, String subtitle) {

        if (toolbarTitle == null) {
            toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        }

        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            TextView t = (TextView) toolbar.findViewById(R.id.toolbar_title_sub);
            if (t != null) {
                t.setText(subtitle);
                t.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing when the layout has no filter button.
     */
    protected void setFilterButtonVisible(boolean visible) {
        if (filterButton != null) {
            filterButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A non-empty subtitle is written and shown, and an empty or null one hides the subtitle view
     * with GONE. For example, "" gives GONE and "abc" gives "abc" VISIBLE. If the view is missing,
     * nothing changes.
     */
    protected void setToolbarSubtitle(String subtitle) {

        if (toolbarTitle == null) {
            toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        }

        TextView t = (TextView) toolbar.findViewById(R.id.toolbar_title_sub);
        int visibility = View.GONE;

        if (!TextUtils.isEmpty(subtitle)) {
            visibility = View.VISIBLE;
            if (t != null) {
                t.setText(subtitle);
            } else {
                return;
            }
        }

        if (t != null) {
            t.setVisibility(visibility);
        }
    }

    /**
     * Looks up the optional bottom-bar views and wires their handlers, each guarded by a null
     * check so layouts may leave any of them out. It then sets up the toolbar title and builds the
     * drawer. An action bar must already be installed, as setupToolbar does, because
     * getSupportActionBar is dereferenced when the title is first set up here.
     */
    public void initViews(int mode) {

        this.mode = mode;

        carsMenu = (LinearLayout) findViewById(R.id.trucMenu);
        privateRoomMenu = (LinearLayout) findViewById(R.id.privateroom);
        exitMenu = (LinearLayout) findViewById(R.id.exitMenu);
        // AddMenu is the bottom-bar button. The differently cased addMenu below is the overlay
        // holding the add choices.
        addMenuButton = (LinearLayout) findViewById(R.id.AddMenu);
        goodsMenu = (LinearLayout) findViewById(R.id.goodsMenu);

        // Runs before loadNotificationCount so the task gets the current authToken.
        refreshAuthState();

        // Uses the same view id as privateRoomMenu.
        privateRoomMenuItem = (LinearLayout) findViewById(R.id.privateroom);
        privateRoomLabel = (TextView) findViewById(R.id.privateroominlabel);
        addMenu = (LinearLayout) findViewById(R.id.addMenu);
        addMenuItems = (LinearLayout) findViewById(R.id.addMenuItems);

        filterButton = (ImageView) findViewById(R.id.filterMainToolbar);
        loadNotificationCount();

        if (filterButton != null) {

            // Starts hidden. Subclasses show it through setFilterButtonVisible.
            filterButton.setVisibility(View.GONE);
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each click creates a new overlay. Any change from it is stored in filter and
                    // reflected in the toolbar subtitle.
                    FilterView filterView = new FilterView(DrawerActivity.this, new FilterListener() {

                        @Override
                        public void onFilterChanged(FilterCriteria criteria) {

                            filter = criteria;
                            onFilterApplied(criteria);
                        }
                    });

                    if (DrawerActivity.this.mode == 2) {
                        filterView.setRegionEndVisible(false);
                    }

                    // filter is null until the first change or a setFilterRegion call.
                    filterView.setFilter(filter);
                    RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
                    if (container != null) {
                        // The overlay is added to fill the container. Without a container view,
                        // the overlay is created but never shown.
                        container.addView(filterView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        filterView.setItemsExpanded(true);
                    }
                }
            });
        }

        if (addMenu != null) {
            // Tapping the overlay itself slides the add choices out and hides the overlay.
            addMenu.setVisibility(View.GONE);
            addMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewAnimator.slideOut(addMenuItems, addMenu);
                }
            });
        }

        // Skipped when setupToolbar already ran, because toolbar is set there. Otherwise the
        // toolbar is looked up here.
        if (!toolbarInitialized) {

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(toolbar.getTitle());
            toolbarInitialized = true;

            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Comes after the toolbar is known, because the drawer attaches to it with withToolbar.
        buildNavDrawer();



        if (privateRoomMenuItem != null && privateRoomLabel != null) {
            if (loggedIn) {
                privateRoomMenuItem.setVisibility(View.VISIBLE);
                privateRoomLabel.setText("Выход");
            } else {
                // INVISIBLE keeps the item's space in the layout while hiding it when logged out.
                privateRoomMenuItem.setVisibility(View.INVISIBLE);
                privateRoomLabel.setText("Вход");
            }
        }

        if (goodsMenu != null) {
            goodsMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DrawerActivity.this, GoodsActivity.class);
                    startActivity(intent);
                }
            });
        }

        if (carsMenu != null) {
            carsMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DrawerActivity.this, CarsActivity.class);
                    startActivity(intent);
                }
            });

        }

        if (privateRoomMenu != null) {
            privateRoomMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When logged out, a click does nothing.
                    if (loggedIn) {
                        Intent intent = new Intent(DrawerActivity.this, PrivateRoomActivity.class);
                        startActivityForResult(intent, 0);
                    }
                }
            });
        }
        if (exitMenu != null) {
            exitMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!loggedIn) {
                        Intent intent = new Intent(DrawerActivity.this, LoginActivity.class);
                        startActivityForResult(intent, 0);
                    } else {
                        logout();
                    }
                }
            });
        }

        if (addMenuButton != null) {
            addMenuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Logged out always leads to the login screen. When logged in and the layout
                    // has the add overlay, the click toggles it: a visible overlay slides out,
                    // otherwise it slides in and its close, cars and goods handlers are attached
                    // again. Without the overlay, mode picks the form to open. For example, mode 2
                    // opens CarsAddActivity, and any mode other than 1 or 2 does nothing.
                    Intent intent = null;
                    if (!loggedIn) {
                        intent = new Intent(DrawerActivity.this, LoginActivity.class);
                    } else {

                        //bottom bar
                        addMenu = (LinearLayout) findViewById(R.id.addMenu);
                        // Both views are looked up again on each click and the fields are
                        // overwritten, so the animations use the current views.
                        addMenuItems = (LinearLayout) findViewById(R.id.addMenuItems);

                        if (addMenu != null) {

                            if (addMenu.getVisibility() == View.VISIBLE) {

                                ViewAnimator.slideOut(addMenuItems, addMenu);
                                return;

                            } else {

                                ViewAnimator.slideIn(addMenuItems, addMenu);

                                TextView close = (TextView) findViewById(R.id.btnClose);
                                if (close != null) {
                                    close.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ViewAnimator.slideOut(addMenuItems, addMenu);
                                        }
                                    });
                                }

                                LinearLayout addMenuCars = (LinearLayout) findViewById(R.id.addMenuCars);
                                LinearLayout addMenuGoods = (LinearLayout) findViewById(R.id.addMenuGoods);

                                if (addMenuCars != null) {
                                    addMenuCars.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ViewAnimator.slideOut(addMenuItems, addMenu);

                                            Intent intent = new Intent(DrawerActivity.this, CarsAddActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                                }

                                if (addMenuGoods != null) {
                                    addMenuGoods.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ViewAnimator.slideOut(addMenuItems, addMenu);
                                            Intent intent = new Intent(DrawerActivity.this, GoodsAddActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }
                            //end of bottom bar

                            return;
                        } else {
                            if (DrawerActivity.this.mode == 1) {
                                intent = new Intent(DrawerActivity.this, GoodsAddActivity.class);
                            } else if (DrawerActivity.this.mode == 2) {
                                intent = new Intent(DrawerActivity.this, CarsAddActivity.class);
                            } else {
                                return;
                            }
                        }
                    }
                    // Reached only when intent was set, either to the login screen or by mode.
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
     * Logged-out users are sent to login instead.
     */
    protected void callPhone(String phone) {

        if (loggedIn) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * The region id goes into regionStartId. A filter is created on first use.
     */
    protected void setFilterRegion(int regionId) {

        if (filter == null) {
            filter = new FilterCriteria();
        }

        filter.regionStartId = regionId;
        // Updates the subtitle from the modified filter, the same way a change in the filter
        // overlay does.
        onFilterApplied(filter);
    }

    /**
     * Runs only when the layout has the badge view. The count is fetched asynchronously with
     * authToken.
     */
    protected void loadNotificationCount() {

        final TextView tv = (TextView) findViewById(R.id.countNewNotification);

        if (tv != null) {

            NotificationCountTask ct = new NotificationCountTask(getApplicationContext(), authToken,
                    new ResultCallback<Integer>() {
                        @Override
                        public void onResult(Integer result) {
                            // The result is stored before the check. A positive count shows the
                            // badge with the number, for example 3 shows "3". Zero hides and
                            // clears the badge, and a negative value leaves the badge as it was.
                            notificationCount = result;

                            if (notificationCount > 0) {
                                tv.setVisibility(View.VISIBLE);
                                tv.setText(notificationCount.toString());
                            } else if (notificationCount == 0) {
                                tv.setVisibility(View.GONE);
                                tv.setText("");
                            } else {
                                return;
                            }
                        }
                    });

            ct.execute();
        }
    }

    /**
     * Always finishes with RESULT_OK, without calling super. Callers that used
     * startActivityForResult get RESULT_OK on every back press.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, null);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Sets accountManager and settings before any other method of this class uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = AccountManager.get(this);

        settings = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        accountType = settings.getInt("TYPE_ACCOUNT", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in setupToolbar and the action_back item both behave like the back
        // button. Other items return false so other handlers can process them.
        if (item.getItemId() == android.R.id.home ||
                item.getItemId() == R.id.action_back) {

            onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * When no view has focus, getCurrentFocus returns null. The resulting exception is caught and
     * only logged.
     */
    protected void hideKeyboard() {

        try {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.e("Ошибка", "Ошибка скрытия клавиатуры");
        }

    }

    /**
     * Installs the toolbar as the support action bar and enables the up arrow. On first setup, it
     * copies the toolbar's title into the custom title view and hides the default title, so the
     * title is not shown twice.
     */
    public void setupToolbar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        refreshAuthState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!toolbarInitialized) {
            TextView t = (TextView) toolbar.findViewById(R.id.toolbar_title);
            t.setText(toolbar.getTitle());
            toolbarInitialized = true;

            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * For each account of type "com.ralnovan.elegion", this resets the stored account type,
     * requests removal of the account and starts MainActivity. MainActivity is therefore started
     * once per matching account.
     */
    public void logout() {

        Account[] accountsList = accountManager.getAccounts();
        for (Account account : accountsList) {
            if (account.type.equalsIgnoreCase("com.ralnovan.elegion")) {

                try {

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("TYPE_ACCOUNT", 0);
                    editor.apply();

                } catch (Exception e) {
                }

                // The removal is not awaited here, so the drawer is built again once it is done.
                accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        buildNavDrawer();
                    }
                }, null);

                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        }

        // Runs right away, possibly before the removals finish, so refreshAuthState may still find
        // the accounts. The removal callbacks rebuild the drawer again later. With no matching
        // account, this rebuild is the only effect.
        buildNavDrawer();
    }

    /**
     * Starts from logged out on every call. Any account of type "com.ralnovan.elegion" that yields
     * a non-empty token sets loggedIn, and it stays true after that. authToken keeps the token of
     * the last matching account, even an empty one. If token lookup throws, that account is
     * skipped silently.
     */
    protected void refreshAuthState() {

        loggedIn = false;
        // Fetched again here, so this method does not depend on the field being set.
        accountManager = AccountManager.get(this);
        Account[] accountsList = accountManager.getAccounts();
        for (Account account : accountsList) {
            if (account.type.equalsIgnoreCase("com.ralnovan.elegion")) {

                try {

                    ElegionAccountAuthenticator auth = new ElegionAccountAuthenticator(this);
                    // Calls the authenticator in-process with a null response and an empty options
                    // bundle. A missing token key yields null, which TextUtils.isEmpty treats as
                    // empty.
                    authToken = auth.getAuthToken(null, account, account.type, new Bundle()).getString(AccountManager.KEY_AUTHTOKEN);
                    if (!TextUtils.isEmpty(authToken)) {
                        loggedIn = true;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

}
