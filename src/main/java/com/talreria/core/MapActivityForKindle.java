/*
 * Shows a map screen: it loads the "Map-Default" item from the resource manager and renders a
 * Google Maps page centered on that item's coordinates inside a WebView, and it sets up the shared
 * tab, category and bottom-bar navigation through the activity helper. onCreate sets the layout
 * and passes the configuration to onResult when the helper already returns one. It then starts the
 * asynchronous map item load, whose callback switches to the UI thread before touching any views.
 * onResult builds the base and tab UI, then init picks the tab and category to highlight. The back
 * key's behaviour depends on a "start" intent extra.
 */
package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * onResult is the configuration callback, and onClick forwards every click unchanged to the
 * activity helper.
 */
public class MapActivityForKindle extends BaseAppActivity implements BaseAppHelper.ApplicationConfigurationCallbackHandler, View.OnClickListener {
    /**
     * Resource key of the map item whose coordinates center the map in onCreate.
     */
    public static final String DEFAULT_MAP = "Map-Default";
    /**
     * Intent extra holding the tab key; init reads it and, when it is absent, writes back the tab
     * it chose.
     */
    public static final String TAB_PARAM = "tab";
    public static final String ITEM_ID_PARAM = "itemId";
    public static final String LIST_ID_PARAM = "listId";

    @Override
    public void initUI(ApplicationConfiguration config) {
        try {
            initBaseUI(config);

            LinearLayout actionsContainer = (LinearLayout) findViewById(R.id.actionsContainer);
            actionsContainer.setBackgroundDrawable(getBottomNavigationBarDrawable(config));

            AppRater.viewContent(this, config);
        } catch (Exception ex) {
            Log.e("BaseAppActivity", "init activity", ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before every findViewById below, since those views exist only once this layout
        // is set.
        setContentView(R.layout.map_view_for_kindle);

        getApplicationConfiguration();

        ApplicationConfiguration config = getBaseAppActivityHelper().getApplicationConfiguration(this);
        // When no configuration is available yet, onResult is not called here and the tab and
        // category setup is skipped.
        if (config != null) {
            onResult(config);
        }

        getBaseAppActivityHelper().onStart();

        final SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.drawer);
        // The sliding drawer is hidden, so only the map content shows.
        drawer.setVisibility(View.GONE);

        try {
            // The callback may not run on the UI thread, which is why the WebView work below is
            // posted through runOnUiThread.
            BaseAppHelper.getResourceManager().getMapItem(getBaseAppActivityHelper().getSessionId(false), DEFAULT_MAP, new XmlResourceLoadedCallback<MapItem>() {
                @Override
                public void xmlResourceLoaded(final MapItem mapItem) {
                    // Skips a missing item and an activity that is already finishing, so no view
                    // work happens on a closed screen.
                    if(mapItem != null && !isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The doubles are concatenated straight into the script, e.g.
                                // 48.85 and 2.35 produce LatLng(48.85,2.35) at zoom 18 on a hybrid
                                // map.
                                double latitude = mapItem.getContentHeader().getLatitude();
                                double longitude = mapItem.getContentHeader().getLongitude();

                                // Google Maps page centered on the item's coordinates
                                String htmlStr = "<!DOCTYPE html> <html><head><meta name='viewport' content='initial-scale=1.0, user-scalable=no' />"
                                        + "  <style type='text/css'>"
                                        + "    html { height: 100% }"
                                        + "   body { height: 100%; margin: 0; padding: 0 }"
                                        + "   #map_canvas { height: 100% } "
                                        + "</style>"
                                        + " <script type='text/javascript'"
                                        + "   src='https://maps.googleapis.com/maps/api/js?sensor=true'> "
                                        + "</script> " +
                                        "<script type='text/javascript'>"
                                        + "   function initialize() {"
                                        + "    var mapOptions = {"
                                        + "      center: new google.maps.LatLng(" + latitude+","+longitude+"),"
                                        + "      zoom: 18,"
                                        + "      mapTypeId: google.maps.MapTypeId.HYBRID"
                                        + "    };"
                                        + "    var map = new google.maps.Map(document.getElementById('map_canvas'),"
                                        + "        mapOptions);"
                                        + "  }"
                                        + "</script>"
                                        + "</head>"
                                        + "<body onload='initialize()'> "
                                        + "<div id='map_canvas' style='width:100%; height:100%'></div>"
                                        + "</body>"
                                        + "</html>";

                                Map<String, String> extraHeaders = new HashMap<String, String>();
                                extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
                                extraHeaders.put("x-bally-useragent", App.userAgent);

                                final WebView contentView = (WebView) findViewById(R.id.contentWebView);
                                String ua = contentView.getSettings().getUserAgentString();
                                // Appends App.userAgent to the WebView's default agent with a
                                // semicolon between them, e.g. "<default>;<App.userAgent>".
                                String correctAgentString = ua + ";" + App.userAgent;
                                contentView.getSettings().setUserAgentString(correctAgentString);

                                // Required, because the page builds the map in initialize(), which
                                // is called from the body's onload.
                                contentView.getSettings().setJavaScriptEnabled(true);
                                contentView.setWebChromeClient(new WebChromeClient() {
                                });

                                contentView.getSettings().setAllowFileAccess(true);
                                contentView.getSettings().setLoadsImagesAutomatically(true);

                                contentView.getSettings().setDomStorageEnabled(true);

                                // The true argument also clears disk-cached files, not only the
                                // in-memory cache.
                                contentView.clearCache(true);
                                // With a null base URL the page loads as about:blank. The Maps
                                // script still resolves because its src is an absolute https URL.
                                contentView.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8", null);
                            }
                        });
                    }
                }
            });
        } catch(Exception e) {
            // A failure to start the load is only printed, and the WebView stays empty.
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(ApplicationConfiguration config) {
        try {
            // Base UI, tabs and function buttons are set up before init picks the current tab and
            // category.
            getBaseAppActivityHelper().initBaseUI(config);
            getBaseAppActivityHelper().initTabsUI(config);
            getBaseAppActivityHelper().updateFunctionButtons(config);

            LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categoriesContainer);
            categoriesContainer.setBackgroundColor(Utils.getColorValue(config.getBackgroundColor()));

            init(config);
        } catch (Exception ex) {
            Log.e("BaseAppActivity", "init activity", ex);
        }
    }

    private void init(ApplicationConfiguration config) {
        try {
            // Null when the activity was started without a tab key.
            String tabName = getIntent().getStringExtra(TAB_PARAM);

            TabConfiguration tabConfig = null;
            if (tabName == null) {
                // pick the first tab that contains a map category
                tabs : for (TabConfiguration tab : config.getTabs()) {
                    for (CategoryConfiguration category : tab.getCategories()) {
                        if ("Map".equals(category.getType())) {
                            tabConfig = tab;
                            getIntent().putExtra(TAB_PARAM, tabConfig.getKey());
                            break tabs;
                        }
                    }
                }
            } else {
                // If no key matches, tabConfig stays null. The next statement then throws, the
                // exception is caught and logged below, and no category buttons are initialised.
                for (TabConfiguration tab : config.getTabs()) {
                    if (tab.getKey().equals(tabName)) {
                        tabConfig = tab;
                        break;
                    }
                }
            }

            // Defaults to the first category's key and is then replaced by the first "Map"
            // category's key if there is one. An empty category list throws here and is logged
            // below.
            String currentCategory = tabConfig.getCategories().get(0).getKey();
            for (CategoryConfiguration category : tabConfig.getCategories()) {
                if (category.getType().equals("Map")) {
                    currentCategory = category.getKey();
                    break;
                }
            }

            // The category buttons are built before the tab is marked current, both from the same
            // tabConfig.
            getBaseAppActivityHelper().initCategoryButtons(config, tabConfig, currentCategory);

            getBaseAppActivityHelper().setCurrentTab(config, tabConfig);

            // Both extras are read here, but nothing else in init uses them.
            String itemId = getIntent().getStringExtra(ITEM_ID_PARAM);
            String listId = getIntent().getStringExtra(LIST_ID_PARAM);

        } catch (Exception ex) {
            Log.e("BaseAppActivity", "init data", ex);
        }
    }

    @Override
    public void onClick(View paramView) {
        getBaseAppActivityHelper().onClick(paramView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean resultFlag;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The "start" extra marks a launch from the start page, in which case back navigation
            // is handed to the helper.
            boolean startedFromStartPage = getIntent().getBooleanExtra("start", false);
            if (startedFromStartPage) {
                getBaseAppActivityHelper().onBackPressed();
                resultFlag = true;
            } else {
                // The default handling runs, but its return value is discarded and true is
                // reported, so the event always counts as consumed.
                super.onKeyDown(keyCode, event);
                resultFlag =  true;
            }
        } else {
            // Keys other than back keep the superclass result.
            resultFlag = super.onKeyDown(keyCode, event);
        }
        return resultFlag;
    }


}
