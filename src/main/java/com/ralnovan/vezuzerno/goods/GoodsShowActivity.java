/*
 * Shows one goods listing fetched by the id in the launching intent, along with its details, a map
 * route between its geocoded start and end addresses, and the requests made on it. onCreate picks
 * the layout, binds the views and starts GoodsDetailsLoadTask. When that load succeeds, it fills
 * the views, starts RequestsLoadTask and calls drawRoute, which geocodes both addresses and asks
 * for directions; the route comes back in onRouteSuccess. The tasks share bidId, authToken,
 * goodsInfo and the requests list wrapped by requestAdapter. Submitting a request through
 * RequestDialog or cancelling one through RequestCancelTask reloads that list and shifts the shown
 * count by one. Deleting the listing or going back moves to a list screen, and bidId is returned
 * when the caller launched this screen normally.
 */
package com.ralnovan.vezuzerno.goods;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.activity.PrivateRoomActivity;
import com.ralnovan.vezuzerno.drawer.DateValidator;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.drawer.ListViewUtils;
import com.ralnovan.vezuzerno.drawer.RouteInfo;
import com.ralnovan.vezuzerno.drawer.route.RouteListener;
import com.ralnovan.vezuzerno.drawer.route.RouteStep;
import com.ralnovan.vezuzerno.drawer.route.RouteException;
import com.ralnovan.vezuzerno.drawer.route.model.TravelMode;
import com.ralnovan.vezuzerno.drawer.route.request.RouteRequestBuilder;
import com.ralnovan.vezuzerno.goods.tasks.GoodsLoadTask;
import com.ralnovan.vezuzerno.listing.RequestAdapter;
import com.ralnovan.vezuzerno.listing.RequestItem;
import com.ralnovan.vezuzerno.listing.StartListener;
import com.ralnovan.vezuzerno.notification.ResultCallback;
import com.ralnovan.vezuzerno.request.RequestCallback;
import com.ralnovan.vezuzerno.request.RequestData;
import com.ralnovan.vezuzerno.request.RequestDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own map callback, request-dialog callback and route listener, so onMapReady,
 * onRequestSubmitted and the onRoute methods are all called on this instance.
 */
public class GoodsShowActivity extends DrawerActivity implements OnMapReadyCallback, RequestCallback, RouteListener {

    private TextView massView;
    private TextView typeCarView;
    private TextView volumeView;
    private TextView numberView;
    private TextView dateAddView;
    protected TextView startPositionView;
    protected TextView startCityView;
    protected TextView endPositionView;
    protected TextView endCityView;
    protected TextView lengthView;
    protected TextView priceView;
    protected TextView priceTypeView;
    protected TextView otherInfoView;

    protected TextView nameView;
    protected TextView loadTypeView;
    protected TextView dateTypeView;
    protected TextView authorView;
    protected TextView phoneView;
    private TextView requestCountView;

    protected Menu menu;
    protected Goods goodsInfo;
    /**
     * Read from the intent extra in onCreate and 0 when that extra is absent; every network task
     * in this class sends it.
     */
    protected long bidId;
    protected ListView requestList;
    /**
     * Set to true after a successful submit or cancel. It is read only by the back-navigation
     * checks, and the local of the same name in RequestsLoadTask does not change it.
     */
    protected Boolean isRequested = false;
    /**
     * Created in onCreate before requestAdapter wraps it, and never replaced afterwards, so the
     * adapter always sees the list that RequestsLoadTask refills.
     */
    protected ArrayList<RequestItem> requests;
    protected RequestAdapter requestAdapter;
    /**
     * Stays 0 unless the intent carries the notification extra; any other value makes back
     * navigation start GoodsActivity instead of returning a result.
     */
    protected Integer fromNotification;
    /**
     * Only the exact value "PrivateRoom" changes behaviour, by sending GoodsDeleteTask back to
     * PrivateRoomActivity. A missing extra is turned into "" in onCreate, so equals never runs on
     * null.
     */
    protected String fromActivity = "";
    protected LinearLayout progressLayout;
    protected LinearLayout massLayout;
    protected LinearLayout typeCarLayout;
    protected LinearLayout volumeLayout;
    protected LinearLayout otherInfoLayout;
    private LinearLayout requestCountLayout;
    protected Context context;
    protected ProgressBar progressBar;
    protected Button editButton;
    protected Button addRequestButton;
    protected Button deleteButton;
    protected NotificationManager notificationManager;
    protected ScrollView scrollView;
    protected MapView mapView;
    protected GoogleMap map;
    protected TextView requestLabel;
    /**
     * Assigned only when the end address was geocoded; onRouteSuccess calls showInfoWindow on it.
     */
    Marker endMarker;
    /**
     * Written from route steps in onRouteSuccess. getInfoContents builds a custom window only once
     * distanceText is non-empty.
     */
    String distanceText;
    String durationText;
    /**
     * Keyed by the map's marker id, which is the same key getInfoContents uses for its lookup.
     */
    HashMap<String, RouteInfo> markerInfos = new HashMap<>();
    /**
     * Both points stay null until drawRoute geocodes them, and requestDirections sends nothing
     * unless both are set.
     */
    protected LatLng startLatLng;
    protected LatLng endLatLng;
    private LinearLayout refusalLayout;
    private TextView refusalReasonView;
    /**
     * Holds the lines of the current route so the next onRouteSuccess can remove them before
     * drawing again.
     */
    private List<Polyline> polylines;
    /**
     * Colour resource ids used in turn, one per route step. Step i takes index i % 5, so a sixth
     * step (i = 5) wraps back to baseColor11.
     */
    private static final int[] routeColors = new int[]{
            R.color.baseColor11, R.color.baseColor2, R.color.baseColor3, R.color.baseColor1,
            R.color.primary_dark_material_light,
    };

    /**
     * Writes the count into goodsInfo first so getCountText reflects it. Callers pass requestCount
     * plus or minus 1 after a successful submit or cancel instead of reloading it.
     */
    private void updateRequestCount(int count) {
        goodsInfo.requestCount = count;
        requestCountView.setText(goodsInfo.getCountText());
    }

    /**
     * Asks for the map only while map is null. The map arrives later in onMapReady, so a drawRoute
     * call made before then finds map null and draws nothing.
     */
    private void initMap() {
        try {
            if (map == null) {
                MapView mapView = (MapView) findViewById(R.id.mapView);
                mapView.getMapAsync(this);
            }
        } catch (NullPointerException exception) {
            Log.e("mapApp", exception.toString());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map for drawRoute and onRouteSuccess. The camera starts at zoom 5 on a fixed
        // point until drawRoute moves it.
        this.map = googleMap;
        if (this.map == null) {
            Toast.makeText(getApplicationContext(),
                    "Ошибка создания карты", Toast.LENGTH_SHORT).show();
        }
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.getUiSettings().setCompassEnabled(true);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5923654,  45.9608032), 5));
        // Because getInfoWindow returns null, the map keeps its default window frame and only the
        // inner contents come from getInfoContents.
        this.map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                // Before any route arrives, distanceText is null, so the method returns null and
                // the marker's default title contents are shown instead.
                if (!TextUtils.isEmpty(distanceText)) {
                    View v = getLayoutInflater().inflate(R.layout.info_window_marker, null);

                    TextView distanceTV = (TextView) v.findViewById(R.id.distance);
                    TextView durationTV = (TextView) v.findViewById(R.id.duration);

                    distanceTV.setText(distanceText);
                    durationTV.setText(durationText);
                    // The duration text is filled in but then hidden, so the window shows only the
                    // distance.
                    durationTV.setVisibility(View.GONE);

                    RouteInfo routeInfo = markerInfos.get(marker.getId());

                    return v;
                }
                return null;
            }
        });
    }

    /**
     * Directions errors are dropped, so the markers stay on the map and no route lines are drawn.
     */
    @Override
    public void onRouteError(RouteException error) {

    }

    /**
     * Loads requests for bidId into the shared requests list. After a successful load the list is
     * cleared and refilled in place, on the UI thread, because requestAdapter was built over this
     * same instance. An empty result means success; any other text, including an exception
     * message, is shown as a toast.
     */
    private class RequestsLoadTask extends AsyncTask<Void, Void, String> {

        /**
         * Filled on the background thread and copied into requests only on success, so a failed
         * load leaves the shown list as it was.
         */
        private final ArrayList<RequestItem> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The small progress bar is hidden again in onPostExecute on both the success and the
            // failure path.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            try {
                GoodsApi api = new GoodsApi(context);
                // loadRequests fills this task's own list and returns error text, empty on success.
                result = api.loadRequests(bidId, authToken, loaded);
            } catch (Exception ex) {
                // An exception with no message, such as a bare NullPointerException, still yields
                // a non-empty class name from toString, so any throw reaches the toast branch.
                result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);
            if (TextUtils.isEmpty(result)) {
                requests.clear();
                requests.addAll(loaded);
                // This local hides the field, and the loop stops at the first processed request.
                // For example, with three requests where only the second is processed, the loop
                // breaks on the second and the button switches to cancel mode.
                Boolean isRequested = false;
                for (RequestItem ri : GoodsShowActivity.this.requests) {
                    if (ri.getProcessed()) {
                        isRequested = true;
                        break;
                    }
                }
                updateActionButton(isRequested);

                // This runs after updateActionButton, so for an inactive listing it overrides that
                // method's label visibility and shows only the count row. An active listing gets
                // the full list instead.
                if (goodsInfo.isActive()) {
                    requestCountLayout.setVisibility(View.GONE);
                    requestList.setVisibility(View.VISIBLE);
                    requestLabel.setVisibility(View.VISIBLE);
                } else {
                    requestCountLayout.setVisibility(View.VISIBLE);
                    requestList.setVisibility(View.GONE);
                    requestLabel.setVisibility(View.GONE);
                    requestCountView.setText(goodsInfo.getCountText());
                }
                // Setting the adapter on every load rebinds the list to the refilled requests
                // before its height is fitted.
                requestList.setAdapter(requestAdapter);
                ListViewUtils.fitListViewHeight(requestList);
                ListViewUtils.fitListViewHeight(requestList);

                // Scrolls back to the top once the list has been resized.
                scrollView.smoothScrollTo(0, 0);
            } else {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Removes the current user's request on bidId. On success it reloads the requests and lowers
     * the shown count by one without fetching the listing again.
     */
    private class RequestCancelTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            try {
                GoodsApi api = new GoodsApi(context);
                result = api.deleteRequest(bidId, authToken);
            } catch (Exception ex) {
                result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (TextUtils.isEmpty(result)) {
                new RequestsLoadTask().execute();
                // RequestsLoadTask, started one line earlier, never writes requestCount, so this
                // local decrement is the only change to the count.
                updateRequestCount(goodsInfo.requestCount - 1);
                isRequested = true;
            } else {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Uses the full progressLayout overlay rather than the small progressBar, since success leaves
     * this screen.
     */
    private class GoodsDeleteTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            try {
                GoodsApi api = new GoodsApi(context);
                result = api.deleteGoods(bidId, authToken);
            } catch (Exception ex) {
                result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressLayout.setVisibility(View.GONE);
            if (TextUtils.isEmpty(result)) {
                Intent intent;
                // Goes back to PrivateRoomActivity only when opened from there, and otherwise to
                // GoodsActivity.
                if (fromActivity.equals("PrivateRoom")) {
                    intent = new Intent(GoodsShowActivity.this, PrivateRoomActivity.class);
                } else {
                    intent = new Intent(GoodsShowActivity.this, GoodsActivity.class);
                }
                // The next screen is started without finishing this activity.
                startActivityForResult(intent, 0);
            } else {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fills the Goods created in onCreate. The result stays empty unless loadGoodById throws, so
     * only exceptions count as failure; one without a message gives its own text.
     */
    private class GoodsDetailsLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            try {
                GoodsApi api = new GoodsApi(context);
                // loadGoodById writes straight into goodsInfo and returns nothing, so only a throw
                // sets the result text.
                api.loadGoodById(bidId, goodsInfo, authToken);
            } catch (Exception ex) {
                result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if (goodsInfo != null && TextUtils.isEmpty(result)) {
                    // Requests load only after the details succeed, because RequestsLoadTask reads
                    // goodsInfo.isActive() to choose between the list and the count.
                    new RequestsLoadTask().execute();
                    // The notification id is the goods id narrowed to int, so a long id above the
                    // int range maps to its low 32 bits.
                    notificationManager.cancel(goodsInfo.getGoodsId().intValue());
                    nameView.setText(goodsInfo.getName());
                    loadTypeView.setText(goodsInfo.getCode());
                    dateTypeView.setText(goodsInfo.getDateRangeText());
                    otherInfoView.setText(goodsInfo.getNote());
                    // An empty note hides its whole row; weight, category and volume below follow
                    // the same rule.
                    if (TextUtils.isEmpty(goodsInfo.getNote())) {
                        otherInfoLayout.setVisibility(View.GONE);
                    }
                    setToolbarTitles("Груз", goodsInfo.getIdText());
                    authorView.setText(goodsInfo.getOrgName());
                    startPositionView.setText(goodsInfo.getStartRegion());
                    startCityView.setText(goodsInfo.getStartCity());

                    // Shows placeholder text when the start city is empty; the end field below does
                    // the same.
                    if (TextUtils.isEmpty(goodsInfo.getStartCity())) {
                        startCityView.setText("- - Не указано - -");
                    }

                    endPositionView.setText(goodsInfo.getEndRegion());
                    endCityView.setText(goodsInfo.getEndCity());
                    if (TextUtils.isEmpty(goodsInfo.getEndCity())) {
                        endCityView.setText("- - Не указано - -");
                    }

                    lengthView.setText(goodsInfo.getDistanceText());
                    priceView.setText(goodsInfo.getPriceText());
                    numberView.setText(goodsInfo.getGoodsId().toString());
                    massView.setText(goodsInfo.getWeightText());
                    typeCarView.setText(goodsInfo.getCategoryName());

                    if (TextUtils.isEmpty(goodsInfo.getWeightText())) {
                        massLayout.setVisibility(View.GONE);
                    }

                    if (TextUtils.isEmpty(goodsInfo.getCategoryName())) {
                        typeCarLayout.setVisibility(View.GONE);
                    }

                    // The refusal block, hidden in onCreate, appears only for refused listings,
                    // and its reason line appears only when a reason is present.
                    if (goodsInfo.isRefused()) {
                        refusalLayout.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(goodsInfo.getRefusalReason())) {
                            refusalReasonView.setText(goodsInfo.getRefusalReason());
                            refusalReasonView.setVisibility(View.VISIBLE);
                        }
                    }

                    volumeView.setText(goodsInfo.getVolumeText());

                    if (TextUtils.isEmpty(goodsInfo.getVolumeText())) {
                        volumeLayout.setVisibility(View.GONE);
                    }

                    dateAddView.setText(goodsInfo.getFormattedDate());

                    // Payment form starts hidden and is shown only when it has text, so an empty
                    // value leaves no blank line.
                    priceTypeView.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(goodsInfo.paymentForm)) {
                        priceTypeView.setVisibility(View.VISIBLE);
                        priceTypeView.setText(goodsInfo.paymentForm);
                    }

                    // Guests see a sign-up message in place of the number, with the phone row
                    // turned vertical to fit it.
                    if (!loggedIn) {
                        ((LinearLayout)findViewById(R.id.phoneL)).setOrientation(LinearLayout.VERTICAL);
                        phoneView.setPadding(25, 5, 0, 0);
                        phoneView.setText("Для просмотра телефона нужно зарегистрироваться!");
                        phoneView.setAutoLinkMask(Linkify.ALL);
                    } else {
                        phoneView.setText(DateValidator.formatPhone(goodsInfo.getPhone()));
                    }

                    // Edit and delete show only for active listings, while inactive ones keep them
                    // hidden as set in onCreate.
                    if (goodsInfo != null && goodsInfo.isActive()) {
                        editButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE);
                    }

                    // The add-request button is for logged-in users viewing an inactive listing;
                    // guests and active listings never see it.
                    if (!loggedIn || goodsInfo.isActive()) {
                        addRequestButton.setVisibility(View.GONE);
                    }

                    // Drawn last, after the text is filled. If onMapReady has not yet run, map is
                    // null and no route is drawn for this load.
                    drawRoute(goodsInfo);
                }
                // The overlay also goes away when the load failed and the fill was skipped; no
                // toast is shown in that case.
                progressLayout.setVisibility(View.GONE);
            } catch (Exception ex) {
                // A view that fails to fill still ends the load, so the overlay goes too.
                progressLayout.setVisibility(View.GONE);
                Log.e("gShowParseItem", ex.toString());
            }
        }
    }

    /**
     * Geocodes getStartAddress() as the start and getEndAddress() as the end, taking only the first
     * match of each. The end is skipped when the end address is empty. When no match exists,
     * get(0) throws and the empty catch ends the method, with no markers and no directions. The
     * camera finishes on the end point if known, else the start.
     */
    protected void drawRoute(Goods offerInfo) {
        if (map != null) {
            try {
                Geocoder sourceSearch = new Geocoder(this);
                List<Address> sourceAddresses
                        = sourceSearch.getFromLocationName(offerInfo.getStartAddress(), 1);
                Address sourceAddress = sourceAddresses.get(0);
                sourceAddress.getLocality();
                startLatLng = new LatLng(sourceAddress.getLatitude(), sourceAddress.getLongitude());

                if (!TextUtils.isEmpty(offerInfo.getEndAddress())) {
                    Geocoder endSearch = new Geocoder(this);
                    List<Address> endAddresses
                            = endSearch.getFromLocationName(offerInfo.getEndAddress(), 1);
                    Address endAddress = endAddresses.get(0);
                    endAddress.getLocality();
                    endLatLng = new LatLng(endAddress.getLatitude(), endAddress.getLongitude());
                    // The first camera move, at zoom 5; the branch further down moves the camera
                    // again without setting a zoom.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(endLatLng, 5));

                }

                MarkerOptions startMarkerOpt = new MarkerOptions();
                startMarkerOpt.position(startLatLng);
                startMarkerOpt.title("Начало маршрута");
                startMarkerOpt.title("Начало маршрута");
                // Hue 0 is the map library's red default marker, and both ends use it, so only the
                // titles tell them apart.
                startMarkerOpt.icon(BitmapDescriptorFactory.defaultMarker(0f));
                map.addMarker(startMarkerOpt);

                if (endLatLng != null) {
                    CameraUpdate cameraUpdate
                            = CameraUpdateFactory.newLatLng(endLatLng);
                    CameraUpdateFactory.zoomTo(16f);
                    map.moveCamera(cameraUpdate);
                    MarkerOptions endMarkerOpt = new MarkerOptions();
                    endMarkerOpt.position(endLatLng);
                    endMarkerOpt.title("Конец маршрута");
                    endMarkerOpt.icon(BitmapDescriptorFactory.defaultMarker(0f));
                    endMarker = map.addMarker(endMarkerOpt);
                    RouteInfo routeInfo = new RouteInfo(
                            "start_date",
                            "end_date",
                            "from_country",
                            "to_country"
                    );
                    // Stored under the end marker's id, the same key getInfoContents looks up when
                    // the window opens.
                    markerInfos.put(endMarker.getId(), routeInfo);
                }

                if (endLatLng != null) {
                    CameraUpdate cameraUpdate
                            = CameraUpdateFactory.newLatLng(endLatLng);
                    CameraUpdateFactory.zoomTo(16f);
                    map.moveCamera(cameraUpdate);
                } else if (startLatLng != null) {
                    CameraUpdate cameraUpdate
                            = CameraUpdateFactory.newLatLng(startLatLng);
                    CameraUpdateFactory.zoomTo(16f);
                    map.moveCamera(cameraUpdate);
                }

                requestDirections();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Asks for a driving route with Russian text only when both ends are geocoded. The answer
     * arrives in onRouteSuccess and errors in onRouteError.
     */
    protected void requestDirections() {
        if (startLatLng != null && endLatLng != null) {
            RouteRequestBuilder builder = new RouteRequestBuilder();
            builder.setTravelMode(TravelMode.DRIVING)
                    .setListener(this)
                    .setLanguage("ru")
                    .setKey(getResources().getString(R.string.google_maps_key_route))
                    .setWaypoints(startLatLng, endLatLng)
                    .build()
                    .execute(new Void[0]);
        }
    }

    /**
     * Switches the one button between cancelling the user's request and opening RequestDialog.
     * Each call replaces the click listener, so only the current mode runs.
     */
    protected void updateActionButton(Boolean isRequested) {
        if(isRequested) {
            addRequestButton.setText("Удалить заявку");
            addRequestButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new RequestCancelTask().execute();
                }
            });
        } else {
            addRequestButton.setText("Оставить заявку");
            addRequestButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A tap by a guest does nothing; guests also have the button hidden once
                    // details load.
                    if (loggedIn) {
                        RequestDialog requestDialog = new RequestDialog();
                        // context is this activity, so the dialog's submit comes back to
                        // onRequestSubmitted.
                        requestDialog.setCallback((RequestCallback) context);
                        requestDialog.show(getFragmentManager(), requestDialog.getClass().getName());
                    }
                }
            });
        }
        // The label shows only for a logged-in user with at least one loaded request.
        // RequestsLoadTask may hide it again right after.
        requestLabel.setVisibility((requests.size() != 0 && loggedIn)
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Return the bid id to the caller unless opened from a notification
        if ((isRequested || loggedIn) && fromNotification == 0) {
            // The result carries bidId under the same extra key that onCreate reads.
            Intent intent = new Intent(this, GoodsActivity.class);
            Bundle b = new Bundle();
            b.putLong("com.zernovoz.zernovoz.BID", bidId);
            intent.putExtras(b);
            this.setResult(RESULT_OK, intent);
            finish();
        } else {
            // Reached when opened from a notification, or as a guest with no request made.
            // GoodsActivity is started fresh, and this activity is not finished.
            startActivityForResult(new Intent(this, GoodsActivity.class), 0);
        }
    }

    /**
     * Any orientation other than landscape or portrait, such as undefined, leaves newLayout at 0
     * and keeps the current content.
     */
    public void switchLayout(int orientation) {
        int newLayout = 0;

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                newLayout = R.layout.activity_goods_show_h;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                newLayout = R.layout.activity_goods_show;
                break;
        }
        if (newLayout != 0) {
            setContentView(newLayout);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Swaps the layout when the orientation changes while this instance stays alive; no views
        // are rebound and no data is reloaded here.
        switchLayout(newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before any findViewById call below, or those lookups return
        // null.
        switchLayout(getResources().getConfiguration().orientation);

        goodsInfo = new Goods();
        bidId = getIntent().getLongExtra("com.zernovoz.zernovoz.BID", 0);
        fromNotification = 0;
        // The default of 0 marks a normal launch, which lets back navigation return a result.
        fromNotification = getIntent().getIntExtra("com.zernovoz.zernovoz.ISFROMNOTIFICATION", 0);
        fromActivity = getIntent().getStringExtra("FROMACTIVITY");

        if (fromActivity == null) {
            fromActivity = "";
        }

        requests = new ArrayList<>();

        // Force the Russian locale for this screen's resources
        Locale locale = new Locale("ru", "RU");
        // Locale.setDefault changes the default for the whole process, not only this activity.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Set before the tasks and the dialog cast rely on it; GoodsApi and the alert builders all
        // take this context.
        context = this;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        setupToolbar();
        massView = (TextView) findViewById(R.id.mass);
        typeCarView = (TextView) findViewById(R.id.typeCar);
        massLayout = (LinearLayout) findViewById(R.id.ll_mass);
        typeCarLayout = (LinearLayout) findViewById(R.id.ll_typeCar);
        volumeView = (TextView) findViewById(R.id.volume);
        volumeLayout = (LinearLayout) findViewById(R.id.ll_volume);
        otherInfoLayout = (LinearLayout) findViewById(R.id.ll_otherInfo);
        numberView = (TextView) findViewById(R.id.number);
        dateAddView = (TextView) findViewById(R.id.dateAdd);
        startPositionView = (TextView) findViewById(R.id.startPosition);
        startCityView = (TextView) findViewById(R.id.startPositionCity);
        endPositionView = (TextView) findViewById(R.id.endPosition);
        endCityView = (TextView) findViewById(R.id.endPositionCity);
        lengthView = (TextView) findViewById(R.id.length);
        priceView = (TextView) findViewById(R.id.price);
        priceTypeView = (TextView) findViewById(R.id.priceType);
        requestLabel = (TextView) findViewById(R.id.requestL);
        progressBar = (ProgressBar) findViewById(R.id.progressbarh_view);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        polylines = new ArrayList<Polyline>();

        refusalLayout = (LinearLayout) findViewById(R.id.IsRefucal);
        refusalReasonView = (TextView) findViewById(R.id.RefucalReason);
        // Hidden until GoodsDetailsLoadTask finds a refused listing.
        refusalLayout.setVisibility(View.GONE);
        refusalReasonView.setVisibility(View.GONE);

        requestCountLayout = (LinearLayout) findViewById(R.id.ll_coutRequest);
        requestCountView = (TextView) findViewById(R.id.coutRequest);
        addRequestButton = (Button) findViewById(R.id.btn_addRequest);

        editButton = (Button) findViewById(R.id.btnEdit);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        nameView = (TextView) findViewById(R.id.nameGoods);
        loadTypeView = (TextView) findViewById(R.id.typeLoad);
        dateTypeView = (TextView) findViewById(R.id.typeDate);
        otherInfoView = (TextView) findViewById(R.id.typeOtheInfo);
        authorView = (TextView) findViewById(R.id.autor);
        phoneView = (TextView) findViewById(R.id.phone);
        progressLayout = (LinearLayout) findViewById(R.id.progressbar_view);

        try {
            mapView = (MapView) findViewById(R.id.mapView);
            // MapView needs its lifecycle calls forwarded, so onCreate and onResume are passed on
            // here before the map is requested.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();
        } catch (Exception ex) {
            Log.e("MapInit", ex.getMessage());
        }

        initMap();

        // Started before requestList and requestAdapter are assigned below. onPostExecute runs on
        // the UI thread only after onCreate returns, so both are set by the time the result is
        // used.
        new GoodsDetailsLoadTask().execute();

        requestList = (ListView) findViewById(R.id.listViews);
        requestAdapter = new RequestAdapter(this, requests);

        if (!loggedIn) {
            requestList.setVisibility(View.GONE);
            requestLabel.setVisibility(View.GONE);
        }

        // Hidden for every user until updateActionButton decides from the loaded requests.
        requestLabel.setVisibility(View.GONE);

        // Opens GoodsAddActivity for this listing, passing bidId under the same key this screen
        // reads.
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GoodsShowActivity.this, GoodsAddActivity.class);
                intent.putExtra("com.zernovoz.zernovoz.BID", bidId);
                startActivity(intent);
            }
        });

        // Asks for confirmation before running GoodsDeleteTask; "Нет" only closes the dialog.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                        context, R.style.Theme_Dialog);
                builder.setTitle("Снятии с публикации груза");
                builder.setMessage("Вы действительно хотите снять с публикации груз?");
                builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new GoodsDeleteTask().execute();
                    }
                });
                builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_with_only_phone, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home
                || item.getItemId() == R.id.action_back) {
            // Same condition as onBackPressed. In the else case, onBackPressed checks it again,
            // fails again and starts GoodsActivity.
            if ((isRequested || loggedIn) && fromNotification == 0) {
                Intent intent = new Intent(this, GoodsActivity.class);
                Bundle b = new Bundle();
                b.putLong("com.zernovoz.zernovoz.BID", bidId);
                intent.putExtras(b);
                this.setResult(RESULT_OK, intent);
                finish();
            } else {
                onBackPressed();
            }

            return true;
        } else if (item.getItemId() == R.id.action_phone_in_menu) {
            // The call uses the same formatted number the phone view shows.
            callPhone(DateValidator.formatPhone(goodsInfo.getPhone()));
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            // This menu entry runs the same GoodsDeleteTask as the delete button, behind its own
            // confirmation dialog.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                    context, R.style.Theme_Dialog);
            builder.setTitle("Удаление груза");
            builder.setMessage("Вы действительно хотите удалить груз?");
            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new GoodsDeleteTask().execute();
                }
            });
            builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        } else if (item.getItemId() == R.id.action_edit) {
            Intent intent = new Intent(GoodsShowActivity.this, GoodsAddActivity.class);
            intent.putExtra("com.zernovoz.zernovoz.BID", bidId);
            startActivity(intent);
        }
        // The delete and edit entries also end here, so they return false even though they were
        // handled.
        return false;
    }

    @Override
    public void onRouteStart() {

    }

    @Override
    public void onRouteCancelled() {

    }

    @Override
    public void onRouteSuccess(List<RouteStep> routeSteps, int color) {

        // Remove previously drawn polylines
        if (polylines.size() > 0) {
            for (Polyline poly : polylines) {
                poly.remove();
            }
        }
        polylines = new ArrayList<Polyline>();

        int i = 0;

        for (RouteStep rs : routeSteps) {
            // The color argument is overwritten by the step index, so the colour always comes from
            // routeColors.
            color = i % routeColors.length;

            //Add the polyline
            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(getResources().getColor(routeColors[color]));
            // Width grows by 3 per step, so steps 0, 1 and 2 are drawn at 20, 23 and 26.
            polyOptions.width(i * 3 + 20f);
            polyOptions.addAll(rs.getPoints());
            Polyline blackPoly = map.addPolyline(polyOptions);
            polylines.add(blackPoly);

            // Each step overwrites these, so the info window ends up showing the last step's
            // distance.
            distanceText = rs.getDistanceText();
            durationText = rs.getDurationText();
            // endMarker is set whenever directions were requested, since both depend on endLatLng.
            // Reopening its window makes getInfoContents run again with the new text.
            endMarker.showInfoWindow();

            i++;
        }

    }

    /**
     * Empty, so this screen does no drawer setup of its own.
     */
    public void setupDrawer() {

    }

    @Override
    public void onRequestSubmitted(RequestData requestData) {
        // The goods id is passed to requestData through setTime before sending.
        requestData.setTime(goodsInfo.getGoodsId());

        // Submits the request. The StartListener shows the progress bar and the callback hides it;
        // on success the requests reload and the count rises by one without fetching the listing
        // again.
        new GoodsLoadTask(
                context,
                authToken,
                new ResultCallback<String>() {
                    @Override
                    public void onResult(String result) {
                        progressBar.setVisibility(View.GONE);
                        if (TextUtils.isEmpty(result)) {
                            new RequestsLoadTask().execute();
                            updateRequestCount(goodsInfo.requestCount + 1);
                            isRequested = true;
                        } else {
                            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new StartListener() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                },
                requestData
        ).execute(new Void[0]);
    }
}
