/*
 * Shows one briefcase tool list (bookmarks, notes, documents, passkeys or notifications), chosen
 * by the TOOLS_ACTION_PARAM intent extra, under a custom action bar header that goes back when
 * tapped. onCreate only builds the header. The list is built in onResume once an application
 * configuration is available: initUI picks a ToolsAdapter subclass and initContentListUI binds it
 * to the list view and styles it. Later resumes only call update on the adapter that already
 * exists. The options menu reads the adapter back from the list view to offer add, select-all and
 * delete actions, and delete asks for confirmation first.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.ui.adapter.BookmarksListFragmentAdapter;
import com.talreria.core.ui.adapter.FilesListFragmentAdapter;
import com.talreria.core.ui.adapter.NotesListFragmentAdapter;
import com.talreria.core.ui.adapter.NotificationsListFragmentAdapter;
import com.talreria.core.ui.adapter.PasskeysListFragmentAdapter;
import com.talreria.core.ui.adapter.ToolsAdapter;

public class ToolsFragmentActivity extends SherlockBaseAppActivity implements ActionBar.OnNavigationListener {

    /**
     * Intent extra key that names the tool to show; the same name is the key into
     * getBriefcaseItems, and a missing extra falls back to "Bookmarks".
     */
    public static final String TOOLS_ACTION_PARAM = "toolsActionParam";

    /**
     * Set only by initUI; stays null while no configuration is available or when the action
     * matches no known tool, and each onResume then tries initUI again.
     */
    protected ToolsAdapter adapter;
    /**
     * Kept so that initUI can set the title text inside the custom action bar view.
     */
    private View headerView;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools_view);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is handed to the action bar as its custom view
        // below.
        RelativeLayout customHeaderView = (RelativeLayout) inflater.inflate(R.layout.inner_tool_action_bar, null);
        headerView = customHeaderView;

        // The info image is looked up in the activity's own layout, not in the header view.
        ImageView infoImage = (ImageView) findViewById(R.id.infoImage);
        infoImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent showEntryIntent = new Intent(ToolsFragmentActivity.this, AppInfoActivity.class);
                showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                ToolsFragmentActivity.this.startActivity(showEntryIntent);
            }
        });

        // A tap anywhere on the header acts like the back button.
        customHeaderView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getActionBar().setCustomView(customHeaderView);

        // Setting DISPLAY_SHOW_CUSTOM alone clears the other display flags, so only the custom
        // header shows.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // App events are reported to Facebook only when an app id is configured.
        if (ApplicationConfiguration.facebookAppId != null) {
            AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
        }
        // The first resume that has a configuration builds the list; later resumes refresh the
        // data of the adapter that already exists.
        if (adapter == null) {
            ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
            // With no configuration nothing is built yet, and the next resume tries again.
            if (applicationConfiguration != null) {
                initUI(applicationConfiguration);
            }
        } else {
            adapter.update();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void initUI(ApplicationConfiguration applicationConfiguration) {
        // Any exception in this block is logged and swallowed, which can leave the adapter null
        // and the list only partly set up.
        try {
            RelativeLayout header = (RelativeLayout) findViewById(R.id.headerContainer);
            header.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));

            String toolsAction = getIntent().getStringExtra(TOOLS_ACTION_PARAM);
            if (toolsAction == null) toolsAction = "Bookmarks";
            TextView toolsTitle = (TextView) headerView.findViewById(R.id.toolsTitle);
            // The title comes from the configured briefcase item for the action. Any title that
            // contains "bookmark" in any case is replaced, so "My Bookmarks" shows as "Bookmarks".
            String title = applicationConfiguration.getBriefcaseItems().get(toolsAction).getTitle();
            if (title.toLowerCase().contains("bookmark")) {
                title = "Bookmarks";
            }
            toolsTitle.setText(title);

            // An action that matches none of these names leaves the adapter null, and the list is
            // then bound to null below.
            if (toolsAction.equals("Bookmarks")) {
                adapter =  new BookmarksListFragmentAdapter(this);
            } else if (toolsAction.equals("Notes")) {
                adapter = new NotesListFragmentAdapter(this);
            } else if (toolsAction.equals("Documents")) {
                adapter = new FilesListFragmentAdapter(this);
            } else if (toolsAction.equals("Passkeys")) {
                adapter = new PasskeysListFragmentAdapter(this);
            } else if (toolsAction.equals("NotificationCenter")) {
                adapter = new NotificationsListFragmentAdapter(this);
            }

			// Uses the same briefcase item lookup as the title.
			String backgroundUrl = applicationConfiguration.getBriefcaseItems().get(toolsAction).getBackgroundImageSrc();
			initContentListUI(applicationConfiguration, backgroundUrl);

            // The action bar gets the same navigation bar drawable as the header container set at
            // the start.
            getActionBar().setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
        } catch (Exception e) {
            Log.e("bug", "init activity", e);
        }
    }

    /**
     * Binds the adapter to the list, which also routes item clicks to it, and styles the list and
     * its empty view from the configuration. A non-empty background URL then replaces the solid
     * color with a loaded image.
     */
    private void initContentListUI(ApplicationConfiguration ac, String backgroundUrl) {
        final ListView contentListView = (ListView) findViewById(R.id.contentListView);
        // The table cell color is used as both the background and the cache color hint, so
        // scrolling paints with the same color.
        final int bgColor = Utils.getColorValue(ac.getTableCellColor()); 
        contentListView.setCacheColorHint(bgColor);
		contentListView.setBackgroundColor(bgColor);
		contentListView.setSelector(new PaintDrawable(getResources().getColor(R.color.selector_color)));
		contentListView.setAdapter(adapter);
		contentListView.setOnItemClickListener(adapter);

		final TextView emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(this, ac.getTableCellPrimaryFontName());
		if (tf != null)
			emptyView.setTypeface(tf);
		// A size of zero is treated as unset, so the layout's own text size is kept.
		if (ac.getTableCellPrimaryFontPoints() != 0)
			emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        
		emptyView.setBackgroundColor(bgColor);
		// The list shows this view in its place while the adapter has no rows.
		contentListView.setEmptyView(emptyView);
        if (backgroundUrl != null && backgroundUrl.length() > 0) {
            // Width and height are read now, so they can still be zero if the list has not been
            // laid out yet.
            Utils.setDrawable(backgroundUrl, contentListView.getWidth(), contentListView.getHeight(), new Utils.Action() {

                // The loaded drawable is applied by posting to the UI thread, so this callback can
                // run on another thread.
                public void action(final Drawable d) {
                    Utils.disableThreadPolicy();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            contentListView.setBackgroundDrawable(d);
                            // A cache color hint of 0 (transparent) keeps the image visible while
                            // scrolling instead of filling it with a solid color.
                            contentListView.setCacheColorHint(0);
                            emptyView.setBackgroundDrawable(d);
                        }
                    });

                }

                // Makes the same three view changes as action, but applies them directly without
                // posting to the UI thread.
                public void fastAction(Drawable d) {
                    contentListView.setBackgroundDrawable(d);
                    contentListView.setCacheColorHint(0);
                    emptyView.setBackgroundDrawable(d);
                }
            });
        }
    }

    /**
     * The adapter is read back from the list, so when initUI failed the Add item is omitted, but
     * Select All and Delete are still added and their handlers do nothing without an adapter.
     */
    public boolean onCreateOptionsMenu (final Menu menu) {
        final ListView contentListView = (ListView) findViewById(R.id.contentListView);
        final ToolsAdapter adapter = (ToolsAdapter) contentListView.getAdapter();
        if (adapter != null && adapter.isAddingPossible()) {
            SubMenu subMenu1 = menu.addSubMenu("Add");
            MenuItem subMenu1Item = subMenu1.getItem();
            subMenu1Item.setIcon(android.R.drawable.ic_menu_add);
            subMenu1Item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            subMenu1Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    adapter.addNew();
                    // Returning false leaves the item unconsumed, so normal menu handling goes on
                    // after addNew.
                    return false;
                }
            });
        }

        SubMenu subMenu0 = menu.addSubMenu("Select All");
        MenuItem subMenu0Item = subMenu0.getItem();
        subMenu0Item.setIcon(R.drawable.navigation_accept);
        subMenu0Item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        subMenu0Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (adapter != null) adapter.selectAll();
                return false;
            }
        });

        SubMenu subMenu2 = menu.addSubMenu("Delete");
        MenuItem subMenu2Item = subMenu2.getItem();
        subMenu2Item.setIcon(android.R.drawable.ic_menu_delete);
        subMenu2Item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        subMenu2Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (adapter == null) return false;
                AlertDialog.Builder builder = new AlertDialog.Builder(ToolsFragmentActivity.this);
                String title;
                // The dialog names the entry only when exactly one is selected; any other count,
                // zero included, uses the plural message with the number.
                if (adapter.getSelectedCount() == 1) {
                    title = getString(R.string.removeEntryDialogTitle, adapter.getSelectedEntryName());
                } else {
                    title = getString(R.string.removeEntriesDialogTitle, adapter.getSelectedCount());
                }
                // A non-cancelable dialog can be closed only with yes or no, not with back or an
                // outside tap.
                builder.setMessage(title)
                 .setCancelable(false)
                 .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        adapter.removeSelectedEntries();
                                        // Called with true after removal; the configuration it
                                        // returns is not used here.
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
                return false;
            }
        });
            
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Selections from navigation list mode are not handled.
		return false;
	}
}
