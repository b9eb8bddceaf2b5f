/*
 * Drives the private room screen and the profile editor against the server that
 * TestSupport.context() starts, with users created through the app's own API. The static helpers
 * build state in order. signIn or expiredAccount puts an account in the AccountManager,
 * ownerWithListings adds a profile, a goods listing, a car and a request from a second user, and
 * privateRoom or editProfile opens the screen the way the app navigates to it. Each test then
 * idles the main looper through TestSupport.waitUntil until background answers are applied, and
 * reads labels, field errors, toasts and started intents.
 */
package com.ralnovan.vezuzerno;

import static com.ralnovan.vezuzerno.TestSupport.error;
import static com.ralnovan.vezuzerno.TestSupport.text;
import static com.ralnovan.vezuzerno.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnovan.vezuzerno.account.ElegionAccount;
import com.ralnovan.vezuzerno.activity.EditProfileActivity;
import com.ralnovan.vezuzerno.activity.PrivateRoomActivity;
import com.ralnovan.vezuzerno.activity.SettingsActivity;
import com.ralnovan.vezuzerno.api.AccountApi;
import com.ralnovan.vezuzerno.api.LoginLoader;
import com.ralnovan.vezuzerno.cars.Car;
import com.ralnovan.vezuzerno.cars.CarService;
import com.ralnovan.vezuzerno.cars.CarsShowActivity;
import com.ralnovan.vezuzerno.drawer.ApiUtils;
import com.ralnovan.vezuzerno.drawer.Option;
import com.ralnovan.vezuzerno.drawer.ReferenceData;
import com.ralnovan.vezuzerno.goods.Goods;
import com.ralnovan.vezuzerno.goods.GoodsApi;
import com.ralnovan.vezuzerno.goods.GoodsShowActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/** The private room's profile, counters, own listings, menu, and the profile editor. */
@RunWith(RobolectricTestRunner.class)
public class PrivateRoomTest {

    /** A signed-in cargo owner in region 2 with one goods listing, one car, and a request on the goods. */
    static long ownerWithListings() throws Exception {
        // Signing in first gives the token that every later call in this helper carries as the
        // owner's key.
        Context ctx = TestSupport.context();
        String token = TestSupport.signIn(1);
        // Fills the signed-in user's profile; the profile test expects the address 'Алтайский
        // край,Казань', so the '2' here and 'Казань' come back as region name and city.
        new AccountApi(ctx).register("", "", "ООО Тест", "Иван", "2", "", "", "", "", "Казань", token);
        Goods goods = new Goods();
        goods.apiKey = token;
        goods.name = "Пшеница";
        goods.startRegionId = 2;
        // Set to 3, yet the profile test expects a goods-request counter of 1, the single real
        // request made below, so the counter does not follow this field.
        goods.requestCount = 3;
        new GoodsApi(ctx).addGoods(goods);
        Car car = new Car();
        car.apiKey = token;
        car.startRegionId = 2;
        car.endRegionId = 3;
        // The car gets start and end regions only; the profile test just counts it.
        new CarService(ctx).addCar(car);

        ArrayList<Goods> mine = new ArrayList<>();
        // Reads this key's own listings, page 1, into mine; the only goods listing added is at
        // index 0, and its server id is what the request and the return value need.
        new GoodsApi(ctx).loadGoods(true, token, mine, false, 1, false, 0, 0, false, 0);
        // A second, carrier user logs in, and its token makes the one request the goods counter
        // shows as 1; the car gets none, so its request counter stays 0.
        String other = LoginLoader.login(ctx, TestSupport.register("secret", 2), "secret");
        TestSupport.requestGoods(other, mine.get(0).getGoodsId(), "Возьму");
        return mine.get(0).getGoodsId();
    }

    /** The private room as the bottom bar of the main screen opens it. */
    static PrivateRoomActivity privateRoom() {
        // Clicks the bottom bar's private room button on the main screen, then builds the intent
        // that click started through a full lifecycle, so the screen gets the extras the main
        // screen puts on it.
        MainActivity main = NavigationTest.main();
        main.findViewById(R.id.privateroom).performClick();
        return Robolectric.buildActivity(PrivateRoomActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** An account whose token the server no longer knows. */
    static void expiredAccount() {
        AccountManager am = AccountManager.get(TestSupport.context());
        ElegionAccount account = new ElegionAccount(TestSupport.newPhone());
        // No password is stored, and the token is one the server rejects with 'Неверный ключ
        // доступа', which the tests wait for.
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, account.type, "expired");
    }

    static String account() {
        // Name of the first account of the app's type, the phone in the masked form newPhone
        // makes, e.g. '+7 (912) 345-67-89'.
        return AccountManager.get(TestSupport.context()).getAccountsByType("com.ralnovan.elegion")[0].name;
    }

    @Test
    public void profileTabShowsProfileAndCounters() throws Exception {
        ownerWithListings();
        // Keeps only the digits: '+7 (912) 345-67-89' becomes '79123456789', the form the phone
        // label and toolbar title show.
        String digits = account().replaceAll("\\D", "");
        PrivateRoomActivity a = privateRoom();
        // The request counter is what the test waits for; the other fields are read only after
        // that answer has been posted to the main looper.
        TestSupport.waitUntil(() -> text(a, R.id.countGoodsRequest).equals("1"));
        assertEquals("ООО Тест", text(a, R.id.id_companyName));
        assertEquals("Алтайский край,Казань", text(a, R.id.id_address));
        assertEquals(digits, text(a, R.id.phone));
        assertEquals(digits, text(a, R.id.toolbar_title));
        // The account was registered during this test, so the expected date is today's, formatted
        // with the same formatter the app holds.
        assertEquals(ReferenceData.dateFormat.format(new java.util.Date()), text(a, R.id.regdate));
        assertEquals("1", text(a, R.id.countGoods));
        assertEquals("1", text(a, R.id.countCars));
        assertEquals("0", text(a, R.id.countCarsRequest));
    }

    @Test
    public void rejectedTokenShowsServerErrorAndLogsOut() {
        expiredAccount();
        privateRoom();
        // The rejected token leads to the server's message in a toast, and the account is removed,
        // leaving the AccountManager empty.
        TestSupport.waitUntil(() -> "Неверный ключ доступа".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, AccountManager.get(TestSupport.context()).getAccounts().length);

        // the user leaves before the answers come: they find no screen and are dropped
        expiredAccount();
        ArrayList<Runnable> held = new ArrayList<>();
        // From here AsyncTasks are queued in held instead of run, so the screen goes through
        // pause, stop and destroy before any background work starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildActivity(PrivateRoomActivity.class).setup().pause().stop().destroy();
        // Running the held tasks and idling the main looper delivers their results to a destroyed
        // activity; the test passes as long as that throws nothing.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileApiSendsCyrillicAsIsAndRefusesIncompleteProfile() throws Exception {
        String token = TestSupport.signIn(1);
        Context ctx = TestSupport.context();
        // The Cyrillic company name is posted unencoded straight to the registration URL; reading
        // the profile back must return the same characters.
        ApiUtils.postRequest(ctx.getString(R.string.registartion_url), "api_key=" + token + "&aname=ООО Ромашка");
        assertEquals("ООО Ромашка", new AccountApi(ctx).getProfile(token).companyName);
        // A JSON object holding only a phone lacks the other profile fields, and parsing it must
        // throw IOException rather than return a partial profile.
        assertThrows(IOException.class, () -> new AccountApi(ctx).parseProfileFields(new JSONObject().put("aphone", "79001234567")));
    }

    @Test
    public void ownGoodsAndCarsTabsListThemAndOpenThem() throws Exception {
        long goodsId = ownerWithListings();
        PrivateRoomActivity a = privateRoom();
        TabLayout tabLayout = (TabLayout) a.findViewById(R.id.tabs);
        // Three tabs: profile at 0, goods at 1, cars at 2, as the clicks below use them.
        assertEquals(3, tabLayout.getTabCount());
        // TabLayout's first child is the strip with one view per tab, so clicking its children is
        // how a user taps a tab.
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
        tabs.getChildAt(1).performClick();
        ListView goods = (ListView) a.findViewById(R.id.listViews);
        ListView cars = (ListView) a.findViewById(R.id.listViewsCars);
        // Both lists are looked up on the activity; the wait lasts until each shows its one
        // listing.
        TestSupport.waitUntil(() -> goods.getAdapter() != null && goods.getAdapter().getCount() == 1
                && cars.getAdapter() != null && cars.getAdapter().getCount() == 1);
        assertTrue(goods.isShown());

        // The row view comes from the adapter rather than the list's children, so the click does
        // not depend on the row being laid out.
        goods.performItemClick(goods.getAdapter().getView(0, null, goods), 0, goods.getAdapter().getItemId(0));
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(GoodsShowActivity.class.getName(), show.getComponent().getClassName());
        // The goods id travels under the BID extra, and FROMACTIVITY tells the details where they
        // were opened from.
        assertEquals(goodsId, show.getLongExtra("com.zernovoz.zernovoz.BID", 0));
        assertEquals("PrivateRoom", show.getStringExtra("FROMACTIVITY"));

        tabs.getChildAt(2).performClick();
        assertTrue(cars.isShown());
        cars.performItemClick(cars.getAdapter().getView(0, null, cars), 0, cars.getAdapter().getItemId(0));
        show = shadowOf(a).getNextStartedActivity();
        assertEquals(CarsShowActivity.class.getName(), show.getComponent().getClassName());
        // For cars the extra equals the adapter's item id, so the list's item ids are the car ids.
        assertEquals(cars.getAdapter().getItemId(0), show.getLongExtra("com.zernovoz.zernovoz.BID", 0));

        // the pager drops the cars page's view while the profile shows, and makes it again
        Fragment carsTab = null;
        // Finds the cars page among the fragments of the activity's fragment manager.
        for (Fragment page : a.getSupportFragmentManager().getFragments()) {
            if (page instanceof PrivateRoomActivity.CarsFragment) {
                carsTab = page;
            }
        }
        // Detach then attach with commitNow destroys and recreates the page's view at once; the
        // new list must load its car again by itself.
        a.getSupportFragmentManager().beginTransaction().detach(carsTab).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(carsTab).commitNow();
        // The list is found through the fragment's new view, since the earlier ListView reference
        // belongs to the dropped one.
        ListView again = (ListView) carsTab.getView().findViewById(R.id.listViewsCars);
        TestSupport.waitUntil(() -> again.getAdapter() != null && again.getAdapter().getCount() == 1);

        // a user with no listings sees the empty labels
        TestSupport.signOut();
        // A carrier with no listings, signed in after removing the owner's account so the screen
        // reads only this one.
        TestSupport.signIn(2);
        PrivateRoomActivity b = privateRoom();
        // the pager makes the cars page when its neighbour, the goods page, shows
        ((TabLayout) b.findViewById(R.id.tabs)).getTabAt(1).select();
        // The wait passes only once both listing loads have answered with nothing and each page
        // shows its empty label.
        View goodsPage = ((ViewGroup) b.findViewById(R.id.viewpager)).getChildAt(1);
        View carsPage = ((ViewGroup) b.findViewById(R.id.viewpager)).getChildAt(2);
        TestSupport.waitUntil(() -> goodsPage.findViewById(R.id.emptyLabel).getVisibility() == View.VISIBLE
                && carsPage.findViewById(R.id.emptyLabel).getVisibility() == View.VISIBLE);
    }

    @Test
    public void menuPanelOpensEditProfileAndSettings() {
        TestSupport.signIn(1);
        PrivateRoomActivity a = privateRoom();
        View panel = a.findViewById(R.id.menuBottom);
        // The bottom panel starts hidden; the settings menu item is what shows it.
        assertEquals(View.GONE, panel.getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(View.VISIBLE, panel.getVisibility());
        a.findViewById(R.id.editProfile).performClick();
        // Choosing an item hides the panel before the editor starts.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(EditProfileActivity.class.getName(), NavigationTest.next(a));

        shadowOf(a).clickMenuItem(R.id.action_settings);
        a.findViewById(R.id.editSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), NavigationTest.next(a));

        shadowOf(a).clickMenuItem(R.id.action_settings);
        // A tap on the panel itself hides it and starts no screen.
        panel.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(NavigationTest.next(a));
    }

    /** The profile editor as the private room's menu opens it. */
    static EditProfileActivity editProfile() {
        PrivateRoomActivity a = privateRoom();
        shadowOf(a).clickMenuItem(R.id.action_settings);
        a.findViewById(R.id.editProfile).performClick();
        // the server answers before the form's first layout
        ActivityController<EditProfileActivity> c = Robolectric.buildActivity(EditProfileActivity.class, shadowOf(a).getNextStartedActivity()).create();
        // The progress bar gone means the answer has been applied; start, post-create, resume and
        // visible then finish the lifecycle.
        TestSupport.waitUntil(() -> c.get().findViewById(R.id.progressbar_view).getVisibility() == View.GONE);
        return c.start().postCreate(null).resume().visible().get();
    }

    static void selectId(Activity a, int spinner, int id) {
        Spinner s = (Spinner) a.findViewById(spinner);
        // Every item is checked with no early exit, so with duplicate ids the last match is
        // selected; with no match the selection stays as it was. Each item must be an Option, or
        // the cast throws.
        for (int i = 0; i < s.getCount(); i++) {
            if (((Option) s.getItemAtPosition(i)).getId() == id) {
                s.setSelection(i);
            }
        }
        // Idling the main looper lets the work the new selection triggers run before the caller
        // reads or submits the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editProfileLoadsSavesAndShowsValuesAgain() {
        // A carrier registered by TestSupport.register with 'ООО Тест' and 'Иван', which the form
        // must show once loaded.
        TestSupport.signIn(2);
        EditProfileActivity e = editProfile();
        TestSupport.waitUntil(() -> text(e, R.id.name).equals("Иван"));
        assertEquals("ООО Тест", text(e, R.id.nameOrganization));
        // The car-count field shows for this user type.
        assertEquals(View.VISIBLE, e.findViewById(R.id.countCar).getVisibility());

        type(e, R.id.nameOrganization, "ООО Новый");
        type(e, R.id.city, "Самара");
        type(e, R.id.countCar, "3");
        // Region 63 is chosen by its Option id, not by spinner position.
        selectId(e, R.id.region, 63);
        e.findViewById(R.id.btn_commit).performClick();
        Intent[] next = new Intent[1];
        // The started intent is kept inside the wait, because reading the next started activity
        // consumes it.
        TestSupport.waitUntil(() -> (next[0] = shadowOf(e).getNextStartedActivity()) != null);
        assertEquals(PrivateRoomActivity.class.getName(), next[0].getComponent().getClassName());

        // a later save the server refuses (the token has expired) shows its error and stays
        ReflectionHelpers.setField(e, "authToken", "expired");
        // Only the open form's field changed, so the stored account keeps the good token and the
        // editor reopened below loads normally.
        e.findViewById(R.id.btn_commit).performClick();
        TestSupport.waitUntil(() -> text(e, R.id.textViewerror).equals("Неверный ключ доступа"));
        assertNull(shadowOf(e).getNextStartedActivity());

        // Reopening reloads from the server: the first save's values are back, and the refused
        // save changed nothing.
        EditProfileActivity again = editProfile();
        TestSupport.waitUntil(() -> text(again, R.id.nameOrganization).equals("ООО Новый"));
        assertEquals("Самара", text(again, R.id.city));
        assertEquals("3", text(again, R.id.countCar));
        assertEquals(63, (int) ((Option) ((Spinner) again.findViewById(R.id.region)).getSelectedItem()).getId());
    }

    @Test
    public void editProfileChecksFieldsAndShowsServerError() {
        expiredAccount();
        // the screen is drawn, and its spinners report their first selection, before the server answers
        CountDownLatch held = TestSupport.holdTasks();
        EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // Idling here lets the spinners report their first selection while no data has arrived.
        shadowOf(Looper.getMainLooper()).idle();
        held.countDown();
        TestSupport.waitUntil(() -> "Неверный ключ доступа".equals(ShadowToast.getTextOfLatestToast()));

        // Only the password is typed, so the repeat mismatches and every required field stays
        // empty.
        type(e, R.id.password, "new1");
        e.findViewById(R.id.btn_commit).performClick();
        assertEquals("Пароли не совпадают!", error(e, R.id.passwordRepeat));
        assertEquals("Наименование организации обязательно для заполенения!", error(e, R.id.nameOrganization));
        assertEquals("Имя обязательно для заполенения!", error(e, R.id.name));
        assertEquals("Нас. пункт обязательно для заполенения!", error(e, R.id.city));
        // A spinner's error is set on its selected item's TextView, the first child, not on the
        // spinner.
        TextView region = (TextView) ((Spinner) e.findViewById(R.id.region)).getChildAt(0);
        assertEquals("Тип регистрации обязателен для выбора!", region.getError().toString());
        assertEquals("Все поля обязательный для заполнения!", text(e, R.id.textViewerror));

        type(e, R.id.passwordRepeat, "new1");
        type(e, R.id.nameOrganization, "ООО Новый");
        type(e, R.id.name, "Иван");
        type(e, R.id.city, "Самара");
        selectId(e, R.id.region, 63);
        e.findViewById(R.id.btn_commit).performClick();
        // Now every field is valid, so the save reaches the server, which refuses the expired
        // token; the message lands in the same error label and no screen starts.
        TestSupport.waitUntil(() -> text(e, R.id.textViewerror).equals("Неверный ключ доступа"));
        assertNull(shadowOf(e).getNextStartedActivity());
    }
}
