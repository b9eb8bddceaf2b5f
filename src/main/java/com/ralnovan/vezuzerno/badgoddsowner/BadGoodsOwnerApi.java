/*
 * Talks to the list and add endpoints of one of two lists, which the constructor picks from string
 * resources by type. addOwner form-encodes an entry and hands the reply to checkResult, which
 * returns an empty string on success or an error text. fetchOwners posts either one page request
 * or a run of page requests. Each reply goes to parseOwners, which appends the parsed entries to
 * the caller's list and returns that same list. Requests go through ApiUtils.postRequest, and the
 * shown callers run them inside AsyncTask.doInBackground.
 */
package com.ralnovan.vezuzerno.badgoddsowner;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.api.LoginLoader;
import com.ralnovan.vezuzerno.drawer.ApiUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BadGoodsOwnerApi {
    private String listUrl;
    private String addUrl;
    private Context context;
    SharedPreferences settings;

    public BadGoodsOwnerApi(Context context, String type) {
        this.context = context;
        // Exactly "goods" selects the goods URLs; every other value, such as "cars", selects the
        // cars URLs.
        if (type.equals("goods")) {
            listUrl = this.context.getString(R.string.getBadGoodsOwner);
            addUrl = this.context.getString(R.string.addBadGoodsOwner);
        } else {
            listUrl = this.context.getString(R.string.getBadCarsOwner);
            addUrl = this.context.getString(R.string.addBadCarsOwner);
        }
        settings = this.context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);

    }

    public String addOwner(BadGood item) throws IOException {

        // With no note, nothing is sent and an error text comes back.
        if (!TextUtils.isEmpty(item.getNote())) {
            // Both values are URL-encoded as UTF-8: a note "ab" and message "x y" give
            // "api_key=ab&ucomment=x+y". An empty message is left out.
            String content = "api_key=" + URLEncoder.encode(item.getNote(), "UTF-8");
            if (!TextUtils.isEmpty(item.message)) {
                content += ("&ucomment=" + URLEncoder.encode(item.message, "UTF-8"));
            }

            return checkResult(ApiUtils.postRequest(addUrl, content), "Невозможно добавить отзыв!");
        } else {
            return "Необходимо авторизоваться!";
        }

    }

    public String checkResult(JSONObject jsonObject, String defaultMessage) throws IOException {
        try {
            // "result" is compared as the string "true". An "error" field turns into an
            // IOException carrying the server's text. Anything else, including JSON errors,
            // returns defaultMessage.
            if (jsonObject.has("result") && jsonObject.getString("result").equals("true")) {
                return "";
            } else if (jsonObject.has("error")) {
                throw new IOException(jsonObject.getString("error"));
            }
        } catch (JSONException e) {
            Log.e(LoginLoader.class.getSimpleName(), e.getMessage(), e);
        }
        return defaultMessage;
    }

    /**
     * Appends to result and returns it. With allData false, one request is made for the given
     * page. With allData true, page and the body built below are ignored and pages are read from 1
     * onward.
     */
    public ArrayList<BadGood> fetchOwners(ArrayList<BadGood> result, Boolean allData, Integer page, Boolean shortData) throws IOException {
        String content = "";
        // Page 0 or less sends no page parameter. Page 3 with shortData set gives
        // "page=3&type_spisok=short".
        if (page > 0) {
            content = "page=" + URLEncoder.encode(page.toString(), "UTF-8");
        }
        if (shortData) {
            content += (TextUtils.isEmpty(content) ? "type_spisok=" : "&type_spisok=") + URLEncoder.encode("short", "UTF-8");
        }
        // An exception from the request reaches the caller, while parse problems only drop
        // entries.
        if (!allData) {
            return parseOwners(ApiUtils.postRequest(listUrl, content), result);
        } else {
            Integer currentPage = 1;
            Integer prevSize = 0;
            // keep requesting pages until a page adds no new entries
            do {
                prevSize = result.size();
                // Each request sends limit=1500. For example, pages adding 1500, then 200, then 0
                // entries make three requests and stop.
                content = "limit=1500&page=" + URLEncoder.encode(currentPage.toString(), "UTF-8");
                if (shortData) {
                    content += ("&type_spisok=" + URLEncoder.encode("short", "UTF-8"));
                }

                result = parseOwners(ApiUtils.postRequest(listUrl, content), result);
                currentPage++;
            } while (prevSize != result.size());
        }
        return result;
    }

    /**
     * Unlike checkResult, "result" is read with getBoolean, which accepts a JSON true or the
     * string "true". "spisok" is read as a string and parsed again as an array, so it may arrive
     * as an array or as JSON-encoded text.
     */
    public ArrayList<BadGood> parseOwners(JSONObject jsonObject, ArrayList<BadGood> result) {
        try {
            if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                if (jsonObject.has("spisok")) {
                    JSONArray listArray = new JSONArray(jsonObject.getString("spisok"));
                    for (int i = 0; i < listArray.length(); i++) {
                        // Each entry has its own catch. One that throws, such as a gid that is not
                        // a whole number, is skipped, and the rest still load.
                        try {
                            JSONObject topicObject = listArray.getJSONObject(i);
                            BadGood item = new BadGood();
                            // Parses only down to minutes, in the default time zone.
                            // DateFormat.parse ignores text after the matched pattern, and a
                            // failed parse leaves date unset.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                            item.personName = ApiUtils.getJsonString(topicObject,"uname");
                            item.location = ApiUtils.getJsonString(topicObject,"ucompany");
                            item.phone = ApiUtils.getJsonString(topicObject,"uphone");
                            item.message = ApiUtils.getJsonString(topicObject,"ucomment");
                            item.id = Long.parseLong(ApiUtils.getJsonString(topicObject,"gid"));
                            try {
                                item.date = sdf.parse(ApiUtils.getJsonString(topicObject, "adddate"));
                            } catch (Exception parseException) {
                            }
                            result.add(item);
                        } catch (Exception e) {
                        }

                    }
                }
            }
        } catch (JSONException e) {
            // Entries added before the error stay in result.
            e.printStackTrace();
        }
        return result;
    }
}
