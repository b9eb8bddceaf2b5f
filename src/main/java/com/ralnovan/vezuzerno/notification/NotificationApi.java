/*
 * Talks to the notification endpoints: fetching one notification, fetching a filtered page of
 * them, and reporting that a notification was sent and shown. Each call builds a form-encoded
 * parameter string, posts it through ApiUtils and hands the JSON reply to a parser that fills
 * caller-supplied Notification objects or lists. Endpoint addresses come from string resources
 * read once in the constructor. Replies carrying an "error" field surface as IOException,
 * including from checkResult, which throws it without declaring it.
 */
package com.ralnovan.vezuzerno.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.api.LoginLoader;
import com.ralnovan.vezuzerno.drawer.ApiUtils;
import com.ralnovan.vezuzerno.drawer.Holder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationApi {
    private Context context;

    private String getNotificationsUrl;
    private String getNotificationByIdUrl;
    private String addNotificationsUrl;
    private String deleteNotificationsUrl;
    SharedPreferences settings;


    /**
     * Endpoint URLs are resolved once here; every later request reuses these strings.
     */
    public NotificationApi(Context context) {
        this.context = context;
        getNotificationsUrl = this.context.getString(R.string.getNotifications);
        getNotificationByIdUrl = this.context.getString(R.string.getNotificationById);
        addNotificationsUrl = this.context.getString(R.string.addNotifications);
        deleteNotificationsUrl = this.context.getString(R.string.deleteNotifications);
        settings = this.context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    /**
     * Загружаем уведомление по id в переданный объект
     *
     * @return "" при успехе, иначе null
     * @throws IOException
     */
    public String fetchNotificationById(long id, Notification outNotification, String key) throws IOException {
        // The key is optional and is sent URL-encoded only when non-empty; the id goes in as a
        // plain decimal long.
        String params = "id=" + Long.toString(id);

        if (!TextUtils.isEmpty(key)) {
            params += "&api_key=" + URLEncoder.encode(key, "UTF-8");
        }

        JSONObject jsonObject = ApiUtils.postRequest(getNotificationByIdUrl, params);
        return parseNotification(jsonObject, outNotification);
    }

    /**
     * Сообщаем серверу об отправке и показе уведомления
     *
     * @throws IOException
     */
    public String reportSent(Notification notification, String key) throws IOException {
        // With an empty or null key nothing is sent and "" comes back, the same value a successful
        // report gives.
        if (!TextUtils.isEmpty(key)) {
            // getId, getNotificationId and getAid are dereferenced, so all of them must be set
            // before calling. An unset shown flag counts as not shown.
            String params = "api_key=" + URLEncoder.encode(key, "UTF-8");
            params += "&issendclient=1";
            params += "&id=" + URLEncoder.encode(notification.getId().toString(), "UTF-8");
            params += "&notification_id=" + URLEncoder.encode(notification.getNotificationId().toString(), "UTF-8");
            params += "&is_send=" + URLEncoder.encode("1", "UTF-8");
            // A shown notification reports both is_show=1 and isshowdclient=1; otherwise is_show
            // is left out and only isshowdclient=0 is sent.
            if (Boolean.TRUE.equals(notification.isShown())) {
                params += "&is_show=" + URLEncoder.encode("1", "UTF-8");
                params += "&isshowdclient=" + URLEncoder.encode("1", "UTF-8");
            } else {
                params += "&isshowdclient=" + URLEncoder.encode("0", "UTF-8");
            }
            params += "&aid=" + URLEncoder.encode(notification.getAid().toString(), "UTF-8");

            JSONObject jsonObject = ApiUtils.postRequest(addNotificationsUrl, params);
            // With a null default, any reply that is neither a success nor an error yields null.
            return checkResult(jsonObject, null);
        }

        return "";
    }

    /**
     * Разбираем результат и сохраняем в переданный объект Notification
     *
     * @return "" при успехе, иначе null
     * @throws IOException
     */
    public String parseNotification(JSONObject jsonObject, Notification outNotification) throws IOException {
        // A reply containing "result" is treated as a status rather than a notification: with
        // "error" also present it throws IOException with that message, otherwise it returns null.
        // Id, notification_id, aid and type must parse as numbers; a NumberFormatException is not
        // caught here and leaves outNotification partly filled.
        try {
            if (!jsonObject.has("result")) {
                Log.i(LoginLoader.class.getSimpleName() + "  11111  ", jsonObject.toString());

                outNotification.setId(Long.parseLong(ApiUtils.getJsonString(jsonObject, "id")));
                outNotification.setNotificationId(Long.parseLong(ApiUtils.getJsonString(jsonObject, "notification_id")));
                outNotification.setAid(Long.parseLong(ApiUtils.getJsonString(jsonObject, "aid")));

                outNotification.setName(ApiUtils.getJsonString(jsonObject, "name"));
                outNotification.setText(ApiUtils.getJsonString(jsonObject, "text"));
                outNotification.setType(Integer.parseInt(ApiUtils.getJsonString(jsonObject, "type")));

                // Each optional field gets its own try so one unreadable value does not stop the
                // rest from loading.
                try {
                    outNotification.setCreatedDate(ApiUtils.getJsonDate(jsonObject, "created_date"));
                } catch (Exception e) {
                }
                // send_date and show_date share one try, so a failure on send_date also skips
                // show_date.
                try {
                    outNotification.setSendDate(ApiUtils.getJsonDate(jsonObject, "send_date"));
                    outNotification.setShowDate(ApiUtils.getJsonTimestamp(jsonObject, "show_date"));
                } catch (Exception e) {
                }

                try {
                    // Goes through the string setter, so "1" or "true" marks the notification as
                    // read.
                    outNotification.setShown(ApiUtils.getJsonString(jsonObject, "is_show"));
                } catch (Exception e) {
                }

                try {
                    outNotification.setSent(ApiUtils.getJsonString(jsonObject, "is_send"));
                } catch (Exception e) {
                }
                return "";
            } else if (jsonObject.has("error")) {
                throw new IOException(jsonObject.getString("error"));
            }
        } catch (JSONException e) {
            Log.e(LoginLoader.class.getSimpleName(), e.getMessage(), e);
        }
        // Reached for a status reply without an error, or when JSON reading failed and was logged.
        return null;
    }

    /**
     * Проверяем ответ
     *
     * @return "" при успехе, иначе defaultMessage
     * @throws IOException
     */
    public String checkResult(JSONObject jsonObject, String defaultMessage) {
        try {
            Log.i(LoginLoader.class.getSimpleName() + "  11111  ", jsonObject.toString());
            // Only a "result" equal to "true" counts as success. Any other reply without "error"
            // falls through to defaultMessage.
            if (jsonObject.has("result")&&jsonObject.getString("result").equals("true"))
            {
                return "";
            }
            else if (jsonObject.has("error")) {
                throw new IOException(jsonObject.getString("error"));
            }
        } catch (JSONException e) {
            // JSON failures are logged and give defaultMessage.
            Log.e(LoginLoader.class.getSimpleName(), e.getMessage(), e);
        } catch (IOException e) {
            // IOException пробрасывается без объявления в сигнатуре
            throw NotificationApi.<RuntimeException>sneakyThrow(e);
        }
        return defaultMessage;
    }

    /**
     * Разбираем массив
     */
    public ArrayList<Notification> parseNotifications(JSONObject jsonObject, ArrayList<Notification> outNotification, Holder<Integer> count) {
        // Reads "result" before checking that it exists, so a reply without it raises
        // JSONException, which is printed and leaves the list unchanged.
        try {
            Log.i("sendCustomNotification", jsonObject.getString("result"));
            if (jsonObject.has("result") && jsonObject.getString("result").equals("true")) {
                try {
                    // The caller receives the count only through a holder it passed in; a count
                    // that fails to parse is caught and printed, and the list is still read.
                    if (jsonObject.has("count") && count == null)
                        count = new Holder<Integer>();
                    count.setValue(Integer.parseInt(ApiUtils.getJsonString(jsonObject, "count")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The list arrives as a field whose string form is parsed again as a JSON array;
                // the value "false" stands for no list.
                if (jsonObject.has("notificationsAdders") && !"false".equals(jsonObject.getString("notificationsAdders"))) {

                    JSONArray array = new JSONArray(jsonObject.getString("notificationsAdders"));

                    for (int i = 0; i < array.length(); i++) {
                        // Each entry has its own try, so an entry with a non-numeric id,
                        // notification_id, aid or type is dropped and the rest are still added.
                        try {
                            JSONObject addObject = array.getJSONObject(i);
                            Notification notification = new Notification();
                            notification.setId(Long.parseLong(ApiUtils.getJsonString(addObject, "id")));
                            notification.setNotificationId(Long.parseLong(ApiUtils.getJsonString(addObject, "notification_id")));
                            notification.setAid(Long.parseLong(ApiUtils.getJsonString(addObject, "aid")));
                            notification.setName(ApiUtils.getJsonString(addObject, "name"));
                            notification.setText(ApiUtils.getJsonString(addObject, "text"));
                            notification.setType(Integer.parseInt(ApiUtils.getJsonString(addObject, "type")));

                            // Optional fields each fail on their own and simply stay unset.
                            try {
                                notification.setSendDate(ApiUtils.getJsonDate(addObject, "send_date"));
                            } catch (Exception e) {}
                            try {
                                notification.setShowDate(ApiUtils.getJsonTimestamp(addObject, "show_date"));
                            } catch (Exception e) {}
                            try {
                                notification.setCreatedDate(ApiUtils.getJsonDate(addObject, "created_date"));
                            } catch (Exception e) {}
                            try {
                                notification.setShown(ApiUtils.getJsonString(addObject, "is_show"));
                            } catch (Exception e) {}
                            try {
                                notification.setSent(ApiUtils.getJsonString(addObject, "is_send"));
                            } catch (Exception e) {}

                            // Entries are appended and the list is never cleared here, so earlier
                            // contents stay in front.
                            outNotification.add(notification);
                        } catch (Exception e) {}
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns the same list object that was passed in.
        return outNotification;
    }

    /**
     * Загружаем список уведомлений с фильтрами
     *
     * @throws IOException
     */
    public ArrayList<Notification> fetchNotifications(boolean isNew, String key, ArrayList<Notification> outNotifications,
                                                       Integer pageIndex, Holder<Integer> count, boolean isNotRead, boolean isCount) throws IOException {
        // Parameters are added in a fixed order: page, filter[my], api_key, filter[new],
        // filter[notread], filter[notreadcount]. For example pageIndex 2, key "abc" and isNew true
        // give "page=2&filter[my]=1&api_key=abc&filter[new]=1".
        String params="";
        // A page of 0 or less sends no page parameter; a null pageIndex throws
        // NullPointerException on unboxing.
        if (pageIndex>0)
            params = "page=" + URLEncoder.encode(pageIndex.toString(), "UTF-8");
        // filter[my]=1 is always added, so params is non-empty from here on and every later check
        // takes the "&" branch.
        params += (TextUtils.isEmpty(params) ? "" : "&") + "filter[my]=" + URLEncoder.encode("1", "UTF-8");
        if (!TextUtils.isEmpty(key)) {
            if (!TextUtils.isEmpty(params)) {
                params += "&api_key=" + URLEncoder.encode(key, "UTF-8");
            } else
                params += "api_key=" + URLEncoder.encode(key, "UTF-8");
        }
        if (isNew) {
            if (!TextUtils.isEmpty(params)) {
                params += "&filter[new]=" + URLEncoder.encode("1", "UTF-8");
            } else {
                params += "filter[new]=" + URLEncoder.encode("1", "UTF-8");
            }
        }
        if (isNotRead)
        {
            if (!TextUtils.isEmpty(params)) {
                params +="&filter[notread]=" + URLEncoder.encode("1", "UTF-8");
            } else {
                params +="filter[notread]=" + URLEncoder.encode("1", "UTF-8");
            }
        }
        if (isCount)
        {
            if (!TextUtils.isEmpty(params)) {
                params +="&filter[notreadcount]=" + URLEncoder.encode("1", "UTF-8");
            } else {
                params +="filter[notreadcount]=" + URLEncoder.encode("1", "UTF-8");
            }
        }
        JSONObject jsonObject = ApiUtils.postRequest(getNotificationsUrl, params);
        // Results are appended to outNotifications, and count receives the server's "count" when
        // it is present.
        return parseNotifications(jsonObject, outNotifications, count);
    }

    /**
     * The cast to T is erased at runtime, so the checked exception passes through unchanged while
     * the compiler, with T inferred as RuntimeException, asks for no throws clause; it never
     * returns, and the return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
