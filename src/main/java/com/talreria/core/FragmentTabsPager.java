/*
 * Hosts one section of the app as a TabHost whose tabs mirror the pages of a ViewPager, one tab
 * and one fragment per category of the section picked by the ITEM_POSITION extra. onCreate asks
 * for the application configuration, and its callback builds the action bar (a drop-down list or a
 * sliding grid drawer, chosen by the section tab bar style), adds the category tabs through
 * TabsAdapter and decides whether the tab strip shows. Choosing another section, from the list or
 * the grid, starts a new instance of this activity with the new position instead of changing pages
 * in place. The static catgConfigList, actionBar and mActivity are read by the static TabsAdapter,
 * so they must hold the visible instance's values; addCategoryTabs and onResume set them. Visit
 * and content counters kept in shared preferences gate a rating prompt, and web cookies are
 * cleared when another app's activity is on top at onStop.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.ui.CustomViewPager;
import com.talreria.core.ui.TabIndicator;
import com.talreria.core.ui.adapter.SlidingDrawerGridAdapter;
import com.talreria.core.ui.adapter.TabAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own list-navigation listener: initDropDownTabs passes this to
 * setListNavigationCallbacks, so spinner picks arrive in onNavigationItemSelected.
 */
public class FragmentTabsPager extends SherlockBaseAppActivity implements
		ActionBar.OnNavigationListener {


    /**
     * Keys for intent extras and fragment argument bundles; IS_MAP, TOP_MARGIN, MAP_LIST_PARAM and
     * IS_GRID are written into the bundles built by addCategoryTabs.
     */
    public static final String ORPHAN_KEY = "orphanKey";
    public static final String TOP_MARGIN = "topMargin";
    public static final String IS_DFMP_ORPHAN = "isOrphan";
    public static final String UPDATE_LOCATION = "isUpdateLocation";
    public static final String IS_MAP = "isMap";
    public static final String IS_GRID = "isGrid";
    public static final String MAP_LIST_PARAM = "map_list_category";
    public static final String IS_MAP_LIST = "isMapList";


    /**
     * TAG_PARAM and TAB_ID hold the same string, so they name one extra; in fragment bundles it
     * carries a category title, in the launching intent a tab tag to select.
     */
    public static final String TAG_PARAM = "tag";
    public static final String CATEGORY_PARAM = "category";
    public static final String TAB_ID = "tag";
    public static Intent currentIntent;
	/**
	 * Index into the configuration's tab list of the section shown, read from ITEM_POSITION in
	 * onCreate with 0 as default; being static, it holds the newest instance's value, which
	 * onNavigationItemSelected compares against.
	 */
	public static int itemPosition = 0;
    /**
     * Set by TabsAdapter.onTabChanged to the index of the tab selected last.
     */
    public static int categoryPosition=0;

	private TabHost mTabHost;
	public CustomViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	/**
	 * Kept because addCategoryTabs runs later, from the configuration callback, and restores the
	 * saved tab once the tabs exist.
	 */
	Bundle savedInstanceState;
	private Context mContext;
	/**
	 * Opened by initRater; initDrawerUI and askForRate read it, so initRater has to run before the
	 * configuration callback.
	 */
	private SharedPreferences prefs;
	private int appVisits;
	private String[] mTabs;
	private ApplicationConfiguration applicationConfiguration;
    public static String ITEM_POSITION = "item_position";
	/**
	 * Category list of the visible instance, read by the static TabsAdapter; another instance can
	 * overwrite it, so onResume copies mCatgConfigList back.
	 */
	private static ArrayList<CategoryConfiguration> catgConfigList = null;
	private ArrayList<CategoryConfiguration> mCatgConfigList = null;
    private static ActionBar actionBar;
    private static SherlockBaseAppActivity mActivity;
    private static String TAG = "FragmentTabsPager";

	private boolean hasNotifications = false;
    /**
     * False until the first onNavigationItemSelected call, which it lets pass without navigating.
     */
    boolean navigationClicked = false;
    /**
     * Flipped by each click on the full-screen button; true means the tab strip and action bar are
     * hidden.
     */
    private boolean isFullScreen = false;
    /**
     * Parsed from a string resource; Boolean.parseBoolean gives true only for "true" in any letter
     * case, false otherwise.
     */
    boolean useBlackColor = false;
    private static TableRow tRow;
    private static int drawerRowWidth = 0;
    /**
     * Read from and then cleared in preferences by initDrawerUI; true only on the first drawer
     * setup after install.
     */
    boolean firstTime = true;



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        // Re-applies the current configuration to the base context's resources before the layout
        // is inflated.
        Configuration config = getBaseContext().getResources().getConfiguration();
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());  //refresh config

		setContentView(R.layout.fragment_tabs_pager);

		checkForNewVersion(); //check to see if we should get put up a new version of the app
		// initRater opens prefs and counts this visit; the configuration callback below depends on
		// both through initDrawerUI and askForRate.
		initRater();
		checkIfHasNotifications();

        String useBlackColorString = getResources().getString(R.string.useBlackColor);
        useBlackColor = Boolean.parseBoolean(useBlackColorString);

        mActivity = this;
        // Chooses which section's categories become tabs; a missing extra selects the first
        // section.
        itemPosition = getIntent().getIntExtra(ITEM_POSITION,0);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        final ImageView btnFullScreen = (ImageView) findViewById(R.id.btnFullScreen);
        btnFullScreen.setOnClickListener(fullScreenClickListener);


		// A TabHost found by id must be set up before any tab is added, so this precedes the
		// TabsAdapter and addCategoryTabs.
		mTabHost.setup();
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);

        ActivityManager mngr = (ActivityManager)getSystemService(ACTIVITY_SERVICE);


		mViewPager = (CustomViewPager) findViewById(R.id.pager);

		// The constructor makes the adapter the pager's adapter and the listener of both the
		// TabHost and the pager, so later tab and page changes keep each other in step.
		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.abs__ab_stacked_transparent_dark_holo));
        // Stored statically for TabsAdapter, which shows, hides and switches the mode of this bar.
        actionBar = getSupportActionBar();

		getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
			@Override
			public void onResult(ApplicationConfiguration applicationConfiguration) {
                try {
                    // A tracker is created only when the ID is non-empty, tracking is on and no
                    // tracker exists yet, so later instances reuse the first one; the second
                    // tracker below follows the same rule with its own ID.
                    if (!applicationConfiguration.getGoogleAnalyticsID().equals("") && App.isTrackingEnabled && App.mGaTracker == null) {
                        App.mGaTracker = App.mGaInstance.getTracker(applicationConfiguration.getGoogleAnalyticsID());
                    }
                    if (!applicationConfiguration.getBallyGoogleAnalyticsID().equals("") && App.isTrackingEnabled && App.mBallyGaTracker == null) {
                        App.mBallyGaTracker = App.mGaInstance.getTracker(applicationConfiguration.getBallyGoogleAnalyticsID());
                    }

                    // Set before initUI, because initDrawerUI reads the slider background color
                    // through App.baseHelper.
                    App.baseHelper = getBaseAppActivityHelper();

                    initUI(applicationConfiguration);

                    ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();

                    // Builds the tabs from the categories of the section at itemPosition; an index
                    // past the end of the tab list throws and the outer catch reports it, leaving
                    // no tabs.
                    addCategoryTabs(tabs.get(itemPosition).getCategories());

                    // TURN OFF TABS if from Push notification.
                    boolean isFromPush = getIntent().getBooleanExtra(GCMIntentService.FROM_PUSH, false);

                    if (isFromPush) {
                        TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
                        tw.setVisibility(View.GONE);
                    } else {
                        // Toggle Tab Bar Hide
                        for (int i = 0; i < catgConfigList.size(); i++) {
                            // Only the category whose key equals the current tab tag decides: the
                            // strip shows when both that category's displayGroupNav and the
                            // section's displayGroupNavigation are true. Example: category true,
                            // section false gives GONE.
                            if (catgConfigList.get(i).getKey().equals(mTabHost.getCurrentTabTag())) {
                                TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
                                if (catgConfigList.get(i).getDisplayGroupNav() && getApplicationConfiguration().getTabs().get(itemPosition).isDisplayGroupNavigation()) {
                                    tw.setVisibility(View.VISIBLE);
                                } else {
                                    tw.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    int categoriesBgColor = Utils.getColorValue(applicationConfiguration.getTableCellColor());
                    mTabHost.setBackgroundColor(categoriesBgColor);


                    // In drop-down mode the spinner is moved to this section; since the position
                    // equals itemPosition, onNavigationItemSelected starts nothing for it.
                    // Failures here are ignored.
                    if (!applicationConfiguration.getSectionTabBarStyle().equals("DFM-Drawer-A")) {

                        try {
                            getSupportActionBar().setSelectedNavigationItem(itemPosition);
                        } catch (Exception e) {
                        }
                    }

                    // Needs prefs and appVisits, which initRater filled in before this callback
                    // could run.
                    askForRate(applicationConfiguration);
                    Log.i(TAG, "Beacon Marlo Got App Config");

                } catch (Exception e) {
                    Utils.sendExceptionToDeveloper(FragmentTabsPager.this, e);
                }
			}
		});

		this.savedInstanceState = savedInstanceState;
		if (savedInstanceState != null) {
			// If the tabs are not added yet this finds no tab; addCategoryTabs repeats the restore
			// after adding them.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		// Check if the LocalNotificationService is running, if not start it.
		if (!isServiceRunning(LocalNotificationsService.class.getName())) {
			// Started through the application context, and only when isServiceRunning does not
			// report it by class name.
			Intent localNotificationService = new Intent(this, LocalNotificationsService.class);
			getApplication().startService(localNotificationService);
		}

		// Set by callers that launch this activity after a location change; it only triggers an
		// informational toast.
		boolean isForNewLocation = getIntent().getBooleanExtra(UPDATE_LOCATION, false);
		if (isForNewLocation) {
			try {
				Toast.makeText(this,
						"It will take few seconds while the new location is updated.", 1).show();
			} catch (Exception e) {

			}
		}
	}

	@Override
	protected void onResume() {
		mActivity = this;
		actionBar = getSupportActionBar();
		// Another instance may have replaced the static category list; restoring it keeps
		// TabsAdapter working on this instance's categories.
		if (mCatgConfigList != null) catgConfigList = mCatgConfigList;
		// App events are logged only when a Facebook application ID has been set.
		if (ApplicationConfiguration.facebookAppId != null) AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);

        // Recolors each tab's title view to black when the resource flag asks for it, overriding
        // the header text color set in addCategoryTabs.
        if (useBlackColor) {
            TabWidget widget = mTabHost.getTabWidget();
            for (int i = 0; i < widget.getTabCount(); i++) {
                View v = widget.getChildAt(i);
                TextView tv = (TextView) v.findViewById(android.R.id.title);
                tv.setTextColor(Color.BLACK);
            }
        }

		getResources().getString(R.string.instance_id).equals("YOUR_INSTANCE_ID");

		// Read through mActivity, which was set to this instance two statements earlier.
		ArrayList<TabConfiguration> tabs = mActivity.getApplicationConfiguration().getTabs();

		String cKey = getIntent().getStringExtra(CATEGORY_PARAM);

		if (cKey != null) {
			int ii = 0;

			// This finds the first tab whose categories contain the requested key, and the key's
			// position among them: the pager's pages are that tab's categories. If none match, ii
			// stays 0 and the pager shows the first page.
			outer:
			for (int i = 0; i < tabs.size(); i++) {
				for (CategoryConfiguration cc : tabs.get(i).getCategories()) {
					if (cc.getKey().equals(cKey)) {
						ii = tabs.get(i).getCategories().indexOf(cc);
						break outer;
					}
				}
			}

			// Runs on every resume that carries a CATEGORY_PARAM extra, so returning to the
			// activity shows that category's page again.
			mViewPager.setCurrentItem(ii);
		}

		super.onResume();

	}

    /**
     * Drawer handle image, assigned in initDrawerUI; both drawer listeners use it.
     */
    private ImageView handle;
    private SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener = new SlidingDrawer.OnDrawerOpenListener(){
        // Opening the drawer sets haltTwitter and disables dataContainer so the content under the
        // drawer takes no clicks. The handle shows the open image if non-empty, else the closed
        // image if non-null, else the default handle.
        public void onDrawerOpened() {
            try {
                BaseAppActivityFragmentHelper.haltTwitter = true;

                LinearLayout dataContainer = (LinearLayout) findViewById(R.id.dataContainer);
                dataContainer.setClickable(false);
                dataContainer.setEnabled(false);
                if (tabBarFragmentOpenImage != null && tabBarFragmentOpenImage.length()>0) {
                    Utils.setDrawable(FragmentTabsPager.this, handle,tabBarFragmentOpenImage, handle.getWidth(), handle.getHeight());
                } else if (tabBarFragmentImage != null) {
                    Utils.setDrawable(FragmentTabsPager.this, handle,tabBarFragmentImage, handle.getWidth(), handle.getHeight());
                } else
                    handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
            } catch (Exception e) { }
        }
    };

    private SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener(){
        // Undoes the open listener: dataContainer takes clicks again, the handle shows the closed
        // image (or the default when that is null or empty), and haltTwitter is cleared last.
        public void onDrawerClosed() {
            LinearLayout dataContainer = (LinearLayout) findViewById(R.id.dataContainer);
            dataContainer.setClickable(true);
            dataContainer.setEnabled(true);

            if (tabBarFragmentImage != null && tabBarFragmentImage.length()>0) {
                Utils.setDrawable(FragmentTabsPager.this, handle,tabBarFragmentImage, handle.getWidth(), handle.getHeight());
            }
            else
                handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));

            BaseAppActivityFragmentHelper.haltTwitter = false;

        }

    };

    public View.OnClickListener fullScreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each click toggles between normal and full-screen: full-screen hides the tab strip
            // and the action bar and shows the return icon; the next click restores both.
            Log.i(TAG,"SOMETHING HERE fullScreenClickListener");

            TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);

            if (isFullScreen) {
                 ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_full_screen));
                tw.setVisibility(View.VISIBLE);
                getActionBar().show();
                isFullScreen = false;
            } else {
                ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_return_from_full_screen));
                tw.setVisibility(View.GONE);
                getActionBar().hide();
                isFullScreen = true;
            }
        }
    };

    /**
     * Handle image sources from the configuration for the closed and open drawer; read by
     * initDrawerUI and both drawer listeners.
     */
    private String tabBarFragmentImage;
    private String tabBarFragmentOpenImage;


    /**
     * Used only when the section tab bar style equals "DFM-Drawer-A": shows a sliding drawer whose
     * grid lists the sections, each item launching this activity for its position.
     */
    private void initDrawerUI(ApplicationConfiguration applicationConfiguration) {
        LinearLayout fragmentDrawerHolder = (LinearLayout) findViewById(R.id.fragmentDrawerHolder);
        fragmentDrawerHolder.setVisibility(View.VISIBLE);


        RelativeLayout fr = (RelativeLayout) findViewById(R.id.fragmentContent);


        tabBarFragmentImage = applicationConfiguration.getSectionTabBarImageSrc();
        tabBarFragmentOpenImage = applicationConfiguration.getSectionTabBarOpenImageSrc();

        handle = (ImageView) findViewById(R.id.fragmentHandle);

        if (tabBarFragmentImage != null && tabBarFragmentImage.length() > 0) {
            // Handle sizes are read at this moment and passed to Utils.setDrawable as the target
            // size.
            Utils.setDrawable(this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
        } else {
            handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
        }

        // A failure to get or set the slider background color is ignored; the content keeps the
        // layout's background.
        try {
            RelativeLayout r = (RelativeLayout) findViewById(R.id.fragmentContent);
            r.setBackgroundColor(App.baseHelper.getSliderContentBgColor(applicationConfiguration));
        } catch (Exception e) {
        }


        SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.fragmentDrawer);

        // The flag is read and then stored as false at once, so only the first drawer setup after
        // install sees true and opens the drawer.
        firstTime = prefs.getBoolean("first_time_app_open", true);
        prefs.edit().putBoolean("first_time_app_open", false).commit();
        slidingDrawer.setOnDrawerOpenListener(onDrawerOpenListener);
        slidingDrawer.setOnDrawerCloseListener(onDrawerCloseListener);

        if (firstTime) {
            if (tabBarFragmentOpenImage != null && tabBarFragmentOpenImage.length() > 0) {
                Utils.setDrawable(this, handle, tabBarFragmentOpenImage, handle.getWidth(), handle.getHeight());
            } else {
                handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
            }
            // Opened with the open-handle image already set, matching what onDrawerOpened would
            // show.
            slidingDrawer.open();
        } else {

            slidingDrawer.close();
        }


        LinearLayout drawerHolder = (LinearLayout) findViewById(R.id.fragmentDrawerHolder);
        drawerHolder.setVisibility(View.VISIBLE);

        GridView gv = (GridView) findViewById(R.id.gridSection);
        gv.setAdapter(new SlidingDrawerGridAdapter(this, applicationConfiguration, this));
        // Later checks override earlier ones. Example: 5 sections pass both the up-to-8 and
        // up-to-6 checks, ending at 100dp columns and 250dp padding (200dp when
        // Utils.getScreenWidth reports 320 or less); 9 sections give 90dp and 160dp; 12 give 70dp
        // padding with the width unchanged unless the screen check set 100dp; 15 give 100dp and
        // 30dp.
        if (Utils.getScreenWidth(this) <=540){
            gv.setColumnWidth(Utils.fromDipToPixels(this, 100));
        }

        if (applicationConfiguration.getTabs().size()<=8) {
            gv.setColumnWidth(Utils.fromDipToPixels(this, 70));
            drawerHolder.setPadding(0, Utils.fromDipToPixels(this,250),0,0);
            if (Utils.getScreenWidth(this) <=320){
               drawerHolder.setPadding(0, Utils.fromDipToPixels(this,80),0,0);
            }
        }

        if (applicationConfiguration.getTabs().size()==9) {
            gv.setColumnWidth(Utils.fromDipToPixels(this, 90));
            drawerHolder.setPadding(0, Utils.fromDipToPixels(this,160),0,0);
        }

        if (applicationConfiguration.getTabs().size()<=6) {
            gv.setColumnWidth(Utils.fromDipToPixels(this, 100));
            drawerHolder.setPadding(0, Utils.fromDipToPixels(this,250),0,0);
            if (Utils.getScreenWidth(this) <=320){
                drawerHolder.setPadding(0, Utils.fromDipToPixels(this,200),0,0);
            }
        }
        if (applicationConfiguration.getTabs().size()>9) {
            drawerHolder.setPadding(0, Utils.fromDipToPixels(this,70),0,0);
        }


        if (applicationConfiguration.getTabs().size()==15) {
            gv.setColumnWidth(Utils.fromDipToPixels(this, 100));
            drawerHolder.setPadding(0, Utils.fromDipToPixels(this,30),0,0);
        }

        // A grid tap starts a new instance of this activity for the tapped section; this instance
        // is neither finished nor counted, unlike navigate.
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(FragmentTabsPager.this, FragmentTabsPager.class);
                intent.putExtra(ITEM_POSITION,position);
                startActivity(intent);
            }
        });
     }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current tab tag is what onCreate and addCategoryTabs pass to setCurrentTabByTag on
		// restore.
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Stores the configuration, styles the action bar and its icon, colors the tab strip, then
	 * sets up either the drawer or the drop-down list depending on the section tab bar style.
	 */
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
        this.applicationConfiguration = applicationConfiguration;
		getActionBar().setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));

        // The logo is loaded through Utils.setDrawable with a 390dp target; the result comes back
        // through the Action callbacks below.
        Utils.setDrawable(applicationConfiguration.getLogoImage(), Utils.fromDipToPixels(this, 390), Utils.fromDipToPixels(this, 390), new Utils.Action() {
            @Override
            public void fastAction(Drawable d) {
                try {
                    Paint p = new Paint();
                    p.setFilterBitmap(true);
                    Bitmap finalBitmap;
                    Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();
                    Matrix matrix = new Matrix();
                    // Scales the logo 4.5 times in each direction, so a 40 by 40 bitmap becomes
                    // about 180 by 180 before it is set as the action bar icon.
                    float a = (float) 4.5;
                    matrix.postScale(a, a);
                    int width = bitmapOrg.getWidth();
                    finalBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, bitmapOrg.getHeight(), matrix, true);
                    BitmapDrawable bd = new BitmapDrawable(finalBitmap);
                    getActionBar().setIcon(bd);
                } catch (OutOfMemoryError e){
                    // do nothing
                } catch (Exception e) {
                    getActionBar().setIcon(FragmentTabsPager.this.getResources().getDrawable(R.drawable.icon));
                }
            }

            @Override
            public void action(final Drawable d) {
                // fastAction changes the action bar, so it is posted to the UI thread rather than
                // run where action was called.
                Utils.disableThreadPolicy();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fastAction(d);
                    }
                });
            }
        });

		TabWidget widget = mTabHost.getTabWidget();

		widget.setBackgroundColor(Utils.getColorValue(mActivity.getApplicationConfiguration().getTableHeaderColor()));

        // Failures in either setup are ignored, leaving the action bar as initUI styled it so far.
        try {

            if (mActivity.getApplicationConfiguration().getSectionTabBarStyle().equals("DFM-Drawer-A")) {
                this.initDrawerUI(mActivity.getApplicationConfiguration());
            } else {
                this.initDropDownTabs(mActivity.getApplicationConfiguration(), this);
            }
        } catch (Exception e) {

        }
	}

    /**
     * Fills a TabAdapter with every section's title and puts the action bar in list navigation
     * mode with this activity as listener, which leads to onNavigationItemSelected.
     */
    private void initDropDownTabs(ApplicationConfiguration applicationConfiguration, final View.OnClickListener onClickListener) {
        ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();
        ArrayList<CharSequence> tabsList = new ArrayList<CharSequence>();
        for (TabConfiguration tabConfiguration : tabs) {
            tabsList.add(tabConfiguration.getTitle());
        }
        TabAdapter list = new TabAdapter(
                this,
                R.layout.sherlock_spinner_item_new,
                tabs,
                tabsList,
                applicationConfiguration,
                useBlackColor);

        list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item_new);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(list, this);
        getSupportActionBar().setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
    }

    /**
     * Counts app visits in preferences: both branches store the old count plus one, so a missing
     * value gives 1 and 3 gives 4; appVisits keeps the new count for askForRate.
     */
    private void initRater() {
        mContext = this.getBaseContext();


        prefs = mContext.getSharedPreferences("macroview", 0);
        int appVisited = prefs.getInt("app_visited", 0); // defaults to 0 when the property is not set yet

        if (appVisited == 0) {
            prefs.edit().putInt("app_visited", 1).commit();
        } else {
            appVisited=appVisited+1;
            prefs.edit().putInt("app_visited", appVisited).commit();
        }
        appVisits = appVisited;


        // On the first run the user is asked about sending location; the answer is stored by
        // Utils.setSendLocation. Utils.setInitialised is called right after showing the dialog,
        // before the user answers.
        if (Utils.isFirstRun(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.useLocation)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utils.setSendLocation(FragmentTabsPager.this, true);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utils.setSendLocation(FragmentTabsPager.this, false);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            Utils.setInitialised(this);

        }
    }

    private void checkIfHasNotifications() {
        String hasNotificationsString = getResources().getString(R.string.hasNotifications);
        if (hasNotificationsString != null) {
            // Whitespace is trimmed before parsing; parseBoolean ignores case, so the upper-casing
            // does not change the result.
            hasNotifications = Boolean.parseBoolean(hasNotificationsString.trim().toUpperCase());
        }
    }

    /**
     * Shows the rating prompt only when the app is not marked rated, prompting is enabled, and the
     * visit count, content count and time since install all reach their configured triggers.
     */
    private void askForRate(ApplicationConfiguration applicationConfiguration) {
        Date now = new Date();
        // A missing install time counts as 0, so the elapsed time is the whole current epoch time
        // and the days condition passes.
        long timeElapsedSinceInstall = now.getTime() - prefs.getLong("app_install_time", 0l);
        // The 24L makes the product a long, so large day counts do not overflow an int; a trigger
        // of 3 days gives 3*24*60*60*1000 = 259,200,000 ms.
        long daysTriggerTimePeriodInMiliSecs = applicationConfiguration.getAppStoreRatingPromptDaysCountTrigger()*24L*60*60*1000;

        boolean appRated = prefs.getBoolean("app_rated", false);
        int contentVisited = prefs.getInt("content_visited", 0);

        if (!appRated && applicationConfiguration.isAppStoreRatingPrompt() &&
                (appVisits >= applicationConfiguration.getAppStoreRatingPromptSessionCountTrigger()) &&
                (contentVisited >= applicationConfiguration.getAppStoreRatingPromptContentCountTrigger()) &&
                (timeElapsedSinceInstall>=daysTriggerTimePeriodInMiliSecs)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(applicationConfiguration.getAppStoreRatingPromptMessage())
                    .setCancelable(false)

                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Cancel does not set app_rated, so the prompt returns on a later
                            // launch whenever the conditions still hold.
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Marked rated before the store opens, so the prompt never shows again
                            // even if the store page fails to open.
                            prefs.edit().putBoolean("app_rated", true).commit();
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                            startActivity(goToMarket);
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Returns false, so the action bar treats the event as unhandled.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // The action bar fires this callback once when list navigation is first set up, and the
        // spinner again for the tab shown. The flag swallows the first call; the tab shown starts nothing.
        if (navigationClicked && itemPosition != FragmentTabsPager.itemPosition) {
            navigate(itemPosition);
        }
        navigationClicked = true;
        return false;
    }
    /**
     * Starts a new instance of this activity for the given section in a new task, with optional
     * page animations, then limits how many instances stay alive.
     */
    private void navigate(int itemPosition) {
        Intent intent = new Intent(this, FragmentTabsPager.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ITEM_POSITION, itemPosition);
        startActivity(intent);
        if (App.enableAnimations) overridePendingTransition(R.anim.page_enter,R.anim.page_exit);

        // App.activityCount is shared across instances: it goes 1, 2, 3 over three navigations,
        // and at 3 this instance finishes and the count goes back to 0.
        App.activityCount++;
        // When App.activityStack holds more than four activities, three entries are finished and
        // removed from it.
        if (App.activityStack.size() > 4) {
            for (int i=0; i<3;i++) {
                App.activityStack.get(i).finish();
                App.activityStack.remove(i);
            }
        }
        if (App.activityCount>2) {
            finish();
            App.activityCount = 0;
        }
    }

	/**
	 * Adds one tab and one pager page per category in list order, with the category key as tab tag
	 * and its title as indicator, and stores the list in both the static and instance fields used
	 * by TabsAdapter and onResume.
	 */
	private void addCategoryTabs(ArrayList<CategoryConfiguration> ccList) {

		catgConfigList = ccList;
		mCatgConfigList = ccList;

		for (int i = 0; i < ccList.size(); i++) {
			Bundle bundle = new Bundle();

            // When launched from a push, every page gets the pushed entryId as its category
            // instead of its own key.
            boolean isFromPush = getIntent().getBooleanExtra(GCMIntentService.FROM_PUSH, false);
            if (isFromPush) {
                String ccKey = getIntent().getStringExtra("entryId");
                bundle.putString(CATEGORY_PARAM, ccKey);
            } else {
                bundle.putString(CATEGORY_PARAM, ccList.get(i).getKey());
            }
            bundle.putString(TAG_PARAM, ccList.get(i).getTitle());

			if (ccList.get(i).getType().equals("Map")) {
				// Map categories on devices whose manufacturer matches App.AMAZON get
				// TabletEntryViewFragment with IS_MAP; other devices get MapFragment with a top
				// margin and the intent's category and map list extras.
				String manufacturer = App.manufacturer;
				if (manufacturer.toLowerCase().equals(App.AMAZON)) {
					bundle.putBoolean(IS_MAP, true);
					mTabsAdapter.addTab(mTabHost.newTabSpec(ccList.get(i).getKey()).setIndicator(ccList.get(i).getTitle()), TabletEntryViewFragment.class, bundle);
				} else {
                    // Heights are as laid out at this moment; before the first layout pass both
                    // are 0, giving a top margin of 0.
                    int actionBarHeight = getActionBar().getHeight();
                    int tabsHeight = mTabHost.getHeight();
                    int totalTopMargin = actionBarHeight+tabsHeight;
                    bundle.putBoolean(IS_MAP, true);
                    String category = getIntent().getExtras().getString(CATEGORY_PARAM);
                    if (category==null) {
                        bundle.putString(CATEGORY_PARAM,null);
                    } else {
                        bundle.putString(CATEGORY_PARAM,category);
                    }
                    String listId =  getIntent().getExtras().getString(MAP_LIST_PARAM);
                    if (listId == null) {
                        bundle.putString(MAP_LIST_PARAM,null);
                    } else {
                        bundle.putString(MAP_LIST_PARAM,listId);
                    }
                    bundle.putInt(TOP_MARGIN,totalTopMargin);
                    mTabsAdapter.addTab(mTabHost.newTabSpec(ccList.get(i).getKey()).setIndicator(ccList.get(i).getTitle()), MapViewFragmentActivity.MapFragment.class, bundle);
				}



			} else if (ccList.get(i).getType().equals("ListGrid")) {
                            bundle.putBoolean(IS_GRID, true);
                            mTabsAdapter.addTab(mTabHost.newTabSpec(ccList.get(i).getKey()).setIndicator(ccList.get(i).getTitle()), LoaderCursorSupport.CursorLoaderListFragment.class, bundle);
			} else {
                            mTabsAdapter.addTab(mTabHost.newTabSpec(ccList.get(i).getKey()).setIndicator(ccList.get(i).getTitle()), LoaderCursorSupport.CursorLoaderListFragment.class, bundle);
			}
		}

		// The saved tab is selected first, then a TAG_PARAM extra, if present, overrides it.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		if (getIntent().getStringExtra(TAG_PARAM) != null) {
			mTabHost.setCurrentTabByTag(getIntent().getStringExtra(TAG_PARAM));
		}
		// Style each tab indicator with the header colors
		TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);

        TabWidget widget = mTabHost.getTabWidget();
        int currenttab = mTabHost.getCurrentTab();
        for(int i =0; i < tw.getChildCount(); i++) {
            try {
                // Each tab gets a state list background made from the lightened header color: the
                // selected state is added first because a StateListDrawable uses the first
                // matching entry, and the empty state set matches everything else.
                View v = tw.getChildTabViewAt(i);

                TabIndicator tabSelected = new TabIndicator(
                        Utils.lighter(Utils.getColorValue(mActivity.getApplicationConfiguration().getTableHeaderColor())),
                        TabIndicator.SELECTED, this
                );
                TabIndicator tabUnSelected = new TabIndicator(
                        Utils.lighter(Utils.getColorValue(mActivity.getApplicationConfiguration().getTableHeaderColor())),
                        TabIndicator.UNSELECTED, this
                );

                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{android.R.attr.state_selected}, tabSelected);
                states.addState(new int[] {}, tabUnSelected);
                v.setBackgroundDrawable(states);

                v.setPadding(0,0,0,0);
                TextView tv = (TextView)v.findViewById(android.R.id.title);
                tv.setTextSize(12);
                // Failures on one tab are ignored so the remaining tabs are still styled.
                tv.setTextColor(Utils.getColorValue(mActivity.getApplicationConfiguration().getTableHeaderTextColor()));
           } catch (Exception e) {
           }
        }
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no previous category the back key finishes the activity and is consumed; otherwise
		// the previous list is shown through showList, the key is cleared, the activity finishes
		// and false is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (LoaderCursorSupport.CursorLoaderListFragment.prevCategoryKey==null) {
                            App.isNestList = false;
                            finish();
                            return true;
                        } else {
                            getBaseAppActivityHelper().showList(getIntent().getStringExtra("tab"),LoaderCursorSupport.CursorLoaderListFragment.prevCategoryKey);
                            LoaderCursorSupport.CursorLoaderListFragment.prevCategoryKey = null;
                            finish();
                            return false;
                        }
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Counts content views: each pause adds one to content_visited, which askForRate compares
		// with the content count trigger. mContext was set by initRater.
		SharedPreferences prefs = mContext.getSharedPreferences("macroview", 0);
		// defaults to 0 when the property is not set yet
		int contentVisited = prefs.getInt("content_visited",0);
		if (contentVisited == 0) {
			prefs.edit().putInt("content_visited", 1).commit();
		} else {
			contentVisited=contentVisited+1;
			prefs.edit().putInt("content_visited", contentVisited).commit();
		}
		super.onPause();
	}

	@Override
	public void onDestroy()  {
		super.onDestroy();

		// Releases drawables under the root layout after the activity is destroyed, then requests
		// a garbage collection.
		unbindDrawables(findViewById(R.id.relLayoutFragment));
		System.gc();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
            // The home button is handled here only while a previous category is recorded; it
            // resets the icon, relaunches this section through navigate and finishes this
            // instance.
            if (LoaderCursorSupport.CursorLoaderListFragment.prevCategoryKey!=null) {
                switch (item.getItemId()) {
                case android.R.id.home:
                    App.isNestList = false;

                    // app icon in action bar clicked; go back
                    setLogo();
                    navigate(itemPosition);
                    finish();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
                }
            } else {
                    return super.onOptionsItemSelected(item);
            }
	}

    /**
     * Reloads the logo into the action bar icon with the same 4.5 times scaling and fallbacks as
     * initUI.
     */
    private void setLogo() {
        Utils.setDrawable(applicationConfiguration.getLogoImage(), Utils.fromDipToPixels(this, 390), Utils.fromDipToPixels(this, 390), new Utils.Action() {
            @Override
            public void fastAction(Drawable d) {
                try {
                    Bitmap finalBitmap;
                    Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();
                    Matrix matrix = new Matrix();
                    float a = (float) 4.5;
                    matrix.postScale(a, a);
                    int width = bitmapOrg.getWidth();
                    finalBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, bitmapOrg.getHeight(), matrix, true);
                    BitmapDrawable bd = new BitmapDrawable(finalBitmap);
                    getActionBar().setIcon(bd);
                } catch (OutOfMemoryError e){
                    // do nothing
                } catch (Exception e) {
                    getActionBar().setIcon(FragmentTabsPager.this.getResources().getDrawable(R.drawable.icon));
                }
            }

            @Override
            public void action(final Drawable d) {
                Utils.disableThreadPolicy();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fastAction(d);
                    }
                });
            }
        });
    }

	@Override
    protected void onStop() {
			// Cookies are removed only when another app's activity is on top, not on every stop;
			// CookieSyncManager.createInstance is called first because older platform versions
			// need it before CookieManager is used.
			if(isApplicationSentToBackground(this)){
				CookieSyncManager.createInstance(this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
			}
			super.onStop();
	}

	/**
	 * True only when the top activity of the most recent task belongs to another package; an empty
	 * task list or a SecurityException gives false.
	 */
	public boolean isApplicationSentToBackground(final Context context) {
		try {
			final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (!tasks.isEmpty()) {
				ComponentName topActivity = tasks.get(0).topActivity;
				if (!topActivity.getPackageName().equals(context.getPackageName())) {
					return true;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Requests the content list for the category; the callback ignores the result, so this call
     * only triggers the load in the resource manager.
     */
    public void showFromPush(String categoryKey) {
        try {
            Log.i(TAG,"GET CONTENT LIST START");

            BaseAppHelper.getResourceManager().getCategoryContentList(
                    getApplicationConfiguration(),
                    getSessionId(false),
                    categoryKey,
                    true,
                    null,
                    new XmlResourceLoadedCallback<CategoryContentList>() {

                        @Override
                        public void xmlResourceLoaded(CategoryContentList resource) {
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "init data", e);

        }
    }

    /**
     * Loads the content item, treats its external reference as a list of network names and shows
     * the wifi popup when the connected network is one of them; failures inside the callback are
     * ignored.
     */
    public void showWifiTutorial(String ccKey) {
        try {
            BaseAppHelper.getResourceManager().getContentItem(
                    getSessionId(false),ccKey,
                    new XmlResourceLoadedCallback<ContentItem>() {

                        @Override
                        public void xmlResourceLoaded(ContentItem resource) {

                            try {
                                String extRef = resource.getContentHeader().getExternalReference();
                                if (verifySSID(extRef)) {
                                    RelativeLayout ll = (RelativeLayout) findViewById(R.id.wifiPopup);
                                    ll.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "init data", e);

        }
    }

    /**
     * Wifi is switched on with a toast when disabled, but the connection info was read before
     * that, so the check uses the state at call time.
     */
    private boolean verifySSID(String ssid) {

        final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifi.getConnectionInfo();

        if (!wifi.isWifiEnabled()) {
            Toast.makeText(getApplicationContext(), "To use this feature the wifi has to be enabled. Enabling wifi..", Toast.LENGTH_LONG).show();
            wifi.setWifiEnabled(true);
        }

        String tempString = ssid;
        String newString = tempString;
        ArrayList<String> arrString = new ArrayList<String>();

        // Split the '|'-separated list; only entries followed by a '|' are collected
        while (newString.contains("|")) {
            // Example: "A|B|" collects A and B, while "A|B" collects only A, because the last
            // piece is kept only if a '|' follows it.
            tempString = tempString.substring(0, tempString.indexOf("|"));
            newString = newString.substring(newString.indexOf("|")+1);
            Log.i(TAG,"tempString = " + tempString);
            arrString.add(tempString);
            tempString = newString;
        }

        boolean ssidMatched = false;
        StringBuffer wifiList = new StringBuffer();
        // All double quotes are removed because getSSID can return the network name wrapped in
        // quotes.
        String deviceSSID = wifiInfo.getSSID().replaceAll("\"","");

        for (int i=0;i<arrString.size();i++) {
            Log.i(TAG,"tempString = "+ i + ": " + arrString.get(i) + ", " + deviceSSID);
            if (arrString.get(i).equals(deviceSSID)) {
                ssidMatched = true;
            }
        }
        return ssidMatched;
    }

	/**
	 * Keeps the TabHost and the pager in step: a tab change moves the pager and a page change
	 * selects the tab, and both apply the category's header bar, section navigation and tab strip
	 * settings.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener  {
		private final Context mContext;
		private final TabHost mTabHost;
		public final CustomViewPager mViewPager;
		/**
		 * The order of entries is both the tab index and the page position.
		 */
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		static final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		/**
		 * Tabs need content views, but the pager shows the fragments, so each tab gets an empty
		 * View.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				return v;
			}
		}

		/**
		 * Registers this adapter as the tab change listener, the pager's adapter and its page
		 * change listener; the TabHost must already be set up.
		 */
		public TabsAdapter(FragmentActivity activity, TabHost tabHost, CustomViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		@TargetApi(Build.VERSION_CODES.DONUT)
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			// Records the fragment class and arguments before adding the tab, so the page and tab
			// counts stay equal when notifyDataSetChanged runs.
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// A new fragment is built from the stored class name and bundle; FragmentPagerAdapter
			// asks for it only when no fragment exists yet for that position.
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}





		@Override
		public void onTabChanged(String tabId) {
			// The tab index equals the page index because addTab appends to both in the same
			// order.
			int position = mTabHost.getCurrentTab();
                        categoryPosition = position;
			mViewPager.setCurrentItem(position);

			// Only the category matching the current tab tag is applied; it uses the static
			// catgConfigList and actionBar, which must belong to this activity.
			for (int i = 0; i < catgConfigList.size(); i++) {
				if (catgConfigList.get(i).getKey().equals(mTabHost.getCurrentTabTag())) {
					TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);

                    boolean isDisplaySectionNav = catgConfigList.get(i).getDisplaySectionNav();
					boolean isDisplayHeaderBar = catgConfigList.get(i).getDisplayHeaderBar();
                    App.currentCategoryKey = catgConfigList.get(i).getKey();


                    // Without section navigation the bar switches to standard mode and the drawer
                    // holder is hidden; this method never shows them again.
                    if (!isDisplaySectionNav) {
						actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
						LinearLayout fragmentDrawerHolder = (LinearLayout) ((Activity) mContext).findViewById(R.id.fragmentDrawerHolder);
						fragmentDrawerHolder.setVisibility(View.GONE);

					}
					if (isDisplayHeaderBar) { actionBar.show(); } else { actionBar.hide(); }

					// A category titled "home" in any letter case hides the tab strip; all others
					// show it.
					if (catgConfigList.get(i).getTitle().toLowerCase().equals("home")) {
						tw.setVisibility(View.GONE);
					} else {
						tw.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		/**
		 * Mirrors onTabChanged for swipes; list mode returns only when the category allows section
		 * navigation and the drawer style is not in use.
		 */
		@Override
		public void onPageSelected(int position) {



			TabWidget widget = mTabHost.getTabWidget();
			// TabHost.setCurrentTab fires onTabChanged, whose setCurrentItem for the page already
			// shown does nothing, so there is no loop.
			mTabHost.setCurrentTab(position);

			for (int i = 0; i < catgConfigList.size(); i++) {
				if (i==position) {
					TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
                                        App.currentCategoryKey = catgConfigList.get(i).getKey();


                                        if (catgConfigList.get(i).getTitle().toLowerCase().equals("home")) {
						tw.setVisibility(View.GONE);
					} else {
						tw.setVisibility(View.VISIBLE);
					}

					if (catgConfigList.get(i).getDisplayHeaderBar()) {
						actionBar.show();
					} else {
						actionBar.hide();
					}

					if (catgConfigList.get(i).getDisplaySectionNav()) {
                        if (!mActivity.getApplicationConfiguration().getSectionTabBarStyle().equals("DFM-Drawer-A")) {

                            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                        }

					} else {
                        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    }

                    if (!catgConfigList.get(i).getDisplaySectionNav()) {
                        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    }

				}
			}
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}




}
