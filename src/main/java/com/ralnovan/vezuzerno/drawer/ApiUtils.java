/*
 * Static helpers for a JSON web API. postRequest sends a form-encoded body, reads the reply
 * through readStreamSafely and readStream, and parses it into a JSONObject, using closeQuietly to
 * release the stream. The other methods pull strings and dates out of parsed objects, clean phone
 * numbers and read the Android ID. Null, absent or unparseable values become "" or null instead of
 * throwing.
 */
package com.ralnovan.vezuzerno.drawer;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.ralnovan.vezuzerno.api.LoginLoader;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiUtils {

    public static int timeoutSeconds = 30;
    public static int timeoutMillis = timeoutSeconds * 6000;

    private ApiUtils() {
    }


    /**
     * Reads the Secure.ANDROID_ID setting through the context's content resolver.
     */
    public static String getAndroidId(Context context){
        return Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the stream to its end as text and closes it even when a read throws.
     */
    public static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Decodes with the platform default charset; no charset from the response is consulted.
        Reader r = new InputStreamReader(is, Charset.defaultCharset());
        char[] buf = new char[64 * 1024];
        try {
            while (true) {
                int n = r.read(buf);
                if (n == -1) {
                    break;
                }
                sb.append(buf, 0, n);
            }
        } finally {
            closeQuietly(r);
        }
        return sb.toString();
    }

    /**
     * Strips plus signs, spaces, parentheses and hyphens, so "+1 (23) 4-5" becomes "12345". A null
     * phone throws inside the try and is returned as null.
     */
    public static String normalizePhone(String phone) {
        try {
            return phone.replace("+", "")
                    .replace(" ", "")
                    .replace("(", "")
                    .replace(")", "")
                    .replace("-", "");
        } catch (Exception x) {
            return phone;
        }
    }

    /**
     * Returns "" for a missing or JSON-null key; otherwise every \n is removed and then the value
     * is trimmed.
     */
    public static String getJsonString(JSONObject o, String key) {
        if (o.isNull(key)) {
            return "";
        } else {
            try {
                return o.getString(key).replaceAll("\n", "").trim();
            } catch (Exception x) {
                return "";
            }
        }
    }

    /**
     * Unlike getJsonString, this trims first and removes newlines only when removeNewLines is
     * true. A null flag throws on unboxing inside the try and yields "".
     */
    public static String getJsonTrimmed(JSONObject o, String key, Boolean removeNewLines) {
        if (o.isNull(key)) {
            return "";
        } else {
            try {
                String res = o.getString(key).trim();
                if (removeNewLines) {
                    res = res.replaceAll("\n", "");
                }
                return res;
            } catch (Exception x) {
                return "";
            }
        }
    }
    /**
     * Returns the parsed reply, or null when the body isn't valid JSON; I/O failures propagate as
     * IOException.
     */
    public static JSONObject postRequest(String urlString,String postStrings)throws IOException {

        JSONObject o = null;
        URL url = new URL(urlString);

        HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
        try {
            urlc.setRequestMethod("POST");
            urlc.setDoOutput(true);
            urlc.setRequestProperty("Keep-Alive", "5000");
            urlc.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
            urlc.setRequestProperty("Accept","application/json");
            urlc.setDoInput(true);
            urlc.setConnectTimeout(20000);
            urlc.setReadTimeout(20000);

            // Counts UTF-8 bytes, not chars, so the header matches the body written next.
            urlc.setRequestProperty("Content-Length", "" + Integer.toString(postStrings.getBytes("utf-8").length));
            urlc.getOutputStream().write(postStrings.getBytes("utf-8"));

            urlc.connect();
            String jonStr;


            // For error status codes getInputStream throws IOException, so those replies never
            // reach the parser.
            BufferedInputStream bis = new BufferedInputStream(urlc.getInputStream());
            try {
                // A read failure gives "", which the JSONObject constructor rejects, so the method
                // returns null.
                jonStr = readStreamSafely(bis);
                Log.i("jonStr",jonStr);
            } finally {
                closeQuietly(bis);
            }
            o = new JSONObject(jonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }finally {
            // Runs on every exit path, including a propagating IOException.
            urlc.disconnect();
        }
        return o;

    }

    /**
     * Only IOException is caught; a null argument throws NullPointerException.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException wtf) {
            Log.wtf(ApiUtils.class.getSimpleName(), wtf);
        }
    }

    /**
     * Never throws IOException: it logs the failure and returns "" instead.
     */
    public static String readStreamSafely(InputStream streamForClose)  {
        String jsonText = "";
        try {
            jsonText = readStream(streamForClose);
        } catch (IOException e) {
            Log.e(LoginLoader.class.getSimpleName()+"3333333", e.getMessage(), e);
        }
        return jsonText;
    }
    /**
     * Returns null for a missing, JSON-null or unparseable value. A new formatter is built on each
     * call, so no SimpleDateFormat instance is shared between threads.
     */
    public static Date getJsonDate(JSONObject o,String key) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (o.isNull(key)) {
            return null;
        } else {
            try {
                return sdf.parse(o.getString(key));
            } catch (Exception x) {
                return null;
            }
        }
    }

    /**
     * Parses exactly as getJsonDate does, with the same null results.
     */
    public static Date getJsonTimestamp(JSONObject o,String key) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (o.isNull(key)) {
            return null;
        } else {
            try {
                return sdf.parse(o.getString(key));
            } catch (Exception x) {
                return null;
            }
        }
    }

}
