/*
 * Provides an activity that hosts a category list, and a nested expandable-list fragment that does
 * nearly all the work. The fragment loads category content through the resource manager and picks
 * an adapter from the category's configured type. It builds the action-bar search and briefcase
 * menu, and routes each tapped content header by its data type to calls, e-mail, SMS, maps,
 * downloads, entry views or games. Static state (prevCategoryKey, downloadURL) and App flags
 * (isNestList, isTablet, isFragmentInitiated) are shared between instances and with other screens.
 * A retained fragment, created once per category tag, runs a worker thread whose waiting is driven
 * by its lifecycle callbacks.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ExpandableListFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SearchViewCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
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
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * The activity only sets its layout; initUI is overridden with an empty body, so all list
 * behaviour lives in the nested fragments.
 */
public class LoaderCursorSupport extends SherlockBaseAppActivity {
	private static final int SCAN_QR_CODE_REQUEST = 1;
	/**
	 * Extra key that callByPhone puts on every call intent with the value true.
	 */
	public static String FROM_PHONE_CALL = "fromPhoneCall";
	/**
	 * Static, so it is shared by all fragments; contentHeaderClick resets it to the empty string
	 * at the start of every tap.
	 */
	public static String downloadURL = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run before setContentView so the activity's base setup is in place
		// before the layout is inflated.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_retain_instance);
	}

	@Override
	public void initUI(ApplicationConfiguration ac) throws Exception {
		
	}

	/**
	 * Both header-click interfaces, and onChildClick, funnel into contentHeaderClick, so grid,
	 * horizontal and plain lists share one dispatch path.
	 */
	public static class CursorLoaderListFragment extends ExpandableListFragment
			implements  CategoriesContentListGridAdapter.ContentHeaderClickListener, CategoriesContentHorizontalListAdapter.HorizontalContentHeaderClick {

		// This is the Adapter being used to display the list's data.
		CategoriesContentListAdapter mCategoriesContentListAdapter;
		/**
		 * Taken from the fragment arguments, then possibly replaced by the orphan key or the push
		 * key in onActivityCreated, and again by each non-multi-view initContent call.
		 */
		String categoryKey;
		boolean isAnimationRunning = false;

		/**
		 * Cleared when anim_2 ends and cancelled by mHandler when a message with arg1 0 arrives.
		 */
		private Animation backgroundAnimation;
		/**
		 * Created in onActivityCreated, attached to the list, and also handed to each plain
		 * CategoriesContentListAdapter.
		 */
		SpeedScrollListener listener;

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// On a tablet the flag is set after the first pass and no items are added, so later
			// calls there do nothing. On a phone the flag is not set here, so items are added on
			// every call.
			if (!App.isFragmentInitiated) {
				ApplicationConfiguration ac = ((SherlockBaseAppActivity) getActivity())
						.getApplicationConfiguration();
				// Add the search item
				if (!App.isTablet) {
					// The item starts with an empty title; its look comes either from the search
					// icon or from the primary function image loaded below.
					final MenuItem searchItem = menu.add("");
					searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					// A substring test, so any primary function URL containing "Search" gets the
					// search view instead of the configured image.
					if (ac.getPrimaryFunctionUrl().contains("Search")) {
						searchItem.setIcon(R.drawable.ic_action_search2);
						// The support library returns null when the platform has no SearchView;
						// the item then keeps only its icon and gets no action view.
						SearchView sv = (SearchView) SearchViewCompat
								.newSearchView(getActivity());
						if (sv != null) {
							sv.setOnCloseListener(new SearchView.OnCloseListener() {
								@Override
								public boolean onClose() {
									// Closing the search returns to the saved category only while
									// a nested list is shown. A null saved key becomes "", and
									// returning true consumes the close.
									if (App.isNestList) {
										App.isNestList = false;
										String backCategoryKey = prevCategoryKey;
										if (prevCategoryKey == null) {
											backCategoryKey = "";
										}
										initContent(backCategoryKey, false);
										return true;
									} else {
										return false;
									}
								}
							});
							SearchViewCompat.setOnQueryTextListener(sv,
									new SearchViewCompat.OnQueryTextListenerCompat() {
										@Override
										public boolean onQueryTextChange(
												String newText) {
											// Returning false leaves text changes to the default
											// handling; only a submitted query starts a search.
											return false;
										}

										@Override
										public boolean onQueryTextSubmit(
												String query) {
											try {
												// The current key is saved before the search adapter
												// replaces the list, so that onClose can later
												// return to it.
												prevCategoryKey = categoryKey;
												initSearchContent(query,
														getActivity());
											} catch (Exception e) {
												e.printStackTrace();
											}
											// Returning true marks the submit as handled, even
											// when the search threw and only printed its stack
											// trace.
											return true;
										}
									});
							searchItem.setActionView(sv);
						}
					} else {
						// Add the primary function item icon
						Utils.setDrawable(
								ac.getPrimaryFunctionImageSrc(),
								Utils.fromDipToPixels(getActivity(), 90),
								Utils.fromDipToPixels(getActivity(), 90),
								new IconScaleAction(this, searchItem, ac));
					}
					// Also a substring test on the secondary function URL; anything else gets a
					// plain item showing the secondary image.
					if (ac.getSecondaryFunctionUrl().contains("Briefcase")) {
						// The submenu has an empty title. Each addBriefcaseMenuItem call below
						// adds an entry only if its key is present in the configured briefcase
						// map, so the menu can end up with fewer than six entries.
						final SubMenu briefcaseMenu = menu.addSubMenu("");
						addBriefcaseMenuItem(briefcaseMenu, "Bookmarks",
								R.drawable.ic_menu_bookmarks, false, false, 0);
						addBriefcaseMenuItem(briefcaseMenu, "Notes",
								R.drawable.ic_menu_notes, false, false, 0);
						addBriefcaseMenuItem(briefcaseMenu, "Documents",
								R.drawable.ic_menu_documents, false, false, 0);
						addBriefcaseMenuItem(briefcaseMenu, "Passkeys",
								R.drawable.ic_menu_passkeys, false, false, 0);
						// Photos passes showAsAction true, which in addBriefcaseMenuItem selects
						// ImageThumbnailsActivity instead of ToolsFragmentActivity. It reuses the
						// passkeys icon.
						addBriefcaseMenuItem(briefcaseMenu, "Photos",
								R.drawable.ic_menu_passkeys, true, false, 0);
						// Only NotificationCenter asks for a badge; its unread count is read once
						// when the menu is built, so it is not refreshed while the menu stays
						// built.
						addBriefcaseMenuItem(

						briefcaseMenu,
								"NotificationCenter",
								R.drawable.ic_menu_recent_history,
								false,
								true,
								NotificationManager.getInstance(getActivity())
										.getUnreadCount());

						// getItem returns the submenu's own entry in the action bar, which is what
						// gets the overflow icon and is always shown.
						MenuItem briefcaseMenuItem = briefcaseMenu.getItem();
						briefcaseMenuItem
								.setIcon(R.drawable.ic_action_overflow2_gray);
						briefcaseMenuItem
								.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					} else {
						// Add the secondary function item icon
						final MenuItem configItem = menu.add("");
						// Always shown; its icon is filled in asynchronously by AltIconScaleAction
						// once the secondary image has loaded at 90 dp.
						configItem
								.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						Utils.setDrawable(
								ac.getSecondaryFunctionImageSrc(),
								Utils.fromDipToPixels(getActivity(), 90),
								Utils.fromDipToPixels(getActivity(), 90),
								new AltIconScaleAction(this, configItem, ac));
					}
				}
				if (App.isTablet) {
					App.isFragmentInitiated = true;
				}
			}
		}
		
		/**
		 * Adds one briefcase entry whose intent opens the matching tool. "AppInfo" is handled
		 * without a map lookup. Any other key must exist in the briefcase map, or nothing is
		 * added. For example, "Bookmarks" lowercases to "bookmarks", which contains "bookmark", so
		 * its title is fixed to "Bookmarks"; other keys use the configured title.
		 */
		private void addBriefcaseMenuItem(SubMenu briefcaseMenu,
				String briefcaseKey, int iconId, boolean showAsAction,
				boolean showOrangeBadge, int badgeCount) {
			Map<String, BriefcaseItem> briefcaseItemsMap = ((SherlockBaseAppActivity) getActivity())
					.getApplicationConfiguration().getBriefcaseItems();
			MenuItem listItem = null;
			Intent intent = null;

			// AppInfo gets the fixed title "App Info" and carries no toolsActionParam extra.
			if ("AppInfo".equals(briefcaseKey)) {
				listItem = briefcaseMenu.add("App Info");
				listItem.setIcon(iconId);
				intent = new Intent(getActivity(), AppInfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			} else {
				BriefcaseItem briefcaseItem = briefcaseItemsMap
						.get(briefcaseKey);
				if (briefcaseItem != null) {
					if(briefcaseKey.toLowerCase().contains("bookmark")){
						listItem = briefcaseMenu.add("Bookmarks");
					}else{
						listItem = briefcaseMenu.add(briefcaseItem.getTitle());	
					}
					
					// When a badge is drawn, it is always painted on the recent-history drawable,
					// whatever iconId was passed; with a zero or negative count, iconId is used.
					if (showOrangeBadge && badgeCount > 0) {
						listItem.setIcon(Utils.drawBadge(getActivity(),
								R.drawable.ic_menu_recent_history, badgeCount));
					} else {
						listItem.setIcon(iconId);
					}

					if (showAsAction) {
						intent = new Intent(getActivity(),
								ImageThumbnailsActivity.class);
					} else {
						intent = new Intent(getActivity(),
								ToolsFragmentActivity.class);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					// The receiving activity learns which tool to open only from this key.
					intent.putExtra("toolsActionParam", briefcaseKey);
				}
			}
			// Both stay null when a non-AppInfo key is missing from the map, so no entry is added
			// and no intent is attached.
			if (listItem != null && intent != null) {
				listItem.setIntent(intent);
			}
		}

		/**
		 * Adds an entry titled by the raw key that opens TestActivity; the icon is set from
		 * iconId, while the remaining parameters are not read by this body.
		 */
		private void addTestBriefcaseMenuItem(SubMenu briefcaseMenu,
				String briefcaseKey, int iconId, boolean showAsAction,
				boolean showOrangeBadge, int badgeCount) {
			MenuItem item = briefcaseMenu
					.add(briefcaseKey);
			item.setIcon(iconId);

			Intent intent = new Intent(getActivity(),
					TestActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			item.setIntent(intent);
		}

		

		/**
		 * getArguments must be non-null here, because the category key and the map flags are read
		 * from it first. Orphan and push extras on the activity's intent can then replace the key.
		 * On the list path the worker fragment, the content load and the handlers are set up in
		 * that order; on the map path only the map is shown.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Shown until the adapter's data arrives; loadData clears it when no adapter exists.
			setEmptyText("Loading...");
			listener = new SpeedScrollListener();
			getExpandableListView().setOnScrollListener(listener);
			categoryKey = getArguments().getString("category");

			// The orphan key takes over, and the extra is reset on the shared activity intent so
			// that a later fragment built from the same intent keeps its own argument.
			isOrphan = getActivity().getIntent().getBooleanExtra("isOrphan",
					false);
			if (isOrphan) {
				categoryKey = getActivity().getIntent().getStringExtra(
						"orphanKey");
				getActivity().getIntent().putExtra("isOrphan", false);
			}

			Log.i("SherlockBaseAppActivity", "Inside isOrphan=" + isOrphan
					+ ",categoryKey = " + categoryKey);

			// isMap chooses between the list setup and an immediate map launch; isGrid is only
			// read and logged here.
			boolean isMap = getArguments().getBoolean("isMap");
			isGrid = getArguments().getBoolean("isGrid");

			Log.i("SherlockBaseAppActivity", "animation= isGrid " + isGrid);

			if (!isMap) {

				try {
					// Any exception from enabling the options menu is swallowed, and the setup
					// continues without it.
					setHasOptionsMenu(true);
				} catch (Exception re) {
				}

				// The worker fragment is tagged with the key at this point, before a push key can
				// replace it, so its tag follows the argument or orphan key.
				FragmentManager fm = getFragmentManager();

				// Check to see if we have retained the worker fragment.
				mWorkFragment = (RetainedFragment) fm
						.findFragmentByTag(categoryKey);

				// If not retained (or first time running), we need to create it.
				if (mWorkFragment == null) {
					mWorkFragment = new RetainedFragment();
					// Tell it who it is working with.
					mWorkFragment.setTargetFragment(this, 0);
					// commit is asynchronous, but the fragment is stored in mWorkFragment right
					// away, so this instance does not create it twice.
					fm.beginTransaction().add(mWorkFragment, categoryKey)
							.commit();
				}

				// A non-empty push category overrides the key for loading, and it is removed from
				// the intent so it applies only once.
				String categoryKeyFromPush = getActivity().getIntent()
						.getStringExtra("category_push");

				if ((null != categoryKeyFromPush)
						&& (!categoryKeyFromPush.equals(""))) {
					categoryKey = categoryKeyFromPush;
					// clear the push category from the intent
					getActivity().getIntent().removeExtra("category_push");
				}
				

				// Hide any WebView next to the list
				ViewGroup vg = (ViewGroup) getExpandableListView().getParent();
				// Every direct WebView sibling of the list is hidden, so the list is not drawn
				// under or beside web content.
				for (int i = 0; i < vg.getChildCount(); i++) {
					View v = (View) vg.getChildAt(i);
					if (v instanceof WebView) {
						v.setVisibility(View.GONE);
					}
				}

				

				// The phone pager started for a search (a Search/WORDS link) runs it in the first list
				// it makes, as the action bar's search does; the action is cleared, so the other
				// pages show their categories.
				Intent intent = getActivity().getIntent();
				if (getActivity() instanceof FragmentTabsPager && Intent.ACTION_SEARCH.equals(intent.getAction())) {
					intent.setAction(null);
					try {
						// The query is taken from the standard SearchManager.QUERY extra; any
						// failure only prints a stack trace, and no category is loaded instead.
						initSearchContent(intent.getStringExtra(SearchManager.QUERY), getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// isSubGroup is false for the top-level load; showList passes true for nested
					// lists.
					initContent(categoryKey, false);
				}

				// The animation is loaded after the content load has started, so its end listener
				// applies only to runs started after this point.
				anim_2 = AnimationUtils.loadAnimation(getActivity(),
						R.anim.lefttoright);
				anim_2.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						backgroundAnimation = null;
					}
				});

				// These handlers replace the ones made at field initialisation, and are created
				// here so that they handle messages on the main thread. The map path keeps the
				// earlier ones.
				mHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						// Only arg1 0 is acted on: it cancels any running background animation,
						// and other values are ignored.
						if (msg.arg1 == 0) {
							if (backgroundAnimation != null) {
								backgroundAnimation.cancel();
							}
						}
					}
				};
				// One dialog is created and captured by the handler; arg1 1 shows it, arg1 0
				// cancels it, and any other value is ignored.
				final ProgressDialog mProgessDialog = new ProgressDialog(
						getActivity(), 0);
				mProgessDialog.setMessage(getResources().getString(
						R.string.loading));
				mProgressHandler = new Handler() {
					private ProgressDialog mDialog = mProgessDialog;

					@Override
					public void handleMessage(Message msg) {
						switch (msg.arg1) {
						case 0:
							mDialog.cancel();
							break;
						case 1:
							mDialog.show();
							break;
						}
					}
				};

				// startTwitterThread posts here every five seconds while hasGrid is true. Only
				// CategoryContentList objects are reloaded; a null obj fails the instanceof test
				// and is ignored.
				mUpdateHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						if (msg.obj instanceof CategoryContentList) {
							loadCategoryContentList(
									(CategoryContentList) msg.obj,
									getExpandableListView());
						}
					}
				};

			} else {
				// The map branch hands over only the top margin; showOnTheMap starts the map with
				// no item id.
				int topMargin = getArguments().getInt("topMargin");
				showOnTheMap(null, topMargin);

			}

		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
		}

		/**
		 * Finds the category's type in the configuration and builds the matching adapter. The
		 * adapter is bound to the list, and loadData then fetches the content. When the
		 * configuration is null, nothing happens. A key that no tab lists leaves cConfig as an
		 * earlier call set it, and ccType stays null. That gives the plain list adapter, unless
		 * the fragment is an orphan, in which case it opens the multi-view.
		 */
		public void initContent(final String categoryKey, final boolean isSubGroup) {
			Bundle args = new Bundle();
			args.putString("category", categoryKey);

			String ccType = null;
			if (((SherlockBaseAppActivity) getActivity())
					.getApplicationConfiguration() != null) {
				// The labelled break stops both loops at the first match, so when two tabs list
				// the same key, the earlier tab's configuration wins.
				tabs:
				for (TabConfiguration tc : ((SherlockBaseAppActivity) getActivity())
						.getApplicationConfiguration().getTabs()) {
					for (CategoryConfiguration cc : tc.getCategories()) {
						if (categoryKey.equals(cc.getKey())) {
							ccType = cc.getType();
							tc.getKey();
							cConfig = cc;
							break tabs;
						}
					}
				}

				if (ccType == null && isOrphan) {
					ccType = "ListMultiView";
				}

				// Both spellings are accepted, so for example "List:Grid" builds the grid adapter
				// and sets hasGrid, which keeps startTwitterThread's periodic refresh running.
				if ("ListGrid".equals(ccType)
						|| "List:Grid".equals(ccType)) {
					mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(
							getActivity(), this,
							((SherlockBaseAppActivity) getActivity())
									.getApplicationConfiguration(), cConfig);
					hasGrid = true;
				} else if ("ListMetro".equals(ccType)
						|| "List:Metro".equals(ccType)) {
					// The horizontal adapter leaves hasGrid as it was, so a previous grid's
					// setting survives into this list.
					mCategoriesContentListAdapter = new CategoriesContentHorizontalListAdapter(
							getActivity(), this,
							((SherlockBaseAppActivity) getActivity())
									.getApplicationConfiguration(), cConfig);

				} else if ("ListMultiView".equals(ccType)) {
					// Reset on every multi-view load, so each initContent call starts at most one
					// HTML view, even if the callback fires more than once.
					ignoreSecondCall = false;
					try {

						BaseAppHelper
								.getResourceManager()
								.getCategoryContentList(
										((SherlockBaseAppActivity) getActivity())
												.getApplicationConfiguration(),
										((SherlockBaseAppActivity) getActivity())
												.getSessionId(false),
										categoryKey,
										true,
										null,
										new XmlResourceLoadedCallback<CategoryContentList>() {

											@Override
											public void xmlResourceLoaded(
													CategoryContentList resourceResponse) {

												// A null response is ignored, and no activity is
												// started.
												if (resourceResponse == null) {
												} else if (!ignoreSecondCall) {
													ignoreSecondCall = true;
													// Multi view categories are shown in an HTML view
													startActivity(getShowMultiViewIntent(
															null, categoryKey));
												}
											}
										});
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// Returns before the adapter setup, so the categoryKey field and the shown
					// list stay as they were.
					return;
				} else {
					mCategoriesContentListAdapter = new CategoriesContentListAdapter(
							getActivity(),
							((SherlockBaseAppActivity) getActivity())
									.getApplicationConfiguration(), cConfig,
							listener);
					hasGrid = false;
				}

				// The field is updated only here, so the search close listener and notification
				// saving use the last list actually shown.
				this.categoryKey = categoryKey;
				mCategoriesContentListAdapter.setSearch(false);
				mCategoriesContentListAdapter.notifyDataSetChanged();
				getExpandableListView().setClickable(true);
				getExpandableListView().setOnChildClickListener(this);
				getExpandableListView().setGroupIndicator(null);
				// loadData posts the fetched list to the handler only when an adapter exists,
				// which is always the case on this path.
				loadData(categoryKey, isSubGroup);

			}
		}

		/**
		 * The tabKey parameter is not read. FLAG_ACTIVITY_NEW_TASK starts the HTML view as a new
		 * task.
		 */
		public Intent getShowMultiViewIntent(String tabKey, String categoryKey) {
			Intent showCategoryIntent = new Intent(getActivity(),
					HTMLViewActivity.class);
			showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			showCategoryIntent
					.putExtra("category", categoryKey);
			return showCategoryIntent;
		}

		static int tweetNumber = 0;
		/**
		 * Static, so one saved key is shared by every list fragment. onClose in the search view
		 * returns to it.
		 */
		public static String prevCategoryKey = null;
		private Fragment mWorkFragment;
		/**
		 * These initial handlers are replaced in onActivityCreated on the list path; the map path
		 * keeps them.
		 */
		Handler mHandler = new Handler();
		private Handler mProgressHandler = new Handler();
		Handler mUpdateHandler = new Handler();
		Animation anim_2;
		boolean hasGrid = false;
		CategoryConfiguration cConfig = null;
		CategoriesContentListGridAdapter.ContentHeaderClickListener contentHeaderClickListener = this;
		/**
		 * Guard used only by the multi-view callback in initContent, to start a single HTML view
		 * per load.
		 */
		boolean ignoreSecondCall = false;
		private boolean isOrphan = false;

		/**
		 * Replaces the adapter with a search-mode list that has no category configuration, and
		 * binds it to the list before anything arrives. It then asks the resource manager to
		 * search. Results go to a CategoryListHandler with what 1, while category loads in
		 * loadData use what 0. Failures to start the loading indicator are ignored.
		 */
		public void initSearchContent(String request, final FragmentActivity activity)
				throws Exception {
			tabs:
			for (TabConfiguration tc : ((SherlockBaseAppActivity) getActivity())
					.getApplicationConfiguration().getTabs()) {
				for (CategoryConfiguration cc : tc.getCategories()) {
					break tabs;
				}
			}
			mCategoriesContentListAdapter = new CategoriesContentListAdapter(activity,
					((SherlockBaseAppActivity) getActivity())
							.getApplicationConfiguration(), null, listener);
			mCategoriesContentListAdapter.setSearch(true);
			final ExpandableListView categoriesListView = getExpandableListView();
			final Handler listHandler = new CategoryListHandler(this);
			mCategoriesContentListAdapter.resume(categoriesListView);
			try {
				((SherlockBaseAppActivity) getActivity()).startLoading();
			} catch (Exception e) {
			}
			BaseAppHelper
					.getResourceManager()
					.search(
							((SherlockBaseAppActivity) getActivity())
									.getSessionId(false),
							request,
							new XmlResourceLoadedCallback<CategoryContentList>() {

								@Override
								public void xmlResourceLoaded(
										CategoryContentList resourceResponse) {
									if (resourceResponse != null) {
										// The response object travels as the message obj; a null
										// response is only logged, so the list keeps its empty
										// search adapter.
										listHandler.sendMessage(listHandler.obtainMessage(1,
												resourceResponse));
										
									} else {
										Log.w("SherlockBaseAppActivity", "get categories list, no response");
									}

								}
							});
		}

		boolean isGrid = false;

		/**
		 * Callbacks may arrive off the main thread, so the adapter and view are updated on the UI
		 * thread. A null response finishes the whole activity.
		 */
		final void loadCategoryContentList(
				final CategoryContentList resourceResponse,
				final ExpandableListView categoriesListView) {
			// The thread policy change runs on the calling thread before the UI work is posted.
			Utils.disableThreadPolicy();
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (resourceResponse != null) {

						// The action-bar title changes only when the response carries a site-map
						// title; otherwise the previous title stays.
						if (resourceResponse.getSiteMapTitle() != null) {

							((SherlockBaseAppActivity) getActivity())
									.getSupportActionBar()
									.setTitle(resourceResponse.getSiteMapTitle());
						}
						// resume rebinds the adapter to the list before notifyDataSetChanged, so
						// the redraw uses the current adapter.
						mCategoriesContentListAdapter.resume(categoriesListView);
						mCategoriesContentListAdapter.notifyDataSetChanged();
					} else {
						getActivity().finish();
						Log.i("SherlockBaseAppActivity", "Response Null "+categoryKey);
					}
				}
			});
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
		}

		/**
		 * isSubGroup is accepted but not read. Every exception during the request is swallowed; a
		 * RuntimeException thrown inside the callback is logged instead of escaping into the
		 * resource manager.
		 */
		public void loadData(final String ccCkey, final boolean isSubGroup) {
			try {
				final Handler listHandler = new CategoryListHandler(this);

				BaseAppHelper
						.getResourceManager()
						.getCategoryContentList(
								((SherlockBaseAppActivity) getActivity())
										.getApplicationConfiguration(),
								((SherlockBaseAppActivity) getActivity())
										.getSessionId(false),
								ccCkey,
								false,
								null,
								new XmlResourceLoadedCallback<CategoryContentList>() {

									@Override
									public void xmlResourceLoaded(
											final CategoryContentList resourceResponse) {
										try {
											if (resourceResponse != null) {
												// A response that arrives while no adapter exists is
												// dropped rather than posted.
												if (mCategoriesContentListAdapter != null) {
													listHandler.sendMessage(listHandler.obtainMessage(0,
															resourceResponse));
												}
											}
										} catch (RuntimeException re) {
											Log.e("SherlockBaseAppActivity", "ConcurrentModificationException",
													re);
										}
									}
								});
				// This check runs right after the request is issued, not when it completes; with
				// no adapter, the "Loading..." text is cleared.
				if (mCategoriesContentListAdapter == null) {
					setEmptyText("");
				}

			} catch (Exception e) {
			}
		}

		/**
		 * Every 5 seconds posts the adapter's current list to mUpdateHandler while hasGrid is true,
		 * and the first TwitterFeed's tweets to a TweetRotationHandler while the list has tweets.
		 */
		final void startTwitterThread() {
			final Handler tweetHandler = new TweetRotationHandler(this);
			new Thread() {
				@Override
				public void run() {
					// Starts true so the loop body runs at least once. For example, with hasGrid
					// false and no tweets in the list, there is one pass, one five-second sleep,
					// and then the loop exits.
					boolean hasTweets = true;
					while (hasGrid || hasTweets) {
						try {
							// Reset on each pass, so the loop keeps going only while a feed with
							// tweets is still found, or hasGrid stays true.
							hasTweets = false;
							Message msg = mUpdateHandler.obtainMessage();
							msg.obj = mCategoriesContentListAdapter
									.getCategoryContentList();
							// The message is always obtained, but it is sent only while hasGrid is
							// true; the list it carries is still scanned for tweets.
							if (hasGrid) mUpdateHandler.sendMessage(msg);
							// the first TwitterFeed's tweets go to the rotation
							for (CategoryContent cc : ((CategoryContentList) msg.obj).getCategoryContent()) {
								if (cc.getTweets() != null) {
									tweetHandler.sendMessage(tweetHandler.obtainMessage(0, cc.getTweets()));
									hasTweets = true;
									break;
								}
							}
							// This will be executed every 5 seconds
							Thread.sleep(5000);
						} catch (Exception e) {
							// Any exception is logged and the loop condition is checked again, so
							// a failed pass does not end the thread by itself.
							Log.e("SherlockBaseAppActivity", "newThread.Thread.criticalSection", e);
						}
					}
				}
			}.start();

		}

		/**
		 * Sizes the background image to the list's current width and height, so it should be
		 * called after layout. Without a background source, the list is left unchanged.
		 */
		final void initListBackground(
				final CategoryContentList resourceResponse,
				final ExpandableListView categoriesListView) {
			final Display display = getActivity().getWindowManager()
					.getDefaultDisplay();

			if (resourceResponse != null
					&& !Utils.isEmpty(resourceResponse.getBackgroundImageSrc())) {
				int width = categoriesListView.getWidth();
				int height = categoriesListView.getHeight();
				int finalWidth = width;
				int finalHeight = height;
				Utils.setDrawable(resourceResponse.getBackgroundImageSrc(),
						finalWidth, finalHeight,
						new Utils.Action() {

							// fastAction touches the view directly and must run on the UI thread;
							// action is the path that posts it there.
							@SuppressLint("NewApi")
							@Override
							public void fastAction(Drawable d) {
								// Set image background
								if (d != null) {
									// setBackground exists only from API 16. Older versions use
									// the deprecated setBackgroundDrawable.
									if (Build.VERSION.SDK_INT >= 16) {
										// Build.VERSION.SDK_INT 16 is the first level with
										// View.setBackground; older levels take the deprecated
										// setter.
										categoriesListView
												.setBackground(d);
									} else {
										categoriesListView
												.setBackgroundDrawable(d);
									}
								}
							}

							@Override
							public void action(final Drawable d) {
								// action may be called from a loader thread, so it hands the
								// drawable to fastAction through runOnUiThread.
								Utils.disableThreadPolicy();
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										fastAction(d);
									}
								});
							}
						});
			}
		}

		/**
		 * Map lists go to showListOnTheMap; for other content the item is fetched, and a null
		 * result is only logged. Any exception is logged rather than thrown.
		 */
		public void showContent(final String ccKey, final boolean isMapList) {

			try {
				if (isMapList) {
					showListOnTheMap(null, ccKey);
				} else {
					BaseAppHelper
							.getResourceManager()
							.getContentItem(
									((SherlockBaseAppActivity) getActivity())
											.getSessionId(false),
									ccKey,
									new XmlResourceLoadedCallback<ContentItem>() {
										@Override
										public void xmlResourceLoaded(
												ContentItem resourceResponse) {
											if (resourceResponse == null) {
												Log.w("SherlockBaseAppActivity", "content item not loaded");
											}

										}
									});
				}
			} catch (Exception e) {
				Log.e("SherlockBaseAppActivity", "init data", e);
			}
		}

		@Override
		public void onHorizontalContentHeaderClick(ContentHeader cch) {
			contentHeaderClick(cch);
		}

		@Override
		public void onContentHeaderClick(ContentHeader cch) {
			contentHeaderClick(cch);
		}

		/**
		 * Any exception from the adapter lookup or the dispatch is swallowed, and true is always
		 * returned, so the list treats every child click as consumed.
		 */
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			ContentHeader ch;
			try {
				ch = mCategoriesContentListAdapter.getChild(groupPosition,
						childPosition);

				Log.i("SherlockBaseAppActivity", "onChildClick");

				// The group is fetched, but its value is not used.
				mCategoriesContentListAdapter.getGroup(groupPosition);
				onContentHeaderClick(ch);
			} catch (Exception e) {
			}

			return true;
		}

		/**
		 * Marks unviewed headers of notification lists as viewed, saves the list and refreshes
		 * widgets. It then dispatches on the header's data type. The Phone, Email, GeoPosition,
		 * GeoList, QR and SMS branches leave isNeedNotify true, which triggers a background fetch
		 * of the item at the end; every other branch clears it.
		 */
		public void contentHeaderClick(final ContentHeader cch) {
			downloadURL = "";
			if (!cch.isViewed()) {

				if(mCategoriesContentListAdapter!=null){
					// getCategoryContentList must be non-null here, or isNotification throws.
					if (mCategoriesContentListAdapter.getCategoryContentList().isNotification()){
						cch.setViewed(true);
						// The list is saved under this.categoryKey, the last list initContent
						// loaded, so the viewed flag persists with that list.
						BaseAppHelper.getResourceManager().saveCategoryContentList(
								this.categoryKey,mCategoriesContentListAdapter.getCategoryContentList());
						NotificationService.updateWidgets(getActivity().getApplicationContext());	
					}
				} 
			}

			boolean isNeedNotify = true;
			if ("List".equals(cch.getContentDataType())) {
				// showList always returns false, so nested lists never trigger the trailing fetch.
				isNeedNotify = showList(cch,"");
			} else if ("ListMetro".equals(cch.getContentDataType()) || "List:Metro".equals(cch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).showHorizontalList(null,
						cch.getCid());
				isNeedNotify = false;

			} else if ("GroupList"
					.equals(cch.getContentDataType())) {
				// ListItem - related to list
				try {
					BaseAppHelper
							.getResourceManager()
							.getContentItem(
									((SherlockBaseAppActivity) getActivity())
											.getSessionId(false),
									cch.getCid(),
									new XmlResourceLoadedCallback<ContentItem>() {
										@Override
										public void xmlResourceLoaded(ContentItem cd) {
											if (cd == null) {
												Log.w("SherlockBaseAppActivity", "content item not loaded");
											}

										}
									});
				} catch (Exception e) {
					Log.e("SherlockBaseAppActivity", "init data", e);
				}
				isNeedNotify = false;
			} else if ("HTML".equals(cch.getContentDataType())) {
				if (App.isTablet) {
					// In portrait, the drawer is closed first so the entry view is not covered.
					if (((TabletFragmentTabsPager) getActivity()).orientation == Configuration.ORIENTATION_PORTRAIT) {
						((TabletFragmentTabsPager) getActivity()).closeDrawer();
					}
					TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity()
							.getSupportFragmentManager().findFragmentById(
									R.id.entry_view_fragment);
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					// details is shown if it exists. The search and map panes are
					// hidden so that only the entry view is visible.
					if (details != null) ft.show(details);
					ft.commit();

					// Hide SearchView fragment
					SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
					if (searchFragment != null) {
						ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.hide(searchFragment);
						ft.commit();
					}

					// Hide Maps fragment
					TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
					if (mapFragment != null) {
						ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.hide(mapFragment);
						ft.commit();
					}

					// An existing entry pane is refreshed in place; otherwise a new one replaces
					// the container and is added to the back stack, so Back returns to the list.
					// It differs from HTMLActiveLocation only in the last updateEntryView
					// argument.
					if (details != null) {
						details.updateEntryView(cch.getCid(), getActivity(), false,
								false, false);

					} else {

						details = new TabletEntryViewFragment();
						ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.fragment_container, details);
						ft.addToBackStack(null);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
				} else {
					((SherlockBaseAppActivity) getActivity()).showEntry(false,
							cch.getCid());
				}
				isNeedNotify = false;
			} else if ("HTMLActiveLocation".equals(cch
					.getContentDataType())) {
				if (App.isTablet) {
					TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					if (details != null) ft.show(details);
					ft.commit();

					// Hide SearchView fragment
					SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
					if (searchFragment != null) {
						ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.hide(searchFragment);
						ft.commit();
					}

					// Hide Maps fragment
					TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
					if (mapFragment != null) {
						ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.hide(mapFragment);
						ft.commit();
					}

					if (details != null) {
						// The last argument is true here, and showEntry below receives true,
						// unlike in the HTML branch.
						details.updateEntryView(cch.getCid(), getActivity(), false, false, true);

					} else {
						details = new TabletEntryViewFragment();
						ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.fragment_container, details);
						ft.addToBackStack(null);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
				} else {
					((SherlockBaseAppActivity) getActivity()).showEntry(true,
							cch.getCid());
				}
				isNeedNotify = false;
			} else if ("Phone".equals(cch.getContentDataType())) {

				Log.i("SherlockBaseAppActivity", "CCH title= " + cch.getTitle());

				// Parentheses, spaces and hyphens are stripped before the check, so for example
				// "(01) 234-5678" becomes "012345678", all of whose characters are dialable, and
				// useTitle stays true.
				String title = cch.getTitle().replaceAll("[() -]", "");

				boolean useTitle = true;
				for (char c : title.toCharArray()) {
					if (!PhoneNumberUtils.isDialable(c)) {
						useTitle = false;
						break;
					}
				}

				boolean useExtRef = true;

				// The external reference is used only when it is non-empty and, after the same
				// stripping plus removal of "tel:", every character is dialable.
				if (cch.getExternalReference() != null) {
					if (!cch.getExternalReference().equals("")) {
						String externalNumber = cch
								.getExternalReference()
								.replaceAll("[() -]", "")
								.replaceAll("tel:",
										"");
						for (char c : externalNumber.toCharArray()) {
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
					// The raw reference is passed, not the stripped one; callByPhone only adds the
					// "tel:" prefix.
					callByPhone(cch.getExternalReference());
				} else {
					// The summary is the fallback when the title has any non-dialable character,
					// and it is not checked itself.
					callByPhone(useTitle ? cch.getTitle() : cch.getSummary());
				}

			} else if ("Email".equals(cch.getContentDataType())) {

				String mail = "";
				if (cch.getSummary().equals("")) {
					mail = cch.getTitle();
				}
				// The detail is fetched off the UI thread and e-mailed. mail is computed but not used.
				new Thread(){
					public void run(){
						try {
							BaseAppHelper.getResourceManager().getContentItem(((SherlockBaseAppActivity) getActivity()).getSessionId(false),
									cch.getCid(), new XmlResourceLoadedCallback<ContentItem>() {
										public void xmlResourceLoaded(ContentItem resource) {
											if (resource != null) {
												// The message is sent only when the detail loads.
												// The summary, the title and the HTML content detail
												// are passed to Utils.sendEmail.
												Utils.sendEmail(getActivity(), cch.getSummary(), cch.getTitle(),
														resource.getContentDetail(), Utils.EMAIL_CONTENT_TYPE_HTML);
											}
										}
									});
						} catch (Exception e) {
							Log.e("SherlockBaseAppActivity", "init data", e);
						}
					}
				}.start();
			} else if ("GeoPosition".equals(cch
					.getContentDataType())) {
				// Top margin 0; showOnTheMap does not read it.
				showOnTheMap(cch.getCid(), 0);

			} else if ("GeoList"
					.equals(cch.getContentDataType())) {
				showListOnTheMap(null, cch.getCid());

			} else if ("QR".equals(cch.getContentDataType())) {
				// The QR branch and the SMS branch below keep isNeedNotify true, so the item is
				// also fetched in the background.
				scanQRCode(cch);
			} else if ("SMS".equals(cch.getContentDataType())) {
				sendSMS(cch.getTitle(), cch.getSummary());
			} else if ("Document"
					.equals(cch.getContentDataType())) {
				// The document type passed to the download is null for documents, and "audio" or
				// "video" for media.
				download(cch.getCid(), null);
				isNeedNotify = false;
			} else if ("Audio".equals(cch.getContentDataType())) {
				download(cch.getCid(), "audio");
				isNeedNotify = false;
			} else if ("Video".equals(cch.getContentDataType())) {
				download(cch.getCid(), "video");
				isNeedNotify = false;
			} else if ("StaticDisplay".equals(cch
					.getContentDataType())) {
				isNeedNotify = false;
			} else if ("Static".equals(cch.getContentDataType())) {
				isNeedNotify = false;
			} else if ("TwitterFeed".equals(cch
					.getContentType())) {
				isNeedNotify = false;
			} else if ("VirtualPostcards".equals(cch
					.getContentDataType()))

			{
				((SherlockBaseAppActivity) getActivity()).showPostcard(cch
						.getCid());
				isNeedNotify = false;
			} else if ("GameTotalBlast".equals(cch
					.getContentDataType()))

			{
				((SherlockBaseAppActivity) getActivity()).openUnityGame();
				isNeedNotify = false;
			} else if ("GameEmeraldFalls".equals(cch
					.getContentDataType()))

			{
				((SherlockBaseAppActivity) getActivity()).openUnityGame();
				isNeedNotify = false;
			} else if ("GameWildHuskies".equals(cch
					.getContentDataType()))

			{
				((SherlockBaseAppActivity) getActivity()).openUnityGame();
				isNeedNotify = false;
			} else if ("Play4Fun".equals(cch
					.getContentDataType()))

			{
				((SherlockBaseAppActivity) getActivity()).openPlay4Fun();
				isNeedNotify = false;
			} else if ("GameRoulette".equals(cch
					.getContentDataType())
					|| "GameIAPRoulette".equals(cch
							.getContentDataType()))

			{
				((SherlockBaseAppActivity) getActivity()).openRoulette();
				isNeedNotify = false;
			} else if ("GameAllThatJazz".equals(cch
					.getContentDataType()))

			{
				((SherlockBaseAppActivity) getActivity()).openUnityGame();
				isNeedNotify = false;
			} else if ("Play4Fun".equals(cch
					.getContentDataType()))

			{
				((SherlockBaseAppActivity) getActivity()).openPlay4Fun();
				isNeedNotify = false;
			} else if ("Zappar".equals(cch.getContentDataType()))

			{
				isNeedNotify = false;
				((SherlockBaseAppActivity) getActivity()).startZappar(cch);
			} else if ("GameVideoPoker".equals(cch
					.getContentDataType())
					|| "GameIAPVideoPoker".equals(cch
							.getContentDataType()))

			{
				((SherlockBaseAppActivity) getActivity()).openVideoPoker();
				isNeedNotify = false;
			} else if ("GameBlackJack".equals(cch
					.getContentDataType())
					|| "GameIAPBlackJack".equals(cch
							.getContentDataType()))

			{
				((SherlockBaseAppActivity) getActivity()).openBlackJack();
				isNeedNotify = false;
			} else if ("HTML5Game".equals(cch
					.getContentDataType()))

			{
				((SherlockBaseAppActivity) getActivity()).showMobileWagering(cch
						.getExternalReference());
				isNeedNotify = false;
			} else if ("SSIDRequired".equals(cch
					.getContentDataType())
					|| "MobileWageringFreePlay".equals(cch
							.getContentDataType()))

			{
				((SherlockBaseAppActivity) getActivity()).showWagering(cch
						.getExternalReference());
				isNeedNotify = false;
			} else {

				((SherlockBaseAppActivity) getActivity()).showEntry(false,
						cch.getCid());
				isNeedNotify = false;
			}

			// The fetch runs on a new thread, and its callback ignores the result.
			if (isNeedNotify) {
				new Thread() {

					public void run() {
						try {
							BaseAppHelper.getResourceManager().getContentItem(((SherlockBaseAppActivity) getActivity()).getSessionId(false),
									cch.getCid(), new XmlResourceLoadedCallback<ContentItem>() {
										public void xmlResourceLoaded(ContentItem resource) {
										}
									});
						} catch (Exception e) {
							Log.e("SherlockBaseAppActivity", "init data", e);
						}
					}
				}.start();
			}
		}

		private void callByPhone(String externalReference) {
			// The prefix is always added, and a doubled one is collapsed: "tel:123" becomes
			// "tel:tel:123" and then "tel:123", while "123" becomes "tel:123". ACTION_CALL dials
			// directly and needs the CALL_PHONE permission.
			String num = ("tel:" + externalReference).replaceAll("tel:tel:",
					"tel:");
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(num));
			intent.putExtra(FROM_PHONE_CALL, true);
			startActivity(intent);
		}

		private void scanQRCode(ContentHeader cch) {

			// The scanner is started with startActivity, not for a result, and the header argument
			// is not read.
			Intent intent = new Intent(getActivity(), CaptureActivity.class);
			startActivity(intent);
		}

		/**
		 * The title is tried first as the address, with the summary as the body. Otherwise the
		 * summary is the address and the body is null. When neither is a well-formed address,
		 * nothing is sent.
		 */
		public void sendSMS(String title, String summary) {
			if (PhoneNumberUtils.isWellFormedSmsAddress(title)) {
				Utils.sendSMS(getActivity(), title, summary);
			} else if (PhoneNumberUtils.isWellFormedSmsAddress(summary)) {
				Utils.sendSMS(getActivity(), summary, null);
			}
		}

		/**
		 * Fetches the item and treats its content detail as a URL. A file already saved for that
		 * URL with no newer version is opened. Otherwise any stale copy is removed and the URL is
		 * downloaded again under cid with the given type.
		 */
		private void download(final String cid, final String documentType) {
			try {
				BaseAppHelper
						.getResourceManager()
						.getContentItem(
								((SherlockBaseAppActivity) getActivity())
										.getSessionId(false),
								cid,
								new XmlResourceLoadedCallback<ContentItem>() {
									@Override
									public void xmlResourceLoaded(
											ContentItem resourceResponse) {
										// A null detail is ignored without a message. The content
										// field holds the download
										// URL.
										if (resourceResponse != null) {
											DownloadManager dm = DownloadManager.getInstance(getActivity());
											String url = resourceResponse.getContentDetail();
											DownloadedFile df = dm.getDownloadedFile(url);
											if (df != null && !dm.isUpdatedVersionExists(df)) {
												Utils.viewDownloadedFile(getActivity(), df);
											} else {
												if (df != null) {
													dm.removeFile(df);
												}
												dm.downloadAndSave(url, cid, documentType);
											}
										}
									}
								});
			} catch (Exception e) {
				Log.e("SherlockBaseAppActivity", "init data", e);
			}
		}

		/**
		 * On a phone it restarts the tab pager at the first tab that has a "Map" category, passing
		 * cid as the category. If no tab has one, the intent is still started without those
		 * extras. On a tablet it shows the map pane instead. topMargin is not read.
		 */
		protected void showOnTheMap(String cid, int topMargin) {
			Intent showIntent = null;
			if (!App.isTablet) {
				showIntent = new Intent(getActivity(),
						FragmentTabsPager.class);
				showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ArrayList<TabConfiguration> tabs = ((SherlockBaseAppActivity) getActivity())
						.getApplicationConfiguration().getTabs();
				tabLoop:
				for (int tabIndex = 0; tabIndex < tabs.size(); tabIndex++) {
					for (CategoryConfiguration cc : tabs.get(tabIndex)
							.getCategories()) {
						// getType must be non-null for every category checked, or equals throws.
						if (cc.getType().equals("Map")) {

							showIntent.putExtra(FragmentTabsPager.ITEM_POSITION,
									tabIndex);
							showIntent.putExtra("tag",
									cc.getKey());
							showIntent.putExtra("category", cid);
							showIntent.putExtra("isMap", true);
							break tabLoop;
						}
					}
				}
				startActivity(showIntent);
			} else {
				showMapFragment(cid, null);
			}
		}

		/**
		 * Looks up the target class by name at run time; if the class is missing, the error is
		 * logged and null is returned.
		 */
		private Intent getShowOnTheMapIntent(String cid, int topMargin) {
			Intent showIntent = null;
			try {
				showIntent = new Intent(getActivity(), Class
						.forName("com.talreria.core.MapViewFragmentActivity$MapFragment"));

				showIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				showIntent.putExtra("itemId", cid);
				showIntent.putExtra("topMargin", topMargin);
			} catch (ClassNotFoundException e) {
				Log.e("SherlockBaseAppActivity", "Unable to find MapViewFragmentActivity class", e);
			}
			return showIntent;
		}
		
		/**
		 * The entry view fragment must exist, since both paths use it without a null check. On
		 * devices matching App.AMAZON, the entry pane shows the item with its map flag set.
		 * Elsewhere the entry and search panes are hidden, and the map pane is either
		 * reinitialised or created.
		 */
		private void showMapFragment(String itemId, String listId) {
			TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
			FragmentTransaction ft;
			int orientation = getResources().getConfiguration().orientation;
			// The manufacturer is lowercased before the equality test, so it matches only if
			// App.AMAZON is itself lowercase.
			if(App.manufacturer.toLowerCase().equals(App.AMAZON)){
				
				ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.show(details);
				ft.commit();
						
				details.updateEntryView(itemId, getActivity(), false, true, false);
					
			}else {				
				// The width is measured before the entry pane is hidden and is handed to a newly
				// created map fragment, with the item and list ids as its arguments.
				int fragmentWidth = details.getView().getMeasuredWidth();
				ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.hide(details);
				ft.commit();
	
				// Hide SearchView fragment
				SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
				if (searchFragment != null) {
					ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.hide(searchFragment);
					ft.commit();
				}
	
				TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
				// An existing map is shown and reinitialised with a fresh bundle; setArguments is
				// used only for a new fragment.
				if (mapFragment != null) {
	
					ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.show(mapFragment);
					ft.commit();
					Bundle mapBundle = new Bundle();
					mapBundle.putString("category", itemId);
					mapBundle.putString("map_list_category", listId);
					mapFragment.initializeMap(mapBundle);
				} else {
	
					mapFragment = new TabletMapViewFragment();
					// The entry pane's width, measured before it was hidden, tells the new map how
					// wide to be.
					mapFragment.fragmentWidth = fragmentWidth;
					Bundle mapBundle = new Bundle();
					mapBundle.putString("category", itemId);
					mapBundle.putString("map_list_category", listId);
					mapFragment.setArguments(mapBundle);
					FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
					fragmentTransaction.add(R.id.fragment_container, mapFragment, "MAP_FRAGMENT");
					fragmentTransaction.commit();
				}
			}
		}

		/**
		 * Same tab search and tablet fallback as showOnTheMap, but cid travels as
		 * map_list_category with isMapList set, so the pager opens a list of places rather than
		 * one item.
		 */
		protected void showListOnTheMap(String tabKey, String cid) {
			Intent showIntent = null;
			if (!App.isTablet) {
				showIntent = new Intent(getActivity(),
						FragmentTabsPager.class);
				showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ArrayList<TabConfiguration> tabs = ((SherlockBaseAppActivity) getActivity())
						.getApplicationConfiguration().getTabs();
				tabLoop:
				for (int tabIndex = 0; tabIndex < tabs.size(); tabIndex++) {
					for (CategoryConfiguration cc : tabs.get(tabIndex)
							.getCategories()) {
						if (cc.getType().equals("Map")) {

							showIntent.putExtra(FragmentTabsPager.ITEM_POSITION,
									tabIndex);
							showIntent.putExtra("tag",
									cc.getKey());
							showIntent.putExtra(
									"map_list_category", cid);
							showIntent.putExtra("isMapList",
									true);
							break tabLoop;
						}
					}
				}
				startActivity(showIntent);
			} else {
				showMapFragment(null, cid);
			}
		}

		/**
		 * Any type but "ListMultiView" saves the current key and sets App.isNestList, so closing
		 * the search view returns to the parent list; contentHeaderClick always passes "". The
		 * logo is refreshed, and the child category is loaded as a subgroup.
		 */
		public boolean showList(ContentHeader cch,String type) {
			if (!type.equals("ListMultiView")){
				prevCategoryKey = categoryKey;
				App.isNestList = true;				
			}
			Utils.setDrawable(
					((SherlockBaseAppActivity) getActivity())
							.getApplicationConfiguration().getLogoImage(),
					Utils.fromDipToPixels(getActivity(), 90),
					Utils.fromDipToPixels(getActivity(), 90),
					new Utils.Action() {

						@Override
						public void fastAction(Drawable d) {
							// The logo view is updated only below API 16; from 16 on, fastAction
							// does nothing.
							if (Build.VERSION.SDK_INT < 16) {
								((ImageView) getView()
										.findViewById(R.id.logo))
										.setImageDrawable(d);
							}
						}

						@Override
						public void action(final Drawable d) {
							// The drawable can arrive off the UI thread, so it is posted to
							// fastAction through runOnUiThread.
							Utils.disableThreadPolicy();
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									fastAction(d);
								}
							});
						}
					});
			initContent(cch.getCid(), true);
			// hasGrid is cleared after initContent, so a grid set there is overridden. This also
			// stops the periodic grid refresh.
			hasGrid = false;
			// Always false, so contentHeaderClick's trailing fetch is skipped for lists.
			return false;
		}
	}

	/**
	 * A retained fragment owning one worker thread. mReady and mQuiting are read and written only
	 * while holding the mThread monitor, and each change is followed by notify. The thread waits
	 * while not ready and exits once quitting.
	 */
	public static class RetainedFragment extends SherlockFragment {
		boolean mReady = false;
		boolean mQuiting = false;
		int mPosition;
		/**
		 * Each pass waits while not ready and returns as soon as mQuiting is seen. Once ready, it
		 * waits again for the next notify, so every lifecycle change wakes it exactly once per
		 * notify.
		 */
		final Thread mThread = new Thread("RetainedFragment") {
			@Override
			public void run() {
				for (;;) {
					synchronized (mThread) {
						while (!mReady || mQuiting) {
							try {
								// The quit check sits inside the wait loop, so a quit request that
								// arrives while the thread is paused is still honoured.
								if (mQuiting) {
									return;
								}
								mThread.wait();
							} catch (InterruptedException e) {
							}
						}
						// Nothing to do while ready; wait for the next state change
						try {
							mThread.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		};

		/**
		 * Create the retained state of this fragment, and kick off the
		 * worker thread.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Since the instance is retained, onCreate runs once for it, so mThread.start is
			// called only once; a second start would throw IllegalThreadStateException.
			super.onCreate(savedInstanceState);

			// Keep this fragment across configuration changes such as
			// rotation.
			setRetainInstance(true);

			// Start the processing thread
			mThread.start();
		}

		/**
		 * Inflates the fragment's layout.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_retain_instance,
					container, false);
			return v;
		}

		/**
		 * This is called when the Activity's onCreate() has completed. We
		 * can start interacting with other fragments now.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Setting mReady under the lock and notifying releases the worker from its first wait
			// loop.
			synchronized (mThread) {
				mReady = true;
				mThread.notify();
			}
		}

		/**
		 * Our Activity is being destroyed, so the worker thread is told
		 * to quit.
		 */
		@Override
		public void onDestroy() {
			// Both flags change together under the lock, so the worker sees mQuiting on wake-up
			// and returns before the fragment is gone.
			synchronized (mThread) {
				mReady = false;
				mQuiting = true;
				mThread.notify();
			}
			super.onDestroy();
		}

		/**
		 * The worker thread pauses while the fragment is detached.
		 */
		@Override
		public void onDetach() {
			// Clearing mReady sends the worker back into its wait loop until onActivityCreated
			// sets the flag again.
			synchronized (mThread) {
				mReady = false;
				mThread.notify();
			}
			super.onDetach();
		}

		/**
		 * Resets mPosition under the same lock and wakes the worker, which then re-checks its
		 * flags.
		 */
		public void restart() {
			synchronized (mThread) {
				mPosition = 0;
				mThread.notify();
			}
		}
	}
}
