/*
 * Shows one vehicle listing, picked by the id in the launching intent, with its details, a map of
 * its route and the requests left on it. It also lets the user leave or withdraw a request, and
 * edit or delete the listing. onCreate binds the views, asks for the map and starts
 * LoadCarDetailsTask. When the details arrive, that task fills the screen, starts LoadRequestsTask
 * and calls showRoute. The map and the details may arrive in either order, and the detailsShown
 * flag makes sure the route is drawn once both are present. Back navigation either returns the id
 * to the caller with RESULT_OK or opens CarsActivity afresh.
 */
package com.ralnovan.vezuzerno.cars;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.ralnovan.vezuzerno.cars.sending.SendRequestTask;
import com.ralnovan.vezuzerno.drawer.DateValidator;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.drawer.ListViewUtils;
import com.ralnovan.vezuzerno.drawer.RouteInfo;
import com.ralnovan.vezuzerno.drawer.route.RouteException;
import com.ralnovan.vezuzerno.drawer.route.RouteListener;
import com.ralnovan.vezuzerno.drawer.route.RouteStep;
import com.ralnovan.vezuzerno.listing.RequestAdapter;
import com.ralnovan.vezuzerno.listing.RequestItem;
import com.ralnovan.vezuzerno.listing.StartListener;
import com.ralnovan.vezuzerno.notification.ResultCallback;
import com.ralnovan.vezuzerno.request.RequestCallback;
import com.ralnovan.vezuzerno.request.RequestData;
import com.ralnovan.vezuzerno.request.RequestDialog;
import com.ralnovan.vezuzerno.service.SendNotificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CarsShowActivity extends DrawerActivity implements OnMapReadyCallback, RequestCallback, RouteListener {
    /**
     * onRouteSuccess gives route i the colour at i % 5, so the sixth route (i = 5) wraps back to
     * the first entry.
     */
    private static final int[] markerColors = {R.color.baseColor11, R.color.baseColor2, R.color.baseColor3, R.color.baseColor1, R.color
            .primary_dark_material_light};
    /**
     * Created once in onCreate and handed to the adapter, so reloads must clear and refill this
     * same object rather than assign a new list.
     */
    protected ArrayList<RequestItem> requests;
    protected ProgressBar progressBar;
    protected ScrollView scrollView;
    /**
     * The FROMACTIVITY extra, turned into "" in onCreate when absent, so it is never null
     * afterwards. DeleteCarTask compares it with "PrivateRoom" to choose where to go after a
     * delete.
     */
    protected String fromActivity;
    protected Button editButton;
    protected Button deleteButton;
    protected LinearLayout massLayout;
    protected LinearLayout typeCarLayout;
    protected LinearLayout volumeLayout;
    /**
     * The ISFROMNOTIFICATION extra, 0 when absent. Any non-zero value makes back navigation open
     * CarsActivity instead of returning a result.
     */
    protected Integer fromNotification;
    /**
     * Geocoded destination. It stays null when the car has no end route, and then showRoute
     * centres on the start instead.
     */
    protected LatLng endLatLng;
    /**
     * Texts of the last route step passed to onRouteSuccess. The info window shows distance only
     * once it is non-empty; duration is inflated but hidden.
     */
    String distance;
    String duration;
    /**
     * Geocoded start point, set by showRoute before the start marker is placed.
     */
    protected LatLng startLatLng;
    /**
     * Starts as an empty Car and is filled in place by getCarById on the background thread. The UI
     * reads its fields only after LoadCarDetailsTask has finished.
     */
    protected Car car;
    /**
     * The listing id from the BID extra, 0 when absent. It is used for every server call, for the
     * edit intent and for the result sent back.
     */
    protected long bid;
    protected Context context;
    protected LinearLayout progressLayout;
    protected MapView mapView;
    /**
     * Null until onMapReady runs. showRoute checks for it, but onRouteSuccess uses it directly.
     */
    protected GoogleMap map;
    protected TextView nameText;
    protected TextView otherInfoText;
    protected TextView authorText;
    protected TextView phoneText;
    protected NotificationManager notificationManager;
    protected Menu menu;
    HashMap<String, RouteInfo> infoMap = new HashMap<>();
    /**
     * Start-of-route marker added by showRoute; stays null until showRoute has run with a map
     * present.
     */
    Marker mapMarker;
    protected Button addRequestButton;
    protected ListView listView;
    protected RequestAdapter adapter;
    protected TextView requestLabel;
    /**
     * Set after a successful submit or withdrawal. Together with loggedIn and fromNotification, it
     * picks the back navigation path.
     */
    protected Boolean isRequested = false;
    // set once showCarDetails has shown the car, so a map that comes later draws its route
    protected Boolean detailsShown = false;
    private LinearLayout startCityLayout;
    private LinearLayout heightLayout;
    private LinearLayout otherInfoLayout;
    private TextView heightText;
    private TextView startPositionText;
    private TextView startCityText;
    private TextView numberText;
    private TextView dateText;
    private TextView priceText;
    private TextView priceTypeText;
    private TextView countCarText;
    private LinearLayout refusalLayout;
    private TextView refusalReasonText;
    private LinearLayout requestCountLayout;
    private TextView requestCountText;
    /**
     * Polylines from the previous onRouteSuccess call, removed before a new set is drawn so
     * repeated results do not stack on the map.
     */
    private List<Polyline> routeMarkers;
    private LinearLayout distanceLayout;
    private TextView distanceText;
    private TextView massText;
    private TextView typeCarText;
    private TextView volumeText;

    /**
     * Changes the shown count locally without a reload. Callers pass requestCount + 1 after a
     * submit and requestCount - 1 after a withdrawal, and the value is used exactly as given.
     */
    private void updateRequestCount(int newCount) {
        car.requestCount = newCount;
        // The label is rebuilt from car, so it follows the count just stored there.
        requestCountText.setText(car.getRequestCountText());
    }

    /**
     * The map arrives later through onMapReady, so map stays null until then. showRoute does
     * nothing while map is null, and onMapReady draws the route of a car already shown.
     */
    private void initMap() {
        try {
            // Loading map
            if (map == null) {
                MapView view = (MapView) findViewById(R.id.mapView);

                // The map is delivered to onMapReady on the main thread.
                view.getMapAsync(this);
            }
        } catch (NullPointerException e) {
            // If the layout has no mapView, findViewById returns null and the call above throws.
            // The error is logged, and map then stays null, so no route is drawn.
            Log.e("mapApp", e.toString());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map == null) {
            Toast.makeText(getApplicationContext(), "Ошибка создания карты", Toast.LENGTH_SHORT).show();
        }
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        // Initial camera at a fixed point with zoom 5, before any car is known; showRoute moves it
        // later.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5923654, 45.9608032), 5f));

        // Returning null from getInfoWindow keeps the map's default window frame, with
        // getInfoContents supplying its inside. A null from getInfoContents falls back to the
        // marker's default title content.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // distance stays empty until onRouteSuccess sets it, so before that the start
                // marker shows only its title.
                if (!TextUtils.isEmpty(distance)) {
                    // Getting view from the layout file info_window_marker
                    View v = getLayoutInflater().inflate(R.layout.info_window_marker, null);

                    TextView distanceTv = (TextView) v.findViewById(R.id.distance);
                    TextView durationTv = (TextView) v.findViewById(R.id.duration);
                    distanceTv.setText(distance);
                    durationTv.setText(duration);
                    durationTv.setVisibility(View.GONE);

                    return v;
                }
                return null;
            }
        });

        // Covers details that arrived before the map. In the opposite order, showCarDetails sets
        // detailsShown and its own showRoute call does nothing because map is still null, so this
        // call draws the route.
        if (detailsShown) {
            showRoute(car);
        }
    }

    /**
     * Geocodes the car's start and end address names on the calling thread, which is the UI thread
     * for both callers here, taking the first match for each. It then places the start marker and
     * moves the camera. Any exception, such as an empty match list for the start, ends the method
     * at that point and leaves the map as it was.
     */
    protected void showRoute(Car car) {
        if (null != map) {
            try {
                Geocoder coder = new Geocoder(this);
                List<Address> address;

                // Asks for at most one result; an empty list makes get(0) throw and ends the
                // method in the catch below.
                address = coder.getFromLocationName(car.getStartRoute(), 1);

                Address location = address.get(0);
                location.getLocality();

                startLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                // With no end route, endLatLng keeps whatever it held before, which is null on the
                // first call.
                if (!TextUtils.isEmpty(car.getEndRoute())) {
                    address = coder.getFromLocationName(car.getEndRoute(), 1);
                    location = address.get(0);
                    location.getLocality();
                    endLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                    // Zoom 5 is set here together with the end point; the later moves in this
                    // method change only the centre.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(endLatLng, 5f));
                }

                MarkerOptions marker = new MarkerOptions();
                marker.position(startLatLng);
                marker.title("Начало маршрута");
                // Hue 0 gives the red default marker.
                marker.icon(BitmapDescriptorFactory.defaultMarker(0f));
                // onRouteSuccess shows the route's distance on this marker
                mapMarker = map.addMarker(marker);

                // When an end point exists, the camera is centred on it and the method stops,
                // keeping the zoom of 5 set above.
                if (endLatLng != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(endLatLng);
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(16f);
                    map.moveCamera(cameraUpdate);
                    return;
                }

                if (startLatLng == null) {
                    return;
                }

                // With only a start, the camera centres on it and keeps the current zoom, 5 from
                // onMapReady.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(startLatLng);
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(16f);
                map.moveCamera(cameraUpdate);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRequestSubmitted(RequestData requestData) {
        // car has an id here: the button that opens the request dialog gets its listener only in
        // updateRequestButton, which runs after the details load has succeeded.
        requestData.setTime(car.getId());

        // An empty result string means the request was accepted; any other string is shown as the
        // error message.
        new SendRequestTask(context, authToken, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                progressBar.setVisibility(View.GONE);

                // On success the list is reloaded from the server so the new request appears, and
                // the count is raised locally, e.g. from 3 to 4.
                if (TextUtils.isEmpty(result)) {
                    new LoadRequestsTask().execute();
                    updateRequestCount(car.requestCount + 1);
                    isRequested = true;
                } else {
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                }
            }

        }, new StartListener() {
            @Override
            public void onStart() {
                // Shown when the send starts; hidden in onResult on either outcome.
                progressBar.setVisibility(View.VISIBLE);
            }
        }, requestData).execute();
    }

    @Override
    public void onRouteError(RouteException e) {
        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reloads the requests for bid into the requests list. That is the same list the adapter was
     * built on, so it is refilled in place, on the UI thread, and never replaced.
     */
    private class LoadRequestsTask extends AsyncTask<Void, Void, String> {
        // the requests read in the background, moved to requests in showLoadResult
        private final ArrayList<RequestItem> loaded = new ArrayList<>();

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread and touches only the task's own loaded list, not requests.
            return loadRequests(params);
        }

        protected String loadRequests(Void... params) {
            try {
                CarService carService = new CarService(context);

                // getRequests fills loaded and returns an error text; showLoadResult treats an
                // empty text as success.
                return carService.getRequests(bid, authToken, loaded);
            } catch (Exception ex) {
                // Exceptions become the message text so they reach the user as a toast. toString
                // is used when the message is null, which gives at least the exception class name.
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            showLoadResult(result);
        }

        protected void showLoadResult(String result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);

            if (TextUtils.isEmpty(result)) {
                // Done here on the UI thread so the adapter never sees the list change while it is
                // drawing.
                requests.clear();
                requests.addAll(loaded);
                // Any one processed item is enough. With three items where only the last is
                // processed, the result is still true and the button switches to withdraw mode.
                Boolean hasProcessedRequest = false;
                for (RequestItem requestItem : requests) {
                    if (requestItem.getProcessed()) {
                        hasProcessedRequest = true;
                        break;
                    }
                }

                // updateRequestButton sets requestLabel from the list size, but the permission
                // branch below sets it again, so that branch decides the final visibility.
                updateRequestButton(hasProcessedRequest);

                // Vehicles the user has permission on show the full request list. Other vehicles
                // show only the request count.
                if (car.hasPermission()) {
                    requestCountLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    requestLabel.setVisibility(View.VISIBLE);
                } else {
                    requestCountLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    requestLabel.setVisibility(View.GONE);
                    requestCountText.setText(car.getRequestCountText());
                }

                // The adapter is set again on every load, and then notified after the list height
                // is fitted.
                listView.setAdapter(adapter);
                ListViewUtils.fitListViewHeight(listView);

                adapter.notifyDataSetChanged();
                ListViewUtils.fitListViewHeight(listView);
                // Brings the page back to the top after the reload.
                scrollView.smoothScrollTo(0, 0);
            } else {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden again in showLoadResult on both success and failure.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the button between withdraw mode, when a processed request exists, and submit mode.
     * Each call replaces the click listener, so only one action is ever attached.
     */
    protected void updateRequestButton(Boolean hasProcessedRequest) {
        if (hasProcessedRequest) {
            addRequestButton.setText("Удалить заявку");

            addRequestButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Withdraws by bid alone; no particular request item is passed.
                    new WithdrawRequestTask().execute();
                }
            });
        } else {
            addRequestButton.setText("Оставить заявку");

            addRequestButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A guest gets no dialog. The cast works because context is this activity,
                    // which implements RequestCallback, so the dialog's result reaches
                    // onRequestSubmitted.
                    if (loggedIn) {
                        RequestDialog dialog = new RequestDialog();
                        dialog.setCallback((RequestCallback) context);
                        dialog.show(getFragmentManager(), dialog.getClass().getName());
                    }
                }
            });
        }
        // The label shows only when there is at least one request and the user is logged in.
        if (requests.size() == 0 || !loggedIn) {
            requestLabel.setVisibility(View.GONE);
        } else {
            requestLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws one polyline per route step with a cycling colour and a width that grows by 3 per
     * index: widths 20, 23 and 26 for the first three. It uses map and mapMarker without null
     * checks, so it relies on onMapReady and showRoute having run first.
     */
    @Override
    public void onRouteSuccess(List<RouteStep> list, int length) {
        if (routeMarkers.size() > 0) {
            for (Polyline routeMarker : routeMarkers) {
                routeMarker.remove();
            }
        }

        // Traversing through all the routes
        routeMarkers = new ArrayList<Polyline>();
        for (int i = 0; i < list.size(); i++) {

            // Fetching i-th route
            int nextColor = i % markerColors.length;
            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(getResources().getColor(markerColors[nextColor]));
            polyOptions.width((float) (i * 3 + 20));

            // Getting all points of i-th route
            polyOptions.addAll(list.get(i).getPoints());

            // Drawing polyline in the Google Map for the i-th route
            Polyline polyline = map.addPolyline(polyOptions);
            routeMarkers.add(polyline);

            // Overwritten on every pass, so after the loop the info window shows the texts of the
            // last step.
            distance = list.get(i).getDistanceText();
            duration = list.get(i).getDurationText();

            // Reopening the window makes getInfoContents run again with the new distance.
            mapMarker.showInfoWindow();

        }
    }


    /**
     * Picks the landscape or portrait layout; for any other orientation value no layout is set.
     */
    public void setLayoutForOrientation(int newOrientation) {
        switch (newOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setContentView(R.layout.activity_cars_show_h);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setContentView(R.layout.activity_cars_show);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRouteCancelled() {
    }

    @Override
    public void onRouteStart() {
    }

    @Override
    public void onBackPressed() {
        // A guest without a request, or any visit opened from a notification, starts a new
        // CarsActivity and leaves this screen in the back stack. Otherwise, e.g. for a logged-in
        // user who came from the list, the bid goes back to the caller and this activity closes.
        if ((!isRequested && !loggedIn) || fromNotification != 0) {
            Intent carListActivity = new Intent(this, CarsActivity.class);

            startActivityForResult(carListActivity, 0);
        } else {
            Intent result = new Intent(this, CarsActivity.class);
            Bundle b = new Bundle();
            b.putLong("com.zernovoz.zernovoz.BID", bid);
            result.putExtras(b);

            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The views, the map and the car are set up in onCreate, so the screen is built again
        // there, with the layout for the new orientation.
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below.
        setLayoutForOrientation(getResources().getConfiguration().orientation);

        // An empty car is filled in place by getCarById.
        car = new Car();

        Intent intent = getIntent();

        bid = intent.getLongExtra("com.zernovoz.zernovoz.BID", 0);

        requests = new ArrayList<>();

        fromActivity = getIntent().getStringExtra("FROMACTIVITY");

        if (fromActivity == null) fromActivity = "";

        // This locale sets the language for localization
        Locale locale = new Locale("ru", "RU");
        // Changes the process-wide default locale, which affects number and date formatting
        // everywhere, not only on this screen.
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;

        // The tasks, the dialogs and the RequestDialog callback cast all use this reference.
        context = this;

        // Applies the ru-RU locale to the resources, so strings and formats resolved afterwards
        // use it.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        this.setupToolbar();

        fromNotification = 0;

        fromNotification = getIntent().getIntExtra("com.zernovoz.zernovoz.ISFROMNOTIFICATION", 0);

        addRequestButton = (Button) findViewById(R.id.btn_addRequest);
        progressBar = (ProgressBar) findViewById(R.id.progressbarh_view);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        // Used in showCarDetails to clear the notification posted under this car's id.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created empty so the first onRouteSuccess can check its size without a null check.
        routeMarkers = new ArrayList<>();

        distanceLayout = (LinearLayout) findViewById(R.id.ll_distance);
        distanceText = (TextView) findViewById(R.id.distance);

        countCarText = (TextView) findViewById(R.id.countCar);
        nameText = (TextView) findViewById(R.id.nameCars);   // name car
        massText = (TextView) findViewById(R.id.mass);
        typeCarText = (TextView) findViewById(R.id.typeCar);

        massLayout = (LinearLayout) findViewById(R.id.ll_mass);
        typeCarLayout = (LinearLayout) findViewById(R.id.ll_typeCar);

        volumeText = (TextView) findViewById(R.id.volume);
        volumeLayout = (LinearLayout) findViewById(R.id.ll_volume);

        editButton = (Button) findViewById(R.id.btnEdit);
        deleteButton = (Button) findViewById(R.id.btnDelete);

        // Both stay hidden unless showCarDetails finds that the user has permission on the car.
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        refusalLayout = (LinearLayout) findViewById(R.id.IsRefucal);
        refusalReasonText = (TextView) findViewById(R.id.RefucalReason);

        // Shown only when showCarDetails finds the car rejected by moderation.
        refusalLayout.setVisibility(View.GONE);
        refusalReasonText.setVisibility(View.GONE);
        requestCountLayout = (LinearLayout) findViewById(R.id.ll_coutRequest);
        requestCountText = (TextView) findViewById(R.id.coutRequest);
        otherInfoText = (TextView) findViewById(R.id.typeOtheInfo);              // other info about transport
        authorText = (TextView) findViewById(R.id.autor);       // author
        phoneText = (TextView) findViewById(R.id.phone);                  // number phone
        priceText = (TextView) findViewById(R.id.price);            // price
        priceTypeText = (TextView) findViewById(R.id.priceType);

        progressLayout = (LinearLayout) findViewById(R.id.progressbar_view);

        try {
            mapView = (MapView) findViewById(R.id.mapView);
            // The MapView is created with the saved state and resumed at once. A failure is only
            // logged, and initMap then handles the missing map.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();
        } catch (Exception e) {
            Log.e("MapInit", e.getMessage());
        }

        initMap();

        // Started before the list views below are looked up. onPostExecute runs on the UI thread
        // only after onCreate returns, so those fields are set by the time showCarDetails and
        // LoadRequestsTask use them.
        new LoadCarDetailsTask().execute();

        requestLabel = (TextView) findViewById(R.id.requestL);
        listView = (ListView) findViewById(R.id.listViews);
        // The adapter keeps this requests list, and LoadRequestsTask refills that same list.
        adapter = new RequestAdapter(this, requests);

        otherInfoLayout = (LinearLayout) findViewById(R.id.ll_otherInfo);

        startPositionText = (TextView) findViewById(R.id.startPosition);   // start position
        startCityText = (TextView) findViewById(R.id.startPositionCity);  // start city
        startCityLayout = (LinearLayout) findViewById(R.id.ll_startPositionCity);

        heightLayout = (LinearLayout) findViewById(R.id.ll_heightCar);
        heightText = (TextView) findViewById(R.id.heightCar);

        numberText = (TextView) findViewById(R.id.number);         // number car
        dateText = (TextView) findViewById(R.id.dateAdd);      // date add

        // Guests cannot leave requests, so the button is hidden before any data arrives.
        if (!loggedIn) {
            addRequestButton.setVisibility(View.GONE);
        }
        if (!loggedIn) {
            listView.setVisibility(View.GONE);
            requestLabel.setVisibility(View.GONE);
        }
        // The label starts hidden for every user; showLoadResult decides its visibility once the
        // requests are known.
        requestLabel.setVisibility(View.GONE);

        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the edit screen for the same listing id.
                Intent intent = new Intent(CarsShowActivity.this, CarsAddActivity.class);
                intent.putExtra("com.zernovoz.zernovoz.BID", bid);
                startActivity(intent);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.Theme_Dialog);

                alertDialogBuilder.setTitle("Снятии с публикации транспорта");

                alertDialogBuilder.setMessage("Вы действительно хотите снять с публикации транспорт?");

                // Only the positive answer deletes; the negative button just closes the dialog.
                alertDialogBuilder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new DeleteCarTask().execute();
                    }
                });

                alertDialogBuilder.setNegativeButton("Нет",

                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                alertDialogBuilder.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the menu can be reached after creation.
        this.menu = menu;

        this.getMenuInflater().inflate(R.menu.menu_with_only_phone, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.action_back) {
            // Mirrors onBackPressed, except that the first path hands over to the parent class's
            // back handling instead of starting CarsActivity.
            if ((!isRequested && !loggedIn) || fromNotification != 0) {
                // Respond to the action bar's Up/Home button
                super.onBackPressed();
            } else {
                Intent result = new Intent(this, CarsActivity.class);
                Bundle b = new Bundle();
                b.putLong("com.zernovoz.zernovoz.BID", bid);
                result.putExtras(b);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
            return true;
        } else if (item.getItemId() == R.id.action_phone_in_menu) {
            // The number comes from getPhone() through formatPhone, the same source as the
            // phone text in showCarDetails.
            callPhone(DateValidator.formatPhone(car.getPhone()));
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            // Same confirmation flow and same DeleteCarTask as the delete button in the layout.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.Theme_Dialog);

            alertDialogBuilder.setTitle("Удаление транспорта");

            alertDialogBuilder.setMessage("Вы действительно хотите удалить транспорт?");

            alertDialogBuilder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new DeleteCarTask().execute();
                }
            });

            alertDialogBuilder.setNegativeButton("Нет",

                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            alertDialogBuilder.show();
        } else if (item.getItemId() == R.id.action_edit) {
            Intent intent = new Intent(this, CarsAddActivity.class);
            intent.putExtra("com.zernovoz.zernovoz.BID", bid);
            startActivity(intent);
        }

        // Delete, edit and unknown items all reach this line; only home/back and phone return true
        // above.
        return false;
    }

    /**
     * Withdraws the current user's request on this listing, reporting an error as a string, with
     * empty meaning success.
     */
    private class WithdrawRequestTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return withdrawRequest(params);
        }

        protected String withdrawRequest(Void... params) {
            try {
                CarService carService = new CarService(context);

                // deleteRequest gets only the listing id and the token, so the server side picks
                // which request to remove.
                return carService.deleteRequest(bid, authToken);
            } catch (Exception ex) {
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            showWithdrawResult(result);
        }

        protected void showWithdrawResult(String result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);

            if (TextUtils.isEmpty(result)) {
                new LoadRequestsTask().execute();
                // Lowers the local count by one, e.g. from 4 to 3, while the reload fetches the
                // real list.
                updateRequestCount(car.requestCount - 1);
                isRequested = true;
            } else {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The small progress bar is used here, as for the request tasks; car deletion and
            // details use progressLayout.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes the listing on the server. On success it opens the screen the user came from:
     * PrivateRoomActivity when fromActivity is "PrivateRoom", otherwise CarsActivity.
     */
    private class DeleteCarTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return deleteCar(params);
        }

        protected String deleteCar(Void... params) {
            try {
                CarService carService = new CarService(context);

                return carService.deleteCar(bid, authToken);
            } catch (Exception ex) {
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            showDeleteResult(result);
        }

        protected void showDeleteResult(String result) {
            super.onPostExecute(result);

            progressLayout.setVisibility(View.GONE);

            if (TextUtils.isEmpty(result)) {
                Intent carListActivity;
                if (fromActivity.equals("PrivateRoom")) {
                    carListActivity = new Intent(CarsShowActivity.this, PrivateRoomActivity.class);
                } else {
                    carListActivity = new Intent(CarsShowActivity.this, CarsActivity.class);
                }

                // Request code 0, and this activity is not finished, so it stays below the new
                // screen.
                startActivityForResult(carListActivity, 0);
            } else {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the listing into car and, on success, fills every detail view, starts the request
     * load and draws the route.
     */
    private class LoadCarDetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return loadCarDetails(params);
        }

        protected String loadCarDetails(Void... params) {
            try {
                CarService carService = new CarService(context);

                // The call's return value is not read; only an exception marks failure, which is
                // why success returns "" below.
                carService.getCarById(bid, car, authToken);

                return "";
            } catch (Exception ex) {
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            showCarDetails(result);
        }

        protected void showCarDetails(String result) {
            super.onPostExecute(result);

            // The request list loads only after the details succeed, because showLoadResult reads
            // car.hasPermission().
            if (car != null && TextUtils.isEmpty(result)) {
                new LoadRequestsTask().execute();
                // intValue keeps the low 32 bits of the long id, matching the int id under which a
                // notification is cancelled.
                notificationManager.cancel(car.getId().intValue());

                setToolbarTitles("Транспорт", car.getTitle());

                try {
                    // Stops the notification service once the listing is open. A failure is only
                    // logged.
                    Intent service = new Intent(context, SendNotificationService.class);

                    service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    stopService(service);
                } catch (Exception e) {
                    Log.i("SendNotificationServiceStop", e.getMessage());
                }

                // From here on each optional field follows the same pattern: its text is set and
                // its row is hidden when the text is empty. Nothing re-shows these rows, which is
                // consistent with this task running once per activity instance.
                nameText.setText(car.getLoadSummary());
                otherInfoText.setText(car.getTransportInfo());
                if (TextUtils.isEmpty(car.getTransportInfo())) {   // other info
                    otherInfoLayout.setVisibility(View.GONE);
                }

                authorText.setText(car.getOrgName());
                numberText.setText(car.getId().toString());
                dateText.setText(car.getFormattedDate());

                startPositionText.setText(car.getStartPosition());        // position
                startCityText.setText(car.getStartPositionCity());              // city
                // Hidden by default and shown only when the car has a distance text.
                distanceLayout.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(car.getDistanceText())){
                    distanceLayout.setVisibility(View.VISIBLE);
                    distanceText.setText(car.getDistanceText());
                }

                countCarText.setText(car.getCountText());

                priceText.setText(car.getPriceText());

                if (TextUtils.isEmpty(car.getPriceText())) {
                    priceText.setVisibility(View.GONE);
                }

                // Hidden by default and shown only when there is payment text.
                priceTypeText.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(car.getPaymentText())) {
                    priceTypeText.setVisibility(View.VISIBLE);
                    priceTypeText.setText(car.getPaymentText());
                }

                if (TextUtils.isEmpty(car.getStartPositionCity())) {
                    startCityLayout.setVisibility(View.GONE);
                }

                massText.setText(car.getWeightText());
                typeCarText.setText(car.getTransportTypeName());

                if (TextUtils.isEmpty(car.getWeightText())) {             // mass
                    massLayout.setVisibility(View.GONE);
                }
                if (TextUtils.isEmpty(car.getTransportTypeName())) {         // type car
                    typeCarLayout.setVisibility(View.GONE);
                }

                // If this car has been refused moderation
                if (car.isModerationRejected()) {
                    refusalLayout.setVisibility(View.VISIBLE);
                    // The reason row appears only when the rejected car carries a comment;
                    // otherwise only the refusal row shows.
                    if (!TextUtils.isEmpty(car.getComment())) {
                        refusalReasonText.setText(car.getComment());
                        refusalReasonText.setVisibility(View.VISIBLE);
                    }
                }

                volumeText.setText(car.getVolumeText());

                if (TextUtils.isEmpty(car.getVolumeText())) {            // volume
                    volumeLayout.setVisibility(View.GONE);
                }
                heightText.setText(car.getHeightText());
                if (TextUtils.isEmpty(car.getHeightText())) {           // height
                    heightLayout.setVisibility(View.GONE);
                }

                if (!loggedIn) {
                    ((LinearLayout) findViewById(R.id.phoneL)).setOrientation(LinearLayout.VERTICAL);
                    phoneText.setPadding(25, 5, 0, 0);
                    phoneText.setText("Для просмотра телефона нужно зарегистрироваться!");
                    phoneText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
                } else {
                    phoneText.setText(DateValidator.formatPhone(car.getPhone()));
                }

                // Only users with permission on the car see edit and delete.
                if (car != null && car.hasPermission()) {
                    editButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                }

                // Users who are not logged in, and vehicles they have permission on, get no request
                // button.
                if (!loggedIn || car.hasPermission()) {
                    addRequestButton.setVisibility(View.GONE);
                }

                // Set before showRoute so that, if the map is not ready yet, onMapReady draws the
                // route later.
                detailsShown = true;
                showRoute(car);
            }

            // Hidden on both success and failure; on failure the screen stays without details.
            progressLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Full-screen progress covers the empty layout until the details arrive.
            progressLayout.setVisibility(View.VISIBLE);
        }
    }
}
