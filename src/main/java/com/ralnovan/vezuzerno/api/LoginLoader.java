/*
 * Logs in with a phone and password on a background thread through the Loader framework, yielding
 * the session key or null on failure. loadInBackground performs the token request, and
 * deliverResult stores each result in cachedResult. A later start of loading then redelivers a
 * non-empty result instead of repeating the request. The static login runs the same request
 * synchronously on the caller's thread, without the loader. requestResetPassword uses the same
 * phone to ask the server to send a password.
 */
package com.ralnovan.vezuzerno.api;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.ApiUtils;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLoader extends AsyncTaskLoader {

    private final String phone;
    private final String password;
    private final String tokenUrl;
    private final String resetPasswordUrl;

    /**
     * Last delivered result; null or empty makes the next onStartLoading hit the network again.
     */
    private String cachedResult;

    public LoginLoader(Context context, String phone, String password) {
        super(context);
        tokenUrl = context.getString(R.string.token_url);
        resetPasswordUrl = context.getString(R.string.resetPassword);
        this.phone = phone;
        this.password = password;
    }

    /**
     * Creates a throwaway loader only to reuse requestLogin. An IOException becomes a logged null,
     * so callers see either a key or null.
     */
    public static String login(Context context, String login, String password) {
        try {
            LoginLoader loader = new LoginLoader(context, login, password);
            return loader.requestLogin();
        } catch (IOException e) {
            Log.e(LoginLoader.class.getSimpleName(), e.getMessage(), e);
            return null;
        }
    }

    /**
     * On success, also stores the reply's type_company under TYPE_ACCOUNT in the "mysettings"
     * preferences. A missing or non-integer type_company is ignored and login still succeeds.
     * Returns null if the reply has neither api_key nor error, or on a JSONException, which is
     * logged, not thrown.
     */
    private String parseApiKey(JSONObject json) throws IOException {
        try {
            if (json.has("api_key")) {
                try {
                    SharedPreferences settings = getContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("TYPE_ACCOUNT", json.getInt("type_company"));
                    editor.apply();
                } catch (Exception ignored) {
                }
                return json.getString("api_key");
            } else if (json.has("error")) {
                throw new IOException(json.getString("error"));
            }
        } catch (JSONException ex) {
            Log.e(LoginLoader.class.getSimpleName(), ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Success is signalled by an empty string, so callers test for emptiness; a non-empty return
     * is a failure text. A "msg" field is preferred over "error".
     */
    private String parseResult(JSONObject json) throws IOException {
        try {
            if (json.has("result") && json.getString("result").equals("true")) {
                return "";
            } else if (json.has("msg")) {
                throw new IOException(json.getString("msg"));
            } else if (json.has("error")) {
                throw new IOException(json.getString("error"));
            }
        } catch (JSONException ex) {
            Log.e(LoginLoader.class.getSimpleName(), ex.getMessage(), ex);
            throw new IOException(ex.getMessage());
        }
        // Neither result true nor an error: the password was not sent.
        return "Не удалось отправить пароль!";
    }

    private String requestLogin() throws IOException {
        // The phone is normalized before encoding; the password is sent exactly as entered.
        String query = "aphone=" + URLEncoder.encode(ApiUtils.normalizePhone(phone), "UTF-8");
        query += "&apswrd=" + URLEncoder.encode(password, "UTF-8");
        return parseApiKey(ApiUtils.postRequest(tokenUrl, query));
    }

    public String performLogin() {
        try {
            return requestLogin();
        } catch (IOException e) {
            Log.e(LoginLoader.class.getSimpleName(), e.getMessage(), e);
            return null;
        }
    }

    /**
     * Caching before delivering is what lets onStartLoading redeliver without a new request.
     */
    public void cacheAndDeliver(String result) {
        cachedResult = result;
        super.deliverResult(result);
    }

    public String requestResetPassword() throws IOException {
        String query = "deviceid=" + ApiUtils.getAndroidId(getContext());
        query += "&aphone=" + URLEncoder.encode(ApiUtils.normalizePhone(phone), "UTF-8");
        return parseResult(ApiUtils.postRequest(resetPasswordUrl, query));
    }

    @Override
    public void deliverResult(Object data) {
        // The cast holds because loadInBackground returns only a String or null.
        cacheAndDeliver((String) data);
    }

    @Override
    public Object loadInBackground() {
        return performLogin();
    }

    @Override
    protected void onStartLoading() {
        // Example: a failed login caches null, so each start forces a new load, while a cached key
        // is redelivered at once.
        if (TextUtils.isEmpty(cachedResult)) {
            forceLoad();
        } else {
            cacheAndDeliver(cachedResult);
        }
    }
}
