/*
 * Phone version of the briefcase tool list. The intent's tools action picks one of four list
 * adapters, and the matching configuration entry supplies the title and background. The window has
 * no title bar; a header inside the layout is shown and coloured instead. onResume builds the UI
 * once a configuration exists, then only refreshes the adapter. Menu items come from a resource:
 * add is removed when the adapter cannot add, delete is enabled only while entries are selected,
 * and a confirmed delete removes the entries and requests the configuration again.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.ui.adapter.BookmarksListAdapter;
import com.talreria.core.ui.adapter.FilesListAdapter;
import com.talreria.core.ui.adapter.NotesListAdapter;
import com.talreria.core.ui.adapter.PasskeysListAdapter;
import com.talreria.core.ui.adapter.ToolsAdapter;

public class ToolsActivity extends BaseAppActivity {
	public static final String TOOLS_ACTION_PARAM = "toolsActionParam";

	protected ToolsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes right after
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tools_view);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (ApplicationConfiguration.facebookAppId != null)
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);

		// Builds the UI once a configuration is available; after that, each resume only refreshes
		// the adapter.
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

	@Override
	public void initUI(final ApplicationConfiguration applicationConfiguration) {
		try {

			// The header lives in the content layout here, so it is made visible and given the
			// navigation bar background.
			RelativeLayout header = (RelativeLayout) findViewById(R.id.headerContainer);
			header.setVisibility(View.VISIBLE);
			header.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));

			String toolsAction = getIntent().getStringExtra(TOOLS_ACTION_PARAM);
			if (toolsAction == null)
				toolsAction = "Bookmarks";

			// setup title
			final TextView toolsTitle = (TextView) findViewById(R.id.toolsTitle);
			// The title is used as configured. A missing briefcase item throws, and the catch logs
			// it and leaves adapter null.
			String title = applicationConfiguration.getBriefcaseItems().get(toolsAction).getTitle();
			toolsTitle.setText(title);

			// An unknown action leaves adapter null, and the list gets no adapter.
			if (toolsAction.equals("Bookmarks"))
				adapter = new BookmarksListAdapter(this);
			else if (toolsAction.equals("Notes"))
				adapter = new NotesListAdapter(this);
			else if (toolsAction.equals("Documents"))
				adapter = new FilesListAdapter(this);
			else if (toolsAction.equals("Passkeys"))
				adapter = new PasskeysListAdapter(this);

			String backgroundUrl = applicationConfiguration.getBriefcaseItems().get(toolsAction)
					.getBackgroundImageSrc();

			initContentListUI(applicationConfiguration, backgroundUrl);
		} catch (Exception e) {
			Log.e("bug", "init activity", e);
			return;
		}
	}

	/**
	 * Same styling as the tablet screen: configuration colours, empty view font and an optional
	 * background image.
	 */
	private void initContentListUI(final ApplicationConfiguration ac, String backgroundUrl) {

		// init content list
		final ListView contentListView = (ListView) findViewById(R.id.contentListView);
		int bgColor = Utils.getColorValue(ac.getTableCellColor());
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
		// A size of 0 means not configured, so the layout's text size stays.
		if (ac.getTableCellPrimaryFontPoints() != 0)
			emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		emptyView.setBackgroundColor(bgColor);
		contentListView.setEmptyView(emptyView);

		// set background image for the content list
		if (backgroundUrl != null && backgroundUrl.length() > 0) {
			// action hands its view changes to the UI thread, while fastAction applies them
			// directly.
			Utils.setDrawable(backgroundUrl, contentListView.getWidth(), contentListView.getHeight(), new Utils.Action() {

				@Override
				public void action(final Drawable d) {
					Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							contentListView.setBackgroundDrawable(d);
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
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.tools, menu);

		// delete add menu item if adding not possible
		final ListView contentListView = (ListView) findViewById(R.id.contentListView);
		// The adapter is read from the list; without one, adding is not offered.
		final ToolsAdapter adapter = (ToolsAdapter) contentListView.getAdapter();
		// With no adapter, or one that cannot add, the add item is dropped from the inflated menu.
		if (adapter == null || !adapter.isAddingPossible())
			menu.removeItem(R.id.add_menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Delete is greyed out until at least one entry is selected, and is re-evaluated each time
		// the menu is prepared.
		menu.findItem(R.id.delete_menu).setEnabled(adapter != null && adapter.getSelectedCount() != 0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		return onMenuItemSelected(item.getItemId());
	}

	/**
	 * Runs the add or delete action for a menu item id and returns false for any other id, which
	 * onOptionsItemSelected passes on as unhandled.
	 */
	protected boolean onMenuItemSelected(int featureId) {
		boolean handled = true;

		final ListView contentListView = (ListView) findViewById(R.id.contentListView);
		final ToolsAdapter adapter = (ToolsAdapter) contentListView.getAdapter();

		// Handle item selection
		if (featureId == R.id.add_menu)
			adapter.addNew();
		else if (featureId == R.id.delete_menu) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ToolsActivity.this);
			String title;
			// One selected entry is named in the message. Any other count uses the plural message
			// with that number.
			if (adapter.getSelectedCount() == 1)
				title = getString(R.string.removeEntryDialogTitle, adapter.getSelectedEntryName());
			else
				title = getString(R.string.removeEntriesDialogTitle, adapter.getSelectedCount());

			builder.setMessage(title)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							adapter.removeSelectedEntries();
							// After the entries are removed, the configuration is requested again
							// with the true flag.
							getApplicationConfiguration(true);
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else
			handled = false;

		return handled;
	}
}
