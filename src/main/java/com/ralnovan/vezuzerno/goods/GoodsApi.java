/*
 * Wraps the goods endpoints of a remote HTTP API and turns their JSON replies into Goods and
 * RequestItem objects or error strings. Each public call builds a URL-encoded form query, posts it
 * through ApiUtils.postRequest to a URL read once in the constructor, and passes the JSONObject
 * reply to one of the parsers: checkResult, fetchGoodDetails, parseRequests or parseGoods. A reply
 * carrying an "error" field makes most calls throw IOException with that text, while the other
 * paths return an empty string on success or a fixed Russian message. parseGoods keeps the largest
 * goods id it has seen in shared preferences under "MaxGoodsType", and loadNewGoods reads it back,
 * so loadNewGoods only sends a request after some list has been parsed.
 */
package com.ralnovan.vezuzerno.goods;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.api.LoginLoader;
import com.ralnovan.vezuzerno.drawer.ApiUtils;
import com.ralnovan.vezuzerno.listing.RequestItem;
import com.ralnovan.vezuzerno.request.RequestData;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state, so one instance can serve many calls in a row; the only mutable
 * shared state is the "MaxGoodsType" preference.
 */
public class GoodsApi {
    private Context context;
    /**
     * Endpoint URLs are string resources looked up once in the constructor; every request posts to
     * one of them unchanged.
     */
    private String getRequestGoodsUrl;
    private String getGoodsUrl;
    private String getGoodByIdUrl;
    private String filterIdGoodsUrl;
    private String addGoodsUrl;
    private String deleteGoodsUrl;
    private String addGoodsLocationUrl;
    private String addRequestGoodsUrl;
    private String deleteRequestGoodsUrl;
    /**
     * The "mysettings" preferences file, used here only to store and read the "MaxGoodsType" goods
     * id.
     */
    SharedPreferences preferences;

    /**
     * Needs a Context that can resolve the R.string endpoint names; a missing resource makes
     * getString throw here rather than at request time.
     */
    public GoodsApi(Context context) {
        this.context = context;
        getGoodsUrl = context.getString(R.string.getGoods);
        getGoodByIdUrl = context.getString(R.string.getGoodById);
        addGoodsUrl = context.getString(R.string.addGoods);
        filterIdGoodsUrl = context.getString(R.string.filterIdGoods);
        deleteGoodsUrl = context.getString(R.string.deleteGoods);
        addGoodsLocationUrl = context.getString(R.string.addGoodsLL);
        addRequestGoodsUrl = context.getString(R.string.addRequestGoods);
        getRequestGoodsUrl = context.getString(R.string.getRequestGoods);
        deleteRequestGoodsUrl = context.getString(R.string.deleteRequestGoods);
        // Opened in MODE_PRIVATE, so parseGoods and loadNewGoods share the stored id through this
        // one file.
        preferences = this.context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" without any network call unless id is positive and both coordinates are non-zero,
     * so a point at exactly 0 latitude or longitude is never sent.
     */
    public String changeCoordinates(long id, double lat, double lon) throws IOException {
        String errorMessage = "";
        if (id > 0 && lat != 0 && lon != 0) {

            // The id is appended as plain digits because Long.toString output needs no encoding;
            // the doubles are encoded only to stay uniform with the other fields.
            String query = "bid=" + Long.toString(id);
            query += "&latitude=" + URLEncoder.encode(Double.toString(lat), "UTF-8");
            query += "&longitude=" + URLEncoder.encode(Double.toString(lon), "UTF-8");
            String uriString = addGoodsLocationUrl;
            JSONObject result = ApiUtils.postRequest(uriString, query);
            errorMessage = checkResult(result, "Невозможно изменить координаты!");
        }
        return errorMessage;
    }

    /**
     * Fills the caller's Goods in place rather than returning a new object; the String result is
     * the status from fetchGoodDetails.
     */
    public String loadGoodById(long id, Goods value, String key) throws IOException {

        String query = "bid=" + Long.toString(id);
        if (!TextUtils.isEmpty(key)) {
            query += "&api_key=" + URLEncoder.encode(key, "UTF-8");
        }
        String uriString = getGoodByIdUrl;
        JSONObject result = ApiUtils.postRequest(uriString, query);
        // fetchGoodDetails returns "" after filling value, null when the reply has "result" but no
        // "error", and throws IOException when both are present.
        String s = fetchGoodDetails(result, value);

        return s;
    }

    /**
     * Posts bid and, when given, api_key; the result is "" on a true result, or the fixed message
     * when the reply has neither a true result nor an error.
     */
    public String deleteGoods(long id, String key) throws IOException {
        String query = "bid=" + Long.toString(id);
        if (!TextUtils.isEmpty(key)) {
            query += "&api_key=" + URLEncoder.encode(key, "UTF-8");
        }
        String uriString = deleteGoodsUrl;
        JSONObject result = ApiUtils.postRequest(uriString, query);
        String s = checkResult(result, "Невозможно удалить груз!");

        return s;
    }

    /**
     * Appends the parsed requests to the caller's list, so items already in it are kept and a
     * repeated call adds them again.
     */
    public String loadRequests(long id, String key, ArrayList<RequestItem> value) throws IOException {
        String query = "bid=" + Long.toString(id);
        if (!TextUtils.isEmpty(key)) {
            query += "&api_key=" + URLEncoder.encode(key, "UTF-8");
        }
        String uriString = getRequestGoodsUrl;
        JSONObject result = ApiUtils.postRequest(uriString, query);

        // parseRequests throws IOException on an "error" reply and returns "" in every other case
        // it handles.
        String s = parseRequests(result, value);

        return s;
    }

    /**
     * The request time from RequestData is what goes out as bid; the comment is added only when it
     * is non-empty.
     */
    public String sendRequest(RequestData requestData, String key) throws IOException {
        String errorMessage = "";

        // requestData.getTime() is turned to text with Long.toString, so the server receives its
        // decimal digits.
        String query = "bid=" + Long.toString(requestData.getTime());
        if (!TextUtils.isEmpty(key)) {
            query += "&api_key=" + URLEncoder.encode(key, "UTF-8");
        }
        if (!TextUtils.isEmpty(requestData.getComment())) {
            query += "&comment=" + URLEncoder.encode(requestData.getComment(), "UTF-8");
        }
        String uriString = addRequestGoodsUrl;
        JSONObject result = ApiUtils.postRequest(uriString, query);
        errorMessage = checkResult(result, "Невозможно отправить заявку!");

        return errorMessage;
    }

    /**
     * The api key is sent as api_key. When it is empty, nothing is sent and an error text is
     * returned. A reply with neither a true result nor an error returns the default message.
     */
    public String addGoods(Goods goods) throws IOException {
        // Starts as the login-required message so that an empty api key returns it with no request
        // made.
        String errorMessage = "Необходимо авторизоваться!";
        if (!TextUtils.isEmpty(goods.getApiKey())) {
            String query = "api_key=" + URLEncoder.encode(goods.getApiKey(), "UTF-8");
            if (!TextUtils.isEmpty(goods.getName())) {
                query = query + "&name=" + URLEncoder.encode(goods.getName(), "UTF-8");
            }
            if (goods.getFromDate() != null) {
                query = query + "&loaddate=" + URLEncoder.encode(goods.getFromDate().toString(), "UTF-8");
            }
            if (goods.getToDate() != null) {
                query = query + "&unloaddate=" + URLEncoder.encode(goods.getToDate().toString(), "UTF-8");
            }
            if (goods.getStartRegionId() != null && goods.getStartRegionId() != null) {
                query = query + "&lregion_id=" + URLEncoder.encode(goods.getStartRegionId().toString(), "UTF-8");
            }
            if (goods.getEndRegionId() != null && goods.getEndRegionId() != null) {
                query = query + "&uregion_id=" + URLEncoder.encode(goods.getEndRegionId().toString(), "UTF-8");
            }
            if (!TextUtils.isEmpty(goods.getEndCity())) {
                query = query + "&ucity=" + URLEncoder.encode(goods.getEndCity(), "UTF-8");
            }
            if (!TextUtils.isEmpty(goods.getStartCity())) {
                query = query + "&lcity=" + URLEncoder.encode(goods.getStartCity(), "UTF-8");
            }
            if (!TextUtils.isEmpty(goods.getText())) {
                query = query + "&fcontent=" + URLEncoder.encode(goods.getText(), "UTF-8");
            }
            if (!TextUtils.isEmpty(goods.getDistanceKm())) {
                query = query + "&distance=" + URLEncoder.encode(goods.getDistanceKm(), "UTF-8");
            }
            if (!TextUtils.isEmpty(goods.getWeight())) {
                query = query + "&mass1=" + URLEncoder.encode(goods.getWeight(), "UTF-8");
            }
            if (!TextUtils.isEmpty(goods.getVolume())) {
                query = query + "&volume1=" + URLEncoder.encode(goods.getVolume(), "UTF-8");
            }
            if (!TextUtils.isEmpty(goods.getPrice())) {
                query = query + "&price=" + URLEncoder.encode(goods.getPrice(), "UTF-8");
            }
            if (!TextUtils.isEmpty(goods.getUnit())) {
                query = query + "&pricevalute=" + URLEncoder.encode(goods.getUnit(), "UTF-8");
            }
            if (!TextUtils.isEmpty(goods.getPaymentForm())) {
                query = query + "&priceform=" + URLEncoder.encode(goods.getPaymentForm(), "UTF-8");
            }
            if (!TextUtils.isEmpty(goods.getCategoryId())) {
                query = query + "&autotype=" + URLEncoder.encode(goods.getCategoryId(), "UTF-8");
            }
            if (!TextUtils.isEmpty(goods.getCode())) {
                query = query + "&loadtype=" + URLEncoder.encode(goods.getCode(), "UTF-8");
            }
            // bid is added only for a positive id, so a new Goods with a null or zero id sends no
            // bid.
            if (goods.getGoodsId() != null && goods.getGoodsId() > 0) {
                query = query + "&bid=" + URLEncoder.encode(goods.getGoodsId().toString(), "UTF-8");
            }
            // Only positive coordinates are sent; zero, the default for an unset double, and
            // negative values are left out.
            if (goods.latitude > 0) {
                query = query + "&latitude=" + URLEncoder.encode(Double.toString(goods.latitude), "UTF-8");
            }
            if (goods.longitude > 0) {
                query = query + "&longitude=" + URLEncoder.encode(Double.toString(goods.longitude), "UTF-8");
            }
            // aemail is always the fixed text "Mobile Application", encoded like the other values.
            query = query + "&aemail=" + URLEncoder.encode("Mobile Application", "UTF-8");
            String uriString = addGoodsUrl;
            JSONObject result = ApiUtils.postRequest(uriString, query);
            // A true result turns errorMessage into "", and an error field throws out of
            // checkResult.
            errorMessage = checkResult(result, "Невозможно сохранить груз!");
        }
        return errorMessage;
    }

    /**
     * Copies one goods record from the top level of the reply into value; the caller must pass a
     * non-null value, as its fields are written directly.
     */
    public String fetchGoodDetails(JSONObject jsonObject, Goods value) throws IOException {
        String errorMessage = null;

        try {
            // The do/while(false) lets the break skip all field copying in one step when the reply
            // is a status object rather than a record.
            do {
                if (jsonObject.has("result")) {
                    if (jsonObject.has("error")) {
                        // Есть сообщение об ошибке
                        errorMessage = jsonObject.getString("error");
                        throw new IOException(errorMessage);
                    }
                    // A reply with "result" but no "error" leaves value untouched and returns
                    // null, which differs from the "" returned after a full parse.
                    break;
                }

                Log.i(LoginLoader.class.getSimpleName() + "  11111  ", jsonObject.toString());

                // Only JSONException is caught below, so a bid that Long.parseLong rejects throws
                // NumberFormatException out of this method.
                value.goodsId = Long.parseLong(ApiUtils.getJsonString(jsonObject, "bid"));
                value.distanceKm = ApiUtils.getJsonString(jsonObject, "distance");
                value.categoryId = ApiUtils.getJsonString(jsonObject, "autotype");

                // The three dates share one try, so if adddate fails, loaddate and unloaddate are
                // not read and keep their earlier values.
                try {
                    value.date = ApiUtils.getJsonTimestamp(jsonObject, "adddate");
                    value.fromDate = ApiUtils.getJsonTimestamp(jsonObject, "loaddate");
                    value.toDate = ApiUtils.getJsonTimestamp(jsonObject, "unloaddate");
                } catch (Exception e) {
                }

                value.startRegion = ApiUtils.getJsonString(jsonObject, "lregion");

                value.startCity = ApiUtils.getJsonString(jsonObject, "lcity");

                value.endRegion = ApiUtils.getJsonString(jsonObject, "uregion");
                value.endCity = ApiUtils.getJsonString(jsonObject, "ucity");

                value.name = ApiUtils.getJsonString(jsonObject, "name");
                value.price = ApiUtils.getJsonString(jsonObject, "price");
                value.phone = ApiUtils.getJsonString(jsonObject, "aphone");

                value.code = ApiUtils.getJsonString(jsonObject, "loadtype");
                value.paymentForm = ApiUtils.getJsonString(jsonObject, "priceform");
                value.unit = ApiUtils.getJsonString(jsonObject, "pricevalute");
                value.weight = ApiUtils.getJsonString(jsonObject, "mass1");
                value.volume = ApiUtils.getJsonString(jsonObject, "volume1");
                value.orgName = ApiUtils.getJsonString(jsonObject, "orgname");
                value.note = ApiUtils.getJsonString(jsonObject, "fcontent");
                value.refusalReason = ApiUtils.getJsonString(jsonObject, "refucalreason");

                // Each numeric field has its own try, so a missing or non-numeric value leaves
                // only that field at its previous value and parsing goes on.
                try {
                    value.refusalFlag = Long.parseLong(ApiUtils.getJsonString(jsonObject, "isrefucal"));
                } catch (Exception e) {

                }
                try {
                    value.orderCount = Long.parseLong(ApiUtils.getJsonString(jsonObject, "myreq"));
                } catch (Exception e) {

                }

                // permission is read as a JSON boolean; when it is absent or not a boolean, active
                // is forced to false instead of kept.
                try {
                    value.active = jsonObject.getBoolean("permission");
                } catch (Exception e) {
                    value.active = false;
                }

                try {
                    value.showFlag = Long.parseLong(ApiUtils.getJsonString(jsonObject, "isshow"));
                } catch (Exception e) {

                }
                // requestCount is set to 0 before parsing, so a missing "countrequest" gives 0
                // rather than a value left from an earlier load; showCount below works the same
                // way.
                try {
                    value.requestCount = 0;
                    value.requestCount = Integer.parseInt(ApiUtils.getJsonString(jsonObject, "countrequest"));;
                } catch (Exception e) {

                }
                try {
                    value.showCount = 0;
                    value.showCount = Integer.parseInt(ApiUtils.getJsonString(jsonObject, "countshow"));
                } catch (Exception e) {

                }
                try {
                    value.myItemFlag = Long.parseLong(ApiUtils.getJsonString(jsonObject, "ismyitem"));
                } catch (Exception e) {

                }
                // Reached only after a full copy, so "" here marks that value now holds the
                // record.
                errorMessage = "";
            } while (false);

        } catch (JSONException e) {
            // Произошла ошибка при разборе результатов
            Log.e(LoginLoader.class.getSimpleName(), e.getMessage(), e);
        }

        return errorMessage;
    }

    /**
     * Returns "" when "result" is the string "true". Throws IOException when an "error" field is
     * present. Otherwise returns the passed default unchanged. A JSONException is logged and the
     * default is returned.
     */
    public String checkResult(JSONObject jsonObject, String errorMessage) {
        // The do/while(false) wraps a single if/else and runs exactly once.
        try {

            do {
                // The result is compared as a string, so a JSON true and the string "true" both
                // count, as getString converts a boolean to "true".
                if (jsonObject.has("result") && jsonObject.getString("result").equals("true")) {
                    errorMessage = "";
                } else if (jsonObject.has("error")) {
                    // Есть сообщение об ошибке
                    errorMessage = jsonObject.getString("error");
                    // sneakyThrow lets a checked IOException leave a method that declares none;
                    // the callers in this class declare IOException, so it reaches their callers
                    // as usual.
                    throw sneakyThrow(new IOException(errorMessage));
                }
            } while (false);

        } catch (JSONException e) {
            // Произошла ошибка при разборе результатов
            Log.e(LoginLoader.class.getSimpleName(), e.getMessage(), e);
        }
        return errorMessage;
    }

    /**
     * Returns "" on a true result even when "spisok" is absent or "false", and also when the reply
     * holds neither result nor error.
     */
    public String parseRequests(JSONObject jsonObject, ArrayList<RequestItem> value) throws IOException {
        String errorMessage = "";
        try {
            do {
                if (jsonObject.has("result") && jsonObject.getString("result").equals("true")) {
                    // The server sends the literal "false" in place of an empty list, which is
                    // treated as no items.
                    if (jsonObject.has("spisok") && !jsonObject.getString("spisok").equals("false")) {
                        // spisok is read as a string and parsed again, which accepts both a JSON
                        // array value and an array encoded as a string.
                        JSONArray array = new JSONArray(jsonObject.getString("spisok"));

                        // Each element has its own try, so one malformed element is skipped and
                        // the rest are still added.
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                JSONObject object = array.getJSONObject(i);

                                RequestItem item = new RequestItem();
                                item.setId(Long.parseLong(ApiUtils.getJsonString(object, "bid")));
                                item.setCarId(Long.parseLong(ApiUtils.getJsonString(object, "aid")));
                                item.setPhone(ApiUtils.getJsonString(object, "aphone"));
                                item.setName(ApiUtils.getJsonString(object, "aname"));
                                // aid feeds both setCarId and setUserId, so the two hold the same
                                // number.
                                item.setUserId(Long.parseLong(ApiUtils.getJsonString(object, "aid")));
                                item.setComment(ApiUtils.getJsonTrimmed(object, "comment", false));
                                // processed is set to false first, so a missing or non-boolean
                                // "my" leaves it false.
                                item.setProcessed(false);
                                try {
                                    item.setProcessed(object.getBoolean("my"));
                                } catch (Exception e) {
                                }
                                try {
                                    item.setDate(ApiUtils.getJsonDate(object, "create_date"));
                                } catch (Exception e) {

                                }
                                value.add(item);
                            } catch (Exception ex) {

                            }
                        }
                    }
                    // Reached whether or not any items were added, so "" does not mean the list
                    // grew.
                    errorMessage = "";
                } else if (jsonObject.has("error")) {
                    // Есть сообщение об ошибке
                    errorMessage = jsonObject.getString("error");
                    // This IOException is not a JSONException, so it leaves the method instead of
                    // being logged below.
                    throw new IOException(errorMessage);
                } else {
                    // Это другой результат
                    errorMessage = "";
                }
            } while (false);

        } catch (JSONException e) {
            // Произошла ошибка при разборе результатов
            Log.e(LoginLoader.class.getSimpleName(), e.getMessage(), e);
        }
        return errorMessage;
    }

    /**
     * The Boolean and Integer flags are unboxed directly, so isMyOnly, allLoadMode, page,
     * isShortGoods and isWithMyReq must not be null; new goods are appended to value and the same
     * list is returned.
     */
    public ArrayList<Goods> loadGoods(
            Boolean isMyOnly,
            String key,
            ArrayList<Goods> value,
            Boolean allLoadMode,
            Integer page,
            Boolean isShortGoods,
            Integer regionId,
            Integer uRegionId,
            Boolean isWithMyReq,
            Integer limit
    ) throws IOException {
        // Each parameter adds "&name=value" when query is non-empty and "name=value" otherwise, so
        // no leading ampersand appears; for example, page 2, short list and key k give
        // "page=2&type_spisok=short&api_key=k".
        String query = "";
        // A page of 0 or less leaves the page field out entirely.
        if (page > 0) {
            query = "page=" + URLEncoder.encode(page.toString(), "UTF-8");
        }
        if (isShortGoods) {
            if (!TextUtils.isEmpty(query)) {
                query = query + "&type_spisok=" + URLEncoder.encode("short", "UTF-8");
            } else {
                query = "type_spisok=" + URLEncoder.encode("short", "UTF-8");
            }
        }
        if (isWithMyReq) {
            if (!TextUtils.isEmpty(query)) {
                query = query + "&filter[iswithmyreq]=" + URLEncoder.encode("myreq", "UTF-8");
            } else {
                query = "filter[iswithmyreq]=" + URLEncoder.encode("myreq", "UTF-8");
            }
        }
        if (isMyOnly) {
            if (!TextUtils.isEmpty(query)) {
                query = query + "&filter=" + URLEncoder.encode("my", "UTF-8");
            } else {
                query = "filter=" + URLEncoder.encode("my", "UTF-8");
            }
        }
        // Region ids of null or 0 mean no filter; the bracketed keys such as filter[lregion_id]
        // are added as-is and only the values are encoded.
        if (regionId != null && regionId != 0) {
            if (!TextUtils.isEmpty(query)) {
                query = query + "&filter[lregion_id]=" + URLEncoder.encode(regionId.toString(), "UTF-8");
            } else {
                query = "filter[lregion_id]=" + URLEncoder.encode(regionId.toString(), "UTF-8");
            }
        }

        if (uRegionId != null && uRegionId != 0) {
            if (!TextUtils.isEmpty(query)) {
                query = query + "&filter[uregion_id]=" + URLEncoder.encode(uRegionId.toString(), "UTF-8");
            } else {
                query = "filter[uregion_id]=" + URLEncoder.encode(uRegionId.toString(), "UTF-8");
            }
        }

        if (!TextUtils.isEmpty(key)) {
            if (!TextUtils.isEmpty(query)) {
                query += "&api_key=" + URLEncoder.encode(key, "UTF-8");
            } else {
                query = "api_key=" + URLEncoder.encode(key, "UTF-8");
            }
        }
        // In single-page mode the filter query built above is posted once and parsed into value.
        if (!allLoadMode) {
            String uriString = getGoodsUrl;
            JSONObject result;
            result = ApiUtils.postRequest(uriString, query);

            parseGoods(result, value, limit);
        } else {
            // In load-all mode the query is rebuilt for every page from only limit=1500, page,
            // type_spisok and api_key, so the filter query built above is not sent.
            Integer i = 1;
            Integer size = 0;
            do {
                // size is the list length before this page, and the loop repeats while a page adds
                // at least one item; for example, pages adding 1500, 300 and 0 items stop after
                // three requests.
                size = value.size();
                String uriString = getGoodsUrl;
                JSONObject result;
                // Pages are counted from 1, and i goes up by one after each parsed page.
                query = "limit=1500&page=" + URLEncoder.encode(i.toString(), "UTF-8");
                if (isShortGoods) {
                    query = query + "&type_spisok=" + URLEncoder.encode("short", "UTF-8");
                }
                if (!TextUtils.isEmpty(key)) {
                    if (!TextUtils.isEmpty(query)) {
                        query += "&api_key=" + URLEncoder.encode(key, "UTF-8");
                    } else {
                        query = "api_key=" + URLEncoder.encode(key, "UTF-8");
                    }
                }
                result = ApiUtils.postRequest(uriString, query);

                parseGoods(result, value, limit);
                // An "error" reply or a page with no parsable goods leaves size equal to
                // value.size(), which ends the loop.
                i++;
            } while (!size.equals(value.size()));
        }

        return value;
    }

    /**
     * Returns value unchanged with no request when no "MaxGoodsType" has been stored yet.
     */
    public ArrayList<Goods> loadNewGoods(
            ArrayList<Goods> value,
            Integer limit,
            Integer regionId
    ) throws IOException {
        // "MaxGoodsType" is written by parseGoods, so this call depends on an earlier list load
        // having stored an id.
        String maxType = preferences.getString("MaxGoodsType", "");
        Log.i("getmax", maxType);
        if (!TextUtils.isEmpty(maxType)) {
            // filter=up with filter_id set to the stored id is what this method sends to the
            // filterIdGoods endpoint.
            String query = "filter=up&filter_id=" + URLEncoder.encode(maxType, "UTF-8");
            if (regionId != null && regionId != 0) {
                if (!TextUtils.isEmpty(query)) {
                    query = query + "&region_id=" + URLEncoder.encode(regionId.toString(), "UTF-8");
                } else {
                    query = "region_id=" + URLEncoder.encode(regionId.toString(), "UTF-8");
                }
            }
            String uriString = filterIdGoodsUrl;
            JSONObject result = ApiUtils.postRequest(uriString, query);
            // parseGoods appends to and returns the same list, and may raise the stored id again
            // when newer goods arrive.
            value = parseGoods(result, value, limit);
        }
        return value;
    }

    /**
     * Appends parsed goods to value and returns that same list; replies that are not a true result
     * with "spisok" leave it unchanged and raise no error.
     */
    public ArrayList<Goods> parseGoods(JSONObject jsonObject, ArrayList<Goods> value, Integer limit) {

        try {
            do {
                // A true result without "spisok" and an "error" reply are both skipped silently,
                // unlike the other parsers, which throw on "error".
                if (jsonObject.has("result") && jsonObject.getString("result").equals("true") && jsonObject.has("spisok")) {
                    try {
                        if (jsonObject.has("count")) {
                            limit = 1000;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Теперь обработаем все предложения
                    if (jsonObject.has("spisok") && !jsonObject.getString("spisok").equals("false")) {
                        JSONArray array = new JSONArray(jsonObject.getString("spisok"));
                        // Each element is parsed inside its own try, so one bad element, such as a
                        // bid that is not a number, is dropped and the loop goes on.
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                JSONObject object = array.getJSONObject(i);

                                Goods item = new Goods();

                                item.goodsId = Long.parseLong(ApiUtils.getJsonString(object, "bid"));
                                item.distanceKm = ApiUtils.getJsonString(object, "distance");
                                item.categoryId = ApiUtils.getJsonString(object, "autotype");

                                try {
                                    // adddate uses getJsonDate here, while fetchGoodDetails reads
                                    // the same field with getJsonTimestamp.
                                    item.date = ApiUtils.getJsonDate(object, "adddate");
                                    item.fromDate = ApiUtils.getJsonTimestamp(object, "loaddate");
                                    item.toDate = ApiUtils.getJsonTimestamp(object, "unloaddate");
                                } catch (Exception e) {
                                }

                                item.startRegion = ApiUtils.getJsonString(object, "lregion");
                                item.startCity = ApiUtils.getJsonString(object, "lcity");

                                item.endRegion = ApiUtils.getJsonString(object, "uregion");
                                item.endCity = ApiUtils.getJsonString(object, "ucity");

                                item.name = ApiUtils.getJsonString(object, "name");
                                item.price = ApiUtils.getJsonString(object, "price");
                                item.phone = ApiUtils.getJsonString(object, "aphone");

                                item.volume = ApiUtils.getJsonString(object, "volume1");
                                item.code = ApiUtils.getJsonString(object, "loadtype");
                                item.paymentForm = ApiUtils.getJsonString(object, "priceform");
                                item.unit = ApiUtils.getJsonString(object, "pricevalute");
                                item.weight = ApiUtils.getJsonString(object, "mass1");
                                item.orgName = ApiUtils.getJsonString(object, "orgname");
                                item.refusalReason = ApiUtils.getJsonString(object, "refucalreason");
                                try {
                                    item.refusalFlag = Long.parseLong(ApiUtils.getJsonString(object, "isrefucal"));
                                } catch (Exception e) {

                                }

                                // Coordinates go into latitude and longitude, which the map reads
                                // and addGoods sends back.
                                try {
                                    item.latitude = object.getDouble("latitude");
                                } catch (Exception e) {

                                }
                                try {
                                    item.longitude = object.getDouble("longitude");
                                } catch (Exception e) {

                                }
                                try {
                                    item.promoCount = Long.parseLong(ApiUtils.getJsonString(object, "active"));
                                } catch (Exception e) {

                                }
                                try {
                                    item.lotCount = Long.parseLong(ApiUtils.getJsonString(object, "checked"));
                                } catch (Exception e) {

                                }
                                try {
                                    // Set to 0 first so a missing or invalid "countrequest" yields
                                    // 0; showCount and sortOrder follow the same pattern.
                                    item.requestCount = 0;
                                    item.requestCount = Integer.parseInt(ApiUtils.getJsonString(object, "countrequest"));
                                } catch (Exception e) {
                                }
                                try {
                                    item.showCount = 0;
                                    item.showCount = Integer.parseInt(ApiUtils.getJsonString(object, "countshow"));
                                } catch (Exception e) {

                                }
                                item.sortOrder = 0;
                                try {
                                    item.sortOrder = Integer.parseInt(ApiUtils.getJsonString(object, "arating"));
                                } catch (Exception e) {

                                }

                                try {
                                    item.createdDate = ApiUtils.getJsonTimestamp(object, "user_regdate");
                                } catch (Exception e) {
                                }
                                try {
                                    item.orderCount = Long.parseLong(ApiUtils.getJsonString(object, "myreq"));
                                } catch (Exception e) {

                                }
                                try {
                                    item.myItemFlag = Long.parseLong(ApiUtils.getJsonString(object, "ismyitem"));
                                } catch (Exception e) {

                                }
                                try {
                                    item.showFlag = Long.parseLong(ApiUtils.getJsonString(object, "isshow"));
                                } catch (Exception e) {

                                }

                                // Added only if every step above that is not in its own try
                                // succeeded.
                                value.add(item);
                            } catch (Exception ex) {

                            }
                        }

                        // Remember the largest goods id so later requests can ask only for newer goods
                        try {
                            // The stored id falls back to 0 when the preference is empty or not a
                            // valid Integer, so any positive list id replaces it.
                            Integer max = 0;
                            try {
                                max = Integer.valueOf(preferences.getString("MaxGoodsType", ""));
                            } catch (Exception ex) {

                            }

                            // The maximum is taken over the whole list, including goods that were
                            // in value before this reply; an empty list makes Collections.max
                            // throw, which is logged below.
                            Goods gMax = Collections.max(
                                    value,
                                    new BidComparator()
                            );

                            // Integer max is widened to compare with the Long id, and the stored
                            // value only ever goes up; for example, stored 120 with list maximum
                            // 135 stores "135", while a list maximum of 100 keeps 120.
                            if (max < gMax.getGoodsId()) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("MaxGoodsType", gMax.getGoodsId().toString());
                                editor.apply();
                            }

                            Log.i("setmax", gMax.getGoodsId().toString());
                        } catch (Exception ex) {
                            Log.i("errorsetmax", String.valueOf(ex.getMessage()));
                        }

                    }
                }
            } while (false);

        } catch (JSONException e) {
            // Произошла ошибка при разборе результатов
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Same query shape as deleteGoods, but posted to the request-delete endpoint with its own
     * default message.
     */
    public String deleteRequest(long id, String key) throws IOException {
        String query = "bid=" + Long.toString(id);
        if (!TextUtils.isEmpty(key)) {
            query += "&api_key=" + URLEncoder.encode(key, "UTF-8");
        }
        JSONObject result = null;

        String uriString = deleteRequestGoodsUrl;
        result = ApiUtils.postRequest(uriString, query);
        // Returns "" on success, or the fixed message when the reply has no true result and no
        // error.
        String errorMessage = checkResult(result, "Невозможно удалить заявку!");
        return errorMessage;
    }

    // Rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so the compiler asks for no throws
        // clause, yet the cast is erased and the original checked exception is thrown.
        throw (T) thrown;
    }

    /**
     * Orders goods by goodsId for Collections.max in parseGoods; an inner, non-static class, so it
     * is created from a GoodsApi instance, and a null id throws NullPointerException on unboxing.
     */
    public class BidComparator implements Comparator<Goods> {
        @Override
        public int compare(Goods first, Goods second) {
            // The less-than test unboxes both Long ids to long values.
            if (first.getGoodsId() < second.getGoodsId()) {
                return -1;
            } else if (first.getGoodsId().equals(second.getGoodsId())) {
                return 0;
            } else {
                return 1;
            }
        }
    }

}
