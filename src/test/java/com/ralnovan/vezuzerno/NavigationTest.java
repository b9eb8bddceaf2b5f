/*
 * Drives the main screen, the splash, the bottom bar, the add sheet, the side drawer and settings
 * through real clicks under Robolectric. It checks which screen each click starts. Small helpers
 * build a fresh MainActivity and pop the next started intent. Other helpers read the sign-in
 * label, tap the toolbar button, and find and click preferences by key. Login state comes from
 * TestSupport.signIn, so tests build a new main screen after signing in to see the change. The
 * settings tests pick values through the preference screen, then check what is stored and what
 * reaches posted notifications.
 */
package com.ralnovan.vezuzerno;

import static com.ralnovan.vezuzerno.TestSupport.clickDrawer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovan.vezuzerno.activity.LoginActivity;
import com.ralnovan.vezuzerno.activity.PersonDataActivity;
import com.ralnovan.vezuzerno.activity.PrivateRoomActivity;
import com.ralnovan.vezuzerno.activity.SettingsActivity;
import com.ralnovan.vezuzerno.activity.UserAgreementActivity;
import com.ralnovan.vezuzerno.cars.CarsActivity;
import com.ralnovan.vezuzerno.cars.CarsAddActivity;
import com.ralnovan.vezuzerno.drawer.ReferenceData;
import com.ralnovan.vezuzerno.forum.ForumActivity;
import com.ralnovan.vezuzerno.goods.GoodsActivity;
import com.ralnovan.vezuzerno.goods.GoodsAddActivity;
import com.ralnovan.vezuzerno.service.NotificationItem;
import com.ralnovan.vezuzerno.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/** The start, the bottom bar, the add sheet, the side drawer and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * A fresh screen is built each time, so it reads the current login state at creation.
     */
    static MainActivity main() {
        TestSupport.context();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The class name of the next screen the activity started, or null. */
    static String next(Activity a) {
        // Robolectric removes the intent it returns, so each call sees the next start; null means
        // nothing more was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String label(Activity a) {
        // The label reads "Вход" when signed out and "Выход" when signed in, which several tests
        // use as the login state.
        return ((TextView) a.findViewById(R.id.privateroominlabel)).getText().toString();
    }

    static boolean shows(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Finds any view under the content whose text contains the given string, ignoring case.
        a.findViewById(android.R.id.content).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void splashStartsPollerThenMainScreenEvenAfterBack() {
        TestSupport.context();
        long started = System.currentTimeMillis();
        Activity splash = Robolectric.buildActivity(LoadingAppActivity.class).setup().get();
        assertEquals(NotificationService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        // Pressing back must not stop the splash from moving on.
        splash.onBackPressed();

        Intent[] next = new Intent[1];
        TestSupport.waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // The main screen opens no earlier than 2000 ms after the splash was built.
        assertTrue(System.currentTimeMillis() - started >= 2000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertTrue(shows(main, "Добавить"));
    }

    @Test
    public void bottomBarFollowsLoginState() {
        MainActivity a = main();
        assertEquals("Вход", label(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.privateroom).getVisibility());
        click(a, R.id.goodsMenu);
        assertEquals(GoodsActivity.class.getName(), next(a));
        click(a, R.id.trucMenu);
        assertEquals(CarsActivity.class.getName(), next(a));
        click(a, R.id.privateroom);
        // Signed out, the hidden private-room button starts nothing.
        assertNull(next(a));
        click(a, R.id.exitMenu);
        // Signed out, the exit button leads to the login screen.
        assertEquals(LoginActivity.class.getName(), next(a));

        TestSupport.signIn(1);
        a = main();
        assertEquals("Выход", label(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.privateroom).getVisibility());
        click(a, R.id.privateroom);
        assertEquals(PrivateRoomActivity.class.getName(), next(a));
    }

    @Test
    public void addSheetOpensFormsOrLogin() {
        MainActivity a = main();
        click(a, R.id.AddMenu);
        // Signed out, the add button goes straight to login and the sheet stays hidden.
        assertEquals(LoginActivity.class.getName(), next(a));
        assertEquals(View.GONE, a.findViewById(R.id.addMenu).getVisibility());

        TestSupport.signIn(1);
        a = main();
        click(a, R.id.AddMenu);
        assertEquals(View.VISIBLE, a.findViewById(R.id.addMenuItems).getVisibility());
        click(a, R.id.addMenuGoods);
        assertEquals(GoodsAddActivity.class.getName(), next(a));
        // Choosing an item also hides the sheet's items.
        assertEquals(View.GONE, a.findViewById(R.id.addMenuItems).getVisibility());

        click(a, R.id.AddMenu);
        click(a, R.id.addMenuCars);
        assertEquals(CarsAddActivity.class.getName(), next(a));

        click(a, R.id.AddMenu);
        click(a, R.id.btnClose);
        // The close is checked only after 400 ms of main-looper time, so the hide may take effect
        // after posted work rather than at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, a.findViewById(R.id.addMenu).getVisibility());
        // Closing the sheet starts no screen.
        assertNull(next(a));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity a = main();
        // Items and screens are paired by index; each click should start exactly one screen.
        int[] items = {R.id.action_main, R.id.action_goods, R.id.action_cars, R.id.action_forum, R.id.action_in,
                R.id.action_settings, R.id.action_useragreement, R.id.action_persondata};
        Class<?>[] screens = {MainActivity.class, GoodsActivity.class, CarsActivity.class, ForumActivity.class,
                LoginActivity.class, SettingsActivity.class, UserAgreementActivity.class, PersonDataActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(clickDrawer(a, items[i]));
            assertEquals(screens[i].getName(), next(a));
        }
        // clickDrawer returns false for an item the drawer does not offer; signed out, that
        // includes the private cabinet.
        assertFalse(clickDrawer(a, R.id.action_cabinet));

        TestSupport.signIn(2);
        a = main();
        // Signed in, the log-in item is gone and the cabinet and exit items appear.
        assertFalse(clickDrawer(a, R.id.action_in));
        assertTrue(clickDrawer(a, R.id.action_cabinet));
        assertEquals(PrivateRoomActivity.class.getName(), next(a));
        assertTrue(clickDrawer(a, R.id.action_exit));
        assertEquals(MainActivity.class.getName(), next(a));
    }

    /** Taps the toolbar's left (navigation) button. */
    static void tapNavigationButton(Activity a) {
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        // The navigation button is the toolbar's first ImageButton child; with none, the test
        // fails.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    @Test
    public void toggleOpensDrawerOnBottomBarScreensAndUpClosesTheOthers() {
        TestSupport.context();
        GoodsActivity goods = Robolectric.buildActivity(GoodsActivity.class).setup().get();
        assertFalse(TestSupport.drawerList(goods).isShown());
        tapNavigationButton(goods);
        // Lets the drawer's opening finish before checking that its list is shown.
        TestSupport.settle(goods);
        assertTrue(TestSupport.drawerList(goods).isShown());

        ForumActivity forum = Robolectric.buildActivity(ForumActivity.class).setup().get();
        tapNavigationButton(forum);
        // On the forum screen the same button finishes the screen with RESULT_OK instead of
        // opening the drawer.
        assertTrue(forum.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forum).getResultCode());
    }

    @Test
    public void rateAppOpensStoreOrItsWebPage() {
        MainActivity a = main();
        String store = "market://details?id=com.ralnovan.vezuzerno";
        String web = "http://play.google.com/store/apps/details?id=com.ralnovan.vezuzerno";

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "store";
        app.activityInfo.name = "Store";
        // With this set, startActivity only succeeds for intents that a registered activity
        // resolves, which is how store presence is simulated.
        shadowOf(a.getApplication()).checkActivities(true);

        // no store app: its web address instead
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), app);
        clickDrawer(a, R.id.action_rateApplication);
        // Only the web address resolves, so the drawer item falls back to it.
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());

        // a store app is there
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), app);
        clickDrawer(a, R.id.action_rateApplication);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(store, i.getDataString());
        // When the store resolves, its address is used, with NO_HISTORY set on the intent.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void agreementAndPersonalDataScreensShowTheirTexts() {
        MainActivity a = main();
        clickDrawer(a, R.id.action_useragreement);
        Activity ua = Robolectric.buildActivity(UserAgreementActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Each screen must show its full text resource.
        assertTrue(shows(ua, ua.getString(R.string.user_agreement_text)));
        clickDrawer(a, R.id.action_persondata);
        Activity pd = Robolectric.buildActivity(PersonDataActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(shows(pd, pd.getString(R.string.person_data_text)));
    }

    @Test
    public void settingsStoreRegionsAndSwitches() {
        PreferenceFragment f = settings();
        Activity s = f.getActivity();
        ListPreference goods = (ListPreference) f.findPreference("goodsRegion");
        // The first region entry is the any-region choice, whose stored value is "0".
        assertEquals("Любой регион", goods.getEntries()[0].toString());
        // With no ringtone picked, the summary shows the silent label.
        assertEquals(s.getString(R.string.pref_ringtone_silent), f.findPreference("notifications_new_message_ringtone").getSummary().toString());

        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        clickPreference(list, "goodsRegion");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first entry, which stores "0" as checked below.
        dialog.getListView().performItemClick(null, 0, 0);
        // the pick posts the dialog's dismiss to its window, which Robolectric's window leaves queued
        dialog.dismiss();
        // Tapping a switch preference toggles it on.
        clickPreference(list, "goodsNotification");
        // Idles the main looper so that posted work has run before the stored values are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(s).getString("goodsRegion", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(s).getBoolean("goodsNotification", false));
    }

    // the ringtones and vibration picked here reach the goods and car notices posted
    @Test
    public void pickedRingtonesAndVibrationReachPostedNotices() {
        PreferenceFragment f = settings();
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        // The goods and car notices use separate ringtone keys, so each is given a different sound
        // to tell them apart.
        pickRingtone(f, list, "notifications_new_message_ringtone", "content://media/internal/audio/media/17");
        pickRingtone(f, list, "notifications_car_ringtone", "content://media/internal/audio/media/23");
        // Only the new-message vibration is switched on; the car notice is expected to have none.
        clickPreference(list, "notifications_new_message_vibrate");

        Notification goods = TestSupport.postNotice(2, new NotificationItem("Соя.1000 руб", 81));
        assertEquals(Uri.parse("content://media/internal/audio/media/17"), goods.sound);
        // The goods notice carries the vibration pattern from ReferenceData.millisFactors.
        assertArrayEquals(ReferenceData.millisFactors, goods.vibrate);
        Notification car = TestSupport.postNotice(1, new NotificationItem("Кол-во авто:1.2000 руб", 82));
        assertEquals(Uri.parse("content://media/internal/audio/media/23"), car.sound);
        assertNull(car.vibrate);
    }

    /** Opens Настройки from the side drawer and returns its preferences. */
    private static PreferenceFragment settings() {
        MainActivity a = main();
        clickDrawer(a, R.id.action_settings);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The preferences live in a fragment found by its container id.
        return (PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.notificationPreferences);
    }

    /** Taps the ringtone preference and answers the picker it starts with this sound. */
    private static void pickRingtone(PreferenceFragment f, ListView list, String key, String uri) {
        clickPreference(list, key);
        // The ringtone preference starts the system picker for a result; the request code is kept
        // to answer it.
        ShadowActivity.IntentForResult picker = shadowOf(f.getActivity()).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The answer goes straight to the fragment with its own request code, so the fragment
        // matches it as its pick.
        f.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(uri)));
    }

    private static void clickPreference(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are the Preference objects themselves, matched by key.
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // The item view is built by the adapter and the position is passed as the id; a
                // missing key fails the test below.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
