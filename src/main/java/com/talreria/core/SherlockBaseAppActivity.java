/*
 * An abstract fragment activity built on ActionBarSherlock. It passes onStart, onResume, onPause,
 * onDestroy, clicks and most configuration and list or map navigation calls to a
 * BaseAppActivityFragmentHelper that it creates lazily, and calls the subclass's initUI when the
 * helper delivers the application configuration. Its own navigation methods build intents for
 * entry, postcard, wagering and game screens; some screens are found by class name at run time, so
 * a missing class only prints a stack trace. loadHTMLPage adds a WebView to a given parent,
 * fetches a content item by category key, rewrites its HTML and loads it, routing link clicks
 * through the helper before the custom redirect handling. The loading indicator it starts is
 * stopped when the page finishes loading or when the activity pauses.
 */
package com.talreria.core;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Class SherlockBaseAppActivity.
 */
public abstract class SherlockBaseAppActivity extends SherlockFragmentActivity
        implements View.OnClickListener {

    private static final int REQUEST_ENABLE_BT = 1234;
    /**
     * Reset to false at the start of loadHTMLPage and set to true on the UI thread once the
     * fetched content has been handed to the WebView.
     */
    private boolean ignoreSecondCall = false;
    public static final String EXTRAS_BEACON = "extrasBeacon";

    /**
     * Creates the helper on the first call and returns the same instance afterwards. Every
     * delegating method in this class goes through here, so whichever runs first creates the
     * helper; onActivityResult is the one place that reads the field directly.
     */
    public BaseAppActivityFragmentHelper getBaseAppActivityHelper() {
        if (mBaseAppActivityHelper == null) {
            mBaseAppActivityHelper = new BaseAppActivityFragmentHelper(this);
        }
        return mBaseAppActivityHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // The framework's onStart runs before the helper's, so the helper sees an already started
        // activity. This is usually the first call that creates the helper.
        super.onStart();
        getBaseAppActivityHelper().onStart();
    }

    @Override
    protected void onDestroy() {
        // The helper is torn down after the framework's onDestroy has run.
        super.onDestroy();
        getBaseAppActivityHelper().onDestroy();
    }

    protected String getServiceUrl() {
        return getBaseAppActivityHelper().getServiceUrl();
    }
    public String getSessionId(boolean useOldSession) {
        return getBaseAppActivityHelper().getSessionId(useOldSession);
    }
    public String getInstanceId() throws Exception {
        return getBaseAppActivityHelper().getInstanceId();
    }
    protected void initBaseUI(ApplicationConfiguration applicationConfiguration)
            throws Exception {
        getBaseAppActivityHelper().initBaseUI(applicationConfiguration);
    }
    public abstract void initUI(ApplicationConfiguration applicationConfiguration)
            throws Exception;
    public GradientDrawable getNavigationBarDrawable(ApplicationConfiguration applicationConfiguration) {
        return getBaseAppActivityHelper().getNavigationBarDrawable(applicationConfiguration);
    }
    /**
     * Builds a new top-to-bottom gradient from a lighter shade of the content toolbar tint to the
     * tint itself. Because the tint is listed twice, the blend covers only the top half and the
     * lower half is flat. A one-pixel black border is added, and each call returns a fresh
     * drawable.
     */
    public GradientDrawable getBottomNavigationBarDrawable(ApplicationConfiguration applicationConfiguration) {
        int color = Utils.getColorValue(applicationConfiguration.getContentToolbarTintColor());
        int lighterColor = Utils.lighter(color);
        GradientDrawable navBarGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { lighterColor, color, color});
        navBarGradient.setShape(GradientDrawable.RECTANGLE);
        navBarGradient.setStroke(1,getResources().getColor(R.color.black));
        return navBarGradient;
    }
    public GradientDrawable getContentToolbarDrawable(ApplicationConfiguration applicationConfiguration, int opacity) {
        // Same gradient and border as the bottom navigation bar, except that opacity is passed on
        // to the colour lookup, so both gradient stops share that alpha.
        int color = Utils.getColorValue(applicationConfiguration.getContentToolbarTintColor(), opacity);
        int lighterColor = Utils.lighter(color);
        GradientDrawable navBarGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { lighterColor, color, color});
        navBarGradient.setShape(GradientDrawable.RECTANGLE);
        navBarGradient.setStroke(1,getResources().getColor(R.color.black));
        return navBarGradient;
    }
    protected Drawable getNavigationButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
        return getBaseAppActivityHelper().getNavigationButtonsDrawable(applicationConfiguration);
    }
    public void showGrid(String tab, String key) {
        getBaseAppActivityHelper().showGrid(tab, key);
    }

    public void showHorizontalList(String tab, String key) {
        getBaseAppActivityHelper().showHorizontalList(tab, key);
    }

    public void showList(String tab, String key) {
        getBaseAppActivityHelper().showList(tab, key);
    }
    @Override
    protected void onResume() {
        super.onResume();
        getBaseAppActivityHelper().onResume();
    }

    protected void showOnTheMap(String tab, String cid) {
        getBaseAppActivityHelper().showOnTheMap(tab, cid);
    }

    protected void showListOnTheMap(String tab, String cid) {
        getBaseAppActivityHelper().showListOnTheMap(tab, cid);
    }

    public void startLoading() {
        getBaseAppActivityHelper().startLoading();
    }
    public void finishLoading() {
        getBaseAppActivityHelper().finishLoading();
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        // Equivalent to getApplicationConfiguration(false), which also registers initUI as the
        // result callback.
        return getApplicationConfiguration(false);
    }
    
    /**
     * The returned value comes straight from the helper. initUI runs only when the helper invokes
     * the callback, and any exception it throws is logged under TAG, not passed to the caller.
     */
    public ApplicationConfiguration getApplicationConfiguration(boolean forceLoad) {
        return getBaseAppActivityHelper().getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
            @Override
            public void onResult(ApplicationConfiguration applicationConfiguration) {
                try {
                    initUI(applicationConfiguration);
                } catch (Exception e) {
                    Log.e(TAG, "initUI", e);
                }
            }
        }, forceLoad);
    }
    
    /**
     * When the helper returns a configuration right away, handler is invoked here with it. When
     * the helper returns null, any later call to handler is left to the helper, which also
     * received it.
     */
    public void getApplicationConfiguration(BaseAppHelper.ApplicationConfigurationCallbackHandler handler) {
        ApplicationConfiguration ac = getBaseAppActivityHelper().getApplicationConfiguration(handler);
        if (ac != null) {
            handler.onResult(ac);
        }
    }

    protected void initCategoryButtons(TabConfiguration tabConfiguration, String categoryKey) {
        // Uses the non-forced configuration lookup, which also registers the initUI callback with
        // the helper.
        getBaseAppActivityHelper().initCategoryButtons(getApplicationConfiguration(), tabConfiguration,
                categoryKey);
    }

    /**
     * Opens the entry screen for a content id and remembers that id in previousCid before the
     * activity starts.
     */
    public void showEntry(boolean isHtmlActiveLocation, String cid) {
        Intent showEntryIntent = new Intent(this, EntryViewFragmentActivity.class);
        showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        showEntryIntent.putExtra("isHtmlActiveLocation", isHtmlActiveLocation);
        showEntryIntent.putExtra("entryId", cid);
        previousCid=cid;
        startActivity(showEntryIntent);
    }

    /**
     * isURL only tells this overload apart from the entry-id one; only the url is put into the
     * intent.
     */
    public void showEntry(String url, boolean isURL) {
        Intent showEntryIntent = new Intent(this, EntryViewFragmentActivity.class);
        showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        showEntryIntent.putExtra("url", url);
        startActivity(showEntryIntent);
    }

    public void showPostcard(String cid) {
        Intent showPostcardIntent = new Intent(this, TemplateActivity.class);
        showPostcardIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        showPostcardIntent.putExtra("postcardId", cid);
        startActivity(showPostcardIntent);
    }

    public void openUnityGame() {
        Intent intent = new Intent(this, UnityGameActivity.class);
        // FLAG_ACTIVITY_NEW_TASK starts the game activity in its own task rather than on top of
        // this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is ES 2.0. A device
     * reporting 0x30000 passes the check and one reporting 0x10001 does not.
     */
    private boolean detectOpenGLES20() {
        ActivityManager am =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return (info.reqGlEsVersion >= 0x20000);
    }
    
    /**
     * Resolved by class name so that this code builds without the game classes. If the class is
     * absent, the stack trace is printed and nothing starts. Unlike the video poker and blackjack
     * launchers, no task flag is set here.
     */
    public void openRoulette() {
        try {
            Class cRoulette = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
            Intent rouletteIntent = new Intent(this,cRoulette);
            startActivity(rouletteIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    public void openVideoPoker() {
        try {
            Class cVideoPoker = java.lang.Class
                    .forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
            Intent videoPokerIntent = new Intent(this, cVideoPoker);
            videoPokerIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(videoPokerIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    public void openBlackJack() {
        try {
            Class cBlackJack = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
            Intent blackJackIntent = new Intent(this, cBlackJack);
            blackJackIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(blackJackIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Tells the wagering screen which pager activity to return to (the tablet or the phone one,
     * chosen by App.isTablet), then finishes this activity so it does not remain behind it.
     */
    public void showMobileWagering(String externalReference){
        Intent mobileWageringIntent = new Intent(this,MobileWageringActivity.class);
        mobileWageringIntent.putExtra(MobileWageringActivity.EXTERNAL_REFERENCE, externalReference);
        mobileWageringIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if(App.isTablet){
            mobileWageringIntent.putExtra("ActivityName","com.talreria.core.TabletFragmentTabsPager");
        }else{
            mobileWageringIntent.putExtra("ActivityName","com.talreria.core.FragmentTabsPager");
        }
        this.startActivity(mobileWageringIntent);
        this.finish();
    }
    
    /**
     * Unlike showMobileWagering, this passes no return activity and keeps this activity on the
     * back stack.
     */
    public void showWagering(String externalReference){
        Intent mobileWageringIntent = new Intent(this,WageringActivity.class);
        mobileWageringIntent.putExtra(WageringActivity.EXTERNAL_REFERENCE, externalReference);
        mobileWageringIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        this.startActivity(mobileWageringIntent);
    }

    /**
     * results, wifi and size are read by startScan; size is the count of entries in results still
     * to be copied.
     */
    List<ScanResult> results;
    WifiManager wifi;
    int size=0;
    ArrayList<String> ssidList = new ArrayList();
    String ITEM_KEY="key";
    /**
     * Holds the id last passed to showEntry(boolean, String); it starts empty.
     */
    String previousCid = "";

    /**
     * Starts a scan, then copies SSIDs from the current results field into a new local list, going
     * backwards from index size-1 to 0. For example, size 3 copies entries 2, 1 and 0 in that
     * order. size is left at -1, so a later call copies nothing until size is set again. Any
     * exception during copying is swallowed and the SSIDs gathered so far are returned. The toast
     * shows size before it is decremented.
     */
    public ArrayList<String> startScan(){
        wifi.startScan();
        ArrayList<String> ssidList = new ArrayList();
        Toast.makeText(this, "Scanning...."+size, Toast.LENGTH_SHORT).show();
        try
        {   size--;
            while(size>=0){
                ssidList.add(results.get(size).SSID);
                size--;
            }
        }catch(Exception e){

        }
        return ssidList;
    }

    protected void onPause() {
        super.onPause();
        getBaseAppActivityHelper().onPause();
        // Stops any loading indicator, such as one started by loadHTMLPage, so it does not stay
        // visible after the activity leaves the foreground.
        finishLoading();
    }
    @Override
    public void onClick(View v) {
        getBaseAppActivityHelper().onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the field directly instead of calling the getter, so it relies on the
        // helper having been created by an earlier call such as onStart.
        mBaseAppActivityHelper.onActivityResult(requestCode,resultCode,data);
    }
    /**
     * Walks the view tree depth first, clearing each background drawable's callback so the
     * drawables no longer refer back to their views, then empties each group once its children are
     * done.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // Adapter-backed groups throw UnsupportedOperationException from removeAllViews. In
            // that case the fallback tries to empty the group's first child once for each child,
            // and any failure there is ignored.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException e) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    try {
                        ((ViewGroup) ((ViewGroup) view).getChildAt(0)).removeAllViews();
                    } catch (UnsupportedOperationException ue) {
                    } catch (Exception ee) {
                    }
                }                
            }
        }
    }

        /**
         * Matches serviceClass against the fully qualified class name of each running service.
         * Integer.MAX_VALUE asks for every running service instead of a capped list.
         */
        protected boolean isServiceRunning(String serviceClass){
            ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.equals(service.service.getClassName())) {
                    return true;
                }
            }
        return false;
    }

    public void startZappar(ContentHeader cch){
    }

    
    public void loadHTMLPage(final String categoryKey, ViewGroup parent, Context context) {
        Log.i(TAG, "Alden loadHTMLPage");
        // Each call adds a new WebView to parent and shows the loading indicator. The indicator is
        // cleared in onPageFinished or onPause.
        ignoreSecondCall = false;
        WebView htmlWebview = new WebView(context);
   
        startLoading();
        parent.addView(htmlWebview);
        
        // The platform user agent with App.userAgent appended after a semicolon; it is applied
        // only on tablets.
        final String correctAgentString = htmlWebview.getSettings().getUserAgentString() + ";"
                + App.userAgent;
        htmlWebview.getSettings().setJavaScriptEnabled(true);
        // Initial scale in percent derived from screen width; for example a 720-pixel-wide screen
        // gives 225. The tablet branch below replaces this with 100.
        htmlWebview.setInitialScale((int)(Utils.getScreenWidth(this) / 3.2f));
        if (!App.isTablet) {
            // The later call in this branch sets the same option to true, so phones end up
            // allowing scripts to open windows automatically.
            htmlWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            htmlWebview.getSettings().setLoadWithOverviewMode(true);
            htmlWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            htmlWebview.getSettings().setDomStorageEnabled(true);
        } else {
            htmlWebview.getSettings().setUserAgentString(correctAgentString);
            htmlWebview.setInitialScale(100);
            htmlWebview.getSettings().setLoadWithOverviewMode(true);
            htmlWebview.getSettings().setAllowFileAccess(true);
            htmlWebview.getSettings().setLoadsImagesAutomatically(true);
        }
        htmlWebview.setWebChromeClient(new WebChromeClient() {
            @Override
           public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return super.onConsoleMessage(cm);
            }
        });
        htmlWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        htmlWebview.setWebViewClient(new WebViewClient() {
            
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                
                super.onPageFinished(view, url);
                finishLoading();
            }
            // The order of checks is PDF links first, then the helper's doAction, then the two
            // redirect prefixes, then the vnd.youtube marker. Returning false lets the WebView
            // load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                if (url.toLowerCase().contains(".pdf")) {
                    url = url.replaceAll("file:///data/data/" + getPackageName()
                            + "/files/http/", "http://");
                    view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                    return true;
                }
                handled = getBaseAppActivityHelper().doAction(null, categoryKey, url);
                if (!handled) {

                        if (url.toLowerCase().contains("//redirect/")) {
                            int startIdx = url.toLowerCase().lastIndexOf("//redirect/");
                            String s = url.substring(startIdx + 11);
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("Accept-Language", Locale.getDefault().getLanguage());
                            headers.put("x-bally-useragent", App.userAgent);
                            // Phones load the target in this WebView with the language and
                            // user-agent headers. Tablets hand it to the entry fragment, and true
                            // is returned even when that fragment is not found.
                            if (!App.isTablet) {
                                view.loadUrl(s, headers);    
                            } else {
                                TabletEntryViewFragment details = (TabletEntryViewFragment)getSupportFragmentManager().findFragmentById(
                                        R.id.entry_view_fragment);
                                if (details != null) {
                                    details.openURL(s, headers,SherlockBaseAppActivity.this);
                                }
                            }
                            return true;
                        } else if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
                            // 23 is the length of "//inbrowserurlredirect/". The target is loaded
                            // into this same WebView with the same two headers.
                            int startIdx = url.toLowerCase().lastIndexOf("//inbrowserurlredirect/");
                            String s = url.substring(startIdx + 23);
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("Accept-Language", Locale.getDefault().getLanguage());
                            headers.put("x-bally-useragent", App.userAgent);
                            view.loadUrl(s, headers);
                            return true;
                        }
                           
                        // A URL carrying the vnd.youtube marker is handed to whichever app handles
                        // ACTION_VIEW for it.
                        Uri uri = Uri.parse(url);
                        if (url.contains("vnd.youtube")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        } else {
                            return false;
                        }
                    
                }
                return handled;
            }
        });
        
        try {
            // Fetches the item with the current session. The content work is posted with
            // runOnUiThread because the WebView may only be touched on the UI thread.
            BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), categoryKey, new XmlResourceLoadedCallback<ContentItem>() {
                @Override
                public void xmlResourceLoaded(final ContentItem resource) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String detail = resource.getContentDetail();
                            
                            // remove viewport meta tag specified by content
                            int mvInd = detail.indexOf("<meta name=\"viewport\"");
                            // Removes the content's own viewport tag, from its opening text
                            // through the next '>', so that the scale set on the WebView applies.
                            if (mvInd > 0) {
                                int endInd = detail.indexOf(">", mvInd);
                                if (endInd > mvInd) {
                                    detail = detail.substring(0, mvInd)
                                            + detail.substring(endInd + 1);
                                }
                            }
                            
                            // On Android versions below 8, handleVideoTags replaces embedded
                            // object players with tappable links.
                            if (Utils.getAndroidVersion() < 8) {
                                detail = handleVideoTags(SherlockBaseAppActivity.this, detail);
                            }
                            if (Utils.getAndroidVersion() > 5) {
                                // Called through reflection, so any failure to find or invoke the
                                // method is silently ignored.
                                try {
                                    Method setScrollbarFadingEnabledMethod = WebView.class
                                            .getMethod("setScrollbarFadingEnabled", boolean.class);
                                    setScrollbarFadingEnabledMethod.invoke(htmlWebview, true);
                                } catch (Exception e) {
                                }
                            }
                            
                            if(htmlWebview != null){

                            detail = detail.replaceAll("\\'www.", "\\'http://www.");
                            // The content arrives with its HTML escaped. This turns &lt;, &gt; and
                            // &quot; back into markup before the page is loaded.
                            detail = detail.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
                                    .replaceAll("&quot;", "\"");
                            
                            // 1 equals Configuration.ORIENTATION_PORTRAIT, so content is styled
                            // for portrait if the orientation cannot be read.
                            int orientation = 1;
                            try {
                                orientation = getResources().getConfiguration().orientation;
                            } catch (IllegalStateException e) {
                                // keep the portrait default
                            }
                            // Picks the stylesheet for the current orientation. In portrait,
                            // page-style.css becomes page-style-tab-p.css; content that already
                            // names a -tab-l sheet is switched to -tab-p. Landscape does the
                            // reverse with -tab-l.
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                if (detail.contains("-tab-l") || detail.contains("-tab-p")) {
                                    detail = detail.replaceAll("-style-tab-l.css", "-style-tab-p.css");
                                } else {
                                    detail = detail.replaceAll("-style.css", "-style-tab-p.css");
                                }
                            } else {
                                if (detail.contains("-tab-l") || detail.contains("-tab-p")) {
                                    detail = detail.replaceAll("-style-tab-p.css", "-style-tab-l.css");
                                } else {
                                    detail = detail.replaceAll("-style.css", "-style-tab-l.css");
                                }
                            }
                            // API levels 16 to 18 are given a fixed http base URL so that relative
                            // links resolve against it; every other level loads the page with a
                            // null base.
                            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
                                    || (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1)
                                    || (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                                htmlWebview.loadDataWithBaseURL("http://mobileapp.casinovendor.example/",
                                        detail, "text/html", "UTF-8", null);
                            } else {
                                htmlWebview.loadDataWithBaseURL(null, detail, "text/html", "UTF-8",
                                        null);
                            }}
                            // Set even when the WebView reference was null and nothing was loaded.
                            ignoreSecondCall = true;
                        }
                    });
                }
            });      
        } catch (Exception e) {
            // A failure while requesting the content only prints a stack trace; the WebView stays
            // in parent and the loading indicator stays on until onPause.
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
    
    /**
     * Offers an update when the configured latest version code is higher than the installed one.
     * Either button sets App.isNewVersionChecked, so the dialog is shown at most once until that
     * flag is reset. With no configuration, or an equal or newer installed version, nothing
     * happens.
     */
    protected void checkForNewVersion(){
        try {
            final ApplicationConfiguration ac = getApplicationConfiguration();
            PackageInfo manager = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = manager.versionCode;
            if (ac != null && (ac.getLatestAppVersion() > versionCode) && !App.isNewVersionChecked) {
                Utils.disableThreadPolicy();
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The dialog cannot be cancelled with the back key; one of the two buttons
                        // has to be pressed.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SherlockBaseAppActivity.this);
                        builder.setMessage(R.string.new_version_available)
                               .setCancelable(false)
                               .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        App.isNewVersionChecked = true;
                                        dialog.dismiss();
                                    }
                                })
                               .setPositiveButton("Update Now", new DialogInterface.OnClickListener()  {
                                    public void onClick(DialogInterface dialog, int id) {
                                        App.isNewVersionChecked = true;
                                        // Opens the configured download address with whichever app
                                        // handles ACTION_VIEW for it.
                                        String url = ac.getAppDownloadURL();
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        startActivity(i);
                                    }
                               });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Replaces each object block with a link to the dfmp protocol's EmbeddedVideo path followed by
     * the movie parameter. The link shows a table using the preview image as background, sized
     * from the first width and height attributes found from the object onward, with the default
     * poster image centred. The loop stops, leaving the rest unchanged, when an object has no
     * closing tag or no movie parameter.
     */
    public static String handleVideoTags(Context context, String detail) {
        String dfmpProtocolName = "dfmp" + context.getString(R.string.dfmp_postfix) + "://";
        String videoPrefix = dfmpProtocolName + "EmbeddedVideo/";
        
        // Each pass removes one object block, so the loop ends once none remain or a break is
        // taken.
        while(detail.contains("<object")) {
            int objInd = detail.indexOf("<object");
            
            int objEnd = detail.indexOf("</object>", objInd);
            if (objEnd < 0) break;
            objEnd += "</object>".length();
            String url = getParamValue(detail, "movie", objInd);
            if (url == null) {
                break;
            }
            String preview = getParamValue(detail, "preview", objInd);
            // Without a preview parameter, the bundled default poster is used as the table
            // background.
            if (preview == null) {
                preview = "file:///android_asset/default_video_poster.png";
            }
            StringBuilder sb = new StringBuilder(detail.substring(0, objInd));
            
            if (preview == null) {
                sb.append("<a href=\"");
                sb.append(videoPrefix).append(url);
                sb.append("\">");
                sb.append("<img src=\"file:///android_asset/default_video_poster.png\" />");
                sb.append("</a>");
            } else {
                sb.append("<a href=\"");
                sb.append(videoPrefix).append(url);
                sb.append("\">");
                sb.append("<table background=\"").append(preview);
                String w = getAttribute(detail, "width", objInd);
                String h = getAttribute(detail, "height", objInd);
                sb.append("\" width=").append(w).append(" height=").append(h).append(">");
                sb.append("<tr>");
                sb.append("<td align=\"center\" valign=\"center\">");
                
                sb.append("<img src=\"file:///android_asset/default_video_poster.png\" />");
                sb.append("</td>");
                sb.append("</tr>");
                sb.append("</table>");
                sb.append("</a>");
            }
            
            sb.append(detail.substring(objEnd));
            detail = sb.toString();
        }
        return detail;
    }
    
    /**
     * Returns the text between <param name="paramName" value=" and the next "> at or after
     * indexToStart, or null if that parameter text is absent. If no closing "> follows, the end
     * index is -1 and substring throws.
     */
    private static String getParamValue(String detail, String paramName, int indexToStart) {
        String embSrc = "<param name=\"" + paramName + "\" value=\"";
        int embSrcInd = detail.indexOf(embSrc, indexToStart);
        if (embSrcInd < 0) return null;
        embSrcInd += embSrc.length();
        int embSrcEnd = detail.indexOf("\">", embSrcInd);
        return detail.substring(embSrcInd, embSrcEnd);
    }
    
    /**
     * Returns the text after attrName=" up to and including the closing quote, so width="320"
     * gives 320". Returns null if the attribute is absent.
     */
    private static String getAttribute(String detail, String attrName, int indexToStart) {
        String attr = attrName + "=\"";
        int embSrcInd = detail.indexOf(attr, indexToStart);
        if (embSrcInd < 0) return null;
        embSrcInd += attr.length();
        int embSrcEnd = detail.indexOf("\"", embSrcInd);
        embSrcEnd += "\"".length();
        return detail.substring(embSrcInd, embSrcEnd);
    }
    /**
     * Hooks the close button to hide the popup, loads a fixed page into the popup's WebView with
     * beaconName inserted into its paragraph, and then shows the popup. Each call replaces the
     * close listener.
     */
    private  void showPopup(String beaconName){
        final RelativeLayout wifiPopup = (RelativeLayout)findViewById(R.id.wifiPopup);
        final ImageView wifiClose = (ImageView)findViewById(R.id.wifiClose);
        wifiClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiPopup.setVisibility(View.GONE);
            }
        });
        WebView wv = (WebView)findViewById(R.id.wifiWebView);
        String detail="<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"Assets/http/media.appcdn.example/Partner/DemoShip/Style/partner-style-update.css?antiCache=635428592406240885\" />"+
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://media.appcdn.example/Partner/DemoShip/Style/partner-style-update.css?antiCache=635428592406240885\" />"+
                "<script type=\"text/javascript\" src=\"http://media.appcdn.example/Core/Scripts/geo.js\"></script></head>"+
                "<body id=\"MVLNativeBody\"><script type=\"text/javascript\">locationUpdateFunction(0,0,0,0,0,0);</script>"+
                "<div id=\"ContentContainer\"><h2>Beacon Demo</h2><img class=\"nomargin\" src=\"http://media.appcdn.example/Partner/DemoShip/Headers/partner-header-about-us.png\" width=\"286\" />"+
                "<h3>Beacon Demo</h3><p>Entered region of "+beaconName+"</p>";
        wv.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);
        wifiPopup.setVisibility(View.VISIBLE);
    }
    /**
     * On API levels below 14, a non-cancellable notice is shown instead and nothing is launched.
     * Otherwise the activity is found by class name and started in a new task; if the class is
     * absent, only a stack trace is printed.
     */
    public void openPlay4Fun(){    
        if (Build.VERSION.SDK_INT < 14) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.p4f_not_supported))
                   .setCancelable(false)
                   .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }
        try {
            Class cPlay4Fun = Class.forName("com.scientificgames.sgp4f.UnityPlayerNativeActivity");
            Intent play4FunIntent = new Intent(this,cPlay4Fun);
            play4FunIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(play4FunIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
    }
    /**
     * Hides the popup that showPopup made visible; it throws if the layout has no wifiPopup view.
     */
    private void hidePopup(){
        final RelativeLayout wifiPopup = (RelativeLayout)findViewById(R.id.wifiPopup);
        wifiPopup.setVisibility(View.GONE);

    }


    /**
     * Log tag used when initUI fails and by loadHTMLPage.
     */
    protected final static String TAG = "SherlockBaseAppActivity";
    /**
     * Set only by getBaseAppActivityHelper; it stays null until that method is first called.
     */
    private BaseAppActivityFragmentHelper mBaseAppActivityHelper;



}
