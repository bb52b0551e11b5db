/*
 * Builds the tablet main screen once the application configuration arrives: initUI styles the
 * action bar and fills its tab list, then initPanes (first start) or navigate (restore) puts a
 * category list into the list pane. FragmentTabsPager.itemPosition and categoryPosition hold the
 * current tab and category, and itemPosition survives restarts through the saved state. navigate
 * rebuilds the category bar and replaces the list fragment on every change, whether it comes from
 * the intent, the action bar list or a category label. Search, the briefcase menu, the home button
 * and Back act on the right pane and the list pane.
 */
package com.talreria.core;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SearchViewCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.ui.adapter.TabAdapter;

import java.util.ArrayList;

/**
 * Tablet main screen: the category list of a tab on the left (a drawer in portrait), beside the
 * entry view; search results and the map take the right pane in its place. Tabs are picked from
 * the action bar list as in FragmentTabsPager.
 */
public class TabletFragmentTabsPager extends SherlockBaseAppActivity implements
		ActionBar.OnNavigationListener {

	public static ContentItem contentItem;
	/**
	 * Orientation at creation time, read from the resource configuration.
	 */
	public int orientation;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablet_fragment_tabs_pager);
		orientation = getResources().getConfiguration().orientation;
		// A saved state wins over the intent extra, and both default to tab 0; it must be set
		// before initUI selects that action bar item.
		FragmentTabsPager.itemPosition = savedInstanceState != null
				? savedInstanceState.getInt(FragmentTabsPager.ITEM_POSITION, 0)
				: getIntent().getIntExtra(FragmentTabsPager.ITEM_POSITION, 0);
		checkForNewVersion();

		getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
			@Override
			public void onResult(ApplicationConfiguration applicationConfiguration) {
				try {
					// Published on App before initUI, because navigate reads the header text color
					// from App.ac.
					App.ac = applicationConfiguration;
					App.baseHelper = getBaseAppActivityHelper();
					initUI(applicationConfiguration);
					// Restored fragments come back by themselves.
					if (savedInstanceState == null) {
						initPanes(applicationConfiguration);
					} else {
						// The category bar is built by navigate; rebuild it for the restored category.
						Bundle listArgs = getSupportFragmentManager().findFragmentById(R.id.list_fragment).getArguments();
						Bundle bundle = new Bundle();
						bundle.putString("tab", listArgs.getString(FragmentTabsPager.CATEGORY_PARAM));
						navigate(FragmentTabsPager.itemPosition, bundle, listArgs.getBoolean(FragmentTabsPager.IS_GRID));
					}
				} catch (Exception e) {
					Utils.sendExceptionToDeveloper(TabletFragmentTabsPager.this, e);
				}
			}
		});

		// Checked first, so recreating the activity does not send the service another start
		// request.
		if (!isServiceRunning(LocalNotificationsService.class.getName())) {
			getApplication().startService(new Intent(this, LocalNotificationsService.class));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreate can reopen the same tab after a configuration change.
		outState.putInt(FragmentTabsPager.ITEM_POSITION, FragmentTabsPager.itemPosition);
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
		actionBar.setHomeButtonEnabled(true);
		findViewById(R.id.tabletListPane).setBackgroundColor(
				Utils.getColorValue(applicationConfiguration.getTableCellColor()));
		findViewById(R.id.tabletCategoryBar).setBackgroundColor(
				Utils.getColorValue(applicationConfiguration.getTableHeaderColor()));

		// Titles are taken in configuration order, so a list index equals the tab index used with
		// getTabs().get(position).
		ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();
		ArrayList<CharSequence> tabsList = new ArrayList<CharSequence>();
		for (TabConfiguration tabConfiguration : tabs) {
			tabsList.add(tabConfiguration.getTitle());
		}
		TabAdapter list = new TabAdapter(this, R.layout.sherlock_spinner_item_new, tabs, tabsList,
				applicationConfiguration, Boolean.parseBoolean(getString(R.string.useBlackColor)));
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item_new);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(list, this);
		// If this selection calls onNavigationItemSelected, the equal position makes that call do
		// nothing, so the current tab is not reloaded.
		actionBar.setSelectedNavigationItem(FragmentTabsPager.itemPosition);
	}

	/**
	 * The category comes from the extras the helpers put (grid, horizontal or category key);
	 * otherwise the first category of the tab at ITEM_POSITION is shown.
	 */
	private void initPanes(ApplicationConfiguration ac) {
		Intent intent = getIntent();
		// The first extra present wins: grid, then horizontal, then the category key.
		String key = intent.getStringExtra("grid");
		if (key == null) key = intent.getStringExtra("horizontal");
		if (key == null) key = intent.getStringExtra(FragmentTabsPager.CATEGORY_PARAM);
		int position = FragmentTabsPager.itemPosition;
		String found = null;
		ArrayList<TabConfiguration> tabs = ac.getTabs();
		// Every tab is searched and the last match wins when a key occurs in several; a null key
		// matches nothing, since equals(null) is false.
		for (int i = 0; i < tabs.size(); i++) {
			for (CategoryConfiguration cc : tabs.get(i).getCategories()) {
				if (cc.getKey().equals(key)) {
					position = i;
					found = key;
				}
			}
		}
		Bundle bundle = new Bundle();
		// Without a match the tab at itemPosition shows its first category, so that tab needs at
		// least one; with no extras and itemPosition 2, tab 2's first category opens.
		bundle.putString("tab", found != null ? found : tabs.get(position).getCategories().get(0).getKey());
		// Grid mode comes only from the grid extra here; navigate also turns it on for a ListGrid
		// category.
		navigate(position, bundle, intent.hasExtra("grid"));

		// The search runs after the list pane has been filled, so both panes are set.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			search(intent.getStringExtra(SearchManager.QUERY));
		}
	}

	/**
	 * Shows the category bundle "tab" of the tab at position in the list pane.
	 */
	public void navigate(int position, Bundle bundle, boolean isGrid) {
		// Tab and key are stored before the bar is built, so the label listeners and
		// onNavigationItemSelected compare against the new tab.
		FragmentTabsPager.itemPosition = position;
		String key = bundle.getString("tab");
		App.currentCategoryKey = key;
		Bundle args = new Bundle();
		args.putString(FragmentTabsPager.CATEGORY_PARAM, key);
		// position must be a valid tab index.
		final ArrayList<CategoryConfiguration> ccList = getApplicationConfiguration().getTabs().get(position).getCategories();
		LinearLayout categoryBar = (LinearLayout) findViewById(R.id.tabletCategoryBar);
		categoryBar.removeAllViews();
		for (int i = 0; i < ccList.size(); i++) {
			final CategoryConfiguration cc = ccList.get(i);
			// For the shown category, records its index and decides map and grid from its type; if
			// the key is not in this tab, categoryPosition keeps its old value and IS_MAP is not
			// set.
			if (cc.getKey().equals(key)) {
				FragmentTabsPager.categoryPosition = i;
				args.putBoolean(FragmentTabsPager.IS_MAP, "Map".equals(cc.getType()));
				// A grid request from the caller stays on; otherwise a ListGrid category switches
				// grid mode on.
				isGrid = isGrid || "ListGrid".equals(cc.getType());
			}
			// The other categories of the tab, as the tab strip of the phone pager.
			TextView tv = new TextView(this);
			tv.setText(cc.getTitle());
			tv.setPadding(12, 12, 12, 12);
			tv.setTextColor(Utils.getColorValue(App.ac.getTableHeaderTextColor()));
			tv.setTypeface(null, cc.getKey().equals(key) ? Typeface.BOLD : Typeface.NORMAL);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("tab", cc.getKey());
					// A label keeps the current tab and passes false, so only the category type
					// decides grid mode.
					navigate(FragmentTabsPager.itemPosition, b, false);
				}
			});
			categoryBar.addView(tv);
		}
		// A tab with one category hides the bar; three categories show three labels with the
		// current one in bold.
		categoryBar.setVisibility(ccList.size() > 1 ? View.VISIBLE : View.GONE);
		args.putBoolean(FragmentTabsPager.IS_GRID, isGrid);
		// replace drops whatever list fragment was there, including one the system restored.
		getSupportFragmentManager().beginTransaction().replace(R.id.list_fragment,
				Fragment.instantiate(this, LoaderCursorSupport.CursorLoaderListFragment.class.getName(), args)).commit();
		try {
			// Keeps the action bar list in step when navigation started elsewhere; any exception
			// is caught, so the list pane change stands.
			getSupportActionBar().setSelectedNavigationItem(position);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Reselecting the current tab does nothing; a new tab opens its first category without
		// grid mode.
		if (itemPosition != FragmentTabsPager.itemPosition) {
			Bundle bundle = new Bundle();
			bundle.putString("tab", getApplicationConfiguration().getTabs().get(itemPosition).getCategories().get(0).getKey());
			navigate(itemPosition, bundle, false);
		}
		return true;
	}

	/**
	 * Shows the results in the right pane. SearchFragment reads the query as "searchString".
	 */
	private void search(String query) {
		// Stored on the activity's intent before the fragment is created, so SearchFragment finds
		// the query there.
		getIntent().putExtra("searchString", query);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The entry fragment must exist; it is hidden, not removed.
		ft.hide(fm.findFragmentById(R.id.entry_view_fragment));
		Fragment old = fm.findFragmentByTag("SEARCH_FRAGMENT");
		// An earlier result fragment is removed, so repeated searches do not stack result
		// fragments.
		if (old != null) ft.remove(old);
		Fragment map = fm.findFragmentByTag("MAP_FRAGMENT");
		if (map != null) ft.hide(map);
		ft.add(R.id.fragment_container, new SearchFragment(), "SEARCH_FRAGMENT");
		ft.commit();
	}

	/**
	 * The entry pane's buttons (rate, share, bookmark) have this activity as their listener; the
	 * entry fragment acts on them. Tagged views and the offline button stay with the helper.
	 */
	@Override
	public void onClick(View v) {
		TabletEntryViewFragment entry = (TabletEntryViewFragment) getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
		// With no entry fragment every click goes to the base handler.
		if (entry != null && v.getTag() == null && v.getId() != R.id.offlineButton) {
			entry.onClick(v);
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Search and the briefcase, as the phone list fragment adds them; briefcase tools open
	 * TabletToolsFragmentActivity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ApplicationConfiguration ac = getApplicationConfiguration();
		// Returns false, so no menu shows until the configuration is available.
		if (ac == null) return false;
		// The search item appears only when the primary function URL contains Search.
		if (ac.getPrimaryFunctionUrl().contains("Search")) {
			MenuItem searchItem = menu.add("");
			searchItem.setIcon(R.drawable.ic_action_search2);
			searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			View sv = SearchViewCompat.newSearchView(this);
			// SearchViewCompat returns null on platforms without a search view; the item then
			// keeps only its icon.
			if (sv != null) {
				SearchViewCompat.setOnQueryTextListener(sv, new SearchViewCompat.OnQueryTextListenerCompat() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						search(query);
						return true;
					}
				});
				searchItem.setActionView(sv);
			}
		}
		if (ac.getSecondaryFunctionUrl().contains("Briefcase")) {
			SubMenu briefcaseMenu = menu.addSubMenu("");
			// Fixed order of briefcase entries; keys missing from the configuration are skipped.
			for (String key : new String[] { "Bookmarks", "Notes", "Documents", "Passkeys", "Photos", "NotificationCenter" }) {
				BriefcaseItem briefcaseItem = ac.getBriefcaseItems().get(key);
				if (briefcaseItem == null) continue;
				// Photos opens the thumbnail grid, NotificationCenter opens ToolsFragmentActivity
				// and the rest open TabletToolsFragmentActivity; each gets its key as the tools
				// action.
				Intent intent = new Intent(this, key.equals("Photos") ? ImageThumbnailsActivity.class
						: key.equals("NotificationCenter") ? ToolsFragmentActivity.class : TabletToolsFragmentActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.putExtra(TabletToolsFragmentActivity.TOOLS_ACTION_PARAM, key);
				briefcaseMenu.add(briefcaseItem.getTitle()).setIntent(intent);
			}
			briefcaseMenu.getItem().setIcon(R.drawable.ic_action_overflow2_gray);
			briefcaseMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	/**
	 * The app icon opens and closes the list pane (the drawer in portrait).
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			View pane = findViewById(R.id.tabletListPane);
			// Toggles the pane: a visible pane becomes GONE, a gone one becomes VISIBLE.
			pane.setVisibility(pane.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back shows the previous entry of TabletEntryViewFragment's history while the entry pane is
	 * shown, then leaves.
	 */
	@Override
	public void onBackPressed() {
		TabletEntryViewFragment details = (TabletEntryViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.entry_view_fragment);
		// The top history entry is removed before lastContent is read, so Back shows the one
		// before it; the removal happens even when the activity then leaves.
		TabletEntryViewFragment.goBackObject.removeContent();
		TabletEntryViewFragment.BackContent last = TabletEntryViewFragment.goBackObject.lastContent();
		// details must exist; its visibility is checked only when history remains, and a hidden
		// entry pane (search shown) leaves the activity.
		if (last != null && details.isVisible()) {
			TabletEntryViewFragment.isBackButtonPress = true;
			details.updateEntryView(last.getEntryId(), this, last.isDefaultPage(), last.isMap(),
					last.isHtmlActiveLocation());
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Hides the list pane; the home button shows it again.
	 */
	public void closeDrawer() {
		// Also called from content-load callbacks off the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.tabletListPane).setVisibility(View.GONE);
			}
		});
	}
}
