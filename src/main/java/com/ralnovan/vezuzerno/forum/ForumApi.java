/*
 * Talks to the forum server: each public call builds a form-encoded POST body and sends it through
 * ApiUtils.postRequest to an endpoint whose URL comes from the app's string resources. The JSON
 * reply becomes Theme or Comment objects or a status string. Status replies go through
 * checkResult, which gives an empty string on success and a caller-chosen message on an unclear
 * reply, and throws IOException carrying the server's error text. The list loaders append to the
 * list the caller passes in, and can fetch page after page until a page adds nothing.
 */
package com.ralnovan.vezuzerno.forum;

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

public class ForumApi {

    private Context context;
    private String themesUrl, addThemeUrl, themeByIdUrl, messagesUrl, addMessageUrl;
    SharedPreferences preferences;

    public ForumApi(Context context) {
        this.context = context;

        this.themesUrl = this.context.getString(R.string.getThemes);
        this.addThemeUrl = this.context.getString(R.string.addThemes);
        this.themeByIdUrl = this.context.getString(R.string.getThemeById);
        this.messagesUrl = this.context.getString(R.string.getThemesMessages);
        this.addMessageUrl = this.context.getString(R.string.addMessages);

        preferences = context.getSharedPreferences("mysettings",
                Context.MODE_PRIVATE);
    }

    public String loadTheme(long themeId, Theme theme) throws IOException
    {
        // The reply is handled by parseTheme, which fills the given theme in place; see it for the
        // return values.
        String postParameters = "id=" + Long.toString(themeId);
        return parseTheme(ApiUtils.postRequest(themeByIdUrl, postParameters), theme);
    }

    public String postMessage(long themeId, String apiKey, String message) throws IOException {
        // The theme id is always sent. The outcome follows checkResult: an empty string on
        // success, the default text on an unclear reply, or an IOException with the server's error
        // text.
        String postParameters = "tid=" + Long.toString(themeId);
        if (!TextUtils.isEmpty(apiKey))
            postParameters += "&api_key=" + URLEncoder.encode(apiKey, "UTF-8");
        if (!TextUtils.isEmpty(apiKey))
            postParameters += "&message=" + URLEncoder.encode(message, "UTF-8");

        return checkResult(ApiUtils.postRequest(addMessageUrl, postParameters),"Невозможно отправить сообщение!");
    }

    /**
     * Returns "" once the server confirms the theme. With an empty api key nothing is sent and an
     * error text is returned.
     */
    public String postTheme(Theme theme) throws IOException {
        String result = "Необходимо авторизоваться!";
        if (!TextUtils.isEmpty(theme.getApiKey())) {
            String postParameters = "api_key=" + URLEncoder.encode(theme.getApiKey(), "UTF-8");

            if (!TextUtils.isEmpty(theme.name))
                postParameters += "&name=" + URLEncoder.encode(theme.name, "UTF-8");
            if (!TextUtils.isEmpty(theme.content))
                postParameters += "&content=" + URLEncoder.encode(theme.content.toString(), "UTF-8");

            // A reply with neither a true result nor an error returns the default message.
            result = checkResult(ApiUtils.postRequest(addThemeUrl, postParameters),"Невозможно добавить тему!");
        }
        return result;
    }

    public String parseTheme(JSONObject jsonObject, Theme theme) throws IOException {
        try {
            // A reply without a result key is taken to be the theme itself; a result key marks a
            // status reply that carries no theme.
            if (!jsonObject.has("result")) {
                // Dates are parsed here to minute precision with a local pattern. A date that
                // fails to parse is skipped and leaves the theme's previous value in place.
                SimpleDateFormat dateTimeFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

                // A non-numeric id or aid makes Long.parseLong throw NumberFormatException, which
                // the JSONException catch below does not take, so it reaches the caller.
                theme.themeId = Long.parseLong(ApiUtils.getJsonString(jsonObject, "id"));
                theme.adderName = ApiUtils.getJsonString(jsonObject, "adder_name");
                theme.authorId = Long.parseLong(ApiUtils.getJsonString(jsonObject, "aid"));
                theme.content = ApiUtils.getJsonString(jsonObject, "content");
                theme.messageCount = ApiUtils.getJsonString(jsonObject, "count_message");
                theme.viewCount = ApiUtils.getJsonString(jsonObject, "quantity_views");
                theme.name = ApiUtils.getJsonString(jsonObject, "name");
                try {theme.createDate = dateTimeFormat.parse(ApiUtils.getJsonString(jsonObject, "create_date"));} catch (Exception dummy){}
                try {theme.lastMessageDate = dateTimeFormat.parse(ApiUtils.getJsonString(jsonObject, "last_date_message"));} catch (Exception dummy){}
                return "";
            } else if (jsonObject.has("error"))
                throw new IOException(jsonObject.getString("error"));
        } catch (JSONException ex) {
            // Malformed JSON is only logged; the method then returns null, the same as a status
            // reply without an error key.
            Log.e(LoginLoader.class.getSimpleName(), ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * The checks run in order. A result of true wins even if an error key is also present, then an
     * error key throws, and anything else, including a JSON parse failure, returns defaultMessage.
     * getString coerces non-string values, so a boolean true passes as well as the string.
     */
    public String checkResult(JSONObject jsonObject, String defaultMessage)
    {
        try {
            if (jsonObject.has("result") && jsonObject.getString("result").equals("true"))
                return "";
            else if (jsonObject.has("error"))
                throw sneakyThrow(new IOException(jsonObject.getString("error")));
        } catch (JSONException ex) {
            Log.e(LoginLoader.class.getSimpleName(), ex.getMessage(), ex);
        }
        return defaultMessage;
    }

    /**
     * All boxed arguments are unboxed, so none may be null. With allData false, one page is
     * fetched: page is sent only when pageIndex is above zero, tid only when themeId is above
     * zero, and shortData is not used.
     */
    public ArrayList<Comment> loadComments(Long themeId, ArrayList<Comment> comments, Boolean allData, Integer pageIndex, Boolean shortData) throws IOException {
        String postParameters = "";
        if (pageIndex > 0)
            postParameters = "page=" + URLEncoder.encode(pageIndex.toString(), "UTF-8");
        if (!allData) {
            if (themeId > 0)
                postParameters += (TextUtils.isEmpty(postParameters) ? "tid=" : "&tid=") + URLEncoder.encode(themeId.toString(), "UTF-8");
            return parseComments(ApiUtils.postRequest(messagesUrl, postParameters), comments);
        } else {
            // With allData true, pageIndex is ignored and pages are requested from 1 with
            // limit=1500, each one appended to comments. Example with an empty list: page 1 adds
            // 1500, page 2 adds 200, page 3 adds none, so the loop stops after three requests with
            // 1700 comments.
            Integer currentIndex = 1;
            Integer lastCount = 0;
            // request pages until one adds no new comments
            do {
                // Progress is measured as growth of the list, so entries already in it don't
                // matter. A page whose entries parseComments all skips also ends the loop.
                lastCount = comments.size();
                postParameters = "limit=1500&page=" + URLEncoder.encode(currentIndex.toString(), "UTF-8");
                if (shortData)
                    postParameters += "&type_spisok=" + URLEncoder.encode("short", "UTF-8");

                if (themeId > 0) {
                    if (!TextUtils.isEmpty(postParameters))
                        postParameters += "&tid=" + URLEncoder.encode(themeId.toString(), "UTF-8");
                    else
                        postParameters = "tid=" + URLEncoder.encode(themeId.toString(), "UTF-8");
                }
                parseComments(ApiUtils.postRequest(messagesUrl, postParameters), comments);
                ++currentIndex;
            } while (lastCount != comments.size());
            return comments;
        }
    }

    /**
     * Has the same single-page and all-pages modes as loadComments, without a theme filter; in
     * single-page mode type_spisok=short is added when shortData is set.
     */
    public ArrayList<Theme> loadThemes(ArrayList<Theme> themes, Boolean allData, Integer pageIndex, Boolean shortData) throws IOException {
        String postParameters = "";
        if (pageIndex > 0)
            postParameters = "page=" + URLEncoder.encode(pageIndex.toString(), "UTF-8");
        if (shortData)
            postParameters += ((!TextUtils.isEmpty(postParameters)) ? "&type_spisok=" : "type_spisok=") + URLEncoder.encode("short", "UTF-8");

        if (!allData) {
            return parseThemes(ApiUtils.postRequest(themesUrl, postParameters), themes);
        } else {
            Integer currentIndex = 1;
            Integer lastCount = 0;
            // request pages until one adds no new themes
            do {
                lastCount = themes.size();
                // The body built before the branch is thrown away here and rebuilt each round with
                // the next page number.
                postParameters = "limit=1500&page=" + URLEncoder.encode(currentIndex.toString(), "UTF-8");
                if (shortData)
                    postParameters += "&type_spisok=" + URLEncoder.encode("short", "UTF-8");

                parseThemes(ApiUtils.postRequest(themesUrl, postParameters), themes);
                ++currentIndex;
            } while (lastCount != themes.size());

            return themes;
        }
    }

    /**
     * Appends to the list passed in and returns that same list; a reply without msg leaves it
     * unchanged.
     */
    public ArrayList<Comment> parseComments(JSONObject jsonObject, ArrayList<Comment> comments) {
        try {
            if (jsonObject.has("msg")) {
                // The msg value is read as text and parsed again. This works whether the server
                // sends a nested array or a string holding one, since getString renders an array
                // as its JSON text.
                JSONArray jsonArray = new JSONArray(jsonObject.getString("msg"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject tempObject = jsonArray.getJSONObject(i);

                        Comment comment = new Comment();
                        // An entry with a non-numeric id, aid or tid throws inside this try and is
                        // dropped silently, while the remaining entries are still read.
                        comment.commentId = Long.parseLong(ApiUtils.getJsonString(tempObject, "id"));
                        comment.adderName = ApiUtils.getJsonString(tempObject, "adder_name");
                        comment.authorId = Long.parseLong(ApiUtils.getJsonString(tempObject, "aid"));
                        comment.themeId = Long.parseLong(ApiUtils.getJsonString(tempObject, "tid"));
                        comment.themeName = ApiUtils.getJsonString(tempObject, "theme_name");
                        comment.message = ApiUtils.getJsonString(tempObject, "message");
                        try {
                            // A creation date that fails to parse leaves createDate null, which
                            // formatCreateDate turns into the placeholder.
                            comment.createDate = ApiUtils.getJsonDate(tempObject, "create_date");
                        } catch (Exception e) {
                        }

                        comments.add(comment);
                    } catch (Exception ex) {
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comments;
    }

    /**
     * Mirrors parseComments for the themes key: bad entries are dropped, unparsable dates stay
     * null, and the caller's list is appended to and returned.
     */
    public ArrayList<Theme> parseThemes(JSONObject jsonObject, ArrayList<Theme> themes) {
        try {
            if (jsonObject.has("themes")) {
                JSONArray jsonArray = new JSONArray(jsonObject.getString("themes"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject tempObject = jsonArray.getJSONObject(i);

                        Theme theme = new Theme();
                        theme.themeId = Long.parseLong(ApiUtils.getJsonString(tempObject, "id"));
                        theme.adderName = ApiUtils.getJsonString(tempObject, "adder_name");
                        theme.authorId = Long.parseLong(ApiUtils.getJsonString(tempObject, "aid"));
                        theme.content = ApiUtils.getJsonString(tempObject, "content");
                        theme.messageCount = ApiUtils.getJsonString(tempObject, "count_message");
                        theme.viewCount = ApiUtils.getJsonString(tempObject, "quantity_views");
                        theme.name = ApiUtils.getJsonString(tempObject, "name");
                        try {theme.createDate = ApiUtils.getJsonDate(tempObject, "create_date");} catch (Exception dummy){}
                        try {theme.lastMessageDate = ApiUtils.getJsonDate(tempObject, "last_date_message");} catch (Exception dummy){}
                        themes.add(theme);
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return themes;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time and T is inferred as RuntimeException at the call
        // site, so the checked IOException escapes checkResult even though it declares none. The
        // throw in front of the call only satisfies the compiler, because this method never
        // returns.
        throw (T) thrown;
    }
}
