/*
 * Robolectric tests for the cargo listings: the list with paging, filter and row markers, the map,
 * the details screen, requests, delete, and the add and edit form. Listings are seeded through
 * GoodsApi by publish() under keys from TestSupport.signIn, and read back through mine(), which
 * returns the key's own listings newest first. Screens are built from Intents, either hand-made by
 * details() or taken from the screen that sent them through next(). The tests then wait on the
 * activities' flags with TestSupport.waitUntil. Address lookups go through the TestSupport.Places
 * shadow, whose FED map gives the coordinates for a "region, city" text.
 */
package com.ralnovan.vezuzerno.goods;

import static com.ralnovan.vezuzerno.TestSupport.error;
import static com.ralnovan.vezuzerno.TestSupport.marker;
import static com.ralnovan.vezuzerno.TestSupport.text;
import static com.ralnovan.vezuzerno.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.TestSupport;
import com.ralnovan.vezuzerno.activity.LoginActivity;
import com.ralnovan.vezuzerno.cars.Car;
import com.ralnovan.vezuzerno.cars.CarService;
import com.ralnovan.vezuzerno.cars.CarsActivity;
import com.ralnovan.vezuzerno.drawer.DateValidator;
import com.ralnovan.vezuzerno.drawer.ReferenceData;
import com.ralnovan.vezuzerno.filter.FilterView;
import com.ralnovan.vezuzerno.listing.RequestItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Goods, run from the app's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.Places.class)
public class GoodsTest {

    /**
     * Shared by the helpers to seed listings and read them back outside the screens.
     */
    private final Context ctx = TestSupport.context();
    private final GoodsApi api = new GoodsApi(ctx);

    // ---- tests ----

    @Test
    public void goodsListLoadsPagesRefreshesAndMarksRows() throws Exception {
        String owner = TestSupport.signIn(1);
        // Twenty filler listings from user 1 fill a page, so the rows checked below must be among
        // the newest to appear.
        for (int i = 0; i < 20; i++) {
            publish(owner, "Щебень", 9, 12, "Камышин");
        }
        long requested = publish(owner, "Пшеница", 9, 12, "Камышин");
        // An empty start city, to check the placeholder shown in the row.
        long viewed = publish(owner, "Ячмень", 9, 12, "");
        TestSupport.signOut();
        String me = TestSupport.signIn(2);
        long mine = publish(me, "Кукуруза", 65, 12, "Энгельс");
        TestSupport.requestGoods(me, requested, "");
        // Loading the listing as user 2 counts as a view, which the row then shows as viewed with
        // count 1.
        api.loadGoodById(viewed, new Goods(), me);

        GoodsActivity a = open(GoodsActivity.class, null);
        waitLoaded(a);
        // 23 listings were published, but only the first page of 20 is loaded.
        assertEquals(20, a.goods.size());
        View row = row(a, mine);
        assertEquals(View.VISIBLE, row.findViewById(R.id.isMyItem).getVisibility());
        assertEquals("Саратовская область", text(row, R.id.startPosition));
        assertEquals("Энгельс", text(row, R.id.startPositionCity));
        // The price per km is derived: 30000 rub over 600 km gives 50 р/км.
        assertEquals("600 км", text(row, R.id.length));
        assertEquals("(50 р/км)", text(row, R.id.lengthByKm));
        assertEquals("Кукуруза", text(row, R.id.typeGoods));
        assertEquals("30000 руб", text(row, R.id.price));
        // Another user's listing that user 2 requested shows the request marker and not the
        // own-item marker.
        row = row(a, requested);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_isAddRequest).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.isMyItem).getVisibility());
        assertEquals("1", text(row, R.id.countRequest));
        row = row(a, viewed);
        assertEquals(View.VISIBLE, row.findViewById(R.id.isshowed).getVisibility());
        // An empty city is shown as this placeholder.
        assertEquals("- - Не указано - -", text(row, R.id.startPositionCity));
        assertEquals("1", text(row, R.id.countShow));

        // scrolling to the end brings the next page
        a.listView.setSelection(a.goods.size() - 1);
        TestSupport.waitUntil(() -> a.goods.size() > 20);
        // The loop repeats the wait if loading is set again after the first wait returns, so no
        // page is still in flight when the refresh starts.
        do {
            TestSupport.waitUntil(() -> !a.loading);
        } while (a.loading);

        // a refresh starts again from page 1 and shows what was published meanwhile
        long fresh = publish(me, "Горох", 65, 12, "Энгельс");
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        // After the refresh the list holds a single page of 20 again, with the new listing first.
        TestSupport.waitUntil(() -> !a.loading && a.goods.size() == 20);
        assertEquals(fresh, (long) a.goods.get(0).getGoodsId());

        // a row tap opens its details
        a.listView.performItemClick(a.listView.getChildAt(0), 0, a.adapter.getItemId(0));
        // The details screen gets the listing id under this extra key.
        assertEquals(fresh, next(a).getLongExtra("com.zernovoz.zernovoz.BID", 0));
    }

    @Test
    public void filterNarrowsGoodsAndCarsByRegion() throws Exception {
        String key = TestSupport.signIn(2);
        // Same start region for both; only the end region differs, so the end filter must drop
        // "other".
        long hit = publish(key, "Овёс", 30, 79, "Елец");
        long other = publish(key, "Рожь", 30, 12, "Елец");
        GoodsActivity a = open(GoodsActivity.class, null);
        waitLoaded(a);
        FilterView f = openFilter(a);
        pickRegion(f, R.id.regionStart, 30);
        pickRegion(f, R.id.regionEnd, 79);
        f.findViewById(R.id.btn_commit).performClick();
        waitLoaded(a);
        // The toolbar subtitle marks an active filter.
        assertEquals("Наложен фильтр", text(a.findViewById(R.id.toolbar), R.id.toolbar_title_sub));
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_title_sub).getVisibility());
        assertTrue(ids(a.goods).contains(hit));
        assertFalse(ids(a.goods).contains(other));
        // Every listing left must match both chosen regions, not only the seeded one.
        for (Goods g : a.goods) {
            assertEquals("Липецкая область", g.getStartRegion());
            assertEquals("Челябинская область", g.getEndRegion());
        }

        // only listings with my request: none
        f = openFilter(a);
        // "Only my requests": user 2 requested nothing here, so the list comes back empty and the
        // empty label shows.
        f.findViewById(R.id.isMyRequest).performClick();
        f.findViewById(R.id.btn_commit).performClick();
        waitLoaded(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyLabel).getVisibility());

        // reset: the whole list again and no subtitle
        openFilter(a).findViewById(R.id.btnDrop).performClick();
        waitLoaded(a);
        assertEquals(View.GONE, a.findViewById(R.id.toolbar_title_sub).getVisibility());
        assertTrue(ids(a.goods).contains(other));

        // cars: the start region only, the end region is hidden
        Car car = new Car();
        car.apiKey = key;
        car.startRegionId = 31;
        car.endRegionId = 12;
        // addCar returns the empty string on success.
        assertEquals("", new CarService(ctx).addCar(car));
        CarsActivity c = open(CarsActivity.class, null);
        ListView cars = (ListView) c.findViewById(R.id.listViews);
        // The cars screen has its own flags; both must clear before the filter opens.
        TestSupport.waitUntil(() -> !c.forceReload && !c.loading);
        f = openFilter(c);
        // The cars filter hides the end region layout.
        assertEquals(View.GONE, f.findViewById(R.id.RegionEndLayout).getVisibility());
        pickRegion(f, R.id.regionStart, 31);
        f.findViewById(R.id.btn_commit).performClick();
        TestSupport.waitUntil(() -> !c.loading);
        assertEquals("Наложен фильтр", text(c.findViewById(R.id.toolbar), R.id.toolbar_title_sub));
        assertTrue(cars.getAdapter().getCount() > 0);
        // Every car left must start in the chosen region.
        for (int i = 0; i < cars.getAdapter().getCount(); i++) {
            assertEquals("Магаданская область", ((Car) cars.getAdapter().getItem(i)).getStartPosition());
        }
    }

    @Test
    public void goodsMapShowsMarkersPreviewAndStoresCoordinates() throws Exception {
        String key = TestSupport.signIn(1);
        long first = publish(key, "Соя", 43, 77, "Уссурийск");
        long second = publish(key, "Рис", 43, 77, "Уссурийск");
        // Only this address resolves in the lookup shadow, so both listings resolve to the same
        // point.
        TestSupport.Places.FED.put("Приморский край, Уссурийск", new LatLng(43.8, 131.9));
        GoodsActivity list = open(GoodsActivity.class, null);
        shadowOf(list).clickMenuItem(R.id.action_mapGoods);
        GoodsMapActivity m = open(GoodsMapActivity.class, next(list));
        // The toast appears once the map has placed its listings, which makes it the signal to
        // wait for.
        TestSupport.waitUntil(() -> "Данные выводятся за последнюю неделю!".equals(ShadowToast.getTextOfLatestToast()));

        // the first listing at the place found, the second at the same place moved by 0.1
        Marker marker = marker(m.googleMap.getMarkers(), 43.8, 131.9);
        assertNotNull(marker(m.googleMap.getMarkers(), 43.9, 132.0));
        // The marker's icon has hue 90.
        assertEquals(90f, marker.getIcon().getHue(), 0);
        // the coordinates were stored with the listings
        assertEquals(43.9, find(mine(key), first).latitude, 1e-9);
        assertEquals(131.9, find(mine(key), second).longitude, 1e-9);

        // The click opens the preview dialog, whose view exists only after it is shown.
        m.googleMap.clickMarker(marker);
        TestSupport.waitUntil(() -> m.previewDialog.getView() != null);
        View v = m.previewDialog.getView();
        assertEquals("Рис", text(v, R.id.nameGoods));
        assertEquals(second + "", text(v, R.id.number));
        // The preview's request button opens the details screen for the previewed listing.
        v.findViewById(R.id.btnSendRequest).performClick();
        Intent details = next(m);
        assertEquals(GoodsShowActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(second, details.getLongExtra("com.zernovoz.zernovoz.BID", 0));
    }

    @Test
    public void detailsShowTheListingAndItsRoute() throws Exception {
        String owner = TestSupport.signIn(1);
        long id = publish(owner, "Подсолнечник", 9, 65, "Камышин");
        // Start address of the listing.
        TestSupport.Places.FED.put("Волгоградская область, Камышин", new LatLng(50.08, 45.40));
        // End address, from publish()'s end city "Центр".
        TestSupport.Places.FED.put("Саратовская область, Центр", new LatLng(51.53, 46.03));
        TestSupport.signOut();
        TestSupport.signIn(2);
        GoodsShowActivity s = open(GoodsShowActivity.class, details(id));
        // The route polyline is drawn last, after both addresses resolve, so once it exists the
        // fields and markers are set too.
        TestSupport.waitUntil(() -> !s.map.getPolylines().isEmpty());

        assertEquals("Подсолнечник", text(s, R.id.nameGoods));
        assertEquals("# " + id, text(s, R.id.toolbar_title_sub));
        assertEquals("Камышин", text(s, R.id.startPositionCity));
        assertEquals("Саратовская область", text(s, R.id.endPosition));
        assertEquals("20 т", text(s, R.id.mass));
        // A signed-in user who is not the owner sees the phone number.
        assertTrue(text(s, R.id.phone).startsWith("+7 (9"));
        // The edit button stays hidden for a user who is not the owner.
        assertEquals(View.GONE, s.findViewById(R.id.btnEdit).getVisibility());

        List<Marker> markers = s.map.getMarkers();
        assertEquals("Начало маршрута", marker(markers, 50.08, 45.40).getTitle());
        assertEquals("Конец маршрута", marker(markers, 51.53, 46.03).getTitle());
        Polyline route = s.map.getPolylines().get(0);
        // The route starts at the start marker and ends at the end marker.
        assertEquals(50.08, route.getPoints().get(0).latitude, 1e-5);
        assertEquals(46.03, route.getPoints().get(route.getPoints().size() - 1).longitude, 1e-5);
        // The regex accepts a whole distance from 100 to 199 km.
        assertTrue(text(s, R.id.distance).matches("1\\d\\d км"));
    }

    @Test
    public void ownerSeesTheRequests() throws Exception {
        // Signed in only to get the carrier's key, then signed out so the owner is the current
        // user.
        String carrier = TestSupport.signIn(2);
        TestSupport.signOut();
        String owner = TestSupport.signIn(1);
        long id = publish(owner, "Кирпич", 35, 12, "Дзержинск");
        TestSupport.requestGoods(carrier, id, "Заберу завтра");

        GoodsShowActivity s = open(GoodsShowActivity.class, details(id));
        ListView requests = (ListView) s.findViewById(R.id.listViews);
        TestSupport.waitUntil(() -> requests.getAdapter() != null);
        // The owner sees the request list but not the request count or the request button.
        assertEquals(View.VISIBLE, requests.getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.requestL).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.ll_coutRequest).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.btn_addRequest).getVisibility());
        assertEquals(1, requests.getAdapter().getCount());
        View row = requests.getAdapter().getView(0, null, requests);
        assertEquals("ООО Тест Иван", text(row, R.id.name));
        assertEquals("Заберу завтра", text(row, R.id.comment));
        assertTrue(text(row, R.id.phone).startsWith("+7 (9"));
        // The request was made today, so both date fields show today in their formats.
        assertEquals(ReferenceData.dateFormat.format(new Date()), text(row, R.id.date));
        assertEquals(DateValidator.formatDay(Calendar.getInstance()), text(row, R.id.dateDay));
    }

    @Test
    public void leaveRequestRaisesCountAndTurnsButtonToCancel() throws Exception {
        String owner = TestSupport.signIn(1);
        long id = publish(owner, "Цемент", 62, 25, "Шахты");
        TestSupport.signOut();
        TestSupport.signIn(2);
        // Opened before the request is sent, so it still shows the "leave a request" state.
        GoodsShowActivity stale = open(GoodsShowActivity.class, details(id));
        GoodsShowActivity s = open(GoodsShowActivity.class, details(id));
        sendRequest(s, "Нужен борт");
        // After sending, the button flips to cancel and the count rises to 1.
        TestSupport.waitUntil(() -> "Удалить заявку".equals(text(s, R.id.btn_addRequest)));
        assertEquals("1", text(s, R.id.coutRequest));
        ArrayList<RequestItem> got = new ArrayList<>();
        // Requests are read with the owner's key, which lists them.
        api.loadRequests(id, owner, got);
        assertEquals("Нужен борт", got.get(0).getComment());

        // a second request from a screen opened before: the server's refusal in a toast
        sendRequest(stale, "");
        TestSupport.waitUntil(() -> "Вы уже оставили заявку".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cancelMyRequest() throws Exception {
        String owner = TestSupport.signIn(1);
        long id = publish(owner, "Лес", 23, 36, "Киров");
        TestSupport.signOut();
        String me = TestSupport.signIn(2);
        // The request exists before either screen opens, so both start in the cancel state.
        TestSupport.requestGoods(me, id, "");
        GoodsShowActivity stale = open(GoodsShowActivity.class, details(id));
        GoodsShowActivity s = open(GoodsShowActivity.class, details(id));
        TestSupport.waitUntil(() -> "Удалить заявку".equals(text(s, R.id.btn_addRequest))
                && "Удалить заявку".equals(text(stale, R.id.btn_addRequest)));
        assertEquals("1", text(s, R.id.coutRequest));
        s.findViewById(R.id.btn_addRequest).performClick();
        TestSupport.waitUntil(() -> "Оставить заявку".equals(text(s, R.id.btn_addRequest)));
        // Cancelling sets the count back to 0 and the button back to "Оставить заявку".
        assertEquals("0", text(s, R.id.coutRequest));
        ArrayList<RequestItem> left = new ArrayList<>();
        api.loadRequests(id, owner, left);
        assertTrue(left.isEmpty());

        // cancelling again from a screen opened before: the server's error in a toast
        stale.findViewById(R.id.btn_addRequest).performClick();
        TestSupport.waitUntil(() -> "Заявка не найдена".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ownerDeletesTheListing() throws Exception {
        String owner = TestSupport.signIn(1);
        long id = publish(owner, "Песок", 64, 73, "Сызрань");
        GoodsShowActivity s = open(GoodsShowActivity.class, details(id));
        // The delete button appears only once the details have loaded for the owner.
        TestSupport.waitUntil(() -> s.findViewById(R.id.btnDelete).getVisibility() == View.VISIBLE);

        // "Нет" leaves it published
        s.findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Снятии с публикации груза", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Вы действительно хотите снять с публикации груз?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button closes the dialog without withdrawing the listing, so no screen is
        // started.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitUntil(() -> true);
        assertNull(shadowOf(s).getNextStartedActivity());

        s.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array, because a lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        TestSupport.waitUntil(() -> (next[0] = shadowOf(s).getNextStartedActivity()) != null);
        assertEquals(GoodsActivity.class.getName(), next[0].getComponent().getClassName());
        // The withdrawn listing remains in the owner's listings, but hasPromo() now reports false.
        assertFalse(find(mine(owner), id).hasPromo());
    }

    @Test
    public void addThenEditAListing() throws Exception {
        String key = TestSupport.signIn(1);
        GoodsAddActivity add = open(GoodsAddActivity.class, new Intent(ctx, GoodsAddActivity.class));
        type(add, R.id.name, "Гречка");
        type(add, R.id.mass, "25");
        type(add, R.id.startCity, "Бийск");
        type(add, R.id.sum, "70000");
        // The Activity overload searches the content root for the spinner.
        pickRegion(add, R.id.regionStart, 2);
        pickRegion(add, R.id.regionEnd, 73);
        ((Spinner) add.findViewById(R.id.paymentType)).setSelection(1);
        // the start date from the picker, which closes on the tap; the end date typed through the mask
        add.findViewById(R.id.startDate).performClick();
        // The date picker is a fragment added under the tag "year_month", and it shows
        // asynchronously.
        TestSupport.waitUntil(() -> add.getFragmentManager().findFragmentByTag("year_month") != null);
        DialogFragment picker = (DialogFragment) add.getFragmentManager().findFragmentByTag("year_month");
        GridView days = (GridView) picker.getView().findViewById(R.id.calendar_grid);
        // Grid cell 20 holds a Date; that date is what the start date field must then show.
        Date day = (Date) days.getAdapter().getItem(20);
        days.performItemClick(days.getAdapter().getView(20, null, days), 20, 20);
        assertEquals(ReferenceData.dateFormat.format(day), text(add, R.id.startDate));
        TestSupport.waitUntil(() -> !picker.isAdded());
        // The eight digits pass through the mask, so "01122099" becomes "01.12.2099".
        type(add, R.id.endDate, "01122099");
        assertEquals("01.12.2099", text(add, R.id.endDate));
        add.findViewById(R.id.btn_commit).performClick();
        TestSupport.waitUntil(() -> "Груз добавлен успешно и ожидает модерации!".equals(text(add, R.id.textViewerror)));
        assertEquals("Закрыть", text(add, R.id.btn_commit));
        add.findViewById(R.id.btn_commit).performClick();
        assertEquals(GoodsActivity.class.getName(), next(add).getComponent().getClassName());

        // mine() lists newest first, so entry 0 is the listing just added.
        Goods sent = mine(key).get(0);
        assertEquals("Алтайский край", sent.getStartRegion());
        assertEquals("Тульская область", sent.getEndRegion());
        assertEquals("Наличные", sent.getPaymentForm());
        // Only the formatted day is compared, since the stored date may carry a time of day.
        assertEquals(ReferenceData.dateFormat.format(day), ReferenceData.dateFormat.format(sent.getFromDate()));

        // edit from the details screen: the form comes filled, the changes come back on the details
        GoodsShowActivity show = open(GoodsShowActivity.class, details(sent.getGoodsId()));
        TestSupport.waitUntil(() -> show.findViewById(R.id.btnEdit).getVisibility() == View.VISIBLE);
        show.findViewById(R.id.btnEdit).performClick();
        // the server answers before the form's first layout
        ActivityController<GoodsAddActivity> form = Robolectric.buildActivity(GoodsAddActivity.class, next(show)).create();
        TestSupport.waitUntil(() -> "Гречка".equals(text(form.get(), R.id.name)));
        GoodsAddActivity edit = form.start().postCreate(null).resume().visible().get();
        // In edit mode the commit button reads "Изменить груз", and the fields come back filled.
        assertEquals("Изменить груз", text(edit, R.id.btn_commit));
        assertEquals("01.12.2099", text(edit, R.id.endDate));
        assertEquals("Алтайский край", ((Spinner) edit.findViewById(R.id.regionStart)).getSelectedItem().toString());
        type(edit, R.id.name, "Гречка ядрица");
        type(edit, R.id.mass, "30");
        edit.findViewById(R.id.btn_commit).performClick();
        TestSupport.waitUntil(() -> "Груз изменен успешно и ожидает модерации!".equals(text(edit, R.id.textViewerror)));
        // A fresh details screen shows the saved changes; the start city, left as it was, remains
        // unchanged.
        GoodsShowActivity again = open(GoodsShowActivity.class, details(sent.getGoodsId()));
        TestSupport.waitUntil(() -> "Гречка ядрица".equals(text(again, R.id.nameGoods)));
        assertEquals("30 т", text(again, R.id.mass));
        assertEquals("Бийск", text(again, R.id.startPositionCity));
    }

    @Test
    public void addFormChecksItsFields() throws Exception {
        String key = TestSupport.signIn(1);
        GoodsAddActivity add = open(GoodsAddActivity.class, new Intent(ctx, GoodsAddActivity.class));
        add.findViewById(R.id.btn_commit).performClick();
        // An empty form marks every required field and sets the summary line.
        assertEquals("Не заполнены обязательные поля!", text(add, R.id.textViewerror));
        assertEquals("Дата загрузки обязательна!", error(add, R.id.startDate));
        assertEquals("Масса обязательна!", error(add, R.id.mass));
        assertEquals("Оплата обязательна!", error(add, R.id.sum));
        assertEquals("Наименование обязательно!", error(add, R.id.name));
        // A spinner's child 0 is the TextView of its selected item, which is where its error is
        // set.
        assertEquals("Регион загрузки обязателен!", ((TextView) ((Spinner) add.findViewById(R.id.regionStart)).getChildAt(0)).getError().toString());
        assertEquals("Регион разгрузки обязателен!", ((TextView) ((Spinner) add.findViewById(R.id.regionEnd)).getChildAt(0)).getError().toString());

        // dates that fit the mask but are no dates
        fill(add, "32132024");
        // February 31, 2025 fits the mask but is no date either.
        type(add, R.id.endDate, "31022025");
        add.findViewById(R.id.btn_commit).performClick();
        assertEquals("Некорректная дата загрузки!", error(add, R.id.startDate));
        assertEquals("Некорректная дата выгрузки!", error(add, R.id.endDate));
        assertEquals("Не заполнены обязательные поля!", text(add, R.id.textViewerror));
        TestSupport.waitUntil(() -> true);
        // A refused form sends nothing, so the key still has no listings.
        assertTrue(mine(key).isEmpty());

        // logged out, a filled form is reported as not added
        TestSupport.signOut();
        GoodsAddActivity out = open(GoodsAddActivity.class, new Intent(ctx, GoodsAddActivity.class));
        // A valid, far-future start date, so only the missing login can refuse the form.
        fill(out, "01122099");
        out.findViewById(R.id.btn_commit).performClick();
        // The text is set asynchronously, and the wait matches its start before the full text is
        // compared.
        TestSupport.waitUntil(() -> text(out, R.id.textViewerror).startsWith("Груз"));
        assertEquals("Груз не добавлен!Необходимо авторизоваться!", text(out, R.id.textViewerror));
    }

    @Test
    public void callThePhoneOrLogIn() throws Exception {
        String owner = TestSupport.signIn(1);
        long id = publish(owner, "Сено", 28, 11, "Курчатов");
        TestSupport.signOut();
        TestSupport.signIn(2);
        GoodsShowActivity s = open(GoodsShowActivity.class, details(id));
        // The phone number is filled in only after the details load.
        TestSupport.waitUntil(() -> text(s, R.id.phone).startsWith("+7"));
        shadowOf(s).clickMenuItem(R.id.action_phone_in_menu);
        Intent dial = next(s);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial Intent carries a tel: URI built from the shown number, and it only opens the
        // dialer without calling.
        assertEquals("tel:" + text(s, R.id.phone), dial.getData().toString());

        // logged out: the phone is hidden, no request button, and the call asks to log in
        TestSupport.signOut();
        GoodsShowActivity out = open(GoodsShowActivity.class, details(id));
        // Logged out, the phone field shows this notice in place of the number.
        TestSupport.waitUntil(() -> "Для просмотра телефона нужно зарегистрироваться!".equals(text(out, R.id.phone)));
        assertEquals(View.GONE, out.findViewById(R.id.btn_addRequest).getVisibility());
        shadowOf(out).clickMenuItem(R.id.action_phone_in_menu);
        // Logged out, the phone menu item opens the login screen instead of dialing.
        assertEquals(LoginActivity.class.getName(), next(out).getComponent().getClassName());
    }

    @Test
    public void goodsListRefreshDropsThePageInFlightAndRowsShowTheirOwnStatus() throws Exception {
        String owner = TestSupport.signIn(1);
        long newest = 0;
        // 41 listings make two full pages and one more, so page 2 can load while page 1 is shown;
        // the last one published is the newest.
        for (int i = 0; i < 41; i++) {
            newest = publish(owner, "Гравий", 9, 12, "Камышин");
        }
        GoodsActivity a = open(GoodsActivity.class, null);
        waitLoaded(a);
        // All pending work finishes, so the list holds just page 1 before the scroll.
        TestSupport.drainTasks();
        assertEquals(20, a.goods.size());

        // a refresh while the next page is still loading shows page 1 alone
        CountDownLatch hold = TestSupport.holdTasks();
        a.listView.setSelection(a.goods.size() - 1);
        TestSupport.waitUntil(() -> a.loading);
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        // The held load is let go only after the refresh; draining then must not let it append to
        // the refreshed page.
        hold.countDown();
        TestSupport.drainTasks();
        assertEquals(20, a.goods.size());
        assertEquals(newest, (long) a.goods.get(0).getGoodsId());

        // a recycled row of a withdrawn listing, reused for one not yet checked
        Goods withdrawn = new Goods();
        withdrawn.goodsId = 1L;
        // lotCount 1 gives the "Снято с публикации" status; the second listing has no lotCount.
        withdrawn.lotCount = 1L;
        Goods unchecked = new Goods();
        unchecked.goodsId = 2L;
        ArrayList<Goods> rows = new ArrayList<>();
        rows.add(withdrawn);
        rows.add(unchecked);
        GoodsListAdapter adapter = new GoodsListAdapter(a, rows);
        // A null convertView inflates a fresh row for the withdrawn listing.
        View row = adapter.getView(0, null, a.listView);
        assertEquals("Снято с публикации", text(row, R.id.moderation));
        // The withdrawn row's view is passed back as convertView; the reused row must show the
        // second listing's status, not keep the first's.
        row = adapter.getView(1, row, a.listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.moderation).getVisibility());
        assertEquals("На модерации", text(row, R.id.moderation));
    }

    @Test
    public void addressesLeaveOutMissingParts() {
        Goods g = new Goods();
        g.startCity = "Камышин";
        // With no start region, the start address is the city alone.
        assertEquals("Камышин", g.getStartAddress());
        // With neither end region nor end city, the end address is empty.
        assertEquals("", g.getEndAddress());
        g.endRegion = "Саратовская область";
        assertEquals("Саратовская область", g.getEndAddress());
    }

    @Test
    public void goodsMapPlacesWhatItFindsWhenALookupFailsOrTheMapComesLate() throws Exception {
        String key = TestSupport.signIn(1);
        long found = publish(key, "Лён", 9, 77, "Михайловка");
        // No FED entry exists for this address, so its lookup fails while the first listing still
        // gets placed.
        publish(key, "Лён", 9, 77, "Нигдеград");
        TestSupport.Places.FED.put("Волгоградская область, Михайловка", new LatLng(50.07, 43.24));
        // Only create() runs; the map is taken away before the listings arrive.
        ActivityController<GoodsMapActivity> c = Robolectric.buildActivity(GoodsMapActivity.class,
                new Intent(ctx, GoodsMapActivity.class)).create();
        GoodsMapActivity m = c.get();
        // the map is delivered only after the goods have loaded
        GoogleMap map = m.googleMap;
        // With googleMap null, the listings load without a map to draw on.
        m.googleMap = null;
        TestSupport.waitUntil(() -> "Данные выводятся за последнюю неделю!".equals(ShadowToast.getTextOfLatestToast()));
        // The map arrives late; onMapReady must still place what the lookup found.
        m.onMapReady(map);
        assertNotNull(marker(map.getMarkers(), 50.07, 43.24));
        assertEquals(50.07, find(mine(key), found).latitude, 1e-9);
    }

    @Test
    public void editFormThatFailsToLoadCannotBeSaved() throws Exception {
        TestSupport.signIn(1);
        // An id with no listing, so the edit form's load fails.
        GoodsAddActivity edit = open(GoodsAddActivity.class,
                new Intent(ctx, GoodsAddActivity.class).putExtra("com.zernovoz.zernovoz.BID", 999999L));
        TestSupport.waitUntil(() -> "Данные груза не получены!Груз не найден".equals(text(edit, R.id.textViewerror)));
        // After the failed load the commit button is disabled, so an empty edit cannot be sent.
        assertFalse(edit.findViewById(R.id.btn_commit).isEnabled());
    }

    // ---- helpers ----

    /** A listing sent through GoodsApi as the add form sends it (to the end city "Центр"); its id. */
    private long publish(String key, String name, int from, int to, String fromCity) throws Exception {
        Goods g = new Goods();
        g.apiKey = key;
        g.name = name;
        g.startRegionId = from;
        g.endRegionId = to;
        g.startCity = fromCity;
        g.endCity = "Центр";
        g.weight = "20";
        g.price = "30000";
        g.distanceKm = "600";
        // addGoods returns the empty string on success and an error text otherwise.
        assertEquals("", api.addGoods(g));
        // Entry 0 of the key's own listings, newest first, is taken as the id of the one just
        // added.
        return mine(key).get(0).getGoodsId();
    }

    /** The user's own listings, newest first. */
    private ArrayList<Goods> mine(String key) throws Exception {
        return api.loadGoods(true, key, new ArrayList<Goods>(), false, 1, false, 0, 0, false, 0);
    }

    private Intent details(long id) {
        // The same extra key the list and map screens put on the Intents they send.
        return new Intent(ctx, GoodsShowActivity.class).putExtra("com.zernovoz.zernovoz.BID", id);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // visible() lays the views out, which getChildAt and clicks on list rows need.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    private static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Unlike a bare lookup, this fails as an assertion when no screen was started.
        assertNotNull(i);
        return i;
    }

    private static void waitLoaded(GoodsActivity a) {
        // Both flags must clear: initialLoad while the first page is pending, loading for any
        // page.
        TestSupport.waitUntil(() -> !a.initialLoad && !a.loading);
    }

    private static View row(GoodsActivity a, long id) {
        for (int i = 0; i < a.goods.size(); i++) {
            if (a.goods.get(i).getGoodsId() == id) {
                // A null convertView inflates a fresh row for the listing's current position.
                return a.adapter.getView(i, null, a.listView);
            }
        }
        // Only listings on the loaded pages can be found.
        throw new AssertionError("no row " + id);
    }

    private static List<Long> ids(List<Goods> goods) {
        List<Long> ids = new ArrayList<>();
        for (Goods g : goods) {
            ids.add(g.getGoodsId());
        }
        return ids;
    }

    private static Goods find(List<Goods> goods, long id) {
        // indexOf returns -1 for a missing id, so get throws IndexOutOfBoundsException instead of
        // returning null.
        return goods.get(ids(goods).indexOf(id));
    }

    private static FilterView openFilter(Activity a) {
        // The click adds a FilterView to the container; the one just added is its last child.
        a.findViewById(R.id.filterMainToolbar).performClick();
        android.view.ViewGroup container = (android.view.ViewGroup) a.findViewById(R.id.container);
        TestSupport.waitUntil(() -> true);
        return (FilterView) container.getChildAt(container.getChildCount() - 1);
    }

    private static void pickRegion(View parent, int spinner, int regionId) {
        ((Spinner) parent.findViewById(spinner)).setSelection(DateValidator.indexOfId(regionId, ReferenceData.getRegions()));
        TestSupport.waitUntil(() -> true);
    }

    private static void pickRegion(Activity a, int spinner, int regionId) {
        // The activity's content root holds the spinners.
        pickRegion(a.findViewById(android.R.id.content), spinner, regionId);
    }

    /** Fills the add form's required fields, the start date typed through its mask. */
    private static void fill(GoodsAddActivity add, String startDate) {
        type(add, R.id.name, "Мел");
        type(add, R.id.mass, "5");
        type(add, R.id.sum, "1000");
        pickRegion(add, R.id.regionStart, 6);
        pickRegion(add, R.id.regionEnd, 7);
        // The start date goes last and is typed through its mask, so callers can pass an invalid
        // one.
        type(add, R.id.startDate, startDate);
    }

    /** Sends a request from the details screen once its requests are loaded. */
    private static void sendRequest(GoodsShowActivity s, String comment) {
        // The adapter is set once the requests have loaded; sending earlier could act on a screen
        // that has not loaded yet.
        TestSupport.waitUntil(() -> ((ListView) s.findViewById(R.id.listViews)).getAdapter() != null);
        TestSupport.leaveRequest(s, comment);
    }
}
