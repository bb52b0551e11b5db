/*
 * Shows map content on a tablet: one map item centered and zoomed to its own span, or a list of
 * located entries fitted into their bounding box, together with the device's position and user
 * pins. onCreateView builds or reuses the MapView; onActivityCreated then calls initializeMap,
 * which sets up the points and pins overlays, reads the item and list ids and waits for the
 * application configuration. Once it arrives, showItems loads data through the resource manager
 * and location updates begin. Each fix replaces the own-position item, which the my-location, pin
 * and directions actions need.
 */
package com.talreria.core.tablet.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.LoaderCursorSupport;
import com.talreria.core.R;
import com.talreria.core.SherlockBaseAppActivity;
import com.talreria.core.TabletFragmentTabsPager;
import com.talreria.core.Utils;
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
 * Fragment for showing maps.
 */
public class TabletMapViewFragment extends SherlockFragment implements
        LocationListener, DrivingDirections.IDirectionsListener,
        BaseAppHelper.ApplicationConfigurationCallbackHandler, ShowPointsOverlay.MapHandler, PinsOverlay.PinHandler
{
    /**
     * Item ID parameter name.
     */
    public static final String ITEM_ID_PARAM = "itemId";
    /**
     * List ID parameter name.
     */
    public static final String LIST_ID_PARAM = "listId";
	/**
	 * tab param
	 */
	public static final String TAB_PARAM = "tab";
    /**
     * Default map id.
     */
    public static final String DEFAULT_MAP = "Map-Default";
    private static String TAG = "TabletMapViewFragment";
    /**
     * Map mode.
     */
    public static final String MAP_MODE = "Map";
    /**
     * Satellite map mode.
     */
    public static final String SATELLITE_MODE = "Satellite";
    /**
     * Hybrid map mode.
     */
    public static final String HYBRID_MODE = "Hybrid";

    /**
     * Static handle to the fragment most recently built by newInstance; getInstance returns it, so
     * it is null until newInstance runs and is replaced on each call.
     */
    public static TabletMapViewFragment _instance;

    /**
     * Map view element.
     */
    private MapView mMapView;
    /**
     * Map controller.
     */
    private MapController mMapController;
    /**
     * Overlay for displayed points.
     */
    ShowPointsOverlay itemizedOverlay;
    /**
     * Overlay for pins.
     */
    PinsOverlay pinsOverlay;
    /**
     * Current position on the map.
     */
    OverlayItem ownPositionItem;
    /**
     * ID of the item to be displayed.
     */
    String itemId;
    /**
     * ID of the list to display.
     */
    String listId;
    /**
     * Application configuration.
     */
    private ApplicationConfiguration ac;


    /**
     * Only "index" goes into the arguments, so initializeMap later finds no item or list id and
     * showItems falls back to the defaults.
     */
    public static TabletMapViewFragment newInstance(int index) {
        TabletMapViewFragment f = new TabletMapViewFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);
        _instance = f;

        return f;
    }

    public static TabletMapViewFragment getInstance() {
        return _instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the host does not call onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment, so the map menu would not appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The ids come from the arguments the fragment was added with. Without them both are
        // null, so showItems falls back to the default list or default map.
        Bundle bundle = getArguments() == null ? new Bundle() : getArguments();
        // Runs here rather than in onCreate because initializeMap needs both the activity and
        // mMapView, which onCreateView has already set by this point.
        initializeMap(bundle);
    }

    /**
     * Initialize map.
     *
     * @param savedInstanceState
     */
    public void initializeMap(Bundle savedInstanceState)
    {
        // Stores this fragment in a static field of App, replaced each time the map is
        // initialized.
        App._tabletMapInstance = this;
        // May be null when the configuration has not loaded yet; that case is handled below
        // through the callback form of the same call.
        ac = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration();


        // Removes overlays left by an earlier call, so re-initializing does not stack duplicate
        // overlays on the map.
        if (itemizedOverlay != null)
            mMapView.getOverlays().remove(itemizedOverlay);
        if (pinsOverlay != null)
            mMapView.getOverlays().remove(pinsOverlay);
        itemizedOverlay = new ShowPointsOverlay(getActivity(), this, getResources()
                .getDrawable(R.drawable.pin_marker_red));
        // Pins get their own overlay and marker and are filled with every pin the PinManager
        // returns, independently of the item or list being shown.
        pinsOverlay = new PinsOverlay(getActivity(), this, getResources().getDrawable(R.drawable.marker));
        pinsOverlay.setPins(getPinManager().getAllPins());
        // The points overlay is added before the pins overlay, so pins come later in the overlay
        // list.
        mMapView.getOverlays().add(itemizedOverlay);
        mMapView.getOverlays().add(pinsOverlay);

        // The ids come from the keys "category" and "map_list_category"; a missing key gives null,
        // which showItems treats as a request for the defaults.
        itemId = savedInstanceState.getString("category");
        listId = savedInstanceState.getString("map_list_category");

        // When the configuration is not loaded yet, the callback stores it and then shows the
        // items.
        if (ac == null)
            ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler()
            {

                @Override
                public void onResult(ApplicationConfiguration applicationConfiguration)
                {
                    try
                    {

                        ac = applicationConfiguration;
                        // Delegates to the fragment's own onResult, so the loaded and
                        // already-available paths end in the same code; a failure is reported
                        // through Utils instead of reaching the caller.
                        TabletMapViewFragment.this.onResult(applicationConfiguration);
                    }
                    catch (Exception e)
                    {
                        Utils.sendExceptionToDeveloper(getActivity(), e);
                    }
                }
            });
        else
            onResult(ac);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
    {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

	@Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Kept across onCreateView calls, so the same MapView with its overlays is reused when the
     * fragment's view is rebuilt.
     */
    private View mMapViewContainer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        try
        {
            // Only the first call inflates the layout; later calls take the existing container.
            if (mMapViewContainer == null)
            {
                mMapViewContainer = inflater.inflate(R.layout.map_view, container, false);


                mMapView = (MapView) mMapViewContainer.findViewById(R.id.mapView);

                // In portrait, tapping the map closes the drawer; the cast requires the host
                // activity to be a TabletFragmentTabsPager.
                if (((TabletFragmentTabsPager) getActivity()).orientation == Configuration.ORIENTATION_PORTRAIT)
                    mMapView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            ((TabletFragmentTabsPager) getActivity()).closeDrawer();
                        }
                    });

            }
            else
            {
                // Reusing the existing view: detach it from its previous parent first.
                ((ViewGroup) mMapViewContainer.getParent()).removeView(mMapViewContainer);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "", e);
        }
        // Width is fragmentWidth in pixels (730 unless changed before this runs) and height fills
        // the parent; the params are LinearLayout ones.
        mMapViewContainer.setLayoutParams(new LinearLayout.LayoutParams(fragmentWidth, LinearLayout.LayoutParams.MATCH_PARENT));

        // In portrait the drawer is also closed each time the view is created, not only on a tap.
        if (((TabletFragmentTabsPager) getActivity()).orientation == Configuration.ORIENTATION_PORTRAIT)
            ((TabletFragmentTabsPager) getActivity()).closeDrawer();

        return mMapViewContainer;

    }

    /**
     * Width used for the container's layout params in onCreateView; changing it affects only views
     * created afterwards.
     */
    public int fragmentWidth = 730;

    /**
     * Layer flags by index: 0 satellite, 1 street view, 2 traffic, as applied by initMapView; the
     * layers dialog edits this array in place.
     */
    boolean[] layers = new boolean[3];

    /**
     * Initialize map view.
     *
     * @param mapView
     */
    private void initMapModeView(String mapView)
    {
        // A mode saved earlier by the layers dialog wins over the content's own view type; only
        // when nothing is saved (null) is the mode derived below.
        layers = Utils.getMapMode(getActivity());
        if (layers == null)
        {

            layers = new boolean[3];

            // A missing or empty view type falls back to the configuration's default map view.
            if (mapView == null || mapView.length() == 0)
                mapView = (((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration()).getDefaultMapView();

            // Satellite and Hybrid both turn the satellite layer on, Map turns it off, and any
            // other value leaves it false from the fresh array; for example "Hybrid" gives {true,
            // false, false}.
            if (SATELLITE_MODE.equals(mapView) || HYBRID_MODE.equals(mapView))
            {
                layers[0] = true;
            }
            else if (MAP_MODE.equals(mapView))
                layers[0] = false;

            layers[1] = false;
            layers[2] = false;
        }

        // Applies the flags whether they came from saved settings or were derived here.
        initMapView();
    }

    /**
     * Pushes each of the three flags to the MapView; layers must be filled first, and the dialog's
     * OK button calls this again after saving.
     */
    private void initMapView()
    {

        mMapView.setSatellite(layers[0]);
        mMapView.setStreetView(layers[1]);
        mMapView.setTraffic(layers[2]);

    }

    private void setItems(MapItem mapItem)
    {
        // The item's location supplies the coordinates, the view type for initMapModeView and the
        // span to zoom to.
        ContentLocation loc = mapItem.getContentLocation();
        initMapModeView(loc.getMapViewType());
        itemizedOverlay.clear();

        // When a position fix exists, it gets the blue marker and is handed to addCurrentItem.
        if (ownPositionItem != null)
        {

            Drawable marker = getResources().getDrawable(R.drawable.pin_marker_blue);
            // Bounds center the marker horizontally and put its bottom edge on the point: a 40 by
            // 60 drawable gets (-20, -60, 20, 0), so the pin tip marks the location.
            marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
                    marker.getIntrinsicWidth() / 2, 0);
            ownPositionItem.setMarker(marker);

            itemizedOverlay.addCurrentItem(ownPositionItem);
        }

        // Create gio point by passing two arguments latitude and longitude
        GeoPoint point = new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));

        // Create overlay item by passing three arguments GioPoint, title and
        // message
        OverlayItem itemPos = new OverlayItem(point, mapItem.getContentHeader().getTitle(), mapItem
                .getContentHeader().getSummary());
        // Add item in overlay with help of add overlay method of
        // itemizedoverlay class
        itemizedOverlay.clear();
        // The item's title and summary go with its point into the points overlay.
        itemizedOverlay.addOverlay(itemPos);

        // Animates to the item and zooms so the given deltas fit; a latitude delta of 0.01 degrees
        // becomes a span of 10000 microdegrees.
        MapController controller = mMapView.getController();
        controller.animateTo(point);
        controller.zoomToSpan((int) (loc.getLatitudeDelta() * 1E6), (int) (loc.getLongitudeDelta() * 1E6));

        mMapView.invalidate();
    }

    private void setItems(CategoryContentList items)
    {
        // A list carries no view type of its own, so the saved mode or the configuration default
        // is used.
        initMapModeView(null);
        itemizedOverlay.clear();
        if (ownPositionItem != null)
        {

            Drawable marker = getResources().getDrawable(R.drawable.pin_marker_blue);
            marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
                    marker.getIntrinsicWidth() / 2, 0);
            ownPositionItem.setMarker(marker);

            itemizedOverlay.addCurrentItem(ownPositionItem);
        }

        // Bounding box of all shown points, used to center and zoom the map.
        int minLat = 0, maxLat = 0, minLon = 0, maxLon = 0;
        // Items are collected first and added to the overlay in one addOverlays call.
        ArrayList<OverlayItem> itemsToAdd = new ArrayList<OverlayItem>();
        for (CategoryContent category : items.getCategoryContent())
        {

            for (ContentHeader header : category.getHeaders())
            {
                // Entries whose latitude and longitude are both exactly 0 count as having no
                // location: they get no marker and do not widen the box.
                if (header.getLatitude() != 0 || header.getLongitude() != 0)
                {
                    // Degrees become integer microdegrees by multiplying by 1E6 and truncating, so
                    // 48.8566 gives 48856600.
                    int lat = (int) (header.getLatitude() * 1E6);
                    int lon = (int) (header.getLongitude() * 1E6);
                    // A bound still at 0 counts as unset, so the first located entry sets all four
                    // bounds.
                    if (minLat == 0 || minLat > lat)
                        minLat = lat;
                    if (maxLat == 0 || maxLat < lat)
                        maxLat = lat;
                    if (minLon == 0 || minLon > lon)
                        minLon = lon;
                    if (maxLon == 0 || maxLon < lon)
                        maxLon = lon;

                    // Create overlay item by passing three arguments GioPoint, title and message
                    OverlayItem overlayItem = new OverlayItem(new GeoPoint(lat, lon), header.getTitle(),
                            header.getSummary());
                    // Only "red", "green" and "purple" give an item its own marker; any other
                    // code, or none, leaves the item without one.
                    if (header.getColorCode() != null)
                    {
                        Drawable marker = null;
                        if ("red".equals(header.getColorCode()))
                            marker = getResources().getDrawable(R.drawable.pin_marker_red);
                        else if ("green".equals(header.getColorCode()))
                            marker = getResources().getDrawable(R.drawable.pin_marker_green);
                        else if ("purple".equals(header.getColorCode()))
                            marker = getResources().getDrawable(R.drawable.pin_marker_purple);
                        if (marker != null)
                        {
                            marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
                                    marker.getIntrinsicWidth() / 2, 0);
                            overlayItem.setMarker(marker);
                        }
                    }
                    // Add item in overlay with help of add overlay method of
                    // itemizedoverlay class
                    itemsToAdd.add(overlayItem);
                }
            }
        }

        itemizedOverlay.addOverlays(itemsToAdd);

        MapController controller = mMapView.getController();
        // Centers on the middle of the box and zooms to its size: points at (48.85, 2.29) and
        // (48.87, 2.35) give center (48860000, 2320000) and span (20000, 60000) in microdegrees.
        // With no located entries all bounds stay 0, so the map centers on (0, 0) with a zero
        // span.
        controller.setCenter(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
        controller.zoomToSpan(maxLat - minLat, maxLon - minLon);
    }

    /**
     * When thread is stopped. Remove listener from location manager.
     */
    @Override
    public void onDestroy()
    {
        // Unregisters the updates requested in init, so the LocationManager no longer calls this
        // fragment after it is destroyed.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // The fix is converted to microdegrees, and the previous own-position item is removed from
        // the overlay before the new one is built.
        GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));

        if (ownPositionItem != null)
        {
            itemizedOverlay.removeOverlay(ownPositionItem);
        }

        // This item is what the my-location, pin and directions actions read, so they only work
        // once a fix has arrived.
        ownPositionItem = new OverlayItem(point, getString(R.string.currentLocation), "");

        Drawable marker = getResources().getDrawable(R.drawable.pin_marker_blue);
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2,
                0);
        ownPositionItem.setMarker(marker);

        // Add item in overlay with help of add overlay method of itemizedoverlay class
        if (itemizedOverlay != null)
        {
            // Before initializeMap has created the overlay, the fix is only kept in
            // ownPositionItem and added by the next setItems call.
            itemizedOverlay.addCurrentItem(ownPositionItem);
        }
    }

    /**
     * Application configuration has been loaded.
     */
    @Override
    public void onResult(ApplicationConfiguration applicationConfiguration)
    {
        try
        {

            // This callback also requests location updates.
            mMapView.setBuiltInZoomControls(true);
            // Both the data load and the location request start from here, after the configuration
            // is known; any exception is logged and not passed on.
            init(applicationConfiguration);
        }
        catch (Exception e)
        {
            Log.e(TAG, "init activity", e);
        }
    }

    /**
     * Display the items on map.
     *
     * @param ac Application configuration.
     */
    private void init(ApplicationConfiguration ac)
    {
        try
        {
            // A failure while starting the data load is logged, so location setup below still
            // runs.
            showItems(ac, itemId, listId);
        }
        catch (Exception e)
        {
            Log.e(TAG, "init data", e);
        }
        // Request the location.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Asks for a fine-accuracy, low-power provider with no altitude or bearing, cost allowed.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // true restricts the choice to enabled providers; if none fits, the result is null and no
        // position is requested at all.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null)
        {
            // The last known fix, if any, is shown at once instead of waiting for the first
            // update.
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null)
            {
                onLocationChanged(l);
            }
            // Updates are requested with a minimum time of 60000 ms (one minute) and a minimum
            // distance of 1 metre.
            locationManager.requestLocationUpdates(provider, 60000, 1, this);
        }
        mMapView.invalidate();
    }

    /**
     * Show the items on tablet
     *
     * @param ac     Application configuration.
     * @param itemId ID of the map item.
     * @param listId ID of the list.
     */
    public void showItems(ApplicationConfiguration ac, String itemId, String listId)
    {
        mMapView.setBuiltInZoomControls(true);
        // With neither id given, a non-empty default map list from the configuration is shown,
        // otherwise the map item named by DEFAULT_MAP.
        if (itemId == null && listId == null)
        {
            if (ac.getDefaultMapListID() != null && ac.getDefaultMapListID().length() > 0)
                listId = ac.getDefaultMapListID();
            else
                itemId = DEFAULT_MAP;
        }

        try
        {
			// An item id takes precedence; the list id is used only when itemId is null.
			if (itemId != null) {


				// The item loads asynchronously; its callback draws it with setItems and posts
				// invalidate through runOnUiThread so the redraw runs on the UI thread.
				BaseAppHelper.getResourceManager().getMapItem(((SherlockBaseAppActivity) getActivity()).getSessionId(false), itemId,
						new XmlResourceLoadedCallback<MapItem>() {
							@Override
							public void xmlResourceLoaded(MapItem mapItem) {
								// A null result leaves the map unchanged.
								if (mapItem != null) {
									TabletMapViewFragment.this.setItems(mapItem);
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											TabletMapViewFragment.this.mMapView.invalidate();
										}
									});

								}
							}
						});
			} else
			{
				// Loads the list with the configuration and session id; its shape then decides how
				// it is drawn.
				BaseAppHelper.getResourceManager().getCategoryContentList(
						((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration(),
						((SherlockBaseAppActivity) getActivity()).getSessionId(false), listId, false, null,
						new XmlResourceLoadedCallback<CategoryContentList>() {
							@Override
							public void xmlResourceLoaded(CategoryContentList list) {
								if (list != null) {
									// This local named ac holds the list's categories, not the
									// configuration.
									ArrayList<CategoryContent> ac = list.getCategoryContent();
									// A list with a single entry is shown as that map item.
									if (ac.size() == 1 && ac.get(0).getHeaders().size() == 1) {
										try {
											// A list of exactly one category holding exactly one
											// header is fetched again as that header's map item,
											// so it is drawn with its own view type and span
											// instead of a fitted box.
											BaseAppHelper.getResourceManager().getMapItem(((SherlockBaseAppActivity) TabletMapViewFragment.this.getActivity()).getSessionId(false),
													ac.get(0).getHeaders().get(0).getCid(),
													new XmlResourceLoadedCallback<MapItem>() {
														@Override
														public void xmlResourceLoaded(MapItem mapItem) {
															if (mapItem != null) {
																TabletMapViewFragment.this.setItems(mapItem);
																getActivity().runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		TabletMapViewFragment.this.mMapView.invalidate();
																	}
																});

															}
														}
													});
										} catch (Exception e) {
											Log.e(TAG, "init activity", e);
										}

									} else {
										// Any other list, including an empty one, is drawn as
										// markers fitted to their bounding box.
										TabletMapViewFragment.this.setItems(list);
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												TabletMapViewFragment.this.mMapView.invalidate();
											}
										});
									}

								}
							}
						});
			}
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Home button has been clicked.
     */
    public void toHome()
    {
        ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler()
        {

            @Override
            public void onResult(ApplicationConfiguration applicationConfiguration)
            {
                // Fetches the configuration and then shows the defaults by passing no ids, as on a
                // start without arguments.
                showItems(applicationConfiguration, null, null);
            }

        });
    }

    /**
     * Find the directions.
     */
    @Override
    public void showPath(GeoPoint destPoint)
    {
        // Driving route from the current fix to the tapped point; the result comes back to
        // onDirectionsAvailable or onDirectionsNotAvailable, because this fragment is the
        // listener.
        DrivingDirections.Mode mode = DrivingDirections.Mode.DRIVING;
        DrivingDirections directions = DrivingDirectionsFactory.createDrivingDirections();
        if (ownPositionItem != null)
        {
            GeoPoint ownPoint = ownPositionItem.getPoint();
            directions.driveTo(ownPoint, destPoint, mode, this);
        }
        else
        {
            // Without a fix there is no start point, so the unavailable message is shown.
            onDirectionsNotAvailable();
        }
    }

    /**
     * Call Google Map app for getting directions.
     */
    @Override
    public void directions(GeoPoint point)
    {
        if (ownPositionItem != null)
        {
            GeoPoint ownPoint = ownPositionItem.getPoint();
            // Coordinates go back from microdegrees to degrees for the query, so 48856600 becomes
            // 48.8566.
            double ownLat = ownPoint.getLatitudeE6() / 1E6;
            double ownLon = ownPoint.getLongitudeE6() / 1E6;
            double toLat = point.getLatitudeE6() / 1E6;
            double toLon = point.getLongitudeE6() / 1E6;
            // Opens an external maps view with the current fix as the start and the point as the
            // destination.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                    .parse("http://maps.google.com/maps?saddr=" + ownLat + "," + ownLon + "&daddr=" + toLat + ","
                            + toLon));
            startActivity(intent);
        }
        else
        {
            onDirectionsNotAvailable();
        }
    }

    /**
     * Call Google Map app for navigation.
     */
    @Override
    public void navigate(GeoPoint point)
    {
        // Unlike directions, navigation needs only the destination, so it works without a fix.
        double toLat = point.getLatitudeE6() / 1E6;
        double toLon = point.getLongitudeE6() / 1E6;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + toLat + "," + toLon));
        startActivity(intent);
    }

    /**
     * The directions found.
     */
    @Override
    public void onDirectionsAvailable(Route route, DrivingDirections.Mode mode)
    {
        // Adds one route overlay per consecutive pair of points: 1 marks the first, 3 the last.
        for (int i = 1; i < route.getGeoPoints().size(); i++)
        {
            // Each segment joins two consecutive route points; the third argument is 1 for the
            // first segment, 3 for the last and 2 otherwise. With 4 points the segments get 1, 2,
            // 3; with only 2 points the single segment gets 1, because the first test wins.
            GeoPoint gp1 = (GeoPoint) route.getGeoPoints().get(i - 1);
            GeoPoint gp2 = (GeoPoint) route.getGeoPoints().get(i);
            mMapView.getOverlays().add(new RouteOverlay(gp1, gp2, i == 1 ? 1 : (i == route.getGeoPoints().size() - 1 ? 3
                    : 2)));
        }
        Toast.makeText(getActivity(), route.getTotalDistance(), Toast.LENGTH_LONG).show();
    }

    /**
     * The directions were not found.
     */
    @Override
    public void onDirectionsNotAvailable()
    {
        Toast.makeText(getActivity(), R.string.pathUnavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * Create menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflates the map menu; the home item keeps its resource title when ac is null because
        // the configuration has not loaded, or when the configured text is empty.
        inflater.inflate(R.menu.map, menu);
        // Relabels the map's home item with the configured text.
        if (ac != null && ac.getDefaultMapButtonText() != null && !ac.getDefaultMapButtonText().equals(""))
            menu.findItem(R.id.mapHome).setTitle(ac.getDefaultMapButtonText());
    }

    /**
     * Menu items: as on the phone map, pin and my location need the own position.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home and layers work without a position; any id other than mapMe and mapPin returns
        // false so other handlers can take it, and those two first require a fix.
        if (item.getItemId() == R.id.mapHome)
            toHome();
        else if (item.getItemId() == R.id.mapLayers)
        {
            // The three labels line up with layers indexes 0, 1 and 2, and the array itself is
            // passed as the checked state.
            CharSequence[] items = { getString(R.string.satellite), getString(R.string.map), getString(R.string.traffic) };
            new AlertDialog.Builder(getActivity()).setTitle(R.string.mapLayersTitle)
                    .setMultiChoiceItems(items, layers, new DialogInterface.OnMultiChoiceClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked)
                        {
                            // Each tick writes straight into layers, before OK is pressed.
                            layers[which] = isChecked;
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK saves the three flags through Utils, where initMapModeView reads
                            // them on later loads, and applies them to the map now.
                            Utils.setMapMode(getActivity(), layers[0], layers[1], layers[2]);
                            initMapView();
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        }
        else if (item.getItemId() != R.id.mapMe && item.getItemId() != R.id.mapPin)
            return false;
        else if (ownPositionItem == null)
            Toast.makeText(getActivity(), R.string.ownLocationUnknown, Toast.LENGTH_LONG).show();
        else if (item.getItemId() == R.id.mapMe)
        {
            mMapController = mMapView.getController();
            mMapController.animateTo(ownPositionItem.getPoint());
            // Centers on the fix and sets zoom level 18.
            mMapController.setZoom(18);
        }
        else
        {
            // The dialog uses the drop_pin layout, whose pinTitle field supplies the pin's name.
            final View layout = getActivity().getLayoutInflater().inflate(R.layout.drop_pin, null);
            new AlertDialog.Builder(getActivity()).setTitle(R.string.pin).setView(layout)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The title is trimmed; an empty one shows a message and saves
                            // nothing.
                            String title = ((EditText) layout.findViewById(R.id.pinTitle)).getText().toString().trim();
                            if (title.length() == 0)
                            {
                                Toast.makeText(getActivity(), R.string.drop_pin_text_empty, Toast.LENGTH_LONG).show();
                                return;
                            }
                            Pin pin = new Pin();
                            pin.setTitle(title);
                            // The pin stores the position in integer microdegrees, read from the
                            // fix current when OK is pressed, not when the dialog opened.
                            pin.setLatitude(ownPositionItem.getPoint().getLatitudeE6());
                            pin.setLongitude(ownPositionItem.getPoint().getLongitudeE6());
                            // The pin goes to the PinManager and to the overlay, so it is drawn
                            // right away.
                            getPinManager().addPin(pin);
                            pinsOverlay.addPin(pin);
                            mMapView.invalidate();
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        }
        // Every branch except unknown ids reports the item as handled.
        return true;
    }

    LoaderCursorSupport.RetainedFragment mWorkFragment;

    @Override
    public void deletePin(Pin pin)
    {
        // Removes the pin from the PinManager and from the overlay, then redraws the MapView found
        // by id in the activity.
        getPinManager().dropPin(pin);
        pinsOverlay.dropPin(pin);
        MapView mapView = (MapView) getActivity().findViewById(R.id.mapView);
        mapView.invalidate();
    }

    PinManager getPinManager()
    {
        // Looked up through the activity on every call rather than kept in a field.
        return PinManager.getInstance(getActivity());
    }
}
