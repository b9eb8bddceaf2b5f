/*
 * Polls the server for new transport, cargo and custom notices and hands any found to
 * SendNotificationService. Each start command stores the context and preferences, launches three
 * worker threads, and schedules the next start three minutes later through AlarmManager, so
 * polling continues as long as the alarm fires. Each thread reloads the account token into shared
 * fields. If an account was found, it fetches its items, turns them into NotificationItem lists
 * and starts the sender with TYPE_ALARM 1, 2 or 3. The threads run independently, in no fixed
 * order.
 */
package com.ralnovan.vezuzerno.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralnovan.vezuzerno.account.ElegionAccountAuthenticator;
import com.ralnovan.vezuzerno.cars.Car;
import com.ralnovan.vezuzerno.cars.CarService;
import com.ralnovan.vezuzerno.drawer.Holder;
import com.ralnovan.vezuzerno.goods.Goods;
import com.ralnovan.vezuzerno.goods.GoodsApi;
import com.ralnovan.vezuzerno.notification.Notification;
import com.ralnovan.vezuzerno.notification.NotificationApi;

import java.util.ArrayList;

public class NotificationService extends Service {
    private SharedPreferences preferences;
    Context context;
    protected AccountManager accountManager;
    /**
     * Shared by the three threads and rewritten by each call to loadAuthToken.
     */
    boolean hasAccount = false;
    String authToken = "";


    /**
     * Only accounts of type com.ralnovan.elegion are considered. hasAccount becomes true only when
     * one of them yields a non-empty token, and authToken keeps the last token read. The three
     * worker threads share these fields, so hasAccount is set once, at the end, and never goes
     * false for a moment while another thread reads it.
     */
    private void loadAuthToken() {
        boolean found = false;
        accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            String type = account.type;
            if (type.equalsIgnoreCase("com.ralnovan.elegion")) {
                try {
                    ElegionAccountAuthenticator elegionAccountAuthenticator = new ElegionAccountAuthenticator(this);
                    // A failure for one account is caught inside the loop, so the remaining
                    // accounts are still tried.
                    Bundle accountBundle = elegionAccountAuthenticator.getAuthToken(null, account, account.type, new Bundle());
                    authToken = accountBundle.getString(AccountManager.KEY_AUTHTOKEN);
                    if(!TextUtils.isEmpty(authToken))
                        found = true;
                } catch (Exception ignored) {
                }
            }
        }
        hasAccount = found;
    }

    void sendCarNotifications()
    {
        // Runs on its own thread because onStartCommand runs on the main thread, which the fetch
        // would block.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    loadAuthToken();
                    // Needs both an account with a token and the carNotification preference on;
                    // the preference defaults to off.
                    if(hasAccount && preferences.getBoolean("carNotification", false))
                    {
                        int region = 0;
                        try {
                            // An unset or non-numeric region leaves 0, because parsing "" throws
                            // NumberFormatException, which is ignored.
                            region = Integer.parseInt(preferences.getString("carsRegion", ""));
                        }
                        catch (Exception ignored){}


                        ArrayList<Car> carsList = new ArrayList<>();
                        try {
                            CarService carService = new CarService(context);
                            // A failed fetch is logged, and whatever the list holds by then is
                            // used; if it is empty, nothing is sent.
                            carService.getNewCars(carsList, region);
                        } catch (Exception e) {
                            Log.i("123123", e.getMessage());
                        }
                        ArrayList<NotificationItem> notificationItems = new ArrayList<>();
                        for(Car car : carsList){
                            // The text is the load summary and price joined by a dot, and the car
                            // id becomes the notification id.
                            notificationItems.add(new NotificationItem(car.getLoadSummary()+ "." + car.getPriceText(), car.getId()));
                        }
                        // The sender starts only when items exist, so an empty poll posts nothing.
                        if(notificationItems.size() > 0){
                            Intent notifyIntent = new Intent(context, SendNotificationService.class);
                            notifyIntent.putExtra("NOTIFICATION_LIST", notificationItems);
                            notifyIntent.putExtra("TYPE_ALARM", 1);
                            context.startService(notifyIntent);
                        }
                    }
                } catch (Exception exception) {
                    Log.i("222", exception.getMessage());
                }
            }
        };
        thread.start();
    }

    void sendGoodsNotifications()
    {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    loadAuthToken();
                    // Follows the same flow as for cars, gated by goodsNotification and using
                    // goodsRegion; fetch failures are ignored without logging.
                    if(hasAccount && preferences.getBoolean("goodsNotification", false)){
                        int region = 0;
                        try {
                            region = Integer.parseInt(preferences.getString("goodsRegion", ""));
                        }
                        catch (Exception ignored){}

                        ArrayList<Goods> goodsList = new ArrayList<>();
                        try {
                            GoodsApi goodsApi = new GoodsApi(context);
                            goodsApi.loadNewGoods(goodsList, 0, region);
                        } catch (Exception ignored) {
                        }
                        ArrayList<NotificationItem> notificationItems = new ArrayList<>();
                        for(Goods goods : goodsList){
                            notificationItems.add(new NotificationItem(goods.getName() + "." + goods.getPriceText(), goods.getGoodsId()));
                        }

                        if(notificationItems.size() > 0){
                            Intent notifyIntent = new Intent(context, SendNotificationService.class);
                            notifyIntent.putExtra("NOTIFICATION_LIST", notificationItems);
                            notifyIntent.putExtra("TYPE_ALARM", 2);
                            context.startService(notifyIntent);

                        }
                    }
                } catch (Exception exception) {
                }
            }
        };
        thread.start();
    }

    void sendCustomNotifications()
    {
        Log.i("sendCustomNotification", "1");

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {

                    loadAuthToken();
                    // Unlike the other two, custom notices are not gated by a preference, and the
                    // loaded token is passed to the fetch.
                    if(hasAccount){
                        ArrayList<Notification> notificationlist = new ArrayList<>();
                        try {
                            Holder<Integer> totalPageNumberHolder = new Holder<>();
                            NotificationApi notificationApi = new NotificationApi(context);
                            notificationApi.fetchNotifications(true, authToken, notificationlist, 0, totalPageNumberHolder, false, false);
                        } catch (Exception ignored) {
                        }
                        ArrayList<NotificationItem> notificationItems = new ArrayList<>();
                        for(Notification notification : notificationlist){
                            notificationItems.add(new NotificationItem(notification.getName() + "." + notification.getText(), notification.getId()));
                        }

                        if(notificationItems.size() > 0){
                            Intent notifyIntent = new Intent(context, SendNotificationService.class);
                            notifyIntent.putExtra("NOTIFICATION_LIST", notificationItems);
                            notifyIntent.putExtra("TYPE_ALARM", 3);
                            context.startService(notifyIntent);

                            // Reported as sent only once the sender service has started, so a
                            // failed start leaves them new for the next poll.
                            for(Notification notification : notificationlist){
                                NotificationApi notificationApi = new NotificationApi(context);
                                notificationApi.reportSent(notification, authToken);
                            }
                        }
                    }
                } catch (Exception exception) {
                }
            }
        };
        thread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("NotificationService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the threads start, since every thread reads context and preferences.
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        sendGoodsNotifications();
        sendCarNotifications();
        sendCustomNotifications();

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(getApplicationContext(), NotificationService.class);
        // Request code 0 with an equal intent gives the same PendingIntent each time, so each set
        // replaces the pending alarm and only one next poll stays queued.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, 0);
        // 3 × 60 × 1000 = 180000 ms from now on the elapsed-time clock, waking the device if it is
        // asleep.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3* 60* 1000, pendingIntent);
        Log.i("NotificationService", "onStartCommand");

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
