/*
 * Hosts a Google Maps view inside a fragment and fills it either with one map item or with the
 * located entries of a content list. The activity delegates resume, pause, clicks and the back key
 * to a shared helper. Its nested MapFragment builds the map view in onCreateView, adds its point
 * and pin overlays in onActivityCreated, and then loads content through the resource manager's
 * asynchronous callbacks. It also follows the device location for a "current location" marker and
 * offers pins, map layers, directions and navigation from its options menu.
 */
package com.talreria.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.talreria.core.driving.DrivingDirections;
import com.talreria.core.driving.DrivingDirectionsFactory;
import com.talreria.core.driving.Route;
import com.talreria.core.driving.RouteOverlay;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentLocation;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.Pin;
import com.talreria.core.resources.PinManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.PinsOverlay;
import com.talreria.core.tools.ShowPointsOverlay;

import java.util.ArrayList;

/**
 * Activity to show maps
 *
 */
public class MapViewFragmentActivity extends SherlockBaseAppActivity {
    private static final String TAG = "MapViewFragmentActivity";
    /**
     * Created lazily by getBaseAppActivityHelper, so resume, pause, click and back handling all go
     * through the same helper instance.
     */
    private BaseAppActivityFragmentHelper mBaseAppActivityHelper;

    public BaseAppActivityFragmentHelper getBaseAppActivityHelper() {
        if (mBaseAppActivityHelper == null)
            mBaseAppActivityHelper = new BaseAppActivityFragmentHelper(this);
        return mBaseAppActivityHelper;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes the window title; Android accepts window features only before the content view
        // is set.
        requestWindowFeature( android.view.Window.FEATURE_NO_TITLE );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Facebook app-event activation runs only when an app id is configured, and runs again on
        // every resume.
        if (ApplicationConfiguration.facebookAppId != null) {
            AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
        }

        getBaseAppActivityHelper().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        getBaseAppActivityHelper().onPause();
    }

    @Override
    public void onClick(View view) {
        getBaseAppActivityHelper().onClick(view);
    }

    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
    }

    //back button : return to category view or inner navigation, if exists.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean extraParam = false;
        // The back key either goes through the helper's back navigation, when the launching intent
        // carried "start" = true, or falls back to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = getIntent();
            extraParam = intent.getBooleanExtra("start", false);
            if (extraParam) {
                getBaseAppActivityHelper().onBackPressed();
            } else {
                super.onKeyDown(keyCode, event);
            }
            // Returns true in both back-key branches, so the key counts as consumed even when the
            // superclass handled it.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Fragment that owns the MapView and its overlays, listens for location updates, and answers
     * callbacks from the overlays (pin deletion, path, directions, navigation) and from the
     * driving-directions lookup.
     */
    public static class MapFragment extends SherlockFragment  implements LocationListener,
            DrivingDirections.IDirectionsListener, BaseAppHelper.ApplicationConfigurationCallbackHandler, ShowPointsOverlay.MapHandler, PinsOverlay.PinHandler {
        public static final String LIST_ID_PARAM = "listId";
        public static final String ITEM_ID_PARAM = "itemId";

        public static final String TAB_PARAM = "tab";

        /**
         * Kept across view re-creation, so onCreateView can hand back the same inflated map layout
         * instead of inflating a new one.
         */
        private View mMapViewContainer = null;

        public static final String MAP_MODE = "Map";
        public static final String HYBRID_MODE = "Hybrid";
        public static final String SATELLITE_MODE = "Satellite";

        public static final String DEFAULT_MAP = "Map-Default";
        String categoryKey;
        /**
         * Set by newInstance to the most recently created fragment; getInstance returns it, or
         * null if newInstance was never called.
         */
        public static MapFragment _instance;
        private ApplicationConfiguration ac;
        MapView mMapView;
        /**
         * Overlay for the loaded content points and the current-location marker; it is cleared and
         * refilled by each setItems call.
         */
        ShowPointsOverlay itemizedOverlay;
        PinsOverlay pinsOverlay;
        /**
         * Null until a location fix arrives; pins, "me", path and directions all require it.
         */
        OverlayItem ownPositionItem;
        String itemId, listId;
        LoaderCursorSupport.RetainedFragment mWorkFragment;
        /**
         * Map layer flags as applied by initMapView: index 0 is satellite, 1 is street view, 2 is
         * traffic.
         */
        boolean[] layers = new boolean[3];

        /**
         * Looked up through the activity on every call instead of being cached in a field.
         */
        PinManager getPinManager() {
            return PinManager.getInstance(getActivity());
        }

        /**
         * Stores the index argument and records the new fragment as the static instance.
         */
        public static MapFragment newInstance(int index) {
            MapFragment f = new MapFragment();
            Bundle args = new Bundle();
            args.putInt("index", index);
            f.setArguments(args);
            _instance = f;
            return f;
        }

        public static MapFragment getInstance() {
            return _instance;
        }

        public MapFragment() {
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The "category" argument is read twice: here as categoryKey and again below as
            // itemId.
            categoryKey = getArguments().getString("category");

            // Publishes this fragment through a static field on App, so other code can reach the
            // live map.
            App._mapInstance = this;

            ac = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration();

            // Points use a red marker by default; saved pins use their own marker and are filled
            // at once from every pin the PinManager holds.
            itemizedOverlay = new ShowPointsOverlay(getActivity(), this, getResources().getDrawable(R.drawable.pin_marker_red));
            pinsOverlay = new PinsOverlay(getActivity(), this, getResources().getDrawable(R.drawable.marker));
            pinsOverlay.setPins(getPinManager().getAllPins());

            // This relies on mMapView having been assigned in onCreateView, which the fragment
            // lifecycle runs before onActivityCreated.
            mMapView.getOverlays().add(itemizedOverlay);
            mMapView.getOverlays().add(pinsOverlay);

            // Either id may be null; showItems then falls back to the configured default list or
            // the default map item.
            itemId = getArguments().getString("category");
            listId = getArguments().getString("map_list_category");

            // Calls the configuration callback directly, with the configuration the activity
            // already has, to start loading content and location.
            onResult(ac);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
        }

        @Override
        public void onInflate(Activity activity, AttributeSet attrs,
                              Bundle savedInstanceState) {
            super.onInflate(activity, attrs, savedInstanceState);
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            try {
                // The layout is inflated only the first time. Later calls reuse the stored view,
                // and a view can have just one parent, so the stored view is detached from its old
                // parent before being returned.
                if (mMapViewContainer == null) {
                    mMapViewContainer = inflater.inflate(R.layout.map_view, container, false);

                    mMapView = (MapView) mMapViewContainer.findViewById(R.id.mapView);
                } else {
                    // The previously created view is reused, so detach it from its old parent first
                    if (mMapViewContainer.getParent() != null)
                        ((ViewGroup) mMapViewContainer.getParent()).removeView(mMapViewContainer);
                }
            } catch (Exception e) {
                // On failure the error is logged and the stored view is still detached, so the
                // caller may receive the old view or null.
                Log.e(TAG, "create view", e);
                if (mMapViewContainer != null && mMapViewContainer.getParent() != null)
                    ((ViewGroup) mMapViewContainer.getParent()).removeView(mMapViewContainer);
            }

            return mMapViewContainer;
        }

        /**
         * A layer choice saved through Utils takes priority. Only when none exists is the mode
         * derived from the given view type, or from the configuration default when that is null or
         * empty.
         */
        private void initMapModeView(String mapView) {
            layers = Utils.getMapMode(getActivity());
            if (layers == null) {
                layers = new boolean[3];
                if (mapView == null || mapView.length() == 0) {
                    ApplicationConfiguration ac = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration();
                    mapView = ac.getDefaultMapView();
                }

                // "Satellite" and "Hybrid" both turn on satellite imagery. "Map" or any other
                // value leaves it off, because a new boolean array starts false. Street view and
                // traffic always start off.
                if ("Satellite".equals(mapView) || "Hybrid".equals(mapView)) {
                    layers[0] = true;
                } else if ("Map".equals(mapView)) {
                    layers[0] = false;
                }
                layers[1] = false;
                layers[2] = false;
            }
            initMapView();
        }

        /**
         * Pushes the three layer flags onto the MapView; it is called after the mode is resolved
         * and again after the layers dialog is confirmed.
         */
        final void initMapView() {
            mMapView.setSatellite(layers[0]);
            mMapView.setStreetView(layers[1]);
            mMapView.setTraffic(layers[2]);
        }


        /**
         * Shows a single map item. It applies the item's own map view type, redraws the
         * own-position marker, places one marker at the item's location and then animates to it.
         */
        private void setItems(MapItem mapItem) {
            ContentLocation loc = mapItem.getContentLocation();

            initMapModeView(loc.getMapViewType());

            itemizedOverlay.clear();

            if (ownPositionItem != null) {
                Drawable marker = getResources().getDrawable(R.drawable.pin_marker_blue);
                // Centers the marker horizontally and puts its bottom edge on the point: a 32x48
                // drawable gets bounds (-16, -48, 16, 0), so the pin tip marks the location.
                marker.setBounds( -marker.getIntrinsicWidth()/2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth()/2, 0 );

                ownPositionItem.setMarker(marker);
                itemizedOverlay.addCurrentItem(ownPositionItem);
            }

            // Degrees become integer microdegrees, as GeoPoint expects: 48.8584 becomes 48858400.
            // The cast truncates the fraction.
            GeoPoint point = new GeoPoint(
                    (int) (loc.getLatitude() * 1E6),
                    (int) (loc.getLongitude() * 1E6));

            OverlayItem itemPos = new OverlayItem(point, mapItem.getContentHeader().getTitle(), mapItem.getContentHeader().getSummary());

            // The overlay is cleared a second time here, just before the item marker is added.
            itemizedOverlay.clear();
            itemizedOverlay.addOverlay(itemPos);

            MapController controller = mMapView.getController();
            controller.animateTo(point);
            // The item's latitude and longitude deltas set the visible span, after the same
            // microdegree conversion.
            controller.zoomToSpan((int)(loc.getLatitudeDelta() * 1E6), (int)(loc.getLongitudeDelta() * 1E6));

            try {
                mMapView.invalidate();
            } catch (Exception ignore) {}
        }

        /**
         * Shows every located header in the list, with the stored or default map mode, then
         * centers and zooms so that all of them fit.
         */
        private void setItems(CategoryContentList list) {
            initMapModeView(null);

            itemizedOverlay.clear();
            if (ownPositionItem != null) {
                Drawable marker = getResources().getDrawable(R.drawable.pin_marker_blue);
                marker.setBounds( -marker.getIntrinsicWidth()/2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth()/2, 0 );

                ownPositionItem.setMarker(marker);
                itemizedOverlay.addCurrentItem(ownPositionItem);
            }

            // Zero serves as the "not set yet" value for each bound, so the first located header
            // fills all four bounds.
            int minLat = 0, maxLat = 0, minLon = 0, maxLon = 0;

            ArrayList<OverlayItem> itemsToAdd = new ArrayList<OverlayItem>();

            for (CategoryContent content : list.getCategoryContent()) {
                for (ContentHeader header : content.getHeaders()) {
                    // A header at exactly 0,0 counts as having no location and gets no marker.
                    if (header.getLatitude() == 0 && header.getLongitude() == 0) {
                        continue;
                    }

                    int lat = (int) (header.getLatitude() * 1E6);
                    int lon = (int) (header.getLongitude() * 1E6);

                    // Worked example: headers at latitudes 10.5 and 10.7 give minLat 10500000 and
                    // maxLat 10700000.
                    if (minLat == 0 || minLat > lat) minLat = lat;
                    if (maxLat == 0 || maxLat < lat) maxLat = lat;
                    if (minLon == 0 || minLon > lon) minLon = lon;
                    if (maxLon == 0 || maxLon < lon) maxLon = lon;

                    OverlayItem overlayItem = new OverlayItem(
                            new GeoPoint(lat, lon),
                            header.getTitle(),
                            header.getSummary()
                    );
                    // "red", "green" and "purple" get matching markers. Any other color code, or
                    // none, keeps the overlay's default red marker.
                    if (header.getColorCode() != null) {
                        Drawable marker = null;
                        if ("red".equals(header.getColorCode())) {
                            marker = getResources().getDrawable(R.drawable.pin_marker_red);
                        } else if ("green".equals(header.getColorCode())) {
                            marker = getResources().getDrawable(R.drawable.pin_marker_green);
                        } else if ("purple".equals(header.getColorCode())) {
                            marker = getResources().getDrawable(R.drawable.pin_marker_purple);
                        }

                        if (marker != null) {
                            marker.setBounds( -marker.getIntrinsicWidth()/2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth()/2, 0 );
                            overlayItem.setMarker(marker);
                        }
                    }

                    itemsToAdd.add(overlayItem);
                }
            }

            // All markers are added in one call after the loop, instead of one overlay call per
            // header.
            itemizedOverlay.addOverlays(itemsToAdd);

            MapController controller = mMapView.getController();
            // The center is the midpoint of the bounds, and the span is their width. With the
            // example above, the center latitude is 10600000 and the latitude span is 200000. With
            // no located headers, both are 0.
            controller.setCenter(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
            controller.zoomToSpan(maxLat - minLat, maxLon - minLon);
        }

        @Override
        public void onDestroy() {
            // Unregisters the location updates requested in init, so the location manager stops
            // calling back into this fragment once it is destroyed.
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(this);

            super.onDestroy();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        /**
         * Replaces the current-location marker with a blue one at the new fix. init also calls it
         * directly with the last known location.
         */
        public void onLocationChanged(Location l) {
            GeoPoint point = new GeoPoint(
                    (int) (l.getLatitude() * 1E6),
                    (int) (l.getLongitude() * 1E6));

            // The previous marker is removed first, so the overlay keeps one current-location
            // marker.
            if (ownPositionItem != null) {
                itemizedOverlay.removeOverlay(ownPositionItem);
            }

            ownPositionItem = new OverlayItem(point, getString(R.string.currentLocation), "");

            Drawable marker = getResources().getDrawable(R.drawable.pin_marker_blue);
            marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);

            ownPositionItem.setMarker(marker);
            // The marker is stored even when there is no overlay yet; setItems adds the stored
            // marker when it next rebuilds the overlay.
            if (itemizedOverlay != null) {
                itemizedOverlay.addCurrentItem(ownPositionItem);
            }
        }

        @Override
        public void onResult(ApplicationConfiguration applicationConfiguration) {
            try {

                mMapView.setBuiltInZoomControls(true);

                init(applicationConfiguration);

            } catch (Exception e) {
                Log.e(TAG, "init activity", e);
            }
        }

        /**
         * Loads the content first, then picks the best enabled location provider. If one exists,
         * it shows the last known fix at once and subscribes for updates.
         */
        private void init(ApplicationConfiguration ac) {
            try {
                showItems(ac, itemId, listId);
            } catch (Exception e) {
                Log.e(TAG, "init data", e);
            }

            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // With enabledOnly true, the result is null when no matching provider is enabled; then
            // no updates are requested and ownPositionItem stays null.
            String provider = locationManager.getBestProvider(criteria, true);

            if (provider != null) {
                Location l = locationManager.getLastKnownLocation(provider);

                if (l != null) {
                    onLocationChanged(l);
                }

                // Asks for an update at most every 60000 ms, and only after a move of at least 1
                // metre.
                locationManager.requestLocationUpdates(provider, 60000, 1, this);
            }

            mMapView.invalidate();
        }

        /**
         * Resolves what to show and starts the matching asynchronous load. A non-null itemId wins
         * over listId. The results reach setItems through the resource callbacks.
         */
        public void showItems(ApplicationConfiguration ac, String itemId, String listId) {

            mMapView.setBuiltInZoomControls(true);

            Utils.disableThreadPolicy();

            // With neither id given, the configured default map list is used when it is non-empty;
            // otherwise the DEFAULT_MAP item ("Map-Default") is used.
            if (itemId == null && listId == null) {
                if (ac.getDefaultMapListID() != null && ac.getDefaultMapListID().length() > 0) {
                    listId = ac.getDefaultMapListID();
                } else {
                    itemId = DEFAULT_MAP;
                }
            }

            try {

                if (itemId != null) {
                    BaseAppHelper.getResourceManager().getMapItem(((SherlockBaseAppActivity) getActivity()).getSessionId(false), itemId, new XmlResourceLoadedCallback<MapItem>() {
                        @Override
                        public void xmlResourceLoaded(final MapItem mapItem) {
                            if (mapItem != null) {
                                setItems(mapItem);
                                // The redraw is posted to the UI thread because the load callback
                                // may run on another thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMapView.invalidate();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    BaseAppHelper.getResourceManager().getCategoryContentList(((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration(), ((SherlockBaseAppActivity) getActivity()).getSessionId(false), listId, false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
                        @Override
                        public void xmlResourceLoaded(CategoryContentList list) {
                            if (list != null) {
                                ArrayList<CategoryContent> contents = list.getCategoryContent();
                                // a list with a single entry is shown as that entry's map item
                                if (contents.size() == 1) {
                                    // A list whose only content has exactly one header is shown as
                                    // that header's map item, loaded by its cid. Any other shape,
                                    // including one content with several headers, is shown as a
                                    // list.
                                    if (contents.get(0).getHeaders().size() == 1) {
                                        try {
                                            BaseAppHelper.getResourceManager().getMapItem(((SherlockBaseAppActivity) getActivity()).getSessionId(false), contents.get(0).getHeaders().get(0).getCid(),
                                                    new XmlResourceLoadedCallback<MapItem>() {
                                                        @Override
                                                        public void xmlResourceLoaded(final MapItem mapItem) {
                                                            if (mapItem != null) {
                                                                setItems(mapItem);
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        mMapView.invalidate();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                        } catch (Exception e) {
                                            Log.e(TAG, "init activity", e);
                                        }
                                    } else {
                                        setItems(list);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mMapView.invalidate();
                                            }
                                        });
                                    }
                                } else {
                                    setItems(list);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mMapView.invalidate();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }

            } catch (Exception e) {
                Log.e(TAG, "init activity", e);
            }
        }

        /**
         * Reloads the default content through the same fallback as showItems, by passing null for
         * both ids once the configuration is available.
         */
        public void toHome() {
            ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
                @Override
                public void onResult(ApplicationConfiguration applicationConfiguration) {
                    showItems(applicationConfiguration, null, null);
                }
            });
        }

        @Override
        public void showPath(GeoPoint destPoint) {
            DrivingDirections.Mode mode = DrivingDirections.Mode.DRIVING;

            DrivingDirections directions = DrivingDirectionsFactory.createDrivingDirections();

            if (ownPositionItem != null) {
                GeoPoint ownPoint = ownPositionItem.getPoint();

                directions.driveTo(ownPoint, destPoint, mode, this);
            } else {
                onDirectionsNotAvailable();
            }
        }

        @Override
        public void directions(GeoPoint point) {
            if (ownPositionItem != null) {
                GeoPoint ownPoint = ownPositionItem.getPoint();

                double ownLat = (double)ownPoint.getLatitudeE6() / 1E6;
                double ownLon = (double)ownPoint.getLongitudeE6() / 1E6;
                // Microdegrees are divided back into degrees for the URL: 48858400 becomes
                // 48.8584.
                double toLat = (double)point.getLatitudeE6() / 1E6;
                double toLon = (double)point.getLongitudeE6() / 1E6;

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + ownLat + "," + ownLon + "&daddr=" + toLat + "," + toLon));
                startActivity(intent);
            } else {
                onDirectionsNotAvailable();
            }
        }

        @Override
        public void navigate(GeoPoint point) {
            double toLat = (double)point.getLatitudeE6() / 1E6;
            double toLon = (double)point.getLongitudeE6() / 1E6;

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + toLat + "," + toLon));
            startActivity(intent);
        }

        @Override
        public void onDirectionsAvailable(Route route, DrivingDirections.Mode mode) {
            for (int i = 1; i < route.getGeoPoints().size(); i++) {
                // 1 marks the first segment, 3 the last one, 2 any segment in between
                mMapView.getOverlays().add(new RouteOverlay(
                        route.getGeoPoints().get(i - 1),
                        route.getGeoPoints().get(i),
                        (i == 1) ? 1 :
                                ((i == route.getGeoPoints().size() - 1) ? 3 : 2)
                ));
            }

            // The route's total distance is shown as toast text.
            Toast.makeText(getActivity(), route.getTotalDistance(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDirectionsNotAvailable() {
            Toast.makeText(getActivity(), R.string.pathUnavailable, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.map, menu);
            if (ac != null) {

                if (!(ac.getDefaultMapButtonText() == null || ac.getDefaultMapButtonText().equals("")))
                    menu.getItem(1).setTitle(ac.getDefaultMapButtonText());
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.mapPin) {
                // A pin can be dropped only at the current location, so without a fix only a toast
                // is shown.
                if (ownPositionItem == null) {
                    Toast.makeText(getActivity(), R.string.ownLocationUnknown, Toast.LENGTH_LONG).show();
                } else {
                    final View layout = getActivity().getLayoutInflater().inflate(R.layout.drop_pin, null);

                    AlertDialog.Builder pinBuilder = new AlertDialog.Builder(getActivity());
                    pinBuilder.setTitle(R.string.pin);
                    pinBuilder.setView(layout);
                    pinBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The title is trimmed, so a title of only spaces counts as empty and
                            // shows a toast.
                            String title = ((EditText) layout.findViewById(R.id.pinTitle)).getText().toString().trim();

                            if (title.length() == 0) {
                                Toast.makeText(getActivity(), R.string.drop_pin_text_empty, Toast.LENGTH_LONG).show();
                            } else {
                                Pin pin = new Pin();
                                pin.setTitle(title);

                                GeoPoint me = ownPositionItem.getPoint();

                                // The pin stores the position in integer microdegrees, as taken
                                // from the GeoPoint.
                                pin.setLatitude(me.getLatitudeE6());
                                pin.setLongitude(me.getLongitudeE6());

                                // The pin is saved through the PinManager and also added to the
                                // visible overlay, so it shows without reloading all pins.
                                getPinManager().addPin(pin);
                                pinsOverlay.addPin(pin);

                                MapView mapView = (MapView) getActivity().findViewById(R.id.mapView);

                                mapView.invalidate();

                                mapView.getController().animateTo(me);

                                dialog.dismiss();
                            }
                        }
                    });
                    pinBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    pinBuilder.create().show();
                }
            } else if (item.getItemId() == R.id.mapLayers) {
                CharSequence[] items = {getString(R.string.satellite), getString(R.string.map), getString(R.string.traffic)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.mapLayersTitle);
                // Android's dialog writes each toggle straight into the passed layers array, which
                // is why the click listener can stay empty.
                builder.setMultiChoiceItems(items, layers, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming saves the three flags through Utils, so a later
                        // initMapModeView reuses them, and then applies them to the map.
                        Utils.setMapMode(getActivity(), layers[0],layers[1],layers[2]);
                        initMapView();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            } else if (item.getItemId() == R.id.mapHome) {
                toHome();
            } else if (item.getItemId() == R.id.mapMe) {
                if (ownPositionItem == null) {
                    Toast.makeText(getActivity(), R.string.ownLocationUnknown, Toast.LENGTH_LONG).show();
                } else {
                    GeoPoint me = ownPositionItem.getPoint();

                    MapView mapView = (MapView) getActivity().findViewById(R.id.mapView);

                    MapController controller = mapView.getController();
                    controller.animateTo(me);
                    // Zoom level 18 gives a close street-level view around the current position.
                    controller.setZoom(18);
                }
            }
            return true;
        }

        @Override
        public void deletePin(Pin pin) {
            getPinManager().dropPin(pin);
            pinsOverlay.dropPin(pin);

            MapView mapView = (MapView) getActivity().findViewById(R.id.mapView);

            mapView.invalidate();
        }
    }
}
