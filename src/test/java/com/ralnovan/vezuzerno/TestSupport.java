package com.ralnovan.vezuzerno;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import com.ralnovan.vezuzerno.account.ElegionAccount;
import com.ralnovan.vezuzerno.api.AccountApi;
import com.ralnovan.vezuzerno.api.LoginLoader;
import com.ralnovan.vezuzerno.goods.GoodsApi;
import com.ralnovan.vezuzerno.request.RequestData;
import com.ralnovan.vezuzerno.request.RequestDialog;
import com.ralnovan.vezuzerno.service.AlarmReceiver;
import com.ralnovan.vezuzerno.service.NotificationHelper;
import com.ralnovan.vezuzerno.service.NotificationItem;
import com.ralnovan.vezuzerno.service.SendNotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/** Shared by the tests: the backend stand-in, users made through the app's own API, waiting, view helpers. */
public final class TestSupport {
    private static final AtomicLong PHONES = new AtomicLong(System.nanoTime() % 100000000L);

    private TestSupport() {
    }

    public static Context context() {
        BackendServer.start();
        return RuntimeEnvironment.getApplication();
    }

    /** Sends the alarm broadcast; AlarmReceiver hands its extras to SendNotificationService, which posts. */
    public static Notification postNotice(int type, NotificationItem item) {
        Application app = (Application) context();
        ArrayList<NotificationItem> items = new ArrayList<>();
        items.add(item);
        Intent alarm = new Intent(app, AlarmReceiver.class);
        alarm.putExtra("TYPE_ALARM", type);
        alarm.putExtra("NOTIFICATION_LIST", items);
        shadowOf(app).clearStartedServices();
        // each test has a new Application: the process-wide helper would keep an earlier one's preferences
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        app.sendBroadcast(alarm);
        waitUntil(() -> true);
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(SendNotificationService.class.getName(), send.getComponent().getClassName());
        Robolectric.buildService(SendNotificationService.class, send).create().startCommand(0, 1);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) item.itemId);
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until every AsyncTask started before now has delivered its result (they run one after another). */
    public static void drainTasks() {
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        waitUntil(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Holds back the AsyncTasks started from now on until the returned gate is opened (count down). */
    public static CountDownLatch holdTasks() {
        CountDownLatch gate = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return null;
            }
        }.execute();
        return gate;
    }

    /**
     * On a paged list screen whose page 1 the gate holds back, another scroll callback starts no
     * second load; then page 2, held back too, is dropped by a refresh. Returns the list, with page 1.
     */
    public static ListView pagesOneAtATime(CountDownLatch held, Activity a) {
        ListView list = (ListView) a.findViewById(R.id.listViews);
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, 0, 0, 0);
        held.countDown();
        drainTasks();
        assertEquals(20, list.getAdapter().getCount());
        // the end of page 1 in view starts page 2
        held = holdTasks();
        scroll.onScroll(list, 1, 19, 20);
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        held.countDown();
        drainTasks();
        assertEquals(20, list.getAdapter().getCount());
        return list;
    }

    /** A phone number no other test has used, in the form the masked field gives. */
    public static String newPhone() {
        String d = String.format("%09d", PHONES.incrementAndGet() % 1000000000L);
        return "+7 (9" + d.substring(0, 2) + ") " + d.substring(2, 5) + "-" + d.substring(5, 7) + "-" + d.substring(7, 9);
    }

    /** The code the backend stand-in printed while the action ran. */
    public static String printedSmsCode(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        Matcher m = Pattern.compile("SMS to \\d+: code (\\d+)").matcher(captured.toString());
        if (!m.find()) {
            throw new AssertionError("no SMS code printed");
        }
        return m.group(1);
    }

    /** Registers a user (type 1 cargo owner, 2 carrier) with its SMS code; returns the phone. */
    public static String register(String password, int type) {
        String phone = newPhone();
        AccountApi api = new AccountApi(context());
        String[] key = new String[1];
        String code = printedSmsCode(() -> {
            try {
                key[0] = api.register(phone, password, "ООО Тест", "Иван", "", "", "" + type, "", "", "", "");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        try {
            api.checkSms(key[0], code);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return phone;
    }

    /** Removes every account, as a logged-out user has none. */
    public static void signOut() {
        AccountManager am = AccountManager.get(context());
        for (Account a : am.getAccounts()) {
            am.removeAccountExplicitly(a);
        }
    }

    /** Registers and signs in a user the way LoginActivity.saveAccount leaves it; returns the api key. */
    public static String signIn(int type) {
        String phone = register("secret", type);
        String token = LoginLoader.login(context(), phone, "secret");
        AccountManager am = AccountManager.get(context());
        ElegionAccount account = new ElegionAccount(phone);
        am.addAccountExplicitly(account, "secret", null);
        am.setAuthToken(account, account.type, token);
        return token;
    }

    /** The user with this key leaves a request with the comment on the goods listing; the server's error or "". */
    public static String requestGoods(String key, long goodsId, String comment) throws IOException {
        RequestData r = new RequestData();
        r.setTime(goodsId);
        r.setComment(comment);
        return new GoodsApi(context()).sendRequest(r, key);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The error a field shows, or null. */
    public static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** Plays a second of frames: the side drawer moves to its place as each frame is drawn. */
    public static void settle(Activity a) {
        View drawer = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /** The item list of the side drawer built last: the drawer layout that holds the screen. */
    public static ListView drawerList(Activity a) {
        ViewGroup drawer = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup slider = (ViewGroup) drawer.getChildAt(1);
        for (int i = 0; i < slider.getChildCount(); i++) {
            if (slider.getChildAt(i) instanceof ListView) {
                return (ListView) slider.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer list");
    }

    /** Opens the side drawer by a swipe from the screen's start edge and clicks the item with this identifier; false when it has no such item. */
    public static boolean clickDrawer(Activity a, int itemId) {
        settle(a);
        View screen = a.getWindow().getDecorView();
        int y = screen.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, y, 0));
        settle(a);
        ListView l = drawerList(a);
        if (!l.isShown()) {
            throw new AssertionError("the drawer did not open");
        }
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object item = l.getAdapter().getItem(i);
            if (item instanceof IDrawerItem && ((IDrawerItem) item).getIdentifier() == itemId) {
                l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
                return true;
            }
        }
        return false;
    }

    /** Taps "Оставить заявку" on a details screen and sends the request form with the comment. */
    public static void leaveRequest(Activity a, String comment) {
        a.findViewById(R.id.btn_addRequest).performClick();
        String tag = RequestDialog.class.getName();
        waitUntil(() -> a.getFragmentManager().findFragmentByTag(tag) != null);
        View form = ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getView();
        ((EditText) form.findViewById(R.id.commentRequest)).setText(comment);
        form.findViewById(R.id.btnSendRequest).performClick();
    }

    /** The map marker at this point, or null. */
    public static Marker marker(List<Marker> markers, double lat, double lng) {
        for (Marker m : markers) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6) {
                return m;
            }
        }
        return null;
    }

    /**
     * Android's Geocoder answering from the places a test feeds (@Config(shadows = Places.class)).
     * ShadowGeocoder cannot feed the name lookups the app makes: under SDK 35 they wait 15 s for the
     * platform's provider and fail. A place nobody fed is not found, as on a device without one.
     */
    @Implements(Geocoder.class)
    public static class Places {
        public static final Map<String, LatLng> FED = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
            if (!FED.containsKey(name)) {
                throw new IOException("Service not Available");
            }
            return found(name);
        }

        @Implementation
        protected void getFromLocationName(String name, int max, double a, double b, double c, double d,
                                           Geocoder.GeocodeListener listener) {
            listener.onGeocode(FED.containsKey(name) ? found(name) : new ArrayList<>());
        }

        private static List<Address> found(String name) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(FED.get(name).latitude);
            address.setLongitude(FED.get(name).longitude);
            List<Address> found = new ArrayList<>();
            found.add(address);
            return found;
        }
    }
}
