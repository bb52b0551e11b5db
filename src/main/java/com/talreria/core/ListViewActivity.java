/*
 * Shows one tab's category content as an expandable list, a grid or a horizontal list, or shows
 * search results, and routes a tap on any row to the matching action. onCreate counts sessions,
 * asks for location consent on first run, and loads the app configuration asynchronously; its
 * callback builds the UI (initUI) and then picks a tab and category (init, initCategories,
 * initCategoryContent). The content list is fetched through the resource manager and handed to
 * mCategoriesContentListAdapter on the UI thread. onResume reloads the current category and starts
 * a thread that posts tweets to mHandler every five seconds; onPause stops that thread and cleans
 * the adapter. Every path works through the one shared adapter field, and several callbacks return
 * early when it is null.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.zxing.client.android.CaptureActivity;
import com.talreria.core.listeners.SpeedScrollListener;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * All three click interfaces, list child clicks and grid or horizontal header clicks, end in
 * contentHeaderClick, so a row acts the same whatever layout shows it.
 */
public class ListViewActivity extends BaseAppActivity implements ExpandableListView.OnChildClickListener,
        CategoriesContentListGridAdapter.ContentHeaderClickListener, CategoriesContentHorizontalListAdapter.HorizontalContentHeaderClick {

	private static final String TAG = "ListViewActivity";

	private static final int SCAN_QR_CODE_REQUEST = 1;

	/**
	 * Intent extra keys. TAB_PARAM selects a tab by key. CATEGORY_PARAM, GRID_PARAM and
	 * HORIZONTAL_LIST_PARAM name a category and also decide which adapter initCategories builds,
	 * in that order of precedence.
	 */
	public static final String TAB_PARAM = "tab";
	public static final String CATEGORY_PARAM = "category";
	/**
	 * Read in both onResume and initCategoryContent, where a non-empty value replaces the category
	 * key that would otherwise be loaded.
	 */
	public static final String CATEGORY_PARAM_FROM_PUSH = "category_push";
	public static final String CATEGORY_PARAM_NOTIFICATON = "category_notification";
	public static final String GRID_PARAM = "grid";
	public static final String HORIZONTAL_LIST_PARAM = "horizontal";
	public static final String START_PARAM = "start";
	public static final String PARAM_IS_GROUP = "isGroup";
	/**
	 * When this extra is true, initCategoryContent calls showContent with the loaded key once the
	 * list is shown; PARAM_IS_MAPLIST then chooses between the map list and a content item.
	 */
	public static final String PARAM_IS_CONTENT = "isContent";
    public static final String IS_HTML_ACTIVE_LOCATION = "isHtmlActiveLocation";
	public static final String PARAM_IS_MAPLIST = "isMapList";

	/**
	 * Holds one of three adapter kinds built in initCategories (plain, grid or horizontal), or a
	 * plain search adapter built in init. It stays null until the configuration callback runs and
	 * is set to null in onDestroy, which is why the asynchronous callbacks test it before use.
	 */
	private CategoriesContentListAdapter mCategoriesContentListAdapter;

	/**
	 * Set only after a content list has loaded, or from the push extra in onResume. onResume
	 * reloads the category only when this is non-null.
	 */
	private String categoryKey;
	/**
	 * True while anim_2 plays. The handler skips a whole tick in that time, so a tweet row is
	 * never restarted in the middle of its slide.
	 */
	private boolean isAnimationRunning = false;

	/**
	 * Created in onCreate on the main thread, so handleMessage runs on the main thread and can
	 * touch views that the background ticker thread cannot.
	 */
	private Handler mHandler;
	/**
	 * The ticker loops only while this field still refers to its own thread. Setting it to null in
	 * onPause, or to a new thread in startTwitterThread, ends the old loop at its next check.
	 * volatile makes that write visible across threads.
	 */
	private volatile Thread twitterThread;
	/**
	 * Index of the next tweet to show. It wraps to 0 at the list size and, being static, is shared
	 * by every instance of this activity.
	 */
	private static int tweetNumber = 0;

	private Context mContext;

	private Animation anim_2;

	/**
	 * One scroll listener, set on the list and passed to the plain adapter both in search mode and
	 * in category mode.
	 */
	private SpeedScrollListener listener;

	/**
	 * Filled in initCategoryContent with the title of the tab holding the loaded category and the
	 * title of the current category configuration.
	 */
	String tabName = "";
	String groupName = "";

    /**
     * The order matters. The session counter is updated first so the rating check inside the
     * configuration callback sees this session, and the handler and animation are set up here
     * before any ticker thread can post to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_view);

        Log.i(TAG, "In ListViewActivity");

		mContext = getBaseContext();

		// Both branches store the previous value plus one, with a stored value of 0 meaning no
		// earlier session. For example, the third creation of this screen stores 3, which the
		// rating prompt compares with its session trigger.
		SharedPreferences preferences = mContext.getSharedPreferences("macroview", 0);
		int appVisited = preferences.getInt("app_visited", 0);
		if (appVisited == 0) {
			preferences.edit().putInt("app_visited", 1).commit();
		} else {
			appVisited++;
			preferences.edit().putInt("app_visited", appVisited).commit();
		}

		checkForNewVersion();

		// A final copy of the counter, because appVisited is reassigned above and so cannot be
		// captured by the anonymous callback.
		final int appVisits = appVisited;

		// The consent dialog cannot be cancelled, so the user must pick yes or no, and the choice
		// goes to Utils.setSendLocation. Utils.setInitialised is called right after show(),
		// without waiting for either button.
		if (Utils.isFirstRun(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.useLocation)			       
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						Utils.setSendLocation(ListViewActivity.this, true);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						Utils.setSendLocation(ListViewActivity.this, false);
					}
				});
			AlertDialog alert = builder.create();
			alert.show();

			Utils.setInitialised(this);
		}

		// The configuration may arrive asynchronously. The UI build, the content load and the
		// rating prompt all wait inside this callback, so the list is empty until it runs.
		getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {

			@Override
			public void onResult(final ApplicationConfiguration applicationConfiguration) {
				try {
					// An empty analytics ID, or tracking switched off, leaves the matching tracker
					// field unchanged.
					if (!applicationConfiguration.getGoogleAnalyticsID().equals("") && App.isTrackingEnabled) {
						App.mGaTracker = App.mGaInstance.getTracker(applicationConfiguration.getGoogleAnalyticsID());
					}
					if (!applicationConfiguration.getBallyGoogleAnalyticsID().equals("") && App.isTrackingEnabled) {
						App.mBallyGaTracker = App.mGaInstance.getTracker(applicationConfiguration.getBallyGoogleAnalyticsID());
					}

					// initUI has to run before init. It styles the list, builds the tabs and
					// creates the scroll listener, and init then creates the adapter that uses
					// that listener.
					initUI(applicationConfiguration);
					init(applicationConfiguration);

					// Time since the stored install time. If no install time was ever stored, the
					// default 0 makes this the whole epoch time, so the days condition always
					// passes.
					long totalInstallTimeInMiliSecs = new Date().getTime() - preferences.getLong("app_install_time", 0);
					// The product is computed in long, so large day triggers do not overflow;
					// e.g. 7 days gives 604800000 ms.
					long trigTimePrdInMiliSecs = 24L * 60 * 60 * 1000 * applicationConfiguration.getAppStoreRatingPromptDaysCountTrigger();
					boolean hasUserRatedApp = preferences.getBoolean("app_rated", false);
					int contentVisited = preferences.getInt("content_visited", 0);

					// All five conditions must hold. For example, with triggers of 5 sessions, 10
					// content visits and 7 days, the prompt shows on the fifth or later creation,
					// after at least ten pauses, and at least seven days after the stored install
					// time, until the user picks Never or Rate Now.
					if (!hasUserRatedApp
							&& applicationConfiguration.isAppStoreRatingPrompt()
							&& appVisits >= applicationConfiguration.getAppStoreRatingPromptSessionCountTrigger()
							&& contentVisited >= applicationConfiguration.getAppStoreRatingPromptContentCountTrigger()
							&& totalInstallTimeInMiliSecs >= trigTimePrdInMiliSecs) {

						String msg = applicationConfiguration.getAppStoreRatingPromptMessage();

						// Falls back to a built-in question when the configuration gives no
						// message or an empty one.
						if (msg == null || msg.equals("")) {
							msg = "Do you want to rate the app ?";
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(ListViewActivity.this);
						builder.setMessage(msg).setCancelable(false)
								.setNegativeButton("Never", new DialogInterface.OnClickListener() {
									// Never stores app_rated as true, so the first condition of
									// the prompt check fails from then on.
									public void onClick(final DialogInterface dialog, final int id) {
										preferences.edit().putBoolean("app_rated", true).commit();
										dialog.cancel();
									}
								})
								.setNeutralButton("Later", new DialogInterface.OnClickListener() {
									// Later adds one week to the stored install time. With a 7-day
									// trigger and 9 days elapsed, elapsed drops to 2 and the
									// prompt waits five more days. With 20 days elapsed it drops
									// only to 13, so the prompt shows again next session.
									public void onClick(final DialogInterface dialog, final int id) {
										//advance the current days counter one week
										long installTime = preferences.getLong("app_install_time", 0) + 7 * 24 * 60 * 60 * 1000;
										preferences.edit().putLong("app_install_time", installTime).commit();
										dialog.cancel();
									}
								})
								.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
									// Rate Now also stores app_rated, then opens the store page
									// through a market: URI built from this app's package name.
									public void onClick(final DialogInterface dialog, final int which) {
										preferences.edit().putBoolean("app_rated", true).commit();
										Intent goToMarket = new Intent(Intent.ACTION_VIEW)
												.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
										startActivity(goToMarket);
									}
								});

						AlertDialog alert = builder.create();
						alert.show();
					}
				} catch (Exception e){
					// Any exception thrown while setting up, including in initUI or init, is
					// passed to Utils.sendExceptionToDeveloper, and the remaining steps are
					// skipped.
					Utils.sendExceptionToDeveloper(ListViewActivity.this, e);
				}
			}
		});

        // The listener only toggles isAnimationRunning, which gates the tweet handler.
        anim_2 = AnimationUtils.loadAnimation(getBaseContext(), com.talreria.core.R.anim.lefttoright);
        anim_2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimationRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimationRunning = false;
            }
        });

        // For each tweet list received, the handler walks the visible rows. A row tagged "Animate"
        // counts as a tweet row only when the row above it is a group header whose title contains
        // "twitter", ignoring case. The code then fills in the username and message of the tweet
        // at tweetNumber, replays the slide animation and moves tweetNumber on.
        mHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                if(!isAnimationRunning) {
                    ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);

                    if (expListView == null)
                        return;

                    // getChildCount covers only the rows currently on screen, so tweet rows
                    // scrolled out of view are not updated.
                    for (int x = 0; x < expListView.getChildCount(); x++) {
                        boolean isTwitterCategory;
                        try {
                            // Rows with no tag throw on toString and are skipped.
                            isTwitterCategory = expListView.getChildAt(x).getTag().toString().equals("Animate");
                        } catch (Exception e) {
                            continue;
                        }

                        try {
                            if (isTwitterCategory) {
                                // The title is found by a fixed path through the header layout:
                                // child 1, a RelativeLayout, then its child 2, a TextView. When
                                // the tweet row is the first visible row, getChildAt(x - 1) is
                                // null and the catch below skips it.
                                String twitterTitle = (String) ((TextView)
                                        ((RelativeLayout)((LinearLayout) expListView.getChildAt(x - 1)).getChildAt(1)).getChildAt(2)).getText();

                                if (twitterTitle == null || !twitterTitle.toLowerCase().contains("twitter")) {
                                    continue;
                                }

                                // msg.obj is null when no TwitterFeed content was found; get then
                                // throws and the row is skipped.
                                ArrayList<Tweet> ctList = (ArrayList<Tweet>) msg.obj;

                                TextView tweetTitle = (TextView) ((RelativeLayout) ((LinearLayout) ((LinearLayout)
                                        ((LinearLayout) expListView.getChildAt(x)).getChildAt(0)).getChildAt(1)).getChildAt(0)).getChildAt(0);
                                // The username is cut at its first ampersand, so "news&more" shows
                                // as "news".
                                if (ctList.get(tweetNumber).username.contains("&")) {
                                    tweetTitle.setText(ctList.get(tweetNumber).username.substring(0, ctList.get(tweetNumber).username.indexOf("&")));
                                } else {
                                    tweetTitle.setText(ctList.get(tweetNumber).username);
                                }

                                TextView tweetText = (TextView) ((LinearLayout) ((LinearLayout)
                                        ((LinearLayout) expListView.getChildAt(x)).getChildAt(0)).getChildAt(1)).getChildAt(1);
                                tweetText.setText(ctList.get(tweetNumber).message);
                                tweetText.setMaxLines(2);

                                expListView.getChildAt(x).clearAnimation();
                                expListView.getChildAt(x).startAnimation(anim_2);
                                expListView.getChildAt(x).setId(0x64);

                                // Each updated row advances the index. For a list of three tweets
                                // the rows show 0, 1, 2, 0 and so on.
                                tweetNumber++;
                                if(tweetNumber >= ctList.size()){
                                    tweetNumber = 0;
                                }
                            }

                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            }
        };

		// start the local notifications service unless it is already running
		if (!isServiceRunning(LocalNotificationsService.class.getName())) {
			Intent LocalNotificationsService = new Intent(this, LocalNotificationsService.class);
			getApplication().startService(LocalNotificationsService);
		}
		
    }

    /**
     * Each resume activates app-event logging when an app ID is configured, reloads the current
     * category, and restarts the tweet ticker.
     */
    @Override
    public void onResume() {
        super.onResume();

		if (ApplicationConfiguration.facebookAppId != null) {
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
		}

		// A push extra switches to another category. startLoading is called here, and the reload
		// below then fetches the new key because categoryKey is now non-null.
		String catKey = getIntent().getStringExtra(CATEGORY_PARAM_FROM_PUSH);
		if (catKey != null && !catKey.equals("")) {
			categoryKey = catKey;
			startLoading();
			getIntent().getExtras().remove(CATEGORY_PARAM_FROM_PUSH);
		}

        // Skipped while no category has loaded yet and no push key was given; in that case init
        // performs the first load.
        if (categoryKey != null) {
        getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {

            @Override
            public void onResult(final ApplicationConfiguration applicationConfiguration) {
                try {
					// When Utils.getAndroidVersion() is below 8.0 and the grid adapter is in use,
					// the grid adapter is rebuilt around the list it already holds, with no new
					// fetch.
					if (8.0 > Utils.getAndroidVersion() && mCategoriesContentListAdapter instanceof CategoriesContentListGridAdapter){
						// The content list is taken before clean() so it can be handed to the new
						// adapter.
						final CategoryContentList resource = mCategoriesContentListAdapter.getCategoryContentList();
						mCategoriesContentListAdapter.clean();
						final CategoryConfiguration cc = getBaseAppActivityHelper().getCurrentCategoryConfiguration();
						final ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);
						mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(ListViewActivity.this, ListViewActivity.this, applicationConfiguration, cc);
						mCategoriesContentListAdapter.resume(expListView);
						expListView.setAdapter(mCategoriesContentListAdapter);
						Utils.disableThreadPolicy();
						runOnUiThread(new Runnable() {

							public void run() {
								mCategoriesContentListAdapter.setCategoryContentList(resource);
								CategoryConfiguration cc = getBaseAppActivityHelper().getCurrentCategoryConfiguration();
								// All groups are expanded unless the category asks to display
								// collapsed. A list with a single group is always expanded.
								if (cc == null || !cc.isDisplayCollapse() || mCategoriesContentListAdapter.getGroupCount() == 1) {
									ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);
									for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++) {
										expListView.expandGroup(i);
									}
								}
							}
						});
                    } else {
						// In every other case the category list is fetched again. The callback
						// does nothing once the adapter is gone or when the result is null.
						BaseAppHelper.getResourceManager().getCategoryContentList(applicationConfiguration, getSessionId(false), categoryKey, false, null,
								new XmlResourceLoadedCallback<CategoryContentList>() {

									@Override
									public void xmlResourceLoaded(final CategoryContentList resource) {
										if (mCategoriesContentListAdapter == null || resource == null) {
											return;
										}
										Utils.disableThreadPolicy();
										runOnUiThread(new Runnable() {

											public void run() {
												try {
													mCategoriesContentListAdapter.setCategoryContentList(resource);

													CategoryConfiguration cc = getBaseAppActivityHelper().getCurrentCategoryConfiguration();
                                                    if (cc == null || !cc.isDisplayCollapse() ||
                                                            mCategoriesContentListAdapter.getGroupCount() == 1) {
                                                        ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);
                                                        for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++) {
                                                            expListView.expandGroup(i);
                                                        }
                                                    }

                                                    // With only one group, a group click listener that
                                                    // returns true consumes the click, so that group
                                                    // cannot be collapsed by tapping it.
                                                    if (mCategoriesContentListAdapter.getGroupCount() == 1) {
                                                        ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);
                                                        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                                            @Override
                                                            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                                                return true;
                                                            }
                                                        });
                                                    }
												} catch (Exception e) {
													// just die nicely
												}
											}
										});
									}
								});
					}

					// Only the exact style string "DFM-Drawer-A" passes true to
					// updateNotificationCountsInTab.
					if (applicationConfiguration.getSectionTabBarStyle().equals("DFM-Drawer-A")) {
                        getBaseAppActivityHelper().updateNotificationCountsInTab(applicationConfiguration, true);
                    }else{
                        getBaseAppActivityHelper().updateNotificationCountsInTab(applicationConfiguration, false);
                    }

                    // finishLoading is called once the request is issued. In the refetch branch
                    // that is before the list arrives, because the fetch is asynchronous.
                    finishLoading();

                } catch (Exception e) {
                    Log.e(TAG, "reload error", e);
                }
            }
        });
        }

		// Skipped while the configuration callback from onCreate has not yet built the adapter.
		// Otherwise the adapter is resumed on the list and a new ticker thread is started.
		if (mCategoriesContentListAdapter != null){
			ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);
			mCategoriesContentListAdapter.resume(expListView);

			startTwitterThread();
		}
    }

	/**
	 * Each pause adds one to content_visited, which the rating prompt compares with its content
	 * trigger.
	 */
	@Override
	protected void onPause() {
		SharedPreferences preferences = mContext.getSharedPreferences("macroview", 0);
		int contentVisited = preferences.getInt("content_visited", 0);
		if (contentVisited == 0) {
			preferences.edit().putInt("content_visited", 1).commit();
		} else {
			contentVisited++;
			preferences.edit().putInt("content_visited", contentVisited).commit();
		}
		super.onPause();
		// The field is cleared before interrupt so the loop condition fails whatever the thread is
		// doing. An interrupt during sleep lands in the outer catch, the outer while then
		// re-checks the field, and the thread ends.
		Thread t = twitterThread;
		twitterThread = null;
		if (t != null) {
			t.interrupt();
		}
		// clean() here pairs with the resume(expListView) call in onResume.
		if (mCategoriesContentListAdapter != null){
			mCategoriesContentListAdapter.clean();
		}
	}

	/**
	 * Clearing the adapter makes the pending asynchronous callbacks that test it for null return
	 * without touching the views.
	 */
	@Override
	public void onDestroy() {
		if (mCategoriesContentListAdapter != null){
			mCategoriesContentListAdapter = null;
		}

		// Drawables are unbound from the root layout after super.onDestroy(), and then a garbage
		// collection is requested with System.gc().
		super.onDestroy();
		unbindDrawables(findViewById(R.id.relLayout1));
		System.gc();
    }

    /**
     * Builds the shared parts first, then the tabs, then the container background with the
     * configured opacity, and finally the list styling. The scroll listener is created here so
     * that init can pass it on.
     */
    @Override
    public void initUI(final ApplicationConfiguration applicationConfiguration) throws Exception {
		listener = new SpeedScrollListener();

        initBaseUI(applicationConfiguration);

		initTabsUI(applicationConfiguration);

		LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categoriesContainer);
		Double opacity = applicationConfiguration.getBackgroundOpacity();
		int categoriesBgColor = Utils.getColorValue(applicationConfiguration.getBackgroundColor(), opacity.doubleValue());
		categoriesContainer.setBackgroundColor(categoriesBgColor);

		initCategoriesListUI(applicationConfiguration);
    }

    /**
     * A search intent gets a plain adapter in search mode with no category configuration, and the
     * category container is hidden. Any other intent selects a tab and category and builds the
     * matching adapter. Both cases end by refreshing the function buttons.
     */
    private void init(final ApplicationConfiguration ac) throws Exception {
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            // handles a search query
            String search = getIntent().getStringExtra(SearchManager.QUERY);
            ((LinearLayout) findViewById(R.id.categoriesContainer)).setVisibility(View.GONE);
            ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);

			expListView.setOnScrollListener(listener);
            mCategoriesContentListAdapter = new CategoriesContentListAdapter(ListViewActivity.this, ac, null, listener);
            mCategoriesContentListAdapter.setSearch(true);
            mCategoriesContentListAdapter.resume(expListView);
            expListView.setAdapter(mCategoriesContentListAdapter);
            initSearchContent(ac, search);

        } else {
            // With TAB_PARAM, the tab whose key matches it exactly is used. If no tab matches,
            // tabConfiguration stays null, initCategories throws, and the onCreate callback's
            // catch reports the exception.
            TabConfiguration tabConfiguration = null;
            String tab = getIntent().getStringExtra(TAB_PARAM);
            if (tab != null) {
                for (TabConfiguration TabConfiguration : ac.getTabs()) {
                    if (TabConfiguration.getKey().equals(tab)) {
                        tabConfiguration = TabConfiguration;
                        break;
                    }
                }
            } else {
                // Without a tab, the key is taken from the first non-null of the category, grid
                // and horizontal extras.
                String category = getIntent().getStringExtra(CATEGORY_PARAM);
                String grid = getIntent().getStringExtra(GRID_PARAM);
                String horizontalList = getIntent().getStringExtra(HORIZONTAL_LIST_PARAM);
                if (category == null) {
                    if (grid != null) {
                        category = grid;
                    } else {
                        category = horizontalList;
                    }
                }
                // Defaults to the first tab, which is also used when no extra names a category or
                // no tab holds the key.
                tabConfiguration = ac.getTabs().get(0);
                if (category != null) {
					// Text from the first hyphen on is dropped only when the hyphen is not the
					// first character. "news-2" becomes "news", while "-news" is kept as it is.
					int mInd = category.indexOf("-");
					if (mInd > 0){
						category = category.substring(0, mInd);
					}
                    // pick the first tab that contains the category
                    tabs:
                    for (TabConfiguration tc : ac.getTabs()) {
                        // Stops at the first tab, in configuration order, whose categories contain
                        // the key.
                        for (CategoryConfiguration cc : tc.getCategories()) {
                            if (category.equals(cc.getKey())) {
                                tabConfiguration = tc;
                                break tabs;
                            }
                        }
                    }
                }
            }
            // initCategories runs before setCurrentTab, and setCurrentTab is skipped if
            // initCategories throws.
            initCategories(ac, tabConfiguration);
            getBaseAppActivityHelper().setCurrentTab(ac, tabConfiguration);
        }
        updateNetworkMode(ac);
    }

    private void updateNetworkMode(final ApplicationConfiguration ac) {
        getBaseAppActivityHelper().updateFunctionButtons(ac);
    }

    /**
     * Picks the adapter mode from the intent extras, or from the tab's first category when no
     * extra is given, builds the adapter and starts loading the content.
     */
    private void initCategories(final ApplicationConfiguration ac, final TabConfiguration TabConfiguration) throws Exception {
        String category = getIntent().getStringExtra(CATEGORY_PARAM);
        String grid = getIntent().getStringExtra(GRID_PARAM);
        String horizontalList = getIntent().getStringExtra(HORIZONTAL_LIST_PARAM);

        // The type of the first category decides the mode. "ListGrid" or "List:Grid" gives the
        // grid, "ListMetro" or "List:Metro" gives the horizontal list, and any other type gives
        // the plain list. The return after finish() stops any adapter from being built.
        if (category == null && grid == null && horizontalList == null) {
            CategoryConfiguration cc = TabConfiguration.getCategories().get(0);
            if ("ListGrid".equals(cc.getType()) || "List:Grid".equals(cc.getType())) {
                grid = cc.getKey();
            } else if ("ListMultiView".equals(cc.getType())) {
				Log.i(TAG, "getShowMultiViewIntent two");
				// The multi-view screen gets the first category's key; this activity then closes.
				Intent intent = getShowMultiViewIntent("", cc.getKey());
				startActivity(intent);
				finish();
				return;
            } else if ("ListMetro".equals(cc.getType()) || "List:Metro".equals(cc.getType())) {
                horizontalList = cc.getKey();
            } else {
                category = cc.getKey();
            }
        }

        // The first non-null key, in the order category, grid, horizontal, goes to
        // initCategoryButtons. That call comes before getCurrentCategoryConfiguration() below,
        // whose result is given to the adapter.
        if (category != null) {
            initCategoryButtons(TabConfiguration, category);
        } else if (grid != null) {
            initCategoryButtons(TabConfiguration, grid);
        } else if (horizontalList != null) {
            initCategoryButtons(TabConfiguration, horizontalList);
        }

        final CategoryConfiguration cc = getBaseAppActivityHelper().getCurrentCategoryConfiguration();
        ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);

		expListView.setOnScrollListener(listener);

        // The same precedence chooses the adapter. Grid and horizontal layouts also set a divider
        // height of 0.
        if (category != null) {
            mCategoriesContentListAdapter = new CategoriesContentListAdapter(ListViewActivity.this, ac, cc, listener);
            mCategoriesContentListAdapter.resume(expListView);
        } else if (grid != null) {
            mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(this, this, ac, cc);
            mCategoriesContentListAdapter.resume(expListView);
            expListView.setDividerHeight(0);
        } else if (horizontalList != null) {
            mCategoriesContentListAdapter = new CategoriesContentHorizontalListAdapter(this, this, ac, cc);
            mCategoriesContentListAdapter.resume(expListView);
            expListView.setDividerHeight(0);
        }

        expListView.setAdapter(mCategoriesContentListAdapter);

        // The grid or horizontal key is folded into category so that a single key reaches
        // initCategoryContent.
        if (category == null) {
            if (grid != null) {
                category = grid;
            } else {
                category = horizontalList;
            }
        }

        initCategoryContent(ac, category);
    }

    /**
     * Only categoryType is put in the intent, as CATEGORY_PARAM; tabKey is not used.
     * FLAG_ACTIVITY_NEW_TASK is set on the intent.
     */
    public Intent getShowMultiViewIntent(String tabKey, String categoryType) {
        Intent startIntent;
        startIntent = new Intent(this, HTMLViewActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtra(CATEGORY_PARAM, categoryType);
        return startIntent;
    }

    /**
     * Shows the loading state, fetches the category list, and on the UI thread fills the adapter,
     * expands the groups, selects the tab of a notification group, records the key, sets the
     * background, and optionally opens content.
     */
    private void initCategoryContent(final ApplicationConfiguration ac, String category) throws Exception {
        startLoading();

		// A non-empty push key takes the place of the key passed in.
		String catKey = getIntent().getStringExtra(CATEGORY_PARAM_FROM_PUSH);
		if (catKey != null && !catKey.equals("")) {
			// replace category key
			category = catKey;
			getIntent().getExtras().remove(CATEGORY_PARAM_FROM_PUSH);
		}

        // A final copy of the key for the callbacks, because category may have been reassigned
        // just above.
        final String catgKey = category;
        BaseAppHelper.getResourceManager().getCategoryContentList(ac, getSessionId(false), category, false, null,
                new XmlResourceLoadedCallback<CategoryContentList>() {
                    @Override
                    public void xmlResourceLoaded(final CategoryContentList resource) {
                        Utils.disableThreadPolicy();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Returns when the adapter was cleared by onDestroy. finishLoading
                                // and the key update are then skipped as well.
                                if (mCategoriesContentListAdapter == null){
                                    return;
                                }

                                mCategoriesContentListAdapter.setCategoryContentList(resource);
                                final CategoryConfiguration cc = getBaseAppActivityHelper().getCurrentCategoryConfiguration();
                                // Same rule as in onResume: expand all groups unless the category
                                // asks for a collapsed display, and always expand a single group.
                                if (cc == null || !cc.isDisplayCollapse() || mCategoriesContentListAdapter.getGroupCount() == 1){
                                    ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);
                                    for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++) {
                                        expListView.expandGroup(i);
                                    }
                                }
                                if (mCategoriesContentListAdapter.getGroupCount() == 1) {
									ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);
									expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
										@Override
										public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
											return true;
										}
									});
								}

                                // stop at the first tab holding this category as a notification group
                                tabs:
                                for (TabConfiguration tc : ac.getTabs()) {
                                    for (CategoryConfiguration cat : tc.getCategories()) {
                                        // The titles are recorded for every matching category. The
                                        // test uses the current category configuration cc, not
                                        // cat, for the titles and for the notification-group
                                        // check.
                                        if (cat.getKey().equals(catgKey) && cc != null) {
                                            tabName = tc.getTitle();
                                            groupName = cc.getTitle();
                                        }
                                        // When that check passes, the tabs are rebuilt and tc is
                                        // made the current tab, and the label break ends both
                                        // loops. A failure in doing this is only logged.
                                        if (cat.getKey().equals(catgKey) && cc != null && cc.isNotificationGroup()) {

                                            try {
                                                initTabsUI(ac);
												getBaseAppActivityHelper().setCurrentTab(ac, tc);
                                            } catch (Exception e) {
                                                Log.e(TAG, "initCategoryContent - update tabs" , e);
                                            }

                                            break tabs;
                                        }
                                    }
                                }
                                finishLoading();

                                // Set only now, after a load has finished, which is what lets
                                // onResume reload this category later.
                                categoryKey = catgKey;
                                getBaseAppActivityHelper().setCurrentCategoryKey(categoryKey);
                                ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);
                                initListBackground(resource, expListView);

								// Both flags default to false, so a plain launch opens no content
								// by itself.
								boolean isContent = getIntent().getBooleanExtra(PARAM_IS_CONTENT, false);
								boolean isMapList = getIntent().getBooleanExtra(PARAM_IS_MAPLIST, false);
								if (isContent) {
									showContent(catgKey, isMapList);
								}
                            }
                        });
                    }
                });
    }

    /**
     * The empty text is cleared first so the no-results message does not show while the search is
     * running. It is set again afterwards and shows only if the list stays empty, since it is the
     * list's empty view.
     */
    private void initSearchContent(final ApplicationConfiguration ac, final String request) throws Exception {
        final TextView tv = (TextView) findViewById(R.id.empty);
        tv.setText("");
        startLoading();
        BaseAppHelper.getResourceManager().search(getSessionId(false), request,
                new XmlResourceLoadedCallback<CategoryContentList>() {
                    @Override
                    public void xmlResourceLoaded(final CategoryContentList resource) {
                        Utils.disableThreadPolicy();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null result leaves the list untouched and only refreshes the
                                // function buttons. The no-results text is set and finishLoading
                                // is called in both cases.
                                if (resource != null) {
                                    ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);
                                    if (mCategoriesContentListAdapter != null) {
                                        mCategoriesContentListAdapter.setCategoryContentList(resource);
                                        for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++) {
                                            expListView.expandGroup(i);
                                        }
                                    }
                                    initListBackground(resource, expListView);
                                } else {
                                    updateNetworkMode(ac);
                                }
                                try {
                                    ((TextView) findViewById(R.id.empty)).setText(R.string.no_results);
                                } catch (Exception e) {
                                    // just die nicely
                                }
                                finishLoading();
                            }
                        });
                    }
                });
    }

    /**
     * Styles the list and its empty view from the table settings in the configuration, and
     * registers this activity as the child click listener.
     */
    private void initCategoriesListUI(final ApplicationConfiguration ac) {
        ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categoriesListView);
        expListView.setGroupIndicator(null);

        int bgColor = Utils.getColorValue(ac.getTableCellColor());
        // A cache colour hint of 0 is transparent, so the list does not paint a solid colour over
        // its background while it scrolls.
        expListView.setCacheColorHint(0);

        View rl = findViewById(R.id.dataContainer);
        rl.setBackgroundColor(bgColor);

        TextView emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));

        Typeface tf = Utils.getTypeface(this, ac.getTableCellPrimaryFontName());
        if (tf != null) {
            emptyView.setTypeface(tf);
        }

        // A font size of 0 means none is configured, and the empty view keeps its default size.
        if (ac.getTableCellPrimaryFontPoints() != 0){
            emptyView.setTextSize((float)ac.getTableCellPrimaryFontPoints());
        }

        expListView.setEmptyView(emptyView);

        // For a search intent, the empty view keeps its text.
        if (!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            emptyView.setText("");
        }
        // The list selector is painted in selector_color.
        expListView.setSelector(new PaintDrawable(getResources().getColor(R.color.selector_color)));

        expListView.setOnChildClickListener(this);
    }

	/**
	 * In a notification list, the first tap on an unread header marks it as viewed, saves the list
	 * under categoryKey and updates the widgets. The data type then chooses the action. Only
	 * Phone, Email, GeoPosition, GeoList, QR and SMS leave isNeedNotify true, which starts a
	 * background fetch of the item whose result is ignored.
	 */
	public void contentHeaderClick(final ContentHeader cch) {
		if (!cch.isViewed() && mCategoriesContentListAdapter != null) {
			if (mCategoriesContentListAdapter.getCategoryContentList().isNotification()) {
				cch.setViewed(true);
				BaseAppHelper.getResourceManager().saveCategoryContentList(categoryKey,
						mCategoriesContentListAdapter.getCategoryContentList());
				NotificationService.updateWidgets(getApplicationContext());
			}
		}
		boolean isNeedNotify = true;
		// The branches are tested in order and the first match wins. The TwitterFeed branch tests
		// getContentType rather than getContentDataType.
		if ("List".equals(cch.getContentDataType())) {
			showList(getIntent().getStringExtra(TAB_PARAM), cch.getCid());
			isNeedNotify = false;
		} else if ("ListMetro".equals(cch.getContentDataType()) || "List:Metro".equals(cch.getContentDataType())) {
			showHorizontalList(getIntent().getStringExtra(TAB_PARAM), cch.getCid());
			isNeedNotify = false;
		} else if ("GroupList".equals(cch.getContentDataType())) {
			try {
				// For a group list, the item's content detail holds a category key, and the screen
				// for that key's type is opened.
				BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), cch.getCid(), new XmlResourceLoadedCallback<ContentItem>() {
					private String oldKey = null;

					@Override
					public void xmlResourceLoaded(final ContentItem resource) {
						// The first call records the key. A later call carrying the same key
						// returns early, so the same screen is not opened twice.
						String key = resource.getContentDetail();
						if (oldKey == null) {
							oldKey = key;
						} else if (oldKey.equals(key)) {
							return;
						}
						// If no tab holds the key, categoryType stays null, the intent's tab key
						// is kept, and showList is used.
						String tabKey = getIntent().getStringExtra(TAB_PARAM);
						String categoryType = null;

						// take the first tab that contains the category
						tabs:
						for (TabConfiguration tc : getApplicationConfiguration().getTabs()) {
							for (CategoryConfiguration cc : tc.getCategories()) {
								if (key.equals(cc.getKey())) {
									categoryType = cc.getType();
									tabKey = tc.getKey();
									break tabs;
								}
							}
						}
						if ("ListGrid".equals(categoryType) || "List:Grid".equals(categoryType)) {
							showGrid(tabKey, key);
						} else if ("ListMetro".equals(categoryType) || "List:Metro".equals(categoryType)) {
							showHorizontalList(tabKey, key);
						} else {
							showList(tabKey, key);
						}
					}

				});
			} catch (Exception e) {
				Log.e(TAG, "init data", e);
			}
			isNeedNotify = false;
		} else if ("HTML".equals(cch.getContentDataType()) || "SSIDRequired".equals(cch.getContentDataType())
				|| "HTMLPushTags".equals(cch.getContentDataType())) {
			// Content holding HTML opens showEntry with false. The HTMLActiveLocation type below
			// passes true instead.
			showEntry(false, cch.getCid());
			isNeedNotify = false;
		} else if ("HTMLActiveLocation".equals(cch.getContentDataType())) {
			showEntry(true, cch.getCid());
			isNeedNotify = false;
		} else if ("Phone".equals(cch.getContentDataType())) {
			// The title counts as a number when every character left after removing parentheses,
			// spaces and hyphens passes PhoneNumberUtils.isDialable. An empty title also passes,
			// because the loop never runs.
			boolean useTitle = true;
			for (char c : (cch.getTitle().replaceAll("[() -]", "")).toCharArray()) {
				if (!PhoneNumberUtils.isDialable(c)) {
					useTitle = false;
					break;
				}
			}
			// The external reference is preferred when it is non-empty and dialable after removing
			// "tel:". For example, "tel:(01) 23-45" is checked as "012345" and then passed to
			// callByPhone unchanged. Otherwise the title is dialled, or the summary when the title
			// is not dialable.
			boolean useExtRef = true;
			if (cch.getExternalReference() != null) {
				if (!cch.getExternalReference().equals("")) {
					String num = cch.getExternalReference().replaceAll("[() -]", "").replaceAll("tel:", "");
					for (char c : num.toCharArray()) {
						if (!PhoneNumberUtils.isDialable(c)) {
							useExtRef = false;
							break;
						}
					}
				} else {
					useExtRef = false;
				}
			} else {
				useExtRef = false;
			}
			if (useExtRef) {
				callByPhone(cch.getExternalReference());
			} else {
				callByPhone(useTitle ? cch.getTitle() : cch.getSummary());
			}
		} else if ("Email".equals(cch.getContentDataType())) {
			// The item is fetched on a new thread. Its content detail is then passed to
			// Utils.sendEmail as HTML, together with the header's summary and title.
			new Thread() {
				public void run() {
					try {
						BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), cch.getCid(), new XmlResourceLoadedCallback<ContentItem>() {

							@Override
							public void xmlResourceLoaded(final ContentItem resource) {
								Utils.sendEmail(ListViewActivity.this, cch.getSummary(), cch.getTitle(), resource.getContentDetail(),
										Utils.EMAIL_CONTENT_TYPE_HTML);
							}

						});
					} catch (Exception e) {
						Log.e(TAG, "init data", e);
					}
				}
			}.start();
		} else if ("GeoPosition".equals(cch.getContentDataType())) {
			showOnTheMap(getIntent().getStringExtra(TAB_PARAM), cch.getCid());
		} else if ("GeoList".equals(cch.getContentDataType())) {
			showListOnTheMap(getIntent().getStringExtra(TAB_PARAM), cch.getCid());
		} else if ("QR".equals(cch.getContentDataType())) {
			scanQRCode(cch);
		} else if ("SMS".equals(cch.getContentDataType())) {
			sendSMS(cch.getTitle(), cch.getSummary());
		} else if ("Document".equals(cch.getContentDataType())) {
			download(cch.getCid(), null);
			isNeedNotify = false;
		} else if ("Audio".equals(cch.getContentDataType())) {
			download(cch.getCid(), "audio");
			isNeedNotify = false;
		} else if ("Video".equals(cch.getContentDataType())) {
			download(cch.getCid(), "video");
			isNeedNotify = false;
		} else if ("StaticDisplay".equals(cch.getContentDataType())) {
			isNeedNotify = false;
		} else if ("Static".equals(cch.getContentDataType())) {
			isNeedNotify = false;
		} else if ("TwitterFeed".equals(cch.getContentType())) {
			// TwitterFeed rows do nothing when tapped.
			isNeedNotify = false;
		} else if ("VirtualPostcards".equals(cch.getContentDataType())) {
			showPostcard(cch.getCid());
			isNeedNotify = false;
		} else if ("GameTotalBlast".equals(cch.getContentDataType())) {
			// open game
			openUnityGame();
			isNeedNotify = false;
		} else if ("GameEmeraldFalls".equals(cch.getContentDataType())) {
			// open game
			openUnityGame();
			isNeedNotify = false;
		} else if ("GameWildHuskies".equals(cch.getContentDataType())) {
			// open game
			openUnityGame();
			isNeedNotify = false;
		} else if ("GameRoulette".equals(cch.getContentDataType()) || "GameIAPRoulette".equals(cch.getContentDataType())) {
			// open game
			openRoulette();
			isNeedNotify = false;
		} else if ("GameVideoPoker".equals(cch.getContentDataType()) || "GameIAPVideoPoker".equals(cch.getContentDataType())) {
			// open game
			openVideoPoker();
			isNeedNotify = false;
		} else if ("GameBlackJack".equals(cch.getContentDataType()) || "GameIAPBlackJack".equals(cch.getContentDataType())) {
			// open game
			openBlackJack();
			isNeedNotify = false;
		} else if ("GameAllThatJazz".equals(cch.getContentDataType())) {
			// open game
			openUnityGame();
			isNeedNotify = false;
		} else if ("Zappar".equals(cch.getContentDataType())) {
			isNeedNotify = false;
			startZappar(cch);
		} else if ("HTML5Game".equals(cch.getContentDataType())) {
			showMobileWagering(cch.getExternalReference());
			isNeedNotify = false;
		} else if ("SSIDRequired".equals(cch.getContentDataType()) || "MobileWageringFreePlay".equals(cch.getContentDataType())) {
			showWagering(cch.getExternalReference());
			isNeedNotify = false;
		} else if ("Redirect".equals(cch.getContentDataType())) {
			showEntry(cch.getExternalReference(), true);
			isNeedNotify = false;
		} else { // Other
			showEntry(false, cch.getCid());
			isNeedNotify = false;
		}
		// Only the six types listed above reach this point. They start a background fetch of the
		// item and ignore its result.
		if (isNeedNotify){
			new Thread() {
				public void run() {
					try {
						BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), cch.getCid(), new XmlResourceLoadedCallback<ContentItem>() {

							@Override
							public void xmlResourceLoaded(final ContentItem resource) {
							}

						});
					} catch (Exception e) {
						Log.e(TAG, "init data", e);
					}
				}
			}.start();
		}
	}

	@Override
	public void onContentHeaderClick(final ContentHeader cch) {
		contentHeaderClick(cch);
	}

	@Override
	public void onHorizontalContentHeaderClick(final ContentHeader cch) {
		contentHeaderClick(cch);
	}

    /**
     * The first argument is used as the number when it is a well-formed SMS address. Otherwise the
     * second argument is used as the number with no message. If neither is well formed, nothing is
     * sent.
     */
    public void sendSMS(final String phoneNumber, final String message) {
        if (PhoneNumberUtils.isWellFormedSmsAddress(phoneNumber)) {
            Utils.sendSMS(this, phoneNumber, message);
        } else if (PhoneNumberUtils.isWellFormedSmsAddress(message)) {
            Utils.sendSMS(this, message, null);
        }
    }

    /**
     * Starts CaptureActivity with startActivity, so no scan result comes back to this screen.
     */
    private void scanQRCode(final ContentHeader cch) {

        Intent intent = new Intent(this, CaptureActivity.class);
        startActivity(intent);
    }

	/**
	 * Fetches the item, whose content detail is the file URL. A downloaded copy is opened unless a
	 * newer version exists, in which case the copy is removed and the file downloaded again.
	 * contentType is null for documents and "audio" or "video" for media, and it also picks the
	 * toast text.
	 */
	private void download(final String cid, final String contentType) {
		try {
			BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), cid, new XmlResourceLoadedCallback<ContentItem>() {

				@Override
				public void xmlResourceLoaded(final ContentItem document) {
					if (document != null) {
						Utils.disableThreadPolicy();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								final String url = document.getContentDetail();
								final DownloadManager dm = DownloadManager.getInstance(ListViewActivity.this);
								// A null df means the file has not been downloaded, and after
								// removal it means a fresh download is needed.
								DownloadedFile df = dm.getDownloadedFile(url);
								if (df != null) {
									if (dm.isUpdatedVersionExists(df)){
										dm.removeFile(df);
										df = null;
									}
								}
								if (df != null) {
									Utils.viewDownloadedFile(ListViewActivity.this, df);
								} else {
									Toast.makeText(ListViewActivity.this, contentType == null ? R.string.fileWillOpenAutomatically : R.string.willPlayAutomatically, Toast.LENGTH_LONG).show();
									dm.downloadAndSave(url, cid, contentType);
									// The adapter is told to refresh after the download starts.
									mCategoriesContentListAdapter.notifyDataSetChanged();
								}
							}
						});
					} else {
						Log.e(TAG, "Unable to load content item: " + cid);
					}
				}

			});
		} catch (Exception e) {
			Log.e(TAG, "init data", e);
		}
	}

	/**
	 * ACTION_CALL places the call directly instead of opening the dialler. The replacement
	 * collapses a doubled prefix, so "tel:123" becomes "tel:tel:123" and then "tel:123" again.
	 */
	private void callByPhone(final String phone) {
		String fixedUrl = "tel:" + phone;
		fixedUrl = fixedUrl.replaceAll("tel:tel:", "tel:");
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(fixedUrl));
		startActivity(callIntent);
	}

	/**
	 * The list's current width and height are passed as the target size. They are 0 if the list
	 * has not been laid out yet.
	 */
	private void initListBackground(final CategoryContentList resource, final ExpandableListView categoriesListView) {
		if (resource == null || Utils.isEmpty(resource.getBackgroundImageSrc())) {
			return;
		}
		final View dc = categoriesListView;
		int size = dc.getWidth();
		int size1 = dc.getHeight();
		Utils.setDrawable(resource.getBackgroundImageSrc(), size, size1, new Utils.Action() {

			@Override
			public void fastAction(final Drawable d) {
				// The drawable is cast to BitmapDrawable.
				Bitmap srcBmp = ((BitmapDrawable) d).getBitmap();
				Bitmap dstBmp;
				try {
					// Keeps the top 400 pixels at full width. Bitmap.createBitmap throws when the
					// source is shorter than that, and the catch then uses the whole bitmap.
					dstBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), 400);
				} catch (Exception e) {
					dstBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight());
				}
				BitmapDrawable bd = new BitmapDrawable(dstBmp);
				categoriesListView.setBackgroundDrawable(bd);
			}

			// action is called off the UI thread, so it posts fastAction to run there.
			@Override
			public void action(final Drawable d) {
				Utils.disableThreadPolicy();
				runOnUiThread(new Runnable() {

					public void run() {
						fastAction(d);
					}

				});
			}

		});
	}

    /**
     * Adds up to four briefcase entries, each only when the configuration defines an item under
     * that name.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        ApplicationConfiguration ac = getApplicationConfiguration();
        addBriefcaseMenuItem(ac, menu, "Bookmarks", R.drawable.ic_menu_bookmarks, false);
        addBriefcaseMenuItem(ac, menu, "Notes", R.drawable.ic_menu_notes, false);
        addBriefcaseMenuItem(ac, menu, "Documents", R.drawable.ic_menu_documents, false);
        addBriefcaseMenuItem(ac, menu, "Passkeys", R.drawable.ic_menu_passkeys, false);
        return true;
    }

    /**
     * Add menu item to available in menu if initialized in configuration
     *
     * @param ac           application configuration
     * @param menu         root menu
     * @param itemName     key of menu item in configuration
     * @param resource     drawable resource to display as an icon
     * @param isPhotoItems true to open the image thumbnails screen instead of the tools screen
     */
    private void addBriefcaseMenuItem(final ApplicationConfiguration ac, final Menu menu, final String itemName, final int resource, final boolean isPhotoItems) {
        // A name with no briefcase item in the configuration adds nothing to the menu.
        BriefcaseItem briefcaseItem = ac.getBriefcaseItems().get(itemName);

        if (briefcaseItem != null) {
			MenuItem mi;
			// Any name containing "bookmark", ignoring case, gets the fixed title "Bookmarks"
			// instead of the configured one.
			if (itemName.toLowerCase().contains("bookmark")) {
				mi = menu.add("Bookmarks");
			} else {
            	mi = menu.add(briefcaseItem.getTitle());
			}

            mi.setIcon(resource);

            Intent showEntryIntent;
            if (isPhotoItems) {
                showEntryIntent = new Intent(this, ImageThumbnailsActivity.class);
            } else {
				showEntryIntent = new Intent(this, ToolsActivity.class);
            }
            // With an intent attached, selecting the item starts that screen, and
            // "toolsActionParam" tells it which briefcase item was chosen.
            showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            showEntryIntent.putExtra("toolsActionParam", itemName);
            mi.setIntent(showEntryIntent);
        }
    }

    /**
     * Opens a blocking HTTP connection, so it must run off the main thread unless the thread
     * policy has been disabled. It returns null on an IOException or when the stream cannot be
     * decoded.
     */
    public static Bitmap getBitmapFromURL(final String src) {
        Bitmap mBitmap = null;
        try {
            Log.e("src", src);
            URL url = new URL(src);
            HttpURLConnection mHttpURLConnection = (HttpURLConnection) url.openConnection();
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.connect();
            InputStream input = mHttpURLConnection.getInputStream();
            mBitmap = BitmapFactory.decodeStream(input);
            Log.e("Bitmap", "returned");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage());
        }
        return mBitmap;
    }

    /**
     * The adapter maps the group and child positions to a header. Returning true marks the click
     * as handled.
     */
    @Override
    public boolean onChildClick(final ExpandableListView parent, final View v, final int group, final int child, final long id) {
        ContentHeader ch = mCategoriesContentListAdapter.getChild(group, child);
        onContentHeaderClick(ch);
        return true;
    }

    /**
     * Each call starts a new endless thread that posts the first TwitterFeed's tweets to mHandler
     * every 5 seconds. onResume calls it each time the adapter exists; onPause stops the
     * running thread.
     */
    private void startTwitterThread() {
        // The identity check against the field is the only stop signal. A replacement thread or a
        // null field ends this loop at the next check.
        twitterThread = new Thread() {
            public void run() {
                while (twitterThread == this) {
                    try {
                        while (twitterThread == this) {
                            // An interrupt during the sleep throws InterruptedException to the
                            // outer catch, which logs it; the outer loop then re-checks the field.
                            sleep(5 * 1000); // milliseconds

                            try {
                                Message msg = new Message();
                                // The list is read again on every tick, so new content is picked
                                // up. If the adapter has been cleared, the NullPointerException is
                                // caught and the tick is skipped.
                                CategoryContentList resource = mCategoriesContentListAdapter.getCategoryContentList();

                                // pass the tweets of the first twitter feed to the handler
                                for (CategoryContent cc : resource.getCategoryContent()) {
                                    // Only the first TwitterFeed's tweets are sent. With no
                                    // TwitterFeed, msg.obj stays null and the message is still
                                    // sent.
                                    if (cc.getType().equals("TwitterFeed")) {
                                        msg.obj = cc.getTweets();
                                        break;
                                    }
                                }
                                // While BaseAppActivityHelper.haltTwitter is set, ticks still run
                                // but send nothing.
                                if (!BaseAppActivityHelper.haltTwitter) {
                                    mHandler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("bug", "Unable to start twitter thread ", e);
                    }
                }
            }
        };
        twitterThread.start();
    }

	/**
	 * A map list opens the map directly. Anything else fetches the item and sends its header
	 * through contentHeaderClick, exactly like a row tap.
	 */
	public void showContent(final String ccKey, boolean isMapList) {
		try {
			if (isMapList) {
				showListOnTheMap(getIntent().getStringExtra(TAB_PARAM), ccKey);
			} else {
				BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), ccKey, new XmlResourceLoadedCallback<ContentItem>() {
					@Override
					public void xmlResourceLoaded(final ContentItem resource) {
						try {
							// Any exception from the header dispatch, including a null resource,
							// is ignored.
							contentHeaderClick(resource.getContentHeader());
						} catch (Exception e){}
					}

				});
			}
		} catch (Exception e) {
			Log.e(TAG, "init data", e);
		}
	}
}
