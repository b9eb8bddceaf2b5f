/*
 * Wraps the account endpoints of a remote service: registration, SMS code confirmation, profile
 * lookup and statistics lookup. Each public request method builds a URL-encoded form body and
 * posts it through ApiUtils.postRequest. The URL comes from string resources read in the
 * constructor, and the JSON reply goes to a private parser. The parsers turn an "error" or "msg"
 * field into an IOException that carries the server's text, so callers handle server-side failures
 * and transport failures the same way. parseProfileFields and parseStatisticsFields are public, so
 * JSON obtained elsewhere can be parsed identically.
 */
package com.ralnovan.vezuzerno.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.ApiUtils;
import com.ralnovan.vezuzerno.drawer.Item;
import com.ralnovan.vezuzerno.drawer.Stats;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {

    /**
     * Kept because register needs it to read the device id.
     */
    private Context context;
    private final String registrationUrl;
    private final String checkSmsUrl;
    private final String profileUrl;
    private final String profileStatisticUrl;
    private final String logOutUrl;


    /**
     * Every endpoint URL is resolved once here from resources, so moving an endpoint means
     * changing a resource, not this class.
     */
    public AccountApi(Context context) {
        this.context = context;
        registrationUrl = context.getString(R.string.registartion_url);
        checkSmsUrl = context.getString(R.string.check_sms);
        logOutUrl = context.getString(R.string.logOut);
        profileUrl = context.getString(R.string.getProfile);
        profileStatisticUrl = context.getString(R.string.getProfileStatistic);
    }

    /**
     * The order of checks matters: "api_key" wins over "msg", which wins over "error". A reply
     * with none of the three returns null rather than throwing, so register's caller must test for
     * null.
     */
    private String parseSessionKey(JSONObject json) throws IOException {
        try {
            if (json.has("api_key")) {
                return json.getString("api_key");
            } else if (json.has("msg")) {
                throw new IOException(json.getString("msg"));
            } else if (json.has("error")) {
                throw new IOException(json.getString("error"));
            }
        } catch (JSONException ex) {
            Log.e(LoginLoader.class.getSimpleName(), ex.getMessage(), ex);
            throw new IOException(ex.getMessage());
        }
        return null;
    }

    private String parseMessage(JSONObject json) throws IOException {
        try {
            // On confirmation, the server's own "message" is returned if present, otherwise a
            // fixed success text.
            if (json.has("result") && json.getString("result").equals("true")) {
                return json.has("message") ? json.getString("message") : "Регистрация прошла успешно!";
            } else if (json.has("error")) {
                throw new IOException(json.getString("error"));
            }
        } catch (JSONException ex) {
            // The JSONException is only logged; control falls through to the IOException below, so
            // a malformed reply also counts as unconfirmed.
            Log.e(LoginLoader.class.getSimpleName(), ex.getMessage(), ex);
        }
        // Without result true the code is not confirmed; callers take a return for success.
        throw new IOException("Не удалось подтвердить регистрацию!");
    }

    /**
     * Wrapping Exception rather than JSONException means runtime failures during field reading
     * also surface as IOException with the same message.
     */
    private Item parseProfile(JSONObject json) throws IOException {
        try {
            return parseProfileFields(json);
        } catch (Exception ex) {
            Log.e(LoginLoader.class.getSimpleName(), ex.getMessage(), ex);
            throw new IOException(ex.getMessage());
        }
    }

    private Stats parseStatistics(JSONObject json) throws IOException {
        try {
            return parseStatisticsFields(json);
        } catch (Exception ex) {
            Log.e(LoginLoader.class.getSimpleName(), ex.getMessage(), ex);
            throw new IOException(ex.getMessage());
        }
    }

    public Item getProfile(String api_key) throws IOException {
        String query = "api_key=" + URLEncoder.encode(api_key, "UTF-8");
        return parseProfile(ApiUtils.postRequest(profileUrl, query));
    }

    /**
     * Returns the confirmation text on success; any other reply throws, so a normal return means
     * the code was accepted.
     */
    public String checkSms(String api_key, String sms_code) throws IOException {
        String query = "api_key=" + URLEncoder.encode(api_key, "UTF-8");
        query += "&sms_code=" + URLEncoder.encode(sms_code, "UTF-8");
        return parseMessage(ApiUtils.postRequest(checkSmsUrl, query));
    }

    public String register(String alogin, String apassword, String aname, String aperson_name
            , String region_id, String col_cars, String payment_type,
                           String type_auto, String address, String city, String api_key) throws IOException {
        String query = "deviceid=" + ApiUtils.getAndroidId(context);
        query += "&aname=" + URLEncoder.encode(aname, "UTF-8")
                + "&aperson_name=" + URLEncoder.encode(aperson_name, "UTF-8")
                + "&region_id=" + URLEncoder.encode(region_id, "UTF-8")
                + "&col_cars=" + URLEncoder.encode(col_cars, "UTF-8")
                + "&type_auto=" + URLEncoder.encode(type_auto, "UTF-8")
                + "&city=" + URLEncoder.encode(city, "UTF-8");
        // Phone and company type travel together and only when a login is given. For example, an
        // empty alogin sends neither aphone nor type_company, and payment_type is ignored.
        if (!TextUtils.isEmpty(alogin)) {
            query += "&aphone=" + URLEncoder.encode(ApiUtils.normalizePhone(alogin), "UTF-8");
            query += "&type_company=" + URLEncoder.encode(payment_type, "UTF-8");
        }
        // The password and api_key are each optional and appended only when non-empty.
        if (!TextUtils.isEmpty(apassword))
            query += "&apswrd=" + URLEncoder.encode(ApiUtils.normalizePhone(apassword), "UTF-8");
        if (!TextUtils.isEmpty(api_key))
            query += "&api_key=" + URLEncoder.encode(api_key, "UTF-8");
        // Yields the session key, or null if the reply had none of api_key, msg or error.
        return parseSessionKey(ApiUtils.postRequest(registrationUrl, query));
    }

    public Item parseProfileFields(JSONObject json) throws IOException {
        Item profile = new Item();
        try {
            if (json.has("error")) {
                throw new IOException(json.getString("error"));
            }
            // Fields read with getString are required: a missing aphone, aname, aperson_name, city
            // or aid throws JSONException. Fields read with optInt default to 0, so a reply
            // without "region_id" gives regionId 0.
            profile.phone = json.getString("aphone");
            profile.companyName = json.getString("aname");
            profile.personName = json.getString("aperson_name");
            profile.regionId = json.optInt("region_id");
            profile.carCount = json.optInt("col_cars");
            profile.carTypeId = json.optInt("type_auto");
            profile.city = json.getString("city");
            profile.accountId = json.getString("aid");//ид аккаунта
            profile.accountType = json.optInt("payment_type");//ТИП АККАУНТА
            // regdate is optional: any failure reading it is swallowed and date stays unset.
            try {
                profile.date = ApiUtils.getJsonTimestamp(json, "regdate");
            } catch (Exception ignored) {
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            // A profile missing a required field is no profile.
            throw new IOException(ex.getMessage());
        }
        return profile;
    }

    public Stats getStatistics(String aid, String api_key) throws IOException {
        String query = "aid=" + URLEncoder.encode(aid, "UTF-8")
                + "&api_key=" + URLEncoder.encode(api_key, "UTF-8");
        return parseStatistics(ApiUtils.postRequest(profileStatisticUrl, query));
    }

    public Stats parseStatisticsFields(JSONObject json) throws IOException {
        Stats stats = new Stats();
        try {
            // An "error" reply throws with the server's text. Otherwise every count uses optInt,
            // so a missing count reads as 0 rather than failing.
            if (json.has("error")) {
                throw new IOException(json.getString("error"));
            }
            stats.goodsCount = json.optInt("countCargos");
            stats.carsCount = json.optInt("countCars");
            stats.carsRequestCount = json.optInt("countCarsRequest");
            stats.goodsRequestCount = json.optInt("countCargosRequest");

        } catch (JSONException ex) {
            // A JSONException here is only printed, and the Stats built so far is still returned.
            ex.printStackTrace();
        }
        return stats;
    }
}
