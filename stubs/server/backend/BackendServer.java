/*
 * Stand-in for the app's backend: the web API its string resources point at (accounts, goods and
 * cars listings with requests, notifications, forum, the two blacklists) and the Google
 * Directions-style service the route classes ask. JDK HttpServer on 127.0.0.1:18080, state in
 * memory. Each endpoint is /<string resource name> plus /directions/json; form bodies are parsed
 * flat, every reply is a UTF-8 JSON object with HTTP 200, errors are {"result":"false","error":...}.
 * SMS is not sent: codes and new passwords are printed on stdout as "SMS to <phone>: code <code>"
 * and "SMS to <phone>: password <password>".
 */
package backend;

import com.ralnovan.vezuzerno.drawer.Option;
import com.ralnovan.vezuzerno.drawer.ReferenceData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    public static final int PORT = 18080;
    /**
     * One week in milliseconds (604,800,000), the cutoff that list uses for type_spisok=short.
     */
    private static final long WEEK = 7L * 24 * 3600 * 1000;
    // Form fields of goods and cars that are stored and echoed as sent
    private static final String[] FIELDS = {"name", "lcity", "ucity", "fcontent", "distance", "mass1",
            "volume1", "price", "pricevalute", "priceform", "autotype", "loadtype", "autoqnt", "hkuzov"};
    /**
     * These are the profile fields that register copies from the form. A field that is not sent is
     * written as an empty string only when the profile lacks it, so a later update keeps earlier
     * values.
     */
    private static final String[] PROFILE = {"aname", "aperson_name", "region_id", "col_cars", "type_auto", "city"};

    /**
     * This is set before the bind is tried, so a failed bind is not tried again on later start
     * calls.
     */
    private static boolean started;
    /**
     * This stays null when the bind failed; main reads that to pick its message.
     */
    private static HttpServer server;
    private static final SecureRandom random = new SecureRandom();

    /**
     * Accounts are kept in sign-up order, and each account's 1-based position here becomes its
     * profile aid.
     */
    private static final List<Account> accounts = new ArrayList<>();
    private static final Map<String, Account> byKey = new HashMap<>();
    /**
     * A listing's id is its index plus one, and no listing is ever taken out (delete only clears
     * active), so find can index by id directly.
     */
    private static final List<Listing> goods = new ArrayList<>();
    private static final List<Listing> cars = new ArrayList<>();
    /**
     * Ids are kept in insertion order, so notifications can reverse the values to get the newest
     * first.
     */
    private static final Map<Long, JSONObject> notices = new LinkedHashMap<>();
    private static final List<JSONObject> themes = new ArrayList<>();
    private static final List<JSONObject> messages = new ArrayList<>();
    private static final List<JSONObject> badGoods = new ArrayList<>();
    private static final List<JSONObject> badCars = new ArrayList<>();
    /**
     * This is the last notification id handed out; the pre-increment in addRequest makes the first
     * id 1.
     */
    private static long noticeId;

    static class Account {
        /**
         * A random UUID without its dashes, 32 hex characters, which serves as the api_key.
         */
        String key = UUID.randomUUID().toString().replace("-", "");
        String phone, password, code;
        /**
         * This is false until check_sms accepts the code; login and user reject inactive accounts.
         */
        boolean active;
        final JSONObject profile = new JSONObject();
    }

    static class Listing {
        long id;
        Account owner;
        /**
         * The creation time survives edits; the short list compares it with the one-week cutoff.
         */
        long added = System.currentTimeMillis();
        int lregion, uregion;
        double lat, lng;
        boolean active = true;
        JSONObject data = new JSONObject();
        /**
         * These are the distinct non-owner accounts that opened the item by id; the set's size is
         * countshow.
         */
        final Set<Account> shownBy = new HashSet<>();
        final List<Request> requests = new ArrayList<>();
    }

    static class Request {
        Account from;
        String comment, date;
    }

    /** Turns a stored row into its reply object. */
    interface Json<T> {
        JSONObject of(T row) throws JSONException;
    }

    /** An error the app shows: becomes {"result":"false","error":text}. */
    static class Fail extends RuntimeException {
        Fail(String text) {
            super(text);
        }
    }

    /** Starts the server once per JVM; does nothing when the port is already bound. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", BackendServer::handle);
            server.start();
        } catch (BindException e) {
            // another class loader's copy already serves this port
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println(server != null ? "Backend stand-in on http://127.0.0.1:" + PORT + "/"
                : "Port " + PORT + " is already in use");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            // Query parameters go in first and body fields after them, so a body field with the
            // same name replaces the query one.
            Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
            p.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // Every handler runs under the class lock, so the shared lists and maps are read and
            // changed by one request at a time.
            synchronized (BackendServer.class) {
                // The path without its leading slash is the method name: /getGoods gives getGoods,
                // and /directions/json gives directions/json.
                reply = dispatch(exchange.getRequestURI().getPath().substring(1), p).toString();
            }
        } catch (Fail e) {
            reply = error(e.getMessage()).toString();
        } catch (Exception e) {
            // Any other exception also becomes an error object carrying its text, so the client
            // still gets HTTP 200 with JSON.
            reply = error("Ошибка сервера: " + e).toString();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Each goods and cars pair of endpoints shares one handler and passes it a different list; an
     * unknown name ends as a Fail error reply.
     */
    private static JSONObject dispatch(String name, Map<String, String> p) throws JSONException {
        switch (name) {
            case "token_url": return login(p);
            case "resetPassword": return resetPassword(p);
            case "registartion_url": return register(p);
            case "check_sms": return checkSms(p);
            // This returns the stored profile object itself.
            case "getProfile": return user(p, true).profile;
            case "getProfileStatistic": return statistics(user(p, true));
            case "getGoods": return list(goods, p);
            case "getCars": return list(cars, p);
            case "filterIdGoods": return newer(goods, p);
            case "filterIdCars": return newer(cars, p);
            case "getGoodById": return byId(goods, p);
            case "getCarById": return byId(cars, p);
            case "addGoods": return add(goods, p);
            case "addCars": return add(cars, p);
            case "deleteGoods": return delete(goods, p);
            case "deleteCars": return delete(cars, p);
            case "addGoodsLL": return coordinates(goods, p);
            case "addCarsLL": return coordinates(cars, p);
            case "addRequestGoods": return addRequest(goods, p);
            case "addRequestCars": return addRequest(cars, p);
            case "getRequestGoods": return requests(goods, p);
            case "getRequestCars": return requests(cars, p);
            case "deleteRequestGoods": return deleteRequest(goods, p);
            case "deleteRequestCars": return deleteRequest(cars, p);
            case "getNotifications": return notifications(p);
            case "getNotificationById": return notice(p);
            case "addNotifications": return markNotice(p);
            case "getThemes": return page(reversed(themes), p, "themes", t -> t);
            case "getThemeById": return theme(p.get("id"));
            case "getThemesMessages": return themeMessages(p);
            case "addThemes": return addTheme(p);
            case "addMessages": return addMessage(p);
            case "getBadGoodsOwner": return page(reversed(badGoods), p, "spisok", o -> o);
            case "getBadCarsOwner": return page(reversed(badCars), p, "spisok", o -> o);
            case "addBadGoodsOwner": return addBadOwner(badGoods, p);
            case "addBadCarsOwner": return addBadOwner(badCars, p);
            case "directions/json": return directions(p);
            default: throw new Fail("Неизвестный метод: " + name);
        }
    }

    // ---- accounts ----

    private static JSONObject login(Map<String, String> p) throws JSONException {
        Account a = byPhone(p.get("aphone"));
        // byPhone normalizes the phone, and the stored password was normalized when it was set, so
        // the sent password is normalized the same way before the comparison.
        if (a == null || !a.password.equals(normalize(p.get("apswrd")))) {
            throw new Fail("Неверный телефон или пароль");
        }
        if (!a.active) {
            throw new Fail("Регистрация не подтверждена кодом из смс");
        }
        // This echoes the payment_type saved at sign-up; optInt reads the stored string "1" as 1
        // and gives 0 when the key is absent.
        return new JSONObject().put("api_key", a.key).put("type_company", a.profile.optInt("payment_type"));
    }

    private static JSONObject resetPassword(Map<String, String> p) throws JSONException {
        Account a = byPhone(p.get("aphone"));
        if (a == null) {
            throw new Fail("Пользователь с таким телефоном не найден");
        }
        // The new password is eight digits with leading zeros, for example 4201 becomes 00004201.
        a.password = String.format("%08d", random.nextInt(100000000));
        System.out.println("SMS to " + a.phone + ": password " + a.password);
        return ok();
    }

    /** Sign-up without api_key (sends an SMS code), profile update with it. */
    private static JSONObject register(Map<String, String> p) throws JSONException {
        Account a;
        // With a key, the caller must be an active account, and only profile fields and the
        // password change.
        if (!empty(p.get("api_key"))) {
            a = user(p, true);
        } else {
            String phone = normalize(p.get("aphone"));
            if (empty(phone) || empty(p.get("apswrd"))) {
                throw new Fail("Укажите телефон и пароль");
            }
            // An inactive account with this phone is reused, so signing up again issues a new code
            // and can set a new password.
            a = byPhone(phone);
            if (a != null && a.active) {
                throw new Fail("Пользователь с таким телефоном уже зарегистрирован");
            }
            if (a == null) {
                a = new Account();
                a.phone = phone;
                accounts.add(a);
                byKey.put(a.key, a);
                // aid is the account's 1-based position, so the third account gets 3.
                a.profile.put("aid", accounts.size()).put("aphone", phone)
                        .put("regdate", date(System.currentTimeMillis()));
            }
            a.profile.put("payment_type", p.getOrDefault("type_company", "1"));
            // The code is four digits with leading zeros, and a newer code replaces the old one.
            a.code = String.format("%04d", random.nextInt(10000));
            System.out.println("SMS to " + phone + ": code " + a.code);
        }
        for (String f : PROFILE) {
            if (p.containsKey(f) || !a.profile.has(f)) {
                a.profile.put(f, p.getOrDefault(f, ""));
            }
        }
        if (!empty(p.get("apswrd"))) {
            a.password = normalize(p.get("apswrd"));
        }
        // The key is returned before activation, because check_sms needs it to confirm the code.
        return new JSONObject().put("api_key", a.key);
    }

    private static JSONObject checkSms(Map<String, String> p) throws JSONException {
        // The lookup goes straight to byKey rather than through user, because user rejects an
        // account that is not yet active.
        Account a = byKey.get(p.get("api_key"));
        if (a == null) {
            throw new Fail("Неверный ключ доступа");
        }
        // An active account passes with any code, so a repeated confirmation still succeeds.
        if (!a.active && !a.code.equals(p.get("sms_code"))) {
            throw new Fail("Неверный код из смс");
        }
        a.active = true;
        return ok().put("message", "Регистрация прошла успешно!");
    }

    /** My goods and cars, and the requests left on them. */
    private static JSONObject statistics(Account me) throws JSONException {
        // n holds my cargos, my cars, requests on my cars and requests on my cargos, in that
        // order, matching the reply keys below.
        int[] n = new int[4];
        for (Listing l : goods) {
            if (l.owner == me) {
                n[0]++;
                n[3] += l.requests.size();
            }
        }
        for (Listing l : cars) {
            if (l.owner == me) {
                n[1]++;
                n[2] += l.requests.size();
            }
        }
        return new JSONObject().put("countCargos", n[0]).put("countCars", n[1])
                .put("countCarsRequest", n[2]).put("countCargosRequest", n[3]);
    }

    /** The account of the api_key; null without a key, an error for an unknown one. */
    private static Account user(Map<String, String> p, boolean required) {
        String key = p.get("api_key");
        if (empty(key)) {
            if (required) {
                throw new Fail("Необходимо войти в аккаунт");
            }
            return null;
        }
        Account a = byKey.get(key);
        // An unknown key and a key of an unconfirmed account give the same error.
        if (a == null || !a.active) {
            throw new Fail("Неверный ключ доступа");
        }
        return a;
    }

    private static Account byPhone(String phone) {
        for (Account a : accounts) {
            if (a.phone.equals(normalize(phone))) {
                return a;
            }
        }
        return null;
    }

    private static String name(Account a) {
        // The company and person names are joined by a space; when both are empty, the phone is
        // used instead.
        String s = (a.profile.optString("aname") + " " + a.profile.optString("aperson_name")).trim();
        return s.isEmpty() ? a.phone : s;
    }

    // ---- goods and cars ----

    private static JSONObject list(List<Listing> all, Map<String, String> p) throws JSONException {
        Account me = user(p, false);
        // filter=my lists the caller's own items, inactive ones included; any other filter value
        // lists only active items of anyone.
        boolean my = "my".equals(p.get("filter"));
        if (my && me == null) {
            throw new Fail("Необходимо войти в аккаунт");
        }
        // filter[iswithmyreq]=myreq keeps only the items the caller has requested; without a
        // caller, myRequest gives null, so no item passes.
        boolean withMyRequest = "myreq".equals(p.get("filter[iswithmyreq]"));
        int from = region(p.get("filter[lregion_id]")), to = region(p.get("filter[uregion_id]"));
        // For type_spisok=short, only items added in the last week pass; otherwise since is 0 and
        // every item passes.
        long since = "short".equals(p.get("type_spisok")) ? System.currentTimeMillis() - WEEK : 0;
        List<Listing> rows = new ArrayList<>();
        // Ids rise with list position, so reversing the list puts the newest items first.
        for (Listing l : reversed(all)) {
            if ((my ? l.owner == me : l.active) && (!withMyRequest || myRequest(l, me) != null)
                    && (from == 0 || l.lregion == from) && (to == 0 || l.uregion == to) && l.added >= since) {
                rows.add(l);
            }
        }
        // count is the number of all matches, not the size of the page.
        return page(rows, p, "spisok", l -> item(l, me, false)).put("count", rows.size());
    }

    /** Published items above filter_id, for the background poll. */
    private static JSONObject newer(List<Listing> all, Map<String, String> p) throws JSONException {
        // A missing or non-numeric filter_id gives 0, so every active item in the region is
        // returned.
        long after = toLong(p.get("filter_id"));
        int from = region(p.get("region_id"));
        JSONArray rows = new JSONArray();
        for (Listing l : reversed(all)) {
            if (l.id > after && l.active && (from == 0 || l.lregion == from)) {
                rows.put(item(l, null, false));
            }
        }
        return ok().put("spisok", rows);
    }

    private static JSONObject byId(List<Listing> all, Map<String, String> p) throws JSONException {
        Account me = user(p, false);
        Listing l = find(all, p.get("bid"));
        // A signed-in non-owner is counted once as a viewer; anonymous views and the owner's own
        // views are not counted.
        if (me != null && l.owner != me) {
            l.shownBy.add(me);
        }
        return item(l, me, true);
    }

    /** Creates a listing, or edits the caller's own one when bid is given. */
    private static JSONObject add(List<Listing> all, Map<String, String> p) throws JSONException {
        Account me = user(p, true);
        Listing l;
        if (!empty(p.get("bid"))) {
            l = own(all, p, me);
        } else {
            l = new Listing();
            // The id is the list size plus one, which is the same position that find reads back.
            l.id = all.size() + 1;
            l.owner = me;
            all.add(l);
        }
        // The form leaves out empty fields, so an edit replaces them all
        l.data = new JSONObject();
        for (String f : FIELDS) {
            // A field missing from the form is put as null, which org.json treats as removing the
            // key, so the item has no such key at all.
            l.data.put(f, p.get(f));
        }
        // An unreadable date gives null from sentDate, so that key is left out as well.
        l.data.put("loaddate", sentDate(p.get("loaddate"))).put("unloaddate", sentDate(p.get("unloaddate")));
        l.lregion = (int) toLong(p.get("lregion_id"));
        l.uregion = (int) toLong(p.get("uregion_id"));
        // Coordinates change only when both are sent; otherwise an edit keeps the old ones.
        if (p.containsKey("latitude") && p.containsKey("longitude")) {
            l.lat = Double.parseDouble(p.get("latitude"));
            l.lng = Double.parseDouble(p.get("longitude"));
        }
        // Saving an edit also puts a deleted listing back into publication.
        l.active = true;
        return ok();
    }

    /** Takes the listing off publication; it stays in its owner's list. */
    private static JSONObject delete(List<Listing> all, Map<String, String> p) throws JSONException {
        own(all, p, user(p, true)).active = false;
        return ok();
    }

    private static JSONObject coordinates(List<Listing> all, Map<String, String> p) throws JSONException {
        Listing l = find(all, p.get("bid"));
        // Both values must parse as doubles; a missing or bad one throws, and handle turns that
        // into an error reply.
        l.lat = Double.parseDouble(p.get("latitude"));
        l.lng = Double.parseDouble(p.get("longitude"));
        return ok();
    }

    /** A request on a listing, and a notification to its owner. */
    private static JSONObject addRequest(List<Listing> all, Map<String, String> p) throws JSONException {
        Account me = user(p, true);
        Listing l = find(all, p.get("bid"));
        // Each account can leave only one request on a given listing.
        if (myRequest(l, me) != null) {
            throw new Fail("Вы уже оставили заявку");
        }
        Request r = new Request();
        r.from = me;
        r.comment = p.getOrDefault("comment", "");
        r.date = date(System.currentTimeMillis());
        l.requests.add(r);
        // The type is chosen by list identity: the cars list gives notification type 1 and the
        // "transport" title, and any other list gives type 2.
        boolean car = all == cars;
        // Line breaks inside the comment are turned into CRLF, to match the CRLF that separates
        // the comment from the name and phone line.
        String text = name(me) + ", тел. " + me.phone + (r.comment.isEmpty() ? "" : "\r\n" + r.comment.replace("\n", "\r\n"));
        long id = ++noticeId;
        // is_send and is_show are the strings "0" and "1", and notifications and markNotice
        // compare them as strings.
        notices.put(id, new JSONObject().put("id", id).put("notification_id", id)
                .put("aid", l.owner.profile.getLong("aid")).put("type", car ? 1 : 2)
                .put("name", (car ? "Новая заявка на транспорт № " : "Новая заявка на груз № ") + l.id)
                .put("text", text).put("created_date", r.date).put("is_send", "0").put("is_show", "0"));
        return ok();
    }

    /** All requests to the owner, the caller's own one to anyone else. */
    private static JSONObject requests(List<Listing> all, Map<String, String> p) throws JSONException {
        Account me = user(p, false);
        Listing l = find(all, p.get("bid"));
        JSONArray rows = new JSONArray();
        for (Request r : reversed(l.requests)) {
            // The owner sees every request, any other signed-in caller sees only their own, and an
            // anonymous caller sees none.
            if (me != null && (l.owner == me || r.from == me)) {
                rows.put(new JSONObject().put("bid", l.id).put("aid", r.from.profile.getLong("aid"))
                        .put("aname", name(r.from)).put("aphone", r.from.phone).put("comment", r.comment)
                        .put("my", r.from == me).put("create_date", r.date));
            }
        }
        return ok().put("spisok", rows);
    }

    private static JSONObject deleteRequest(List<Listing> all, Map<String, String> p) throws JSONException {
        Listing l = find(all, p.get("bid"));
        // myRequest gives null when the caller has no request, and removing null from the list
        // returns false, so that case becomes the not-found error.
        if (!l.requests.remove(myRequest(l, user(p, true)))) {
            throw new Fail("Заявка не найдена");
        }
        return ok();
    }

    /** The listing as the app reads it, with the caller's flags. */
    private static JSONObject item(Listing l, Account me, boolean detail) throws JSONException {
        // The stored data is copied through its JSON text, so the fields added below never reach
        // it.
        JSONObject o = new JSONObject(l.data.toString());
        o.put("bid", l.id).put("adddate", date(l.added))
                .put("lregion", regionName(l.lregion)).put("uregion", regionName(l.uregion))
                .put("aphone", l.owner.phone).put("orgname", l.owner.profile.optString("aname"))
                .put("user_regdate", l.owner.profile.optString("regdate"))
                .put("active", l.active ? 1 : 0).put("checked", 1).put("isrefucal", 0).put("refucalreason", "")
                .put("arating", 0).put("latitude", l.lat).put("longitude", l.lng)
                .put("countrequest", l.requests.size()).put("countshow", l.shownBy.size())
                .put("ismyitem", me != null && l.owner == me ? 1 : 0)
                .put("myreq", myRequest(l, me) != null ? 1 : 0)
                .put("isshow", l.shownBy.contains(me) ? 1 : 0);
        if (detail) {
            // permission is added only to the detail view, and it is a boolean rather than 0 or 1.
            o.put("permission", me != null && l.owner == me);
        }
        return o;
    }

    private static Request myRequest(Listing l, Account me) {
        for (Request r : l.requests) {
            if (me != null && r.from == me) {
                return r;
            }
        }
        return null;
    }

    private static Listing find(List<Listing> all, String bid) {
        long id = toLong(bid);
        // Missing, non-numeric or zero ids all become 0 and fail here; with 3 listings, bid 4
        // fails as well.
        if (id < 1 || id > all.size()) {
            throw new Fail(all == cars ? "Транспорт не найден" : "Груз не найден");
        }
        return all.get((int) id - 1);
    }

    private static Listing own(List<Listing> all, Map<String, String> p, Account me) {
        Listing l = find(all, p.get("bid"));
        if (l.owner != me) {
            throw new Fail("Нет прав на изменение");
        }
        return l;
    }

    /** A known region id, or 0 (no filter) for an empty or unknown one. */
    private static int region(String id) {
        int r = (int) toLong(id);
        return regionName(r).isEmpty() ? 0 : r;
    }

    private static String regionName(int id) {
        for (Option o : ReferenceData.getRegions()) {
            // The id > 0 guard means that 0 and negative ids never match, so they give "".
            if (id > 0 && o.getId() == id) {
                return o.getName();
            }
        }
        return "";
    }

    // ---- notifications ----

    private static JSONObject notifications(Map<String, String> p) throws JSONException {
        Account me = user(p, true);
        // filter[new]=1 keeps notifications not yet reported as delivered, and filter[notread]=1
        // keeps those not yet reported as shown.
        boolean onlyNew = "1".equals(p.get("filter[new]")), notRead = "1".equals(p.get("filter[notread]"));
        List<JSONObject> rows = new ArrayList<>();
        // The values are copied before reversing, which gives the newest notification first.
        for (JSONObject n : reversed(new ArrayList<>(notices.values()))) {
            if (n.getLong("aid") == me.profile.getLong("aid") && (!onlyNew || n.getString("is_send").equals("0"))
                    && (!notRead || n.getString("is_show").equals("0"))) {
                rows.add(n);
            }
        }
        return page(rows, p, "notificationsAdders", n -> n).put("count", rows.size());
    }

    private static JSONObject notice(Map<String, String> p) throws JSONException {
        Account me = user(p, true);
        JSONObject n = notices.get(toLong(p.get("id")));
        // A missing notification and another account's notification both give the same not-found
        // error.
        if (n == null || n.getLong("aid") != me.profile.getLong("aid")) {
            throw new Fail("Уведомление не найдено");
        }
        return n;
    }

    /** The delivery and read report. */
    private static JSONObject markNotice(Map<String, String> p) throws JSONException {
        // notice also checks the caller and ownership, so only the addressee can mark a
        // notification.
        JSONObject n = notice(p);
        String now = date(System.currentTimeMillis());
        // Only the first report sets a date; later reports leave both the flag and the date
        // unchanged.
        if ("1".equals(p.get("is_send")) && n.getString("is_send").equals("0")) {
            n.put("is_send", "1").put("send_date", now);
        }
        if ("1".equals(p.get("is_show")) && n.getString("is_show").equals("0")) {
            n.put("is_show", "1").put("show_date", now);
        }
        return ok();
    }

    // ---- forum and blacklists ----

    private static JSONObject theme(String id) throws JSONException {
        long i = toLong(id);
        if (i < 1 || i > themes.size()) {
            throw new Fail("Тема не найдена");
        }
        JSONObject t = themes.get((int) i - 1);
        // Each fetch raises the view count before returning, so the reply already includes this
        // view.
        return t.put("quantity_views", t.getInt("quantity_views") + 1);
    }

    private static JSONObject themeMessages(Map<String, String> p) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : reversed(messages)) {
            // Without tid, all messages are returned; a non-numeric tid gives 0, which no message
            // has, because theme ids start at 1.
            if (empty(p.get("tid")) || m.getLong("tid") == toLong(p.get("tid"))) {
                rows.add(m);
            }
        }
        return page(rows, p, "msg", m -> m);
    }

    private static JSONObject addTheme(Map<String, String> p) throws JSONException {
        Account me = user(p, true);
        if (empty(p.get("name"))) {
            throw new Fail("Укажите название темы");
        }
        // The id is the list size plus one, matching the index lookup in theme and addMessage.
        themes.add(new JSONObject().put("id", themes.size() + 1).put("aid", me.profile.getLong("aid"))
                .put("adder_name", name(me)).put("name", p.get("name")).put("content", p.getOrDefault("content", ""))
                .put("count_message", 0).put("quantity_views", 0).put("create_date", date(System.currentTimeMillis())));
        return ok();
    }

    private static JSONObject addMessage(Map<String, String> p) throws JSONException {
        Account me = user(p, true);
        long i = toLong(p.get("tid"));
        if (i < 1 || i > themes.size()) {
            throw new Fail("Тема не найдена");
        }
        if (empty(p.get("message"))) {
            throw new Fail("Введите сообщение");
        }
        JSONObject t = themes.get((int) i - 1);
        String now = date(System.currentTimeMillis());
        messages.add(new JSONObject().put("id", messages.size() + 1).put("aid", me.profile.getLong("aid"))
                .put("tid", i).put("adder_name", name(me)).put("theme_name", t.getString("name"))
                .put("message", p.get("message")).put("create_date", now));
        // The theme's message count and last message date are updated together with each new
        // message.
        t.put("count_message", t.getInt("count_message") + 1).put("last_date_message", now);
        return ok();
    }

    private static JSONObject addBadOwner(List<JSONObject> all, Map<String, String> p) throws JSONException {
        Account me = user(p, true);
        // gid is the list size plus one; the entry holds the caller's name, phone and company
        // together with the comment.
        all.add(new JSONObject().put("gid", all.size() + 1).put("uname", name(me)).put("uphone", me.phone)
                .put("ucompany", me.profile.optString("aname")).put("ucomment", p.getOrDefault("ucomment", ""))
                .put("adddate", date(System.currentTimeMillis())));
        return ok();
    }

    // ---- directions ----

    /** A straight line from origin to destination, its great-circle length and a 60 km/h drive. */
    private static JSONObject directions(Map<String, String> p) throws JSONException {
        double[] a = latLng(p.get("origin")), b = latLng(p.get("destination"));
        // h is the haversine of the central angle between the two points; the distance is
        // 2·R·asin(√h) with R = 6,371,000 m.
        double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        long meters = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
        // 60 km/h is about 16.67 m/s, so 10,000 m gives 600 s, which is 10 minutes.
        long seconds = Math.round(meters / (60000 / 3600.0)), minutes = Math.round(seconds / 60.0);
        StringBuilder points = new StringBuilder();
        // The line has two points: the origin in units of 1e-5 degrees, then the destination as
        // the difference from the origin, because the format stores each point after the first as
        // a delta. For example, latitude 55.75 gives 5575000.
        long lat = Math.round(a[0] * 1e5), lng = Math.round(a[1] * 1e5);
        encode(points, lat);
        encode(points, lng);
        encode(points, Math.round(b[0] * 1e5) - lat);
        encode(points, Math.round(b[1] * 1e5) - lng);
        // For example, 1499 m reads "1 км" and 999 m reads "999 м"; 125 minutes reads "2 ч 5 мин",
        // and 45 minutes reads "45 мин".
        JSONObject leg = new JSONObject()
                .put("distance", new JSONObject().put("value", meters)
                        .put("text", meters >= 1000 ? Math.round(meters / 1000.0) + " км" : meters + " м"))
                .put("duration", new JSONObject().put("value", seconds)
                        .put("text", (minutes >= 60 ? minutes / 60 + " ч " : "") + minutes % 60 + " мин"));
        JSONObject route = new JSONObject().put("overview_polyline", new JSONObject().put("points", points.toString()))
                .put("legs", new JSONArray().put(leg));
        // The reply always has status OK and exactly one route with one leg.
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    private static double[] latLng(String s) {
        // The input is "lat,lng"; a value without a comma throws on v[1], and handle turns that
        // into an error reply.
        String[] v = s.split(",");
        return new double[]{Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim())};
    }

    /** One value of Google's encoded polyline format. */
    private static void encode(StringBuilder out, long v) {
        // Zigzag step: the value is shifted left one bit, and negative values are also inverted,
        // so -1 gives 1 and 1 gives 2.
        v = v < 0 ? ~(v << 1) : v << 1;
        // 5-bit chunks are written lowest first; every chunk but the last gets the 0x20
        // continuation flag, and adding 63 keeps each character printable. For example, 2 becomes
        // the single character 'A'.
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ---- helpers ----

    /** Page (1-based) of the rows under key; an empty list past the end. */
    private static <T> JSONObject page(List<T> rows, Map<String, String> p, String key,
                                       Json<T> json) throws JSONException {
        // limit is at least 1 and defaults to 20, and page is at least 1; page 3 with limit 20
        // returns rows 40 to 59.
        int limit = (int) Math.max(1, toLong(p.getOrDefault("limit", "20")));
        long from = (Math.max(1, toLong(p.getOrDefault("page", "1"))) - 1) * limit;
        JSONArray out = new JSONArray();
        for (long i = from; i < Math.min(rows.size(), from + limit); i++) {
            out.put(json.of(rows.get((int) i)));
        }
        return ok().put(key, out);
    }

    private static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    /** Flat form parsing: "filter" and every "filter[...]" are keys of their own. */
    private static Map<String, String> parse(String form) {
        Map<String, String> p = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                // Empty pairs, as in "a=1&&b=2", are skipped; a key without "=" gets "".
                if (!pair.isEmpty()) {
                    // When a key repeats, the later value replaces the earlier one.
                    p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return p;
    }

    private static String decode(String s) {
        try {
            // URLDecoder turns "+" into a space; malformed percent escapes throw here, and the raw
            // text is kept instead.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Strips "+", spaces, brackets and dashes, as the app's ApiUtils.normalizePhone does. */
    private static String normalize(String s) {
        // For example, "+7 (912) 345-67-89" becomes "79123456789"; null becomes "".
        return s == null ? "" : s.replaceAll("[+ ()-]", "");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static long toLong(String s) {
        try {
            // Null throws a NullPointerException, which is caught, so null, blank and non-numeric
            // input all give 0.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String date(long millis) {
        // The time is written in the JVM's default time zone with a numeric offset, for example
        // 2024-03-05T00:00:00+0300.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(millis));
    }

    /** The app sends Date.toString(), e.g. "Tue Mar 05 00:00:00 GMT+03:00 2024": day, month, year count. */
    private static String sentDate(String s) {
        // The second, third and last words are used, so the example gives "Mar 05 2024", parsed as
        // midnight in the default zone. Null becomes "null", a single word, so w[1] throws and the
        // result is null.
        String[] w = String.valueOf(s).trim().split("\\s+");
        try {
            return date(new SimpleDateFormat("MMM d yyyy", Locale.ENGLISH)
                    .parse(w[1] + " " + w[2] + " " + w[w.length - 1]).getTime());
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "true");
    }

    private static JSONObject error(String text) {
        try {
            return new JSONObject().put("result", "false").put("error", text);
        } catch (JSONException e) {
            // The checked JSONException is turned into an unchecked one, so handle's catch blocks
            // can call error without declaring it.
            throw new IllegalStateException(e);
        }
    }
}
