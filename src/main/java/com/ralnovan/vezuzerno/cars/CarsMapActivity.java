/*
 * Shows loaded cars as colored markers on a map and opens a preview dialog for the tapped one.
 * onCreate asks for the map and starts LoadCarsTask at the same time. The task fetches cars
 * through CarService and geocodes any that lack coordinates. The map field and the carsLoaded flag
 * are shared state, so whichever of onLoadDone and onMapReady runs second calls showMarkers.
 * Marker snippets hold indexes into cars, which the click handlers use to fill the dialog, and a
 * result from CarsShowActivity reloads one car's details, copies its flags into the list and
 * redraws.
 */
package com.ralnovan.vezuzerno.cars;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Everything here runs on the UI thread except the doInBackground bodies of the two tasks;
 * loggedIn and authToken are inherited, not declared in this class.
 */
public class CarsMapActivity extends DrawerActivity implements OnMapReadyCallback {

    protected MapView mapView;
    protected LinearLayout popup;
    protected TextView popupText;

    GoogleMap map;


    /**
     * Filled by LoadCarsTask off the UI thread, then read by showMarkers and the handlers on the
     * UI thread.
     */
    ArrayList<Car> cars = new ArrayList<Car>();
    /**
     * Holds each coordinate assigned by locateCar plus each drawn marker's position from
     * showMarkers; locateCar scans it for an exact match to spread out cars that geocode to the
     * same spot.
     */
    ArrayList<LatLng> points = new ArrayList<LatLng>();

    /**
     * Becomes true only after a LoadCarDetailsTask succeeds, and is sent back as the ISSHOW extra
     * when leaving while logged in.
     */
    private boolean dataLoaded = false;
    // set once the cars are loaded, so a map that comes later draws them
    private boolean carsLoaded = false;
    protected LinearLayout progressView;
    protected CarPreviewDialog infoDialog; // Custom dialog class, that will show when marker is clicked

    /**
     * Set to this in onCreate; both tasks hand it to CarService from their worker threads.
     */
    protected Context context;

    private class LoadCarsTask extends AsyncTask {

        /**
         * Runs on the worker thread: fills cars in place through getCars, then gives each car a
         * location. Returns "" on success, the exception text if loading fails, or null when
         * cancelled.
         */
        protected String loadCars(Void... params) {
            try
            {
                CarService carService = new CarService(context);
                carService.getCars(false, authToken, cars,
                        true, 1, true, 0, false);

                //Определяем местоположение для машин с неизвестными координатами
                for (Car car : cars) {
                    // locateCar is called for every car but geocodes only cars without
                    // coordinates. A failed lookup leaves only that car without a location.
                    try {
                        locateCar(car, 0);
                    } catch (Exception ex) {
                    }
                }
            } catch(Exception ex)
            {
                // onLoadDone shows this instead of the usual notice
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }

            if (isCancelled())
                return null;

            return "";
        }

        /**
         * Sets carsLoaded before checking map, so an onMapReady that arrives later still draws the
         * markers; the progress view is swapped for the map even when the load failed.
         */
        protected void onLoadDone(String result) {

            if (isCancelled())
                return;

        super.onPostExecute(result);

            carsLoaded = true;
            // A map not delivered yet draws the cars when it comes.
            if (map != null)
                showMarkers();
            progressView.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);

            // An empty result, including a successful load with no cars, shows the fixed notice;
            // any other value is the error text from loadCars.
            Toast.makeText(getApplicationContext(), TextUtils.isEmpty(result) ? "Данные выводятся за последнюю неделю!" : result, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is called with a Void[] array, so params really is a Void[] and this cast
            // holds; passing other objects to execute would make it throw ClassCastException.
            return loadCars((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadDone((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The map stays hidden while loading; onLoadDone reverses both visibility changes.
            progressView.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
        }
    }

    /**
     * Set in onActivityResult and consumed by LoadCarDetailsTask.
     */
    protected long carId;
    /**
     * Empty Car created in onActivityResult that getCarById fills in; only its flags and counts
     * are copied into the matching list entries.
     */
    protected Car car;

    private class LoadCarDetailsTask extends AsyncTask {

        /**
         * Worker thread: returns "" on success or the exception text, which onCarLoaded treats as
         * a failure.
         */
        protected String loadCarDetails(Void... params) {
            try
            {
                CarService carService = new CarService(context);
                carService.getCarById(carId, car, authToken);
            } catch(Exception ex)
            {
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }

            return "";
        }

        protected void onCarLoaded(String result) {

        super.onPostExecute(result);

            // Only a successful load updates the list and redraws; on failure the progress view is
            // hidden with no message and dataLoaded is left as it was.
            if (car != null && TextUtils.isEmpty(result))
            {
                for (Car item : cars)
                {
                    // carId is boxed to Long here, so equals compares values, and every matching
                    // entry is updated, not just the first.
                    if (item.getId().equals(carId))
                    {
                        item.showFlag = car.showFlag;
                        item.requestFlag = car.requestFlag;
                        item.requestCount = car.requestCount;
                        item.showCount = car.showCount;
                    }
                }

                dataLoaded = true;

                // Removes the previous markers; without it each redraw would stack a second set of
                // markers on top of the first.
                map.clear();

                // showMarkers walks the whole cars list again and appends every located car to
                // points once more.
                showMarkers();
            }

            progressView.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCarDetails((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCarLoaded((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds one marker per car with positive coordinates and installs both click handlers; it needs
     * map to be set, which onLoadDone and onMapReady check before calling.
     */
    private final void showMarkers()
    {
        int counter = 0;
        for (Car car : cars) {
            // 90 is the default hue passed to defaultMarker; cars marked as shown get 10 instead.
            float colorValue = 90;

            // An exception for one car, such as a missing location, skips only that car's marker,
            // and counter still advances below.
            try
            {
                if (car.isShowed()) // Если заявка отметилась "просмотрено", то ставим другой цвет метки
                    colorValue = 10;

                // Cars left at (0,0) by an empty geocoding result are skipped here, as is any
                // coordinate with a zero or negative component.
                if (car.getLocation().longitude > 0 && car.getLocation().latitude > 0)
                {
                    MarkerOptions marker = new MarkerOptions()
                            .position(car.getLocation())
                            .title(car.getPhone())
                            .snippet(counter + "")
                            .icon(BitmapDescriptorFactory.defaultMarker(colorValue));

                    map.addMarker(marker);

                    points.add(car.getLocation());
                }
            } catch (Exception ex) {

            }

            // counter advances for every car, skipped ones included, so the string passed to snippet()
            // above equals the car's index in cars, which both handlers below parse back and use
            // with cars.get.
            counter++;
        }

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Example: cars A, B, C where B has no location give markers with snippets "0" and
                // "2"; tapping the second marker parses 2 and gets C.
                int position = Integer.parseInt(marker.getSnippet());
                final Car car = cars.get(position);
                // The dialog is shown first and given its arguments afterwards, and the same
                // instance is reused for every tap.
                infoDialog.show(getFragmentManager(), "dlg1");
                Bundle args = new Bundle();
                args.putString("nameCars", car.getLoadSummary());
                args.putString("typeLoad", car.getTransportTypeName());
                args.putString("typeDate", car.getDateRange());
                args.putString("typeRoute", car.getRouteText());
                args.putString("endRegion", car.getEndPosition());
                args.putLong("idItem", car.getId());
                args.putString("startposition", car.getStartPosition());
                args.putString("startpositionCity", car.getStartPositionCity());
                args.putString("hkuzov", car.getHeightText());
                args.putString("number", car.getId().toString());
                args.putString("DateAdd", car.getFormattedDate());
                args.putString("CountRequest", car.getRequestCountText());
                args.putString("CountShow", car.getShowCountText());
                args.putBoolean("isShowed", car.isShowed());

                infoDialog.setArguments(args);
                // Returning true consumes the click, so the map does not apply its default of
                // centering on the marker and opening its info window.
                return true;
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                try {
                    int position = Integer.parseInt(marker.getSnippet());
                    final Car car = cars.get(position);
                    // Reuses the same dialog but passes only the phone and start route, under keys
                    // different from those in the marker handler.
                    infoDialog.show(getFragmentManager(), "dlg1");
                    Bundle args = new Bundle();
                    args.putString("contacts", car.getPhone());
                    args.putString("endposition", car.getStartRoute());
                    infoDialog.setArguments(args);
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }
        });
    }

    /**
     * Requests the map only while map is still null, so onMapReady is not requested twice; a
     * missing map view is only logged.
     */
    private void initMap() {
        try {
            if (map == null) {
                ((MapView) findViewById(R.id.mapView)).getMapAsync(this);
            }
        } catch (NullPointerException exception) {
            Log.e("mapApp", exception.toString());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map == null) {
            Toast.makeText(getApplicationContext(),
                    "Ошибка создания карты", Toast.LENGTH_SHORT)
                    .show();
        }


        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);


        // Sets a fixed starting camera at zoom 5; the markers added later do not move the camera.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5923654, 45.9608032), 5.0f));

        // Draws now only if LoadCarsTask finished first; otherwise onLoadDone draws once it finds
        // map set.
        if (carsLoaded)
            showMarkers();
    }

    public void openShowActivity(long id)
    {
        // The id travels under the same extra key that onActivityResult reads back, with request
        // code 0.
        Intent intent = new Intent(this, CarsShowActivity.class);
        intent.putExtra("com.zernovoz.zernovoz.BID", id);
        startActivityForResult(intent, 0);
    }

    /**
     * Geocodes a car whose latitude or longitude is not positive from its start route text,
     * keeping the first result, and saves the new coordinates through CarService; a car with both
     * values positive keeps its own. Unless the geocoder throws, the point is appended to points
     * and set on the car, and it stays (0,0) when the geocoder finds nothing.
     */
    public void locateCar(Car car, int carsLength) throws IOException {

        LatLng point = new LatLng(0, 0);
        if (car.latitude <= 0 || car.longitude <= 0)
        {
            Geocoder coder = new Geocoder(this);
            List<Address> address = null;

            address = coder.getFromLocationName(car.getStartRoute(), 1 );
            if(address.size()>0)
            {
                Address location=address.get(0);
                location.getLocality();
                point = new LatLng(location.getLatitude(),location.getLongitude());

                LatLng nearest = null;
                try
                {
                    for (LatLng pointItem : points)
                    {
                        // Only an exact match with an earlier point counts, so nearby but unequal
                        // points are left where they are.
                        if (pointItem.latitude == point.latitude && pointItem.longitude == point.longitude)
                        {
                            nearest = pointItem;
                            break;
                        }
                    }

                    if (nearest != null)
                    {
                        // Example: a second car geocoded to (51.50, 46.00) becomes (51.60, 46.10);
                        // the shift is applied once, and the new point is not checked again.
                        point = new LatLng(point.latitude + 0.1, point.longitude + 0.1); // При совпдении координат двигаем точку
                    }
                } catch (Exception ex) {

                }

                try {
                    //Обновляем координаты
                    CarService carService = new CarService(context);
                    // A failed save is ignored, and the car still gets the computed point locally.
                    carService.updateCoordinates(car.id.longValue(), point.latitude, point.longitude);
                } catch (Exception ex)
                {

                }


            }
        }
        else
        {
            point = new LatLng(car.latitude, car.longitude);
        }
        points.add(point);
        car.setLocation(point);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned Intent starts a detail reload, whatever the request or result code, and a
        // missing id gives carId 0.
        if (data == null) {
            return;
        }
        data.getExtras();

        carId = data.getLongExtra("com.zernovoz.zernovoz.BID", 0L);
        // A fresh Car for each result, which LoadCarDetailsTask fills.
        car = new Car();

        new LoadCarDetailsTask().execute(new Void[0]);
    }

    @Override
    public void onBackPressed() {
        // When logged in, the activity finishes with RESULT_OK and ISSHOW, which tells the caller
        // whether any car details were reloaded.
        if (loggedIn)
        {
            Intent intent = new Intent(this, CarsActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("com.zernovoz.zernovoz.ISSHOW", dataLoaded);
            intent.putExtras(extras);
            setResult(RESULT_OK, intent);
            finish();
        } else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale locale = new Locale("ru", "RU");
        // Sets the JVM-wide default locale, which the Geocoder created in locateCar then uses.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        context = this;

        setContentView(R.layout.activity_cars_map);
        setupToolbar();

        initViews(2);

        progressView = (LinearLayout) findViewById(R.id.progressbar_view);

        try
        {
            mapView = (MapView) findViewById(R.id.mapView);
            // MapView must receive onCreate before initMap calls getMapAsync below; a failure here
            // is only logged.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();
        }
        catch (Exception ex)
        {
            Log.e("MapInit", ex.getMessage());
        }

        popup = (LinearLayout) findViewById(R.id.popup);
        popupText = (TextView) findViewById(R.id.popuptext);
        popup.setVisibility(View.GONE);

        // The dialog is created before the load starts because the marker handlers in showMarkers
        // show it.
        infoDialog = new CarPreviewDialog();

        initMap();

        // Started after initMap, but either the map or the cars may arrive first; the carsLoaded
        // flag and the map null check cover both orders.
        new LoadCarsTask().execute(new Void[0]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and the back action give the same result as a back press; when not logged in,
        // onBackPressed falls through to the superclass. Other items return false without reaching
        // the superclass handler.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.action_back)
        {
            if (loggedIn)
            {
                Intent intent = new Intent(this, CarsActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("com.zernovoz.zernovoz.ISSHOW", dataLoaded);
                intent.putExtras(extras);
                setResult(RESULT_OK, intent);
                finish();
            } else
            {
                onBackPressed();
            }
            return true;
        }

        return false;
    }
}
