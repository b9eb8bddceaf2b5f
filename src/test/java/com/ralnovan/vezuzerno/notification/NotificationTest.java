package com.ralnovan.vezuzerno.notification;

import static com.ralnovan.vezuzerno.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovan.vezuzerno.MainActivity;
import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.TestSupport;
import com.ralnovan.vezuzerno.activity.PrivateRoomActivity;
import com.ralnovan.vezuzerno.api.LoginLoader;
import com.ralnovan.vezuzerno.cars.Car;
import com.ralnovan.vezuzerno.cars.CarService;
import com.ralnovan.vezuzerno.cars.CarsShowActivity;
import com.ralnovan.vezuzerno.drawer.Holder;
import com.ralnovan.vezuzerno.drawer.ReferenceData;
import com.ralnovan.vezuzerno.goods.Goods;
import com.ralnovan.vezuzerno.goods.GoodsActivity;
import com.ralnovan.vezuzerno.goods.GoodsApi;
import com.ralnovan.vezuzerno.goods.GoodsShowActivity;
import com.ralnovan.vezuzerno.service.NotificationItem;
import com.ralnovan.vezuzerno.service.NotificationService;
import com.ralnovan.vezuzerno.service.SendNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The unread badge, the paged list, reading one, the background poll, system notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String BID = "com.zernovoz.zernovoz.BID";

    private Application app;
    private String ownerKey;

    @Before
    public void signInOwner() {
        app = (Application) TestSupport.context();
        ownerKey = TestSupport.signIn(1);
    }

    // Requests on my goods give unread notifications; the main screen and the profile count them
    @Test
    public void unreadBadgeOnMainScreenAndProfile() throws Exception {
        String other = otherUser();
        request(other, addGoods(ownerKey, "Пшеница", region(1)));
        request(other, addGoods(ownerKey, "Ячмень", region(1)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("2", badge(main));
        main.findViewById(R.id.privateroom).performClick();
        Activity room = Robolectric.buildActivity(PrivateRoomActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("2", badge(room));
    }

    // 21 notifications come as page 1 (20 rows) and, scrolled to the end, page 2 (1 row), no repeats
    @Test
    public void notificationsListIsPagedWithoutRepeats() throws Exception {
        String other = otherUser();
        long last = 0;
        for (int i = 1; i <= 21; i++) {
            last = addGoods(ownerKey, "Груз " + i, region(1));
            request(other, last);
        }
        Activity room = Robolectric.buildActivity(PrivateRoomActivity.class).setup().get();
        // another scroll callback before page 1 arrives, and a refresh while page 2 loads, add no rows
        ListView rows = TestSupport.pagesOneAtATime(TestSupport.holdTasks(), openList(room));
        TestSupport.waitUntil(() -> rows.getCount() == 20);
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Новая заявка на груз № " + last, text(first, R.id.notification_name));
        assertTrue(text(first, R.id.notification_text).endsWith("Готов везти"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.isnew).getVisibility());

        rows.setSelection(19);
        TestSupport.waitUntil(() -> rows.getCount() == 21);
        // the count is reached: scrolling to the end loads nothing more
        rows.setSelection(20);
        TestSupport.waitUntil(() -> true);
        assertEquals(View.VISIBLE, rows.getVisibility());
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < rows.getCount(); i++) {
            ids.add(rows.getAdapter().getItemId(i));
        }
        assertEquals(21, ids.size());
    }

    // Open a row, its text shows, the server marks it read; back, the row and the badge follow
    @Test
    public void readingNotificationMarksItRead() throws Exception {
        long goods = addGoods(ownerKey, "Овёс", region(1));
        request(otherUser(), goods);
        Activity room = Robolectric.buildActivity(PrivateRoomActivity.class).setup().get();
        assertEquals("1", badge(room));
        Activity list = openList(room);
        ListView rows = (ListView) list.findViewById(R.id.listViews);
        TestSupport.waitUntil(() -> rows.getCount() == 1);

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        Intent open = shadowOf(list).getNextStartedActivity();
        Activity show = Robolectric.buildActivity(NotificationShowActivity.class, open).setup().get();
        TextView text = (TextView) show.findViewById(R.id.text);
        TestSupport.waitUntil(() -> text.getText().toString().endsWith("Готов везти"));
        assertEquals("Новая заявка на груз № " + goods, ((TextView) show.findViewById(R.id.name)).getText().toString());
        TestSupport.waitUntil(() -> isRead(open.getLongExtra(BID, 0)));

        show.onBackPressed();
        shadowOf(list).receiveResult(open, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
        TestSupport.waitUntil(() -> rows.getAdapter().getView(0, null, rows).findViewById(R.id.isnew).getVisibility() == View.GONE);
        shadowOf(room).receiveResult(new Intent(room, NotificationsActivity.class), Activity.RESULT_OK, null);
        TestSupport.waitUntil(() -> room.findViewById(R.id.countNewNotification).getVisibility() == View.GONE);
    }

    // The poll hands new goods and cars of the chosen regions and new notifications to the sender
    @Test
    public void backgroundPollHandsNewItemsToSender() throws Exception {
        String other = otherUser();
        long mine = addGoods(ownerKey, "Кукуруза", region(1));
        new CarService(app).addCar(car(other, region(1)));
        // the goods and cars lists were opened once: the largest ids seen are stored
        new GoodsApi(app).loadGoods(false, ownerKey, new ArrayList<>(), false, 1, false, 0, 0, false, 0);
        new CarService(app).getCars(false, ownerKey, new ArrayList<>(), false, 1, false, 0, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("goodsNotification", true).putString("goodsRegion", "" + region(2))
                .putBoolean("carNotification", true).putString("carsRegion", "" + region(3)).apply();
        new GoodsApi(app).addGoods(goods(other, "Соя", region(2)));
        new GoodsApi(app).addGoods(goods(other, "Рапс", region(3)));
        new CarService(app).addCar(car(other, region(3)));
        request(other, mine);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
        long now = SystemClock.elapsedRealtime();
        Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // three minutes on; the poll's threads may move Robolectric's clock meanwhile
        assertEquals(180000.0, alarm.getTriggerAtMs() - now, SystemClock.elapsedRealtime() - now);
        assertEquals(NotificationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        Map<Integer, String> sent = new HashMap<>();
        TestSupport.waitUntil(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null) {
                assertEquals(SendNotificationService.class.getName(), i.getComponent().getClassName());
                StringBuilder texts = new StringBuilder();
                for (Object item : (ArrayList<?>) i.getSerializableExtra("NOTIFICATION_LIST")) {
                    texts.append(((NotificationItem) item).text).append('|');
                }
                sent.put(i.getIntExtra("TYPE_ALARM", 0), texts.toString());
            }
            return sent.size() == 3;
        });
        assertTrue(sent.get(2).contains("Соя.1000 руб|"));
        assertFalse(sent.get(2).contains("Рапс"));
        assertTrue(sent.get(1).contains("Кол-во авто:1. Масса:20.0т.2000 руб|"));
        assertTrue(sent.get(3).startsWith("Новая заявка на груз № " + mine + "."));
        // delivered notifications are not new any more
        ArrayList<Notification> fresh = new ArrayList<>();
        new NotificationApi(app).fetchNotifications(true, ownerKey, fresh, 0, new Holder<Integer>(), false, false);
        assertEquals(0, fresh.size());
    }

    // An alarm broadcast's items are posted with their texts; a tap opens the car, the goods, the notification
    @Test
    public void systemNotificationsPostedAndTapOpenScreen() throws Exception {
        request(otherUser(), addGoods(ownerKey, "Просо", region(1)));
        ArrayList<Notification> mine = new ArrayList<>();
        new NotificationApi(app).fetchNotifications(false, ownerKey, mine, 1, new Holder<Integer>(), false, false);
        long noticeId = mine.get(0).getId();

        android.app.Notification n = TestSupport.postNotice(1, new NotificationItem("Кол-во авто:1.2000 руб", 71));
        assertEquals("Появился новый транспорт", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Кол-во авто:1.2000 руб", n.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals("Нажмите на уведомление, чтобы открыть транспорт", n.extras.getString(android.app.Notification.EXTRA_SUB_TEXT));
        tap(n, CarsShowActivity.class, 71);
        n = TestSupport.postNotice(2, new NotificationItem("Гречиха.1000 руб", 72));
        assertEquals("Появился новый груз", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Нажмите на уведомление, чтобы открыть груз", n.extras.getString(android.app.Notification.EXTRA_SUB_TEXT));
        tap(n, GoodsShowActivity.class, 72);
        n = TestSupport.postNotice(3, new NotificationItem("Новая заявка", noticeId));
        assertEquals("Уведомление", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Нажмите на уведомление, чтобы прочитать подробнее", n.extras.getString(android.app.Notification.EXTRA_SUB_TEXT));
        Activity show = Robolectric.buildActivity(NotificationShowActivity.class, tap(n, NotificationShowActivity.class, noticeId)).setup().get();
        TestSupport.waitUntil(() -> ((TextView) show.findViewById(R.id.text)).getText().toString().endsWith("Готов везти"));
        // opened from the shade, Back goes to the goods list
        show.onBackPressed();
        assertEquals(GoodsActivity.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());

        // a type the helper does not know posts nothing
        int posted = shadowOf(notificationManager()).getAllNotifications().size();
        assertNull(TestSupport.postNotice(4, new NotificationItem("?", 73)));
        assertEquals(posted, shadowOf(notificationManager()).getAllNotifications().size());
    }

    // When the sender cannot be started, the poll leaves the notification new for the next run
    @Test
    public void pollThatCannotStartSenderKeepsNotificationNew() throws Exception {
        request(otherUser(), addGoods(ownerKey, "Горох", region(1)));
        NoSender poll = Robolectric.buildService(NoSender.class).create().get();
        poll.onStartCommand(new Intent(app, NoSender.class), 0, 1);
        TestSupport.waitUntil(() -> poll.refused);
        ArrayList<Notification> fresh = new ArrayList<>();
        new NotificationApi(app).fetchNotifications(true, ownerKey, fresh, 0, new Holder<Integer>(), false, false);
        assertEquals(1, fresh.size());
    }

    /** The poll under background start limits: starting the sender fails. */
    public static class NoSender extends NotificationService {
        volatile boolean refused;

        @Override
        public ComponentName startService(Intent service) {
            refused = true;
            throw new IllegalStateException("Not allowed to start service");
        }
    }

    // An item the server gave no read flag is drawn as new and can be reported sent
    @Test
    public void notificationWithoutReadFlagIsDrawnAndReported() throws Exception {
        request(otherUser(), addGoods(ownerKey, "Лён", region(1)));
        ArrayList<Notification> mine = new ArrayList<>();
        new NotificationApi(app).fetchNotifications(true, ownerKey, mine, 0, new Holder<Integer>(), false, false);
        Notification n = mine.get(0);
        n.setShown((Boolean) null);
        View row = new NotificationAdapter(app, mine).getView(0, null, new ListView(app));
        assertEquals(View.VISIBLE, row.findViewById(R.id.isnew).getVisibility());
        assertEquals("", new NotificationApi(app).reportSent(n, ownerKey));
    }

    /** Taps the notification and returns the Intent of the screen it opens. */
    private Intent tap(android.app.Notification n, Class<?> screen, long id) throws Exception {
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getLongExtra(BID, 0));
        assertEquals(1, opened.getIntExtra("com.zernovoz.zernovoz.ISFROMNOTIFICATION", 0));
        return opened;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The counter on a screen once its count has arrived. */
    private static String badge(Activity a) {
        TextView badge = (TextView) a.findViewById(R.id.countNewNotification);
        TestSupport.waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        return badge.getText().toString();
    }

    /** Clicks the profile's notifications link and opens the list it starts. */
    private static Activity openList(Activity room) {
        room.findViewById(R.id.notifications).performClick();
        Intent next = shadowOf(room).getNextStartedActivity();
        return Robolectric.buildActivity(NotificationsActivity.class, next).setup().visible().get();
    }

    private static int region(int index) {
        return ReferenceData.getRegions().get(index).getId();
    }

    private boolean isRead(long id) {
        Notification n = new Notification();
        try {
            new NotificationApi(app).fetchNotificationById(id, n, ownerKey);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return n.isShown();
    }

    /** A second user, not on this device; returns its key. */
    private String otherUser() {
        return LoginLoader.login(app, TestSupport.register("secret", 2), "secret");
    }

    private static Goods goods(String key, String name, int region) {
        Goods g = new Goods();
        g.apiKey = key;
        g.name = name;
        g.startRegionId = region;
        g.price = "1000";
        return g;
    }

    private static Car car(String key, int region) {
        Car c = new Car();
        c.apiKey = key;
        c.startRegionId = region;
        c.carCount = "1";
        c.weight = 20;
        c.price = "2000";
        return c;
    }

    /** Adds goods for the user with this key and returns its id (the newest in the user's list). */
    private long addGoods(String key, String name, int region) throws Exception {
        GoodsApi api = new GoodsApi(app);
        assertEquals("", api.addGoods(goods(key, name, region)));
        long id = 0;
        for (Goods g : api.loadGoods(true, key, new ArrayList<>(), false, 1, false, 0, 0, false, 0)) {
            id = Math.max(id, g.getGoodsId());
        }
        return id;
    }

    /** The user with this key requests the goods: its owner gets a notification. */
    private void request(String key, long goodsId) throws Exception {
        assertEquals("", TestSupport.requestGoods(key, goodsId, "Готов везти"));
    }
}
