/*
 * Shows the loaded goods as coloured markers on a Google map and opens a preview dialog when a
 * marker is tapped. onCreate starts the MapView, requests the map asynchronously and runs
 * LoadGoodsTask, which loads the goods through GoodsApi and geocodes any that have no coordinates
 * in the background. The map and the data can arrive in either order, so goodsLoaded and a null
 * check on googleMap make the first addMarkers run exactly once, after both exist. The dialog's
 * send button opens GoodsShowActivity, and its result starts SendRequestTask, which reloads that
 * one item, copies its counters into the list and redraws all markers. Leaving while logged in
 * returns the isShowed flag to GoodsActivity.
 */
package com.ralnovan.vezuzerno.goods;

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

public class GoodsMapActivity extends DrawerActivity implements OnMapReadyCallback {

    /**
     * Target that SendRequestTask fills through loadGoodById; onActivityResult replaces it with a
     * fresh Goods before each reload.
     */
    protected Goods goods;
    /**
     * Id of the item returned by GoodsShowActivity, read by SendRequestTask to load and match that
     * item.
     */
    protected long bid;
    protected Context context;
    /**
     * Stays null until onMapReady delivers the map; addMarkers and SendRequestTask dereference it.
     */
    GoogleMap googleMap;
    protected MapView mapView;
    protected LinearLayout popupView;
    protected TextView popupText;
    protected GoodsPreviewDialog previewDialog;
    /**
     * Filled in place by loadGoods and geocodeGoods on the background thread, then read on the UI
     * thread once onPostExecute runs.
     */
    ArrayList<Goods> goodsList = new ArrayList<>();
    /**
     * Every position assigned by geocodeGoods is appended here, including (0, 0) when a lookup
     * finds nothing; the duplicate check scans this list.
     */
    ArrayList<LatLng> points = new ArrayList<>();
    ArrayList<MarkerOptions> markers = new ArrayList<>();
    protected LinearLayout progressView;

    /**
     * Becomes true only after a successful single-item reload and is sent back under the ISSHOW
     * extra.
     */
    private boolean isShowed;

    /**
     * Set once the goods are loaded; a map delivered after that gets their markers in onMapReady.
     */
    private boolean goodsLoaded = false;

    /**
     * Passed to loadGoods as the page argument; nothing in this class changes it from 0.
     */
    private Integer pageIndex = 0;


    /**
     * Adds markers and click handlers for goodsList. It is called after the first load, or by
     * onMapReady when the map comes after it, and again after one item is reloaded in
     * SendRequestTask.
     */
    private final void addMarkers() {

        // Counts every item, including skipped ones, so a snippet holds the item's index in
        // goodsList rather than a marker count.
        int i = 0;
        for (Goods item : goodsList) {
            try {
                // This is the hue in degrees (0–360) passed to
                // BitmapDescriptorFactory.defaultMarker. Items where isShowed() is true get 10
                // instead of 90.
                float hue = 90;
                if (item.isShowed()) {
                    hue = 10;
                }
                // Only a strictly positive latitude and longitude gets a marker. An item left at
                // (0, 0) by a failed geocode is skipped, and an item with a null location throws
                // inside the try and is also skipped.
                if (item.getLocation().longitude > 0 && item.getLocation().latitude > 0) {
                    // the marker's index in goodsList is stored so a click can find its item
                    MarkerOptions marker = new MarkerOptions().position(item.getLocation()).title(item.getPhone()).snippet(i + "").icon(BitmapDescriptorFactory.defaultMarker(hue));
                    googleMap.addMarker(marker);
                    markers.add(marker);
                    points.add(item.getLocation());
                }
            } catch (Exception ex) {
            }
            // Incremented outside the try, so the indexes stay aligned with goodsList even when an
            // item throws.
            i = i + 1;
        }

        // Setting the listener replaces any earlier one, so repeated addMarkers calls keep a
        // single handler. Returning true consumes the tap, so the map's default info window and
        // camera move do not happen.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The snippet written above is parsed back into an index. This depends on
                // goodsList keeping the same order since the markers were added.
                Goods item = goodsList.get(Integer.parseInt(marker.getSnippet()));

                previewDialog.show(getFragmentManager(), "dlg1");

                // Keys must match what GoodsPreviewDialog reads. The dialog calls isEmpty on
                // StartPositionCity, EndPositionCity and price, so those values must be non-null
                // strings.
                Bundle dialogArgs = new Bundle();


                dialogArgs.putString("nameGoods", item.getName());
                dialogArgs.putString("typeLoad", item.getCode());
                dialogArgs.putString("typeDate", item.getDateRangeText());

                dialogArgs.putLong("idItem", item.getGoodsId());


                dialogArgs.putString("Startposition", item.getStartRegion());
                dialogArgs.putString("StartPositionCity", item.getStartCity());
                dialogArgs.putString("Endposition", item.getEndRegion());
                dialogArgs.putString("EndPositionCity", item.getEndCity());
                dialogArgs.putString("Length", item.getDistanceText());
                dialogArgs.putString("price", item.getPrice());
                dialogArgs.putString("priceType", item.getPaymentForm());
                dialogArgs.putString("number", item.getGoodsId().toString());
                dialogArgs.putString("DateAdd", item.getFormattedDate());
                dialogArgs.putString("CountRequest", item.getCountText());
                dialogArgs.putString("CountShow", item.getShowCountText());

                dialogArgs.putBoolean("isShowed", item.isShowed());


                previewDialog.setArguments(dialogArgs);

                return true;
            }
        });

        // The info window path passes only the contacts and endposition keys to the dialog.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                try {
                    Goods item = goodsList.get(Integer.parseInt(marker.getSnippet()));
                    previewDialog.show(getFragmentManager(), "dlg1");

                    Bundle dialogArgs = new Bundle();
                    dialogArgs.putString("contacts", item.getPhone());
                    dialogArgs.putString("endposition", item.getStartAddress());


                    previewDialog.setArguments(dialogArgs);
                } catch (ArrayIndexOutOfBoundsException ex) {
                }
            }
        });
    }


    /**
     * Requests the map only while none is held; the map arrives later through onMapReady.
     */
    private void initMap() {
        try {
            if (googleMap == null) {
                MapView mapView = (MapView) findViewById(R.id.mapView);
                mapView.getMapAsync(this);
            }
        } catch (NullPointerException e) {
            Log.e("mapApp", e.toString());
        }
    }

    /**
     * The request code is 0, and the result comes back in onActivityResult, which reloads the item
     * whose id is in the returned intent.
     */
    public void openDetails(long bid) {
        Intent intent = new Intent(this, GoodsShowActivity.class);
        intent.putExtra("com.zernovoz.zernovoz.BID", bid);
        startActivityForResult(intent, 0);
    }


    /**
     * Stores the delivered map and centres the camera on a fixed point at zoom level 5.
     * addMarkers depends on googleMap being set here first.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (this.googleMap == null) {
            Toast.makeText(getApplicationContext(), "Ошибка создания карты", Toast.LENGTH_SHORT).show();
        }
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(true);

        LatLng myLocation = new LatLng(51.5923654, 45.9608032);

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 5));

        if (goodsLoaded) {
            addMarkers();
        }
    }


    /**
     * Runs on the LoadGoodsTask thread. Stored coordinates are used when both are positive;
     * otherwise the start address is geocoded, taking at most one result. If no address is found,
     * the point stays (0, 0), and addMarkers later skips it. An IOException from Geocoder
     * propagates to the caller.
     */
    public void geocodeGoods(Goods item, int i) throws IOException {

        LatLng point = new LatLng(0, 0);

        if (item.latitude <= 0 || item.longitude <= 0) {

            Geocoder geocoder = new Geocoder(this);
            List<Address> addresses = geocoder.getFromLocationName(item.getStartAddress(), 1);
            if (addresses.size() > 0) {
                Address first = addresses.get(0);
                first.getLocality();
                point = new LatLng(first.getLatitude(), first.getLongitude());

                LatLng same = null;

                try {
                    // Exact double comparison, so only identical coordinates count as duplicates.
                    // For example, a second item geocoded to (50.0, 40.0) becomes (50.1, 40.1).
                    for (LatLng pnt : points) {
                        if (pnt.latitude == point.latitude && pnt.longitude == point.longitude) {
                            same = pnt;
                            break;
                        }
                    }

                    // shift a point that coincides with an existing one so both markers stay visible
                    if (same != null) {
                        point = new LatLng(Double.valueOf(point.latitude) + 0.1, Double.valueOf(point.longitude) + 0.1);
                    }
                } catch (Exception ex) {
                }

                try {
                    GoodsApi api = new GoodsApi(context);
                    // Saves the geocoded point to the server so that a later load can take the
                    // stored-coordinates branch. Any failure is ignored and the point is still
                    // used locally.
                    api.changeCoordinates(item.goodsId, point.latitude, point.longitude);
                } catch (Exception ex2) {
                }


            }
        } else {
            point = new LatLng(item.latitude, item.longitude);
        }

        // Recorded even when it is (0, 0), so later duplicate checks also compare against
        // unresolved items.
        points.add(point);
        item.setLocation(point);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A closed GoodsShowActivity that returns no intent leaves the map unchanged.
        if (data == null) return;

        Bundle extra = data.getExtras();
        // Falls back to 0 when the extra is missing, and that id then matches no item in
        // goodsList.
        this.bid = data.getLongExtra("com.zernovoz.zernovoz.BID", 0);
        goods = new Goods();
        SendRequestTask showGoodsTask = new SendRequestTask();
        showGoodsTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home and action_back behave alike. When logged in, the activity finishes with RESULT_OK
        // and the ISSHOW flag; otherwise it defers to onBackPressed, which then takes its
        // non-logged-in branch.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.action_back) {
            if (loggedIn) {
                Intent result = new Intent(this, GoodsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.zernovoz.zernovoz.ISSHOW", isShowed);
                result.putExtras(bundle);

                setResult(RESULT_OK, result);

                finish();
            } else {
                onBackPressed();
            }
            return true;
        } else return false;
    }

    @Override
    public void onBackPressed() {

        if (loggedIn) {
            Intent result = new Intent(this, GoodsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.zernovoz.zernovoz.ISSHOW", isShowed);
            result.putExtras(bundle);
            setResult(RESULT_OK, result);
            finish();
        } else {

            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Configuration config = new Configuration();
        Locale locale = new Locale("ru", "RU");
        // Changes the process-wide default locale, which affects locale-sensitive formatting
        // anywhere in the app from this point on.
        Locale.setDefault(locale);
        config.locale = locale;

        context = this;

        setContentView(R.layout.activity_goods_map);

        setupToolbar();
        initViews(1);
        this.progressView = (LinearLayout) findViewById(R.id.progressbar_view);

        try {
            this.mapView = (MapView) this.findViewById(R.id.mapView);
            // MapView requires its host to forward lifecycle calls; onCreate and onResume are
            // forwarded here.
            this.mapView.onCreate(savedInstanceState);

            this.mapView.onResume();

        } catch (Exception e) {
            Log.e("MapInit", e.getMessage());
        }


        this.popupView = (LinearLayout) this.findViewById(R.id.popup);
        this.popupText = (TextView) this.findViewById(R.id.popuptext);
        popupView.setVisibility(View.GONE);

        // A single dialog instance is reused for every marker tap and gets new arguments each
        // time.
        previewDialog = new GoodsPreviewDialog();
        initMap();

        // Started after initMap, so either the map or the data may arrive first.
        LoadGoodsTask loadTask = new LoadGoodsTask();
        loadTask.execute();
    }


    private class LoadGoodsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            try {
                GoodsApi repo = new GoodsApi(context);

                repo.loadGoods(false, authToken, goodsList, true, 0, true, 0, 0, false, pageIndex);

                int i = 0;

                // The index counter is passed along but does not affect how an item is geocoded.
                for (Goods item : goodsList) {
                    // A failed lookup leaves only this item without a marker.
                    try {
                        geocodeGoods(item, i);
                    } catch (IOException e) {
                    }
                    i++;
                }


            } catch (Exception e) {

            }


            if (isCancelled()) {
                return null;
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (isCancelled()) {

            } else {
                super.onPostExecute(result);

                goodsLoaded = true;
                // Without the map yet, onMapReady adds the markers.
                if (googleMap != null) {
                    addMarkers();
                }

                // Reverses onPreExecute: the spinner is hidden and the map is shown.
                progressView.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), "Данные выводятся за последнюю неделю!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
            // The map stays hidden until the goods and their coordinates are ready.
            mapView.setVisibility(View.GONE);
        }
    }


    /**
     * Returns an empty string on success and otherwise the error text, which onPostExecute treats
     * as failure.
     */
    private class SendRequestTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            try {
                GoodsApi api = new GoodsApi(context);
                api.loadGoodById(bid, goods, authToken);
            } catch (Exception e) {
                result = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (goods != null && TextUtils.isEmpty(result)) { // loaded without error

                // Matches by id and copies only these four counters; every other field of the list
                // item keeps its originally loaded value.
                for (Goods item : goodsList) {
                    if (item.getGoodsId().equals(bid)) {
                        item.showFlag = goods.showFlag;
                        item.orderCount = goods.orderCount;
                        item.showCount = goods.showCount;
                        item.requestCount = goods.requestCount;
                    }
                }

                isShowed = true;
                // Clearing removes all existing markers, so addMarkers rebuilds them from the
                // updated items, including the hue chosen by isShowed.
                googleMap.clear();

                addMarkers();
            }

            // Hidden on both success and failure so the spinner never stays visible.
            progressView.setVisibility(View.GONE);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }

    }

}
