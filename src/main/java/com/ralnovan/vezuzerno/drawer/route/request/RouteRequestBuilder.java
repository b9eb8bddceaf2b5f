/*
 * Asks a directions web service for the routes between two points and reports them to a
 * RouteListener. build creates an AsyncTask that reports the start, sends one HTTP GET and parses
 * the JSON into a RouteStep per route, keeping the index of the shortest. It then hands either the
 * steps with that index or a RouteException with the stored message to the listener. A missing
 * origin, destination, language or key ends as a route error.
 */
package com.ralnovan.vezuzerno.drawer.route.request;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.ApiUtils;
import com.ralnovan.vezuzerno.drawer.route.RouteException;
import com.ralnovan.vezuzerno.drawer.route.RouteListener;
import com.ralnovan.vezuzerno.drawer.route.RouteStep;
import com.ralnovan.vezuzerno.drawer.route.model.TravelMode;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a task that asks the directions service (R.string.directions_url) for the routes between
 * two points and reports them to the listener on the main thread.
 */
public class RouteRequestBuilder {
    private TravelMode travelMode = TravelMode.DRIVING;
    private RouteListener listener;
    private String language;
    private String key;
    private LatLng origin;
    private LatLng destination;

    public RouteRequestBuilder setTravelMode(TravelMode travelMode) {
        this.travelMode = travelMode;
        return this;
    }

    public RouteRequestBuilder setListener(RouteListener listener) {
        this.listener = listener;
        return this;
    }

    public RouteRequestBuilder setLanguage(String language) {
        this.language = language;
        return this;
    }

    public RouteRequestBuilder setKey(String key) {
        this.key = key;
        return this;
    }

    public RouteRequestBuilder setWaypoints(LatLng origin, LatLng destination) {
        this.origin = origin;
        this.destination = destination;
        return this;
    }

    /**
     * A null listener, or one that is not a Context, throws here before any task exists.
     */
    public AsyncTask<Void, Void, List<RouteStep>> build() {
        // The builder gets no Context, but the listener is the screen asking for the route, so the
        // service URL comes from its resources.
        return new RouteTask(((Context) listener).getString(R.string.directions_url));
    }

    /**
     * Runs the request. On failure doInBackground returns null and keeps the message in error.
     */
    private class RouteTask extends AsyncTask<Void, Void, List<RouteStep>> {
        private final String url;
        private String error;
        /**
         * Written in doInBackground and read in onPostExecute. It stays 0 on errors and when the
         * routes array is empty.
         */
        private int shortest = 0;

        RouteTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            listener.onRouteStart();
        }

        @Override
        protected List<RouteStep> doInBackground(Void... params) {
            try {
                // Coordinates go in as plain decimal doubles. Language and key are URL-encoded, so
                // a null one throws and ends in the catch below.
                String query = "?origin=" + origin.latitude + "," + origin.longitude
                        + "&destination=" + destination.latitude + "," + destination.longitude
                        + "&mode=" + travelMode.name().toLowerCase(Locale.US)
                        + "&language=" + URLEncoder.encode(language, "UTF-8")
                        + "&key=" + URLEncoder.encode(key, "UTF-8");
                HttpURLConnection urlc = (HttpURLConnection) new URL(url + query).openConnection();
                JSONObject o;
                try {
                    // Both timeouts are set before getResponseCode opens the connection: 20 s for
                    // connecting and 20 s for reading.
                    urlc.setConnectTimeout(20000);
                    urlc.setReadTimeout(20000);
                    // A non-200 reply stops here with the code in the message, and the finally
                    // block still disconnects.
                    if (urlc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        error = "Ошибка сервиса маршрутов: " + urlc.getResponseCode();
                        return null;
                    }
                    o = new JSONObject(ApiUtils.readStream(urlc.getInputStream()));
                } finally {
                    urlc.disconnect();
                }

                // Any status but OK is a failure, with the service's own message when it sends one.
                String status = o.optString("status");
                if (!"OK".equals(status)) {
                    String message = o.optString("error_message");
                    // For status X with error_message M the error is "X: M". With no message it is
                    // just X.
                    error = message.isEmpty() ? status : status + ": " + message;
                    return null;
                }

                // One step per route; the texts come from its first leg.
                List<RouteStep> steps = new ArrayList<>();
                JSONArray routes = o.getJSONArray("routes");
                long bestDistance = Long.MAX_VALUE;
                for (int i = 0; i < routes.length(); i++) {
                    JSONObject route = routes.getJSONObject(i);
                    // Only the first leg is read, so the texts and the distance that picks the
                    // shortest route cover that leg alone. A route without legs throws, and the
                    // whole request fails.
                    JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
                    JSONObject distance = leg.getJSONObject("distance");
                    steps.add(new RouteStep(
                            decodePolyline(route.getJSONObject("overview_polyline").getString("points")),
                            distance.getString("text"),
                            leg.getJSONObject("duration").getString("text")));
                    // Strict less-than keeps the earliest route on ties: values 5000, 3000, 3000
                    // give index 1.
                    if (distance.getLong("value") < bestDistance) {
                        bestDistance = distance.getLong("value");
                        shortest = i;
                    }
                }
                return steps;
            } catch (Exception e) {
                // Any network, encoding or JSON failure lands here. The message ends in "null"
                // when the exception has none.
                error = "Ошибка построения маршрута: " + e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<RouteStep> steps) {
            if (steps == null) {
                listener.onRouteError(new RouteException(error));
            } else {
                listener.onRouteSuccess(steps, shortest);
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute once the task is cancelled, so the
            // listener gets either this or a result.
            listener.onRouteCancelled();
        }
    }

    /**
     * Decodes Google's encoded polyline: each point is a latitude and a longitude delta in 1e-5
     * degrees, zigzag-signed and written in 5-bit chunks offset by 63.
     */
    private static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int[] coords = new int[2];
        int index = 0;
        // Input that ends in the middle of a point throws StringIndexOutOfBoundsException, and the
        // task's catch turns it into an error.
        while (index < encoded.length()) {
            for (int k = 0; k < 2; k++) {
                int result = 0;
                int shift = 0;
                int b;
                do {
                    // Subtracting 63 gives a chunk. Bit 0x20 set means more chunks follow, and the
                    // low five bits are stacked from the least significant end.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zigzag decoding adds the delta to the running value: result 3 gives ~1 = -2, and
                // result 4 gives 2.
                coords[k] += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // Running values 3850000 and -12020000 become 38.5 and -120.2 degrees.
            points.add(new LatLng(coords[0] / 1e5, coords[1] / 1e5));
        }
        return points;
    }
}
