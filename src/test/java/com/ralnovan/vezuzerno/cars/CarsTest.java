/*
 * Exercises truck listings from their screens: the list with paging and refresh, the map with
 * geocoded markers, details with the start point and route, requests left and withdrawn, deletion,
 * and the add and edit form. Most tests sign in a fresh user as the only account, publish cars
 * through CarService as the form would, and build the screen, waiting on the main looper until
 * background answers show. A second signed-in user is what makes a screen show someone else's car.
 * TestSupport.holdTasks makes answers arrive late, around a refresh or a map, and the geocoder
 * answers only from the places fed before each test.
 */
package com.ralnovan.vezuzerno.cars;

import static com.ralnovan.vezuzerno.TestSupport.error;
import static com.ralnovan.vezuzerno.TestSupport.leaveRequest;
import static com.ralnovan.vezuzerno.TestSupport.marker;
import static com.ralnovan.vezuzerno.TestSupport.text;
import static com.ralnovan.vezuzerno.TestSupport.type;
import static com.ralnovan.vezuzerno.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.TestSupport;
import com.ralnovan.vezuzerno.api.LoginLoader;
import com.ralnovan.vezuzerno.drawer.route.RouteStep;
import com.ralnovan.vezuzerno.request.RequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cars (truck) listings, from their screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.Places.class)
public class CarsTest {
    /**
     * Extra key under which every screen here passes a car's id.
     */
    private static final String BID = "com.zernovoz.zernovoz.BID";
    /**
     * Region ids; the add form selects Saratov at spinner position SARATOV - 1, that is 64.
     */
    private static final int SARATOV = 65;
    private static final int TUVA = 60;
    /**
     * The point the geocoder returns for Энгельс; map and details tests compare marker positions
     * and the camera target with it.
     */
    private static final LatLng ENGELS = new LatLng(51.48, 46.12);

    /**
     * Made per test instance; TestSupport.context() also starts the server before any call.
     */
    private final Context ctx = TestSupport.context();

    @Before
    public void feedGeocoder() {
        // FED is static and outlives each test, so it is cleared first; the map test empties it,
        // and that must not reach the next test.
        TestSupport.Places.FED.clear();
        TestSupport.Places.FED.put("Саратовская область, Энгельс", ENGELS);
    }

    /** A fresh user of the type as the only account; returns its api key. */
    private String signInAlone(int type) {
        // Removing every account first makes the new user the one myPhone and the screens read.
        TestSupport.signOut();
        return TestSupport.signIn(type);
    }

    private String myPhone() {
        return AccountManager.get(ctx).getAccounts()[0].name;
    }

    /** Publishes a car filled as CarsAddActivity fills it; returns its id, the newest of mine. */
    private long publish(String key, String city, String price, String height) throws IOException {
        // Publishes in Саратовская область unless a region is given.
        return publish(key, SARATOV, city, price, height);
    }

    private long publish(String key, int region, String city, String price, String height) throws IOException {
        Car car = new Car();
        car.carCount = "2";
        car.startCity = city;
        car.startRegionId = region;
        car.weight = 20;
        car.price = price;
        car.height = height;
        car.paymentForm = "Наличные";
        car.apiKey = key;
        CarService service = new CarService(ctx);
        // addCar returns the server's error text, empty on success.
        assertEquals("", service.addCar(car));
        // Page 1 of this key's own cars has the newest first, so index 0 is the car just added;
        // that is how its id is learned.
        return service.getCars(true, key, new ArrayList<Car>(), false, 1, false, 0, false).get(0).getId();
    }

    private void request(long id, String key) throws IOException {
        RequestData r = new RequestData();
        // The car id goes in through setTime, as a listing id does in TestSupport.requestGoods.
        r.setTime(id);
        r.setComment("Готов завтра");
        assertEquals("", new CarService(ctx).addRequest(r, key));
    }

    /** The details screen as a list row opens it, once the car and its requests are shown. */
    private CarsShowActivity details(long id) {
        Intent open = new Intent(ctx, CarsShowActivity.class).putExtra(BID, id);
        CarsShowActivity a = Robolectric.buildActivity(CarsShowActivity.class, open).setup().get();
        // The id can show before loading ends; the progress bar being gone is the other half of
        // the wait.
        waitUntil(() -> text(a, R.id.number).equals("" + id) && gone(a, R.id.progressbarh_view));
        return a;
    }

    private CarsActivity carsList() {
        CarsActivity a = Robolectric.buildActivity(CarsActivity.class, new Intent(ctx, CarsActivity.class)).setup().get();
        // The first page has arrived when the activity's loading flag is false and its adapter has
        // rows.
        waitUntil(() -> !a.loading && a.adapter.getCount() > 0);
        // drainTasks lets any task still queued deliver, so the test starts from a quiet screen.
        TestSupport.drainTasks();
        return a;
    }

    private static boolean gone(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.GONE;
    }

    private static GoogleMap map(Activity a) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) a.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // getMapAsync's callback fills the array and the value is returned right after, so this
        // gives null unless the callback has already run.
        return map[0];
    }

    private static View rowOf(ListView list, long id) {
        // Only rows currently laid out are searched, so a car scrolled off screen yields null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.number).equals("" + id)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    // ---- cars list ----

    @Test
    public void carsListLoadsRowsPagesOnScrollAndRefreshes() throws Exception {
        // 21 cars from one owner: oldest first, 19 in between, newest last; with 20 per page,
        // oldest falls on page 2.
        String owner = signInAlone(2);
        long oldest = publish(owner, "Балаково", "900", "3");
        for (int i = 1; i < 20; i++) {
            // Odd i gets no price or height, even i gets both, so rows with and without them
            // alternate for the recycling check.
            publish(owner, "Город " + i, i % 2 == 0 ? "900" : "", i % 2 == 0 ? "3" : "");
        }
        long newest = publish(owner, "Город 20", "900", "3");
        // A second carrier signs in, views the list and requests the newest car.
        String key = signInAlone(2);
        request(newest, key);

        CarsActivity a = carsList();
        ListView list = (ListView) a.findViewById(R.id.listViews);
        assertEquals(20, a.adapter.getCount());
        View row = list.getChildAt(0);
        assertEquals("" + newest, text(row, R.id.number));
        // Built from carCount 2 and weight 20: 'Кол-во авто:2. Масса:20.0т'.
        assertEquals("Кол-во авто:2. Масса:20.0т", text(row, R.id.typeCars));
        assertEquals("2 ед.", text(row, R.id.countCar));
        assertEquals("900 руб", text(row, R.id.price));
        assertEquals("Высота кузова: 3", text(row, R.id.heightCar));
        assertEquals("Наличные", text(row, R.id.priceType));
        assertEquals("Саратовская область", text(row, R.id.startPosition));
        assertEquals("Город 20", text(row, R.id.startPositionCity));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_isAddRequest).getVisibility());
        assertEquals("1", text(row, R.id.countRequest));
        // The viewed mark is hidden before the row is opened.
        assertEquals(View.GONE, row.findViewById(R.id.isshowed).getVisibility());

        // a tapped row opens the details; back there, the row is marked as viewed
        list.performItemClick(row, 0, newest);
        // The row click starts the details with the car id; the details are built separately and
        // their back result is handed to the list.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(newest, open.getLongExtra(BID, 0));
        CarsShowActivity show = details(newest);
        show.onBackPressed();
        // receiveResult feeds the details' result back to the list, which then marks the row
        // viewed with a view count of 1.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(show).getResultIntent());
        waitUntil(() -> rowOf(list, newest).findViewById(R.id.isshowed).getVisibility() == View.VISIBLE);
        assertEquals("1", text(rowOf(list, newest), R.id.countShow));

        // scrolling to the last row loads page 2
        list.setSelection(19);
        // Selecting row 19 brings the end of page 1 into view, which starts page 2; more than 20
        // rows means it arrived.
        waitUntil(() -> !a.loading && a.adapter.getCount() > 20);
        boolean found = false;
        for (int i = 0; i < a.adapter.getCount(); i++) {
            // oldest was published first, so only page 2 can hold it.
            found |= a.adapter.getItemId(i) == oldest;
        }
        assertTrue(found);
        // recycled rows show the price and height of the car they now hold
        for (int p = 0; p < 14; p += 3) {
            // Positions 0, 3, 6, 9 and 12 make the list reuse row views for different cars.
            list.setSelection(p);
            // Idles the main looper once so the new selection is laid out.
            waitUntil(() -> true);
            for (int i = 0; i < list.getChildCount(); i++) {
                View r = list.getChildAt(i);
                // The car is taken by absolute position: first visible position plus child index.
                Car c = a.adapter.getCar(list.getFirstVisiblePosition() + i);
                // Price is hidden exactly when the car's price text is empty, and the height block
                // likewise.
                assertEquals(c.getPriceText().isEmpty(), r.findViewById(R.id.price).getVisibility() == View.GONE);
                assertEquals(c.getHeightText().isEmpty(), r.findViewById(R.id.ll_heightCar).getVisibility() == View.GONE);
            }
        }

        // refresh starts again from page 1, with the newest car on top
        long added = publish(key, "Энгельс", "", "");
        // A car published by the second user is now the newest, so after refresh it must be first,
        // with 20 rows again.
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        waitUntil(() -> !a.loading && a.adapter.getCount() == 20 && a.adapter.getItemId(0) == added);

        // a refresh while a page loads: the list holds page 1 alone
        CountDownLatch hold = TestSupport.holdTasks();
        // With the page 2 load held behind the blocking task, loading stays true while refresh is
        // chosen.
        list.setSelection(19);
        waitUntil(() -> a.loading);
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        // Releasing lets the held page 2 and the refresh's page 1 both deliver; 20 rows with the
        // newest first show that the late page 2 was dropped.
        hold.countDown();
        TestSupport.drainTasks();
        assertFalse(a.loading);
        assertEquals(20, a.adapter.getCount());
        assertEquals(added, a.adapter.getItemId(0));
    }

    @Test
    public void storedCarsRegionLoadsOnlyItsFirstPageOnce() throws Exception {
        String owner = signInAlone(2);
        // 22 cars: 21 in Saratov and one in Tuva.
        for (int i = 0; i < 21; i++) {
            publish(owner, "Город " + i, "", "");
        }
        long tuva = publish(owner, TUVA, "Кызыл", "", "");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit writes synchronously, so the stored region is there when the list opens.
        prefs.edit().putString("carsRegion", "0").commit();
        CarsActivity any = carsList();
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < any.adapter.getCount(); i++) {
            ids.add(any.adapter.getItemId(i));
        }
        assertEquals(20, any.adapter.getCount());
        // 20 rows with 20 distinct ids: the first page is not added twice.
        assertEquals(20, ids.size());

        prefs.edit().putString("carsRegion", "" + TUVA).commit();
        CarsActivity one = carsList();
        // With Tuva stored, only the Tuva car shows.
        assertEquals(1, one.adapter.getCount());
        assertEquals(tuva, one.adapter.getItemId(0));
    }

    // ---- cars map ----

    @Test
    public void carsMapPlacesMarkersStoresCoordinatesAndPreviews() throws Exception {
        String owner = signInAlone(2);
        // Two cars in Энгельс, which the geocoder knows, and one in 'Нигде', which it does not, so
        // that car gets no marker.
        publish(owner, "Энгельс", "", "");
        long newer = publish(owner, "Энгельс", "", "");
        publish(owner, "Нигде", "", "");
        signInAlone(2);
        CarsActivity list = carsList();
        shadowOf(list).clickMenuItem(R.id.action_mapCars);
        Intent open = shadowOf(list).getNextStartedActivity();

        // the first visit geocodes both cars (the second one moved by 0.1) and stores the points
        int toasts = ShadowToast.shownToastCount();
        // The toast count before the map opens; its rise marks the load as finished.
        CarsMapActivity first = Robolectric.buildActivity(CarsMapActivity.class, open).setup().get();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Данные выводятся за последнюю неделю!", ShadowToast.getTextOfLatestToast());
        assertNotNull(marker(map(first).getMarkers(), ENGELS.latitude, ENGELS.longitude));
        // The second car's marker sits 0.1 away in both axes, at about 51.58, 46.22.
        assertNotNull(marker(map(first).getMarkers(), ENGELS.latitude + 0.1, ENGELS.longitude + 0.1));

        // the next visit needs no geocoder: the server gave the points back
        TestSupport.Places.FED.clear();
        // With the geocoder emptied the markers still appear, so their coordinates came back from
        // the server after the first visit stored them.
        CarsMapActivity map = Robolectric.buildActivity(CarsMapActivity.class, open).setup().get();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts + 1);
        Marker m = marker(map(map).getMarkers(), ENGELS.latitude, ENGELS.longitude);
        assertNotNull(marker(map(map).getMarkers(), ENGELS.latitude + 0.1, ENGELS.longitude + 0.1));
        // Hue 90 on a car not yet viewed.
        assertEquals(90f, m.getIcon().getHue(), 0);

        // a marker opens the preview, its button the details; back on the map the marker is viewed
        map(map).clickMarker(m);
        // The preview is a dialog fragment tagged 'dlg1'.
        waitUntil(() -> map.getFragmentManager().findFragmentByTag("dlg1") != null);
        View preview = ((DialogFragment) map.getFragmentManager().findFragmentByTag("dlg1")).getView();
        // The unshifted marker belongs to the newer car.
        assertEquals("" + newer, text(preview, R.id.number));
        assertEquals("Кол-во авто:2. Масса:20.0т", text(preview, R.id.nameCars));
        assertEquals("Энгельс", text(preview, R.id.startPositionCity));
        preview.findViewById(R.id.btnSendRequest).performClick();
        Intent show = shadowOf(map).getNextStartedActivity();
        assertEquals(newer, show.getLongExtra(BID, 0));
        CarsShowActivity details = details(newer);
        details.onBackPressed();
        shadowOf(map).receiveResult(show, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        // The details' back result recolours that car's marker to hue 10, while the other stays at
        // 90.
        waitUntil(() -> marker(map(map).getMarkers(), ENGELS.latitude, ENGELS.longitude).getIcon().getHue() == 10f);
        assertEquals(90f, marker(map(map).getMarkers(), ENGELS.latitude + 0.1, ENGELS.longitude + 0.1).getIcon().getHue(), 0);

        // a map delivered after the cars are loaded gets their markers then
        CountDownLatch hold = TestSupport.holdTasks();
        CarsMapActivity late = Robolectric.buildActivity(CarsMapActivity.class, open).setup().get();
        // A null map before the held load finishes means the map is not yet delivered, so the
        // loaded cars must wait for it.
        late.map = null;
        hold.countDown();
        TestSupport.drainTasks();
        // map(late) gets a map through getMapAsync, and it has no markers because the activity had
        // none to draw on.
        assertTrue(map(late).getMarkers().isEmpty());
        // Delivering the map now draws markers from the cars already loaded.
        late.onMapReady(map(late));
        assertNotNull(marker(map(late).getMarkers(), ENGELS.latitude, ENGELS.longitude));
    }

    // ---- car details with its start point ----

    @Test
    public void carDetailsShowTheCarAndItsStartOnTheMap() throws Exception {
        String owner = signInAlone(2);
        // Read while the owner is the only account; the other user later sees this phone on the
        // details.
        String ownerPhone = myPhone();
        long id = publish(owner, "Энгельс", "1500", "");

        // logged out: a prompt instead of the phone, no request button
        TestSupport.signOut();
        CarsShowActivity out = details(id);
        // Logged out, the phone line holds a prompt and the request button is gone.
        assertEquals("Для просмотра телефона нужно зарегистрироваться!", text(out, R.id.phone));
        assertTrue(gone(out, R.id.btn_addRequest));

        signInAlone(2);
        CarsShowActivity a = details(id);
        assertEquals("Транспорт", text(a, R.id.toolbar_title));
        assertEquals("# " + id, text(a, R.id.toolbar_title_sub));
        assertEquals("Кол-во авто:2. Масса:20.0т", text(a, R.id.nameCars));
        assertEquals("Саратовская область", text(a, R.id.startPosition));
        assertEquals("Энгельс", text(a, R.id.startPositionCity));
        assertEquals("1500 руб", text(a, R.id.price));
        assertEquals("Форма оплаты: Наличные", text(a, R.id.priceType));
        assertEquals("ООО Тест", text(a, R.id.autor));
        assertEquals(ownerPhone, text(a, R.id.phone));
        assertEquals("Оставить заявку", text(a, R.id.btn_addRequest));
        // Edit and delete are hidden for a viewer who is not the owner.
        assertTrue(gone(a, R.id.btnEdit) && gone(a, R.id.btnDelete));
        // The start marker is the first one placed.
        Marker start = map(a).getMarkers().get(0);
        assertEquals("Начало маршрута", start.getTitle());
        assertEquals(ENGELS.latitude, start.getPosition().latitude, 0);
        assertEquals(ENGELS.latitude, map(a).getCameraTarget().latitude, 0);

        // a route found is drawn, its distance shown on the start marker
        a.onRouteSuccess(Collections.singletonList(new RouteStep(Arrays.asList(ENGELS, ENGELS), "12 км", "20 мин")), 0);
        // One RouteStep of two points draws one polyline, and its distance text goes to the label
        // inside the map view.
        assertEquals(1, map(a).getPolylines().size());
        assertEquals("12 км", text(a.findViewById(R.id.mapView), R.id.distance));

        // a map delivered after the car is shown draws its start then
        CountDownLatch hold = TestSupport.holdTasks();
        Intent open = new Intent(ctx, CarsShowActivity.class).putExtra(BID, id);
        ActivityController<CarsShowActivity> late = Robolectric.buildActivity(CarsShowActivity.class, open).setup();
        // As in the map test: the held load finishes first, then onMapReady must draw the start.
        late.get().map = null;
        hold.countDown();
        TestSupport.drainTasks();
        assertTrue(map(late.get()).getMarkers().isEmpty());
        late.get().onMapReady(map(late.get()));
        assertEquals(ENGELS.latitude, map(late.get()).getMarkers().get(0).getPosition().latitude, 0);

        // turned, when the screen handles that itself: it shows the car again
        Configuration turned = new Configuration(late.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Called directly, as when the activity handles rotation itself; the screen reloads the
        // car, so the details wait is repeated.
        late.get().onConfigurationChanged(turned);
        waitUntil(() -> text(late.get(), R.id.number).equals("" + id) && gone(late.get(), R.id.progressbarh_view));
        assertEquals("Энгельс", text(late.get(), R.id.startPositionCity));
    }

    // ---- the owner sees the requests ----

    @Test
    public void ownerSeesTheRequestsOnHisCar() throws Exception {
        long id = publish(signInAlone(2), "Энгельс", "", "");
        // The requester is registered and logged in through the API only, so the owner stays the
        // one account.
        String phone = TestSupport.register("secret", 2);
        request(id, LoginLoader.login(ctx, phone, "secret"));

        CarsShowActivity a = details(id);
        ListView requests = (ListView) a.findViewById(R.id.listViews);
        assertEquals(View.VISIBLE, requests.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.requestL).getVisibility());
        // The owner sees the request list instead of the count and request button, and gets edit
        // and delete.
        assertTrue(gone(a, R.id.ll_coutRequest) && gone(a, R.id.btn_addRequest));
        assertFalse(gone(a, R.id.btnEdit) || gone(a, R.id.btnDelete));
        assertEquals(1, requests.getAdapter().getCount());
        View row = requests.getAdapter().getView(0, null, requests);
        // Each row shows the requester's phone and comment.
        assertEquals(phone, text(row, R.id.phone));
        assertEquals("Готов завтра", text(row, R.id.comment));
    }

    // ---- leave a request ----

    @Test
    public void requestOnACarRaisesItsCount() throws Exception {
        long id = publish(signInAlone(2), "Энгельс", "", "");
        signInAlone(2);
        // Two screens on one car; the first stays as loaded and later tries a second request.
        CarsShowActivity stale = details(id);
        CarsShowActivity a = details(id);
        assertEquals("0", text(a, R.id.coutRequest));
        leaveRequest(a, "Готов завтра");
        // Success raises the count and turns the button into 'Удалить заявку'.
        waitUntil(() -> text(a, R.id.coutRequest).equals("1") && text(a, R.id.btn_addRequest).equals("Удалить заявку"));

        // a second request from a screen opened before: the server's refusal in a toast
        leaveRequest(stale, "Готов завтра");
        waitUntil(() -> "Вы уже оставили заявку".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the stale screen's count is not updated.
        assertEquals("0", text(stale, R.id.coutRequest));
    }

    // ---- withdraw my request ----

    @Test
    public void withdrawnRequestLowersTheCount() throws Exception {
        long id = publish(signInAlone(2), "Энгельс", "", "");
        // The request exists before either screen opens, so both show it.
        request(id, signInAlone(2));
        CarsShowActivity stale = details(id);
        CarsShowActivity a = details(id);
        assertEquals("1", text(a, R.id.coutRequest));
        assertEquals("Удалить заявку", text(a, R.id.btn_addRequest));
        // The same button now withdraws the request.
        a.findViewById(R.id.btn_addRequest).performClick();
        waitUntil(() -> text(a, R.id.coutRequest).equals("0") && text(a, R.id.btn_addRequest).equals("Оставить заявку"));

        // withdrawing again from a screen opened before: the server's error in a toast
        stale.findViewById(R.id.btn_addRequest).performClick();
        waitUntil(() -> "Заявка не найдена".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- delete my car ----

    @Test
    public void ownerTakesHisCarOffPublication() throws Exception {
        String owner = signInAlone(2);
        long id = publish(owner, "Энгельс", "", "");
        CarsShowActivity a = details(id);

        // Delete asks for confirmation first.
        a.findViewById(R.id.btnDelete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Снятии с публикации транспорта", ((TextView) ask.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Вы действительно хотите снять с публикации транспорт?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> true);
        // Cancelling starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());

        a.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        // After confirming, the app goes to the cars list.
        assertEquals(CarsActivity.class.getName(), next[0].getComponent().getClassName());
        // The owner's published cars, page 1, no longer include the deleted id.
        ArrayList<Car> published = new CarService(ctx).getCars(false, owner, new ArrayList<Car>(), false, 1, false, 0, false);
        for (Car c : published) {
            assertFalse(c.getId() == id);
        }
    }

    // ---- add and edit a car ----

    @Test
    public void carAddedAndEditedThroughTheForm() throws Exception {
        String owner = signInAlone(2);
        CarsAddActivity form = Robolectric.buildActivity(CarsAddActivity.class, new Intent(ctx, CarsAddActivity.class)).setup().get();
        ((Spinner) form.findViewById(R.id.regionStart)).setSelection(SARATOV - 1);
        ((Spinner) form.findViewById(R.id.paymentType)).setSelection(1);
        // Region position SARATOV - 1 = 64 comes back in the details as 'Саратовская область', and
        // payment position 1 as 'Наличные'.
        type(form, R.id.countCar, "3");
        type(form, R.id.startCity, "Энгельс");
        type(form, R.id.mass, "20");
        type(form, R.id.volume, "82");
        type(form, R.id.sum, "1500");
        type(form, R.id.sumType, "руб/рейс");
        type(form, R.id.otherInfo, "Тент");
        // Idles the looper so the spinner selections are applied before the commit.
        waitUntil(() -> true);
        form.findViewById(R.id.btn_commit).performClick();
        waitUntil(() -> text(form, R.id.textViewerror).equals("Транспорт добавлен успешно и ожидает модерации!"));
        // On success the commit button becomes 'Закрыть', and another tap opens the cars list.
        assertEquals("Закрыть", text(form, R.id.btn_commit));
        form.findViewById(R.id.btn_commit).performClick();
        assertEquals(CarsActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        long id = new CarService(ctx).getCars(true, owner, new ArrayList<Car>(), false, 1, false, 0, false).get(0).getId();
        CarsShowActivity a = details(id);
        assertEquals("Саратовская область", text(a, R.id.startPosition));
        assertEquals("3 ед.", text(a, R.id.countCar));
        // Mass and volume show as decimals with units; the price keeps the typed unit text.
        assertEquals("20.0 т", text(a, R.id.mass));
        assertEquals("82.0 м3", text(a, R.id.volume));
        assertEquals("1500 руб/рейс", text(a, R.id.price));
        assertEquals("Форма оплаты: Наличные", text(a, R.id.priceType));
        assertEquals("Тент", text(a, R.id.typeOtheInfo));

        // edit: the form comes filled, the changed mass reaches the details
        a.findViewById(R.id.btnEdit).performClick();
        // Edit starts CarsAddActivity with the car; the wait is for the form to be filled from it.
        CarsAddActivity edit = Robolectric.buildActivity(CarsAddActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        waitUntil(() -> text(edit, R.id.countCar).equals("3"));
        assertEquals("Изменить транспорт", text(edit, R.id.btn_commit));
        assertEquals("Саратовская область", ((Spinner) edit.findViewById(R.id.regionStart)).getSelectedItem().toString());
        assertEquals("Наличные", ((Spinner) edit.findViewById(R.id.paymentType)).getSelectedItem().toString());
        type(edit, R.id.mass, "25");
        waitUntil(() -> true);
        // Only mass changed; the details show 25.0 т and the same price.
        edit.findViewById(R.id.btn_commit).performClick();
        waitUntil(() -> text(edit, R.id.textViewerror).equals("Транспорт изменен успешно и ожидает модерации!"));
        CarsShowActivity again = details(id);
        assertEquals("25.0 т", text(again, R.id.mass));
        assertEquals("1500 руб/рейс", text(again, R.id.price));
    }

    @Test
    public void carFormNamesMissingFieldsAndServerRefusal() {
        signInAlone(2);
        CarsAddActivity form = Robolectric.buildActivity(CarsAddActivity.class, new Intent(ctx, CarsAddActivity.class)).setup().get();
        waitUntil(() -> true);
        // With every field empty, the form shows its errors.
        form.findViewById(R.id.btn_commit).performClick();
        assertEquals("Не заполнены обязательные поля!", text(form, R.id.textViewerror));
        assertEquals("Кол-во машин обязательно!", error(form, R.id.countCar));
        // Spinner errors sit on the selected item's view.
        assertEquals("Регион загрузки обязателен!",
                ((TextView) ((Spinner) form.findViewById(R.id.regionStart)).getChildAt(0)).getError().toString());
        assertEquals("Тип оплаты обязателен!",
                ((TextView) ((Spinner) form.findViewById(R.id.paymentType)).getChildAt(0)).getError().toString());

        // a key the server no longer knows: its error after the form's own text
        AccountManager am = AccountManager.get(ctx);
        // The app's account type; the rejected token makes the next save fail.
        am.setAuthToken(am.getAccounts()[0], "com.ralnovan.elegion", "expired");
        CarsAddActivity again = Robolectric.buildActivity(CarsAddActivity.class, new Intent(ctx, CarsAddActivity.class)).setup().get();
        ((Spinner) again.findViewById(R.id.regionStart)).setSelection(SARATOV - 1);
        ((Spinner) again.findViewById(R.id.paymentType)).setSelection(1);
        type(again, R.id.countCar, "3");
        waitUntil(() -> true);
        again.findViewById(R.id.btn_commit).performClick();
        // The form's own 'Транспорт не добавлен!' joined directly to the server's message.
        waitUntil(() -> text(again, R.id.textViewerror).equals("Транспорт не добавлен!Неверный ключ доступа"));
    }
}
