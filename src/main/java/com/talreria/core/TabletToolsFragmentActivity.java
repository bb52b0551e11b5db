/*
 * Shows one briefcase tool list on tablets: bookmarks, notes, documents or passkeys, picked by the
 * intent's tools action. onCreate installs a custom action bar header that works as a back button.
 * onResume builds the UI once a configuration is available, and after that it only refreshes the
 * adapter. initUI sets the header title, chooses the adapter and passes it to initContentListUI,
 * which styles the list and its empty view and may load a background image. The options menu reads
 * the adapter back from the list view to offer add and delete actions.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.ui.adapter.TabletBookmarksListFragmentAdapter;
import com.talreria.core.ui.adapter.TabletFilesListFragmentAdapter;
import com.talreria.core.ui.adapter.TabletNotesListFragmentAdapter;
import com.talreria.core.ui.adapter.TabletPasskeysListFragmentAdapter;
import com.talreria.core.ui.adapter.ToolsAdapter;

public class TabletToolsFragmentActivity extends SherlockBaseAppActivity implements ActionBar.OnNavigationListener {
	/**
	 * Intent extra key for the tools action. Its value is both the key into the configuration's
	 * briefcase items and the choice of adapter type.
	 */
	public static final String TOOLS_ACTION_PARAM = "toolsActionParam";

	/**
	 * Stays null until initUI picks an adapter. onResume uses that null to choose between building
	 * the UI and calling update on the existing adapter.
	 */
	protected ToolsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tools_view);

		// configure header
		LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The whole inflated header is clickable and acts like back navigation.
		RelativeLayout customHeaderView = (RelativeLayout) inf.inflate(R.layout.inner_tool_action_bar, null);
		// Kept in a field because initUI later finds the title view inside this header, not in the
		// content layout.
		headerView = customHeaderView;
		customHeaderView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});
		getActionBar().setCustomView(customHeaderView);
		// Setting only this flag shows the custom view and switches off the bar's default title
		// and home parts.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// App event activation happens only when a Facebook app id is configured.
		if (ApplicationConfiguration.facebookAppId != null)
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);

		// The first resume that has a configuration builds the UI. If the configuration is still
		// null, nothing is built and the next resume tries again. Later resumes only refresh the
		// adapter's data.
		if (adapter == null) {
			ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
			if (applicationConfiguration != null)
				initUI(applicationConfiguration);
		} else
			adapter.update();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Set in onCreate and read in initUI. onCreate runs before onResume, which is where initUI is
	 * called.
	 */
	private View headerView;

	@Override
	public void initUI(final ApplicationConfiguration applicationConfiguration) {
		try {
			RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.headerContainer);

			String toolsAction = getIntent().getStringExtra(TOOLS_ACTION_PARAM);
			// With no extra, the screen defaults to Bookmarks.
			if (toolsAction == null)
				toolsAction = "Bookmarks";

			// setup title
			TextView toolsTitle = (TextView) headerView.findViewById(R.id.toolsTitle);

			// Throws if the action has no briefcase item. The catch below then only logs, adapter
			// stays null, the list stays empty, and onResume retries on the next resume.
			String title = applicationConfiguration.getBriefcaseItems().get(toolsAction).getTitle();
			// Any title containing bookmark in any case is shown as plain Bookmarks; for example,
			// My Bookmarks becomes Bookmarks.
			if (title.toLowerCase().contains("bookmark")) {
				title = "Bookmarks";
			}
			toolsTitle.setText(title);

			// An action other than these four leaves adapter null, so the list gets no adapter and
			// the menu adds no items.
			if (toolsAction.equals("Bookmarks"))
				adapter = new TabletBookmarksListFragmentAdapter(this);
			else if (toolsAction.equals("Notes"))
				adapter = new TabletNotesListFragmentAdapter(this);
			else if (toolsAction.equals("Documents"))
				adapter = new TabletFilesListFragmentAdapter(this);
			else if (toolsAction.equals("Passkeys"))
				adapter = new TabletPasskeysListFragmentAdapter(this);

			String backgroundUrl = applicationConfiguration.getBriefcaseItems().get(toolsAction)
					.getBackgroundImageSrc();

			initContentListUI(applicationConfiguration, backgroundUrl);

			ActionBar actionBar = getSupportActionBar();

			// Colours the action bar behind the custom header with the configuration's navigation
			// bar drawable.
			actionBar.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
		} catch (Exception e) {
			// Failures are only logged. The activity stays open with whatever was set up before
			// the exception.
			Log.e("bug", "init activity", e);
			return;
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Returns false, which reports every navigation event as not handled.
		return false;
	}

	/**
	 * Styles the list from configuration colours and fonts. It sets the adapter as both data
	 * source and item click listener, and attaches the empty view shown when the adapter has no
	 * rows.
	 */
	private void initContentListUI(final ApplicationConfiguration ac, String backgroundUrl) {

		// init content list
		final ListView contentListView = (ListView) findViewById(R.id.contentListView);
		int bgColor = Utils.getColorValue(ac.getTableCellColor());
		// The cache colour hint matches the solid background. It is reset to 0 once an image
		// background is applied.
		contentListView.setCacheColorHint(bgColor);
		contentListView.setBackgroundColor(bgColor);
		contentListView.setSelector(new PaintDrawable(getResources().getColor(R.color.selector_color)));
		contentListView.setAdapter(adapter);
		contentListView.setOnItemClickListener(adapter);

		// set empty view
		final TextView emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(this, ac.getTableCellPrimaryFontName());
		if (tf != null)
			emptyView.setTypeface(tf);
		// A font size of 0 counts as not configured, so the empty view keeps its layout text size.
		if (ac.getTableCellPrimaryFontPoints() != 0)
			emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		emptyView.setBackgroundColor(bgColor);
		contentListView.setEmptyView(emptyView);

		// set background image for the content list
		if (backgroundUrl != null && backgroundUrl.length() > 0) {
			// The size passed is the list's current size, which is 0 by 0 if layout has not run
			// yet.
			Utils.setDrawable(backgroundUrl, contentListView.getWidth(), contentListView.getHeight(), new Utils.Action() {

				@Override
				public void action(final Drawable d) {
					// action posts its view changes to the UI thread, while fastAction applies the
					// same changes directly in the calling thread.
					Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							contentListView.setBackgroundDrawable(d);
							// A hint of 0 lets the background image show through the list while it
							// scrolls.
							contentListView.setCacheColorHint(0);
							emptyView.setBackgroundDrawable(d);
						}
					});
				}

				@Override
				public void fastAction(final Drawable d) {
					contentListView.setBackgroundDrawable(d);
					contentListView.setCacheColorHint(0);
					emptyView.setBackgroundDrawable(d);
				}

			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final ListView contentListView = (ListView) findViewById(R.id.contentListView);
		// The menu reads the adapter from the ListView, so this needs initUI to have set one.
		// Otherwise adapter is null and no items are added.
		final ToolsAdapter adapter = (ToolsAdapter) contentListView.getAdapter();
		if (adapter == null)
			return super.onCreateOptionsMenu(menu);

		if (adapter.isAddingPossible()) {
			// The empty title leaves only the icon, which is always shown in the action bar.
			SubMenu s1 = menu.addSubMenu("");

			MenuItem s1Item = s1.getItem();
			s1Item.setIcon(android.R.drawable.ic_menu_add);
			s1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			s1Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					adapter.addNew();
					return false;
				}
			});
		}

		// Create and add submenus to the menu
		SubMenu s2 = menu.addSubMenu("");

		MenuItem s2Item = s2.getItem();
		s2Item.setIcon(android.R.drawable.ic_menu_delete);
		s2Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		s2Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AlertDialog.Builder builder = new AlertDialog.Builder(TabletToolsFragmentActivity.this);
				String title;
				// With exactly one selected entry, the message names it. Any other count,
				// including 0, uses the plural message with that count.
				if (adapter.getSelectedCount() == 1) {
					title = getString(R.string.removeEntryDialogTitle, adapter.getSelectedEntryName());
				} else {
					title = getString(R.string.removeEntriesDialogTitle, adapter.getSelectedCount());
				}
				// Not cancelable, so the dialog closes only through Yes, which removes the
				// selected entries, or No.
				builder.setMessage(title).setCancelable(false)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								adapter.removeSelectedEntries();
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}
}
