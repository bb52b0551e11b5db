/*
 * Shared UI and navigation logic for the app's activities. It builds the header, the section tab
 * strip or sliding grid drawer, the category toggle row and the two function buttons from an
 * ApplicationConfiguration, and turns taps into new activities. In the default wiring, taps on
 * tab, category and function buttons reach onClick, which dispatches on the view's tag: a
 * CategoryConfiguration opens that category, a TabConfiguration switches tab, and a String is run
 * as an action URL by doAction. Switching tab from an activity not launched with the "start" extra
 * records the target in static fields and finishes; each onResume further down the back stack then
 * either launches the target or finishes in turn. The owning activity must forward onResume,
 * onPause and onDestroy so the badge refresh timer and the notification service binding are
 * started and released.
 */
package com.talreria.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talreria.core.Utils.Action;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Note;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.tools.TwitterHelper;
import com.talreria.core.ui.SliderShape;
import com.talreria.core.ui.adapter.SlidingDrawerGridAdapter;

import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Contains methods which are commonly used by all application activities.
 */
public class BaseAppActivityHelper implements View.OnClickListener {
	private static final String TAG = "BaseAppActivityHelper";

	/**
	 * Pending tab switch shared by all instances. It is written when a tab is chosen in an
	 * activity without the "start" extra, and read and cleared in onResume by the first activity
	 * that has it. restartType uses the same type names as onClick to pick the destination.
	 */
	private static String restartKey;
	private static String restartTab;
	private static String restartType;

	/**
	 * Badge refresh timer. onResume creates it only when it is null, and onPause cancels and nulls
	 * it, so at most one runs per helper.
	 */
	private Timer updateTabsUITimer;

	/**
	 * Connection to NotificationService, made once in onResume and released by the delayed unbind
	 * in onDestroy. Null means no binding is held.
	 */
	private ServiceConnection notificationServiceConnection;

	/**
	 * Category key passed as groupId when a String-tagged function button triggers doAction. It
	 * stays null until setCurrentCategoryKey is called.
	 */
	private String currentCategoryKey;

	/**
	 * Configuration stored by initTabsUI(ac) for the drawer grid's item listener, which looks up
	 * tabs in it by cell position.
	 */
	ApplicationConfiguration ac;

	public interface NotificationCountResultHandler {
		void onResult(int count);
	}

	/**
	 * Holds the owning activity for all view lookups and gets the BaseAppHelper instance through
	 * the application context.
	 */
	public BaseAppActivityHelper(Activity activity) {
		mActivity = activity;
		baseAppHelper = BaseAppHelper.getInstance(activity
				.getApplicationContext());
	}

	/**
	 * Single full-screen translucent dialog created by startLoading; null while none exists.
	 */
	private Dialog progressDialog;
	private Activity mActivity;
	private BaseAppHelper baseAppHelper;

	/**
	 * Cached label text, filled either by getPasskeyLabel or by any configuration callback routed
	 * through getApplicationConfiguration.
	 */
	private String passkeyLabel;

	/**
	 * Toggle of the category now shown. Its tag is the CategoryConfiguration that
	 * getCurrentCategoryConfiguration returns.
	 */
	private ToggleButton currentCategoryButton;

	/**
	 * Tab button now highlighted. changeCurrentTab restores its normal look before setCurrentTab
	 * replaces it.
	 */
	private TextView currentTabButton;

	/**
	 * Shorthand that passes true as forceLoad.
	 */
	public ApplicationConfiguration getApplicationConfiguration(
			final BaseAppHelper.ApplicationConfigurationCallbackHandler handler) {
		return getApplicationConfiguration(handler, true);
	}

	/**
	 * Returns the cached label, or else reads it from a configuration that BaseAppHelper hands
	 * back directly. The callback here is empty, so a later asynchronous result only fills the
	 * cache through the wrapper. With no configuration yet, the literal "Passkey" is returned and
	 * nothing is cached, so the next call tries again.
	 */
	public String getPasskeyLabel() {
		if (passkeyLabel == null) {
			final ApplicationConfiguration ac = getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
				@Override
				public void onResult(ApplicationConfiguration applicationConfiguration) {
				}
			});
			if (ac != null) {
				passkeyLabel = ac.getPasskeyLabelText();
				return passkeyLabel;
			} else
				return "Passkey";
		} else
			return passkeyLabel;
	}

	/**
	 * Wraps the caller's handler. The wrapper caches the passkey label, then runs the handler on
	 * the UI thread and logs anything it throws. The return value is whatever BaseAppHelper yields
	 * synchronously, which may be null, so callers must also cope with getting the result only
	 * through the callback.
	 */
	public ApplicationConfiguration getApplicationConfiguration(
			final BaseAppHelper.ApplicationConfigurationCallbackHandler handler,
			boolean forceLoad) {
		return baseAppHelper.getApplicationConfiguration(false,
				new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
					@Override
					public void onResult(
							final ApplicationConfiguration applicationConfiguration) {
						passkeyLabel = applicationConfiguration
								.getPasskeyLabelText();
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									handler.onResult(applicationConfiguration);
								} catch (Exception ex) {
									// do nothing
									Log.e(TAG, "getApplicationConfiguration",
											ex);
								}
							}
						});
					}
				}, forceLoad);
	}

	/**
	 * The null check stops a second dialog from stacking on the first, and no dialog is created
	 * for a finishing activity. Exceptions from show are ignored.
	 */
	public void startLoading() {
		if (progressDialog == null && !mActivity.isFinishing()) {
			progressDialog = new Dialog(mActivity,
					android.R.style.Theme_Translucent_NoTitleBar);
			progressDialog.setContentView(R.layout.progress_dialog);
			try {
				progressDialog.show();
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	/**
	 * Dismisses and forgets the dialog only when it is showing and the activity is still alive;
	 * otherwise the field is left as it is.
	 */
	public void finishLoading() {
		if (progressDialog != null && progressDialog.isShowing()
				&& !mActivity.isFinishing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Vertical three-stop gradient running from a lighter shade, through the nav bar tint, to a
	 * darker shade, with a 1 px black border. It is used as the header background.
	 */
	protected GradientDrawable getNavigationBarDrawable(
			ApplicationConfiguration applicationConfiguration) {
        int color = Utils.getColorValue(applicationConfiguration.getNavBarTint());
        int lighterColor = Utils.lighter(color);
        int darkerColor = Utils.darker(color);

        GradientDrawable navBarGradient
                = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{lighterColor, color, darkerColor});
		navBarGradient.setShape(GradientDrawable.RECTANGLE);
		navBarGradient.setStroke(1, mActivity.getResources().getColor(
				R.color.black));
		return navBarGradient;
	}

	/**
	 * Drawer handle shape built from the section tab bar colour. The lighter shade serves as both
	 * the top colour and the border colour.
	 */
	protected Drawable getSliderDrawable(
			ApplicationConfiguration applicationConfiguration) {
		int slideHandleColor = Utils.getColorValue(applicationConfiguration.getSectionTabBarColor());
		int lighterSlideHandleColor = Utils.lighter(slideHandleColor);
		int darkerSlideHandleColor = Utils.darker(slideHandleColor);
		int lighterBorderColor = lighterSlideHandleColor;

		SliderShape sliderBarGradient = new SliderShape(lighterSlideHandleColor,
				darkerSlideHandleColor, lighterBorderColor, mActivity);

		return sliderBarGradient;
	}

	/**
	 * Drawer content background: the section tab bar colour, returned unchanged.
	 */
	protected int getSliderContentBgColor(
			ApplicationConfiguration applicationConfiguration) {
		int color = Utils.getColorValue(applicationConfiguration
                .getSectionTabBarColor());
		int darkerColor = Utils.darker(color);
		return color;
	}

	/**
	 * Tab strip background: a gradient from the lighter shade to the darker shade, with the darker
	 * shade repeated so the lower half stays dark. It has no border.
	 */
	public GradientDrawable getTabBarDrawable(
			ApplicationConfiguration applicationConfiguration) {
        int color = Utils.getColorValue(applicationConfiguration.getSectionTabBarColor());
        int lighterColor = Utils.lighter(color);
        int darkerColor = Utils.darker(color);
        GradientDrawable navBarGradient
                = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{lighterColor, darkerColor, darkerColor});
		navBarGradient.setShape(GradientDrawable.RECTANGLE);
		return navBarGradient;
	}

	/**
	 * Shows either the header image or, when the configuration has none, the client name as text.
	 * Errors while loading the image are swallowed, and the text stays hidden in that case.
	 */
	protected void initBaseUI(
			ApplicationConfiguration applicationConfiguration) throws Exception {
		String headerImage = applicationConfiguration.getHeaderImage();
		if (headerImage != null && headerImage.length() > 0) {
			try {
				ImageView logoImage = (ImageView) mActivity
						.findViewById(R.id.logoImage);
				logoImage.setVisibility(View.VISIBLE);
				Utils.setDrawable(mActivity, logoImage, headerImage,
						logoImage.getWidth(), logoImage.getHeight());
			} catch (Exception ex) {
				// do nothing
			}
		} else {
			TextView logoText = (TextView) mActivity.findViewById(R.id.logoText);
			logoText.setVisibility(View.VISIBLE);
			String title = applicationConfiguration.getClientName();
			logoText.setText(title);
			logoText.setTextColor(Utils.getColorValue(applicationConfiguration
					.getTableCellColor()));
			// Shrinks the title 1 dip at a time from 24 until its measured width fits in three
			// quarters of the screen. For example, on a 1080 px wide screen the limit is 810 px.
			float defaultTextSize = 24;
			logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize);
			float textWidth = logoText.getPaint().measureText(title);
			float maxTextWidth = Utils.getScreenWidth(mActivity) * 3 / 4;
			while (textWidth > maxTextWidth) {
				--defaultTextSize;
				logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						defaultTextSize);
				textWidth = logoText.getPaint().measureText(title);
			}
		}

		// The header background is set in both branches, whether the logo is an image or text.
		RelativeLayout headerContainer = (RelativeLayout) mActivity
				.findViewById(R.id.headerContainer);
		headerContainer.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));

	}

	/**
	 * Rebuilds the category toggle row for one tab, marks the current category, and applies that
	 * category's display flags to the surrounding bars.
	 */
	protected void initCategoryButtons(ApplicationConfiguration ac, TabConfiguration tabConfiguration, String categoryKey) {
		// The key is cut at its first hyphen, so "events-12" matches category "events". A leading
		// hyphen (index 0) leaves the key whole.
		int minindex = categoryKey.indexOf("-");
		if (minindex > 0)
			categoryKey = categoryKey.substring(0, minindex);
		LinearLayout categoriesContainer = (LinearLayout) mActivity
				.findViewById(R.id.categoriesContainer);
		categoriesContainer.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int i = 0;
		int color = Utils.getColorValue(ac.getCategoryButtonColor());

		CategoryConfiguration currentConfiguration = null;
		for (CategoryConfiguration categoryConf : tabConfiguration
				.getCategories()) {
			ToggleButton categoryButton = (ToggleButton) inflater.inflate(
					R.layout.category_button, null);
			categoryButton.setText(categoryConf.getTitle());
			categoryButton.setTextOff(categoryConf.getTitle());
			categoryButton.setTextOn(categoryConf.getTitle());
			categoryButton.setTag(categoryConf);
			categoryButton.setOnClickListener(this);

			// The matching button is checked and made unclickable, so tapping the current category
			// does nothing. If no key matches, no button is current and the tab-level setting
			// below decides visibility.
			if (categoryConf.getKey().equals(categoryKey)) {
				currentConfiguration = categoryConf;
				categoryButton.setChecked(true);
				currentCategoryButton = categoryButton;
				currentCategoryButton.setClickable(false);
			}

			// The two flags tell the drawable whether this button is the first or the last in the
			// row; with a single category both are true.
			categoryButton.setBackgroundDrawable(Utils
					.getCategoryButtonDrawable(mActivity.getResources(),
							color, i == 0, i == tabConfiguration
									.getCategories().size() - 1));
			categoriesContainer.addView(categoryButton);
			i++;
		}

		// A non-null flag on the category wins over the tab's isDisplayGroupNavigation setting.
		if (currentConfiguration != null
				&& currentConfiguration.getDisplayGroupNav() != null) {
			if (currentConfiguration.getDisplayGroupNav())
				categoriesContainer.setVisibility(View.VISIBLE);
			else
				categoriesContainer.setVisibility(View.GONE);
		} else {
			if (tabConfiguration.isDisplayGroupNavigation())
				categoriesContainer.setVisibility(View.VISIBLE);
			else
				categoriesContainer.setVisibility(View.GONE);
		}

		// Section navigation and the header bar change only when the category sets the flag;
		// otherwise they keep whatever the init methods set. When shown under the "DFM-Drawer-A"
		// style, the drawer holder appears; under any other style, the tab strip appears.
		if (currentConfiguration != null
				&& currentConfiguration.getDisplaySectionNav() != null) {
			RelativeLayout tabsContainer = (RelativeLayout) mActivity
					.findViewById(R.id.tabsContainer);
			LinearLayout drawerHolder = (LinearLayout) mActivity
					.findViewById(R.id.drawerHolder);
			if (currentConfiguration.getDisplaySectionNav()) {
				if (ac.getSectionTabBarStyle().equals("DFM-Drawer-A"))
					drawerHolder.setVisibility(View.VISIBLE);
				else
					tabsContainer.setVisibility(View.VISIBLE);
			} else {
				tabsContainer.setVisibility(View.GONE);
				drawerHolder.setVisibility(View.GONE);
			}
		}

		if (currentConfiguration != null
				&& currentConfiguration.getDisplayHeaderBar() != null) {
			RelativeLayout headerContainer = (RelativeLayout) mActivity
					.findViewById(R.id.headerContainer);
			if (currentConfiguration.getDisplayHeaderBar())
				headerContainer.setVisibility(View.VISIBLE);
			else
				headerContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * Shows the left arrow whenever the strip is scrolled away from its start. Shows the right
	 * arrow only when more than 20 px of content lies past the visible edge. Example: content
	 * right 1200, width 720, no padding; at scrollX 0 rightDiff is 460 and the arrow shows, at
	 * scrollX 480 it is -20 and the arrow hides.
	 */
	public void processTabArrows() {
		HorizontalScrollView scroller = (HorizontalScrollView) mActivity
				.findViewById(R.id.tabsScroll);
		int leftDiff = scroller.getScrollX();
		int rightDiff = scroller.getChildAt(0).getRight() - leftDiff
				- (scroller.getWidth() - scroller.getPaddingRight()) - 20;

		mActivity.findViewById(R.id.left).setVisibility(
				leftDiff == 0 ? View.INVISIBLE : View.VISIBLE);
		mActivity.findViewById(R.id.right).setVisibility(
				rightDiff > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Stores the configuration for the drawer grid listener, then builds either the drawer or the
	 * tab strip. For the tab strip, this helper receives the tab clicks.
	 */
	public void initTabsUI(ApplicationConfiguration ac) throws Exception {
		this.ac = ac;
    	if (ac.getSectionTabBarStyle().equals("DFM-Drawer-A"))
    		initDrawerUI(ac);
    	else
    		initTabsUI(ac, this);
	}
	
	/**
	 * Builds one tab view per TabConfiguration in configuration order, then refreshes the badges.
	 * Each title is tagged with its TabConfiguration so that the click listener, setCurrentTab and
	 * the badge updater can find it.
	 */
	public void initTabsUI(
			final ApplicationConfiguration applicationConfiguration, OnClickListener tabsOnClickListener)
			throws Exception {
		HorizontalScrollView scroller = (HorizontalScrollView) mActivity
				.findViewById(R.id.tabsScroll);
		// Re-checks the arrows on every touch. Returning false lets the scroll view still handle
		// the gesture.
		scroller.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				processTabArrows();
				return false;
			}
		});

		RelativeLayout tabsContainer = (RelativeLayout) mActivity
				.findViewById(R.id.tabsContainer);
        // In ListViewActivity the strip is forced to 55 dip high; initDrawerUI collapses it to 0
        // for the same activity.
        if (mActivity instanceof ListViewActivity) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.fromDipToPixels(mActivity.getBaseContext(), 55));
            tabsContainer.setLayoutParams(params);
        }
		tabsContainer.setVisibility(View.VISIBLE);
		LinearLayout drawerHolder = (LinearLayout) mActivity
				.findViewById(R.id.drawerHolder);
		if (drawerHolder != null) {
			drawerHolder.setVisibility(View.GONE);
		}
		LinearLayout tabsContent = (LinearLayout) tabsContainer
				.findViewById(R.id.tabsContent);

		String tabBarImage = applicationConfiguration.getSectionTabBarImageSrc();
		if (tabBarImage != null && tabBarImage.length() > 0) {
			ImageView tabBarImageView = (ImageView) tabsContainer.findViewById(R.id.tabBarImage);
			tabBarImageView.setVisibility(View.VISIBLE);
			Utils.setDrawable(mActivity, tabBarImageView, tabBarImage, tabBarImageView.getWidth(), tabBarImageView.getHeight());
		}

		tabsContainer.setBackgroundDrawable(getTabBarDrawable(applicationConfiguration));

		tabsContent.removeAllViews();

		ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();

		// Icons are 32 dip squares. Width example: a 1080 px screen at density 3 gives (1080 − 66)
		// / 5 = 202 px per tab for five tabs, using integer division. With eight tabs the 126 px
		// result is raised to the 168 px floor, so the strip overflows and scrolls.
		final int imageSize = getTabIconSize();
		// Set the width of the tab button:
		// the screen width is split evenly between the tabs.
		float bestTextWidth = (mActivity.getResources().getDisplayMetrics().widthPixels - Utils
									.fromDipToPixels(mActivity, 22)) / tabs.size();
		// Width stays at least 56 dip.
		float itemWidth = Math.max(Utils.fromDipToPixels(mActivity, 56),
				bestTextWidth);
		final float maxTextWidth = itemWidth;
		float maxTextWidth2 = maxTextWidth - 10;

		// The custom font is optional; a null typeface keeps the layout's default.
		Typeface tf = Utils.getTypeface(mActivity, applicationConfiguration.getSectionTabBarFontName());

		for (final TabConfiguration tabConfiguration : tabs) {
			View v = mActivity.getLayoutInflater().inflate(R.layout.tab, null);

			final TextView tabButtonTitle = (TextView) v
					.findViewById(R.id.tabContent);
			tabButtonTitle.setText(tabConfiguration.getTitle());
			if (tf != null) {
				tabButtonTitle.setTypeface(tf);
			}

			// Sets the text size of the tab button
			if ((Utils.getScreenWidth(mActivity) >= 480)
					&& (Utils.getScreenWidth(mActivity) < 640)) {
				// Text size in sp by screen pixel width: below 480 gives 7, 480 to 639 gives 9,
				// 640 to 799 gives 10, and 800 or more gives 11.
				tabButtonTitle.setTextSize(9);
			} else if (Utils.getScreenWidth(mActivity) < 480) {
				tabButtonTitle.setTextSize(7);
			} else if (Utils.getScreenWidth(mActivity) >= 800) {
				tabButtonTitle.setTextSize(11);
			} else {
				tabButtonTitle.setTextSize(10);
			}

			// Each title gets the computed width and the full height of its parent.
			RelativeLayout.LayoutParams lp = new LayoutParams((int) itemWidth,
					LayoutParams.MATCH_PARENT);
			tabButtonTitle.setLayoutParams(lp);

			// Sets the gradient of the tab button
			int textColor = Utils.getColorValue(tabConfiguration
					.getTitleColor());
			tabButtonTitle.setTextColor(textColor);

			tabButtonTitle
					.setBackgroundDrawable(getTabButtonsDrawable(applicationConfiguration));


			// This tag is the key that setCurrentTab's findViewWithTag and
			// updateNotificationCountsInTab look for.
			tabButtonTitle.setTag(tabConfiguration);
			
			// Icons load through Utils.setDrawable. action may be called off the UI thread, so it
			// re-posts to it, while fastAction applies the drawable directly. Bounds must be set
			// because setCompoundDrawables draws each drawable using its own bounds.
			Utils.setDrawable(tabConfiguration.getIcon(), imageSize, imageSize,
					new Action() {

						@Override
						public void action(final Drawable d) {
							Utils.disableThreadPolicy();
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									fastAction(d);
								}
							});
						}

						@Override
						public void fastAction(Drawable d) {
							if (d != null) {
								d.setBounds(0, 0, imageSize, imageSize);
								tabButtonTitle.setCompoundDrawables(null, d,
										null, null);
							}
						}
					});

			tabButtonTitle.setOnClickListener(tabsOnClickListener);
			tabsContent.addView(v);
		}

		// Badges are refreshed here for the strip's tabsContent, not for the drawer.
		updateNotificationCountsInTab(applicationConfiguration, false);
	}

	/**
	 * Preferences file "macroview", holding the first-launch flag for the drawer.
	 */
	private SharedPreferences prefs;
	/**
	 * Drawer form of the section navigation. It hides the tab strip, styles the handle and the
	 * content area, opens the drawer on the first launch, and fills a grid with one cell per tab.
	 */
	private void initDrawerUI(ApplicationConfiguration applicationConfiguration) {
		prefs = mActivity.getSharedPreferences("macroview", 0);
		LinearLayout drawerHolder = (LinearLayout) mActivity
				.findViewById(R.id.drawerHolder);
		drawerHolder.setVisibility(View.VISIBLE);
		RelativeLayout tabsContainer = (RelativeLayout) mActivity
				.findViewById(R.id.tabsContainer);
        if (mActivity instanceof ListViewActivity) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            tabsContainer.setLayoutParams(params);
        }
		tabsContainer.setVisibility(View.GONE);
		RelativeLayout drawerContent = (RelativeLayout) mActivity
				.findViewById(R.id.fragmentContent);
		String tabBarFragmentImage = applicationConfiguration
				.getSectionTabBarImageSrc();
		if (tabBarFragmentImage != null && tabBarFragmentImage.length() > 0) {
			ImageView tabBarFragmentImageView = (ImageView) drawerContent
					.findViewById(R.id.tabBarFragmentImage);
			tabBarFragmentImageView.setVisibility(View.VISIBLE);
		}
		ImageView drawerHandle = (ImageView) mActivity
				.findViewById(R.id.fragmentHandle);
		if (tabBarFragmentImage != null && tabBarFragmentImage.length() > 0) {
			Utils.setDrawable(mActivity, drawerHandle, tabBarFragmentImage,
					drawerHandle.getWidth(), drawerHandle.getHeight());
		} else {
			drawerHandle.setImageDrawable(mActivity.getResources().getDrawable(
					R.drawable.handle_bg));
		}
		try {
			RelativeLayout fragmentContent = (RelativeLayout) mActivity
					.findViewById(R.id.fragmentContent);
			fragmentContent
					.setBackgroundColor(getSliderContentBgColor(applicationConfiguration));
		} catch (Exception ex) {
			// do nothing
		}
		SlidingDrawer drawer = ((SlidingDrawer) mActivity
				.findViewById(R.id.fragmentDrawer));
		
		// The flag is read and then cleared at once. Only the first drawer setup with fresh
		// preferences opens the drawer; every later setup starts it closed.
		boolean isFirst = prefs.getBoolean("first_time_app_open", true);
		prefs.edit().putBoolean("first_time_app_open", false).commit();
		
		drawer.setOnDrawerOpenListener(onDrawerOpenListener);
		drawer.setOnDrawerCloseListener(onDrawerCloseListener);
		if (isFirst)
			drawer.open();
		else
			drawer.close();
		drawerHolder.setVisibility(View.VISIBLE);
		GridView gridView = (GridView) mActivity.findViewById(R.id.gridSection);
		gridView.setAdapter(new SlidingDrawerGridAdapter(mActivity,
				applicationConfiguration, mActivity));
		// Later checks override earlier ones. Six or fewer tabs get 100 dip columns and 250 dip
		// top padding; seven or eight get 80 dip and 250 dip; more than nine get 70 dip padding.
		// Exactly nine keeps only the screen rule, which sets 100 dip columns at 540 px or less.
		if (Utils.getScreenWidth(mActivity) <= 540 )
			gridView.setColumnWidth(Utils.fromDipToPixels(mActivity, 100));
		if (applicationConfiguration.getTabs().size() <= 8) {
			gridView.setColumnWidth(Utils.fromDipToPixels(mActivity, 80));
			drawerHolder.setPadding(0, Utils.fromDipToPixels(mActivity, 250), 0, 0);
		}
		if (applicationConfiguration.getTabs().size() <= 6) {
			gridView.setColumnWidth(Utils.fromDipToPixels(mActivity, 100));
			drawerHolder.setPadding(0, Utils.fromDipToPixels(mActivity, 250), 0, 0);
		}
		if (applicationConfiguration.getTabs().size() > 9) {
			drawerHolder.setPadding(0, Utils.fromDipToPixels(mActivity, 70), 0, 0); 
		}
		// The cell position indexes ac.getTabs() directly, so the adapter must list tabs in the
		// same order. The tab's first category decides the destination, with the same restart
		// handling as a tab tap in onClick.
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TabConfiguration tabConf = ac.getTabs().get(position);
				CategoryConfiguration categoryConf = tabConf.getCategories().get(0);

				String type = categoryConf.getType();
				String tabKey = tabConf.getKey();
				String categoryKey = categoryConf.getKey();

				boolean start = mActivity.getIntent().getBooleanExtra("start", false);
				if (!start) {
					restartKey = categoryKey;
					restartTab = tabKey;
					restartType = type;
					mActivity.finish();
				} else {
					Intent showCategoryIntent;
					if (type.equals("List")) {
						showCategoryIntent = getShowListIntent(tabKey,
								categoryKey);
					} else if (type.equals("Map")) {
						showCategoryIntent = getShowOnTheMapIntent(null);
					} else if (type.equals("ListGrid") || type.equals("List:Grid")) {
						showCategoryIntent = getShowGridIntent(tabKey,
								categoryKey);
					} else if (type.equals("ListMetro") || type.equals("List:Metro")) {
						showCategoryIntent = getShowHorizontalListIntent(tabKey,
								categoryKey);
					} else {
						showCategoryIntent = getShowListIntent(tabKey,
								categoryKey);
					}

					showCategoryIntent.putExtra("start", true);
					mActivity.startActivity(showCategoryIntent);
					mActivity.finish();
				}

			}
		});
	}

	/**
	 * While the drawer is open, the content behind it is disabled and the static haltTwitter flag
	 * is raised; the close listener reverses both.
	 */
	SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener = new OnDrawerOpenListener() {
		@Override
		public void onDrawerOpened() {
			haltTwitter = true;
			LinearLayout dataContainer = (LinearLayout) mActivity
					.findViewById(R.id.dataContainer);
			dataContainer.setClickable(false);
			dataContainer.setEnabled(false);

		}
	};

	/**
	 * Public static flag that is true only between the drawer's open and close callbacks.
	 */
	public static boolean haltTwitter = false;

	SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new OnDrawerCloseListener() {
		@Override
		public void onDrawerClosed() {
			LinearLayout dataContainer = (LinearLayout) mActivity
					.findViewById(R.id.dataContainer);
			dataContainer.setClickable(true);
			dataContainer.setEnabled(true);
			haltTwitter = false;

		}
	};
	/**
	 * Refreshes the badge count for every tab view, either in the strip (drawer false:
	 * tabsContainer and tabsContent) or in the drawer (true: content and tabsContent2). Each
	 * child's title tag supplies its TabConfiguration, and a zero count hides the badge. Any
	 * exception, such as a missing view, quietly ends the refresh.
	 */
	public void updateNotificationCountsInTab(ApplicationConfiguration applicationConfiguration, boolean drawer) {
		try {
			RelativeLayout tabsContainer = null;
			if (drawer) {
				tabsContainer = (RelativeLayout) mActivity.findViewById(R.id.content);
			} else {
				tabsContainer = (RelativeLayout) mActivity.findViewById(R.id.tabsContainer);
			}

			if (tabsContainer != null) {
				LinearLayout tabsContent = null;
				//find tab buttons container
				if (drawer) {
					tabsContent = (LinearLayout) tabsContainer.findViewById(R.id.tabsContent2);
				} else {
					tabsContent = (LinearLayout) tabsContainer.findViewById(R.id.tabsContent);
				}
				for (int i = 0; i < tabsContent.getChildCount(); ++ i) {
					View v = tabsContent.getChildAt(i);
					TextView tabButtonTitle = (TextView) v.findViewById(R.id.tabContent);
					TabConfiguration tabConfiguration = (TabConfiguration) tabButtonTitle.getTag();

					int notificationCount = getNotificationCount(tabConfiguration);
					TextView badgeView = (TextView) v.findViewById(R.id.badge);
					if (notificationCount != 0) {
						badgeView.setVisibility(View.VISIBLE);
						badgeView.setText(Integer.toString(notificationCount));
					} else {
						badgeView.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Counts stored headers that are unread and not yet expired, looking only at the tab's
	 * notification-group categories. Example: one such category with three headers, one viewed and
	 * one that expired yesterday, gives 1. A null stored list adds nothing, and a header expiring
	 * exactly now still counts because compareTo returns 0.
	 */
	private static int getNotificationCount(TabConfiguration tabConfiguration) {
		int result = 0;

		for (CategoryConfiguration cc : tabConfiguration.getCategories()) {
			if (cc.isNotificationGroup()) {
				CategoryContentList ccl = BaseAppHelper.getResourceManager().loadOldCategoryContentList(cc.getKey());
				
				if (ccl != null) {
					for (CategoryContent content : ccl.getCategoryContent()) {
						for (ContentHeader contentHeader : content.getHeaders()) {
							if (!contentHeader.isViewed() && contentHeader.getExpirationDate().compareTo(new Date()) >= 0) {
								result ++;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Sums getNotificationCount over all tabs and reports the total through ncrHandler. When
	 * BaseAppHelper returns a configuration directly, the handler runs here on the calling thread;
	 * otherwise BaseAppHelper is left to call it.
	 */
	public static void getTotalNotificationCount(Context context, final NotificationCountResultHandler ncrHandler) {
		BaseAppHelper.ApplicationConfigurationCallbackHandler handler = new BaseAppHelper.ApplicationConfigurationCallbackHandler() {

			@Override
			public void onResult(
					ApplicationConfiguration applicationConfiguration) {
				int sum = 0;
                for (TabConfiguration tc : applicationConfiguration.getTabs()) {
                    sum += getNotificationCount(tc);
                }
                ncrHandler.onResult(sum);
			}

		};
		ApplicationConfiguration ac = BaseAppHelper.getInstance(context).getApplicationConfiguration(
				false, handler, true);
		if (ac != null) {
			handler.onResult(ac);
		}
	}

	private int getTabIconSize() {
		return Utils.fromDipToPixels(mActivity, 32);
	}

	/**
	 * Null until initCategoryButtons has marked a current button.
	 */
	public CategoryConfiguration getCurrentCategoryConfiguration() {
		return (currentCategoryButton == null) ? null
				: (CategoryConfiguration) currentCategoryButton.getTag();
	}

	/**
	 * Dispatches on the view. The offline button shows an alert. Otherwise the tag decides: a
	 * CategoryConfiguration opens that category within the current intent's "tab", a
	 * TabConfiguration switches tab, and a String is an action URL for doAction. Views with any
	 * other tag, or none, do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.offlineButton) {
			showOfflineAlert();
		} else {
			Object tag = v.getTag();
			if (tag instanceof CategoryConfiguration) {
				CategoryConfiguration categoryConf = (CategoryConfiguration) tag;
				String type = categoryConf.getType();

				String tabKey = mActivity.getIntent()
						.getStringExtra("tab");
				String categoryKey = categoryConf.getKey();

				// Type names map to destinations: "List" and any unknown type open the list, "Map"
				// opens the map with no item, "ListGrid" or "List:Grid" open the grid, and
				// "ListMetro" or "List:Metro" open the horizontal list.
				if (type.equals("List")) {
					showList(tabKey, categoryKey);
				} else if (type.equals("Map")) {
					showOnTheMap(tabKey, null);
				} else if (type.equals("ListGrid") || type.equals("List:Grid")) {
					showGrid(tabKey, categoryKey);
				} else if (type.equals("ListMetro") || type.equals("List:Metro")) {
					showHorizontalList(tabKey, categoryKey);
				} else {
					showList(tabKey, categoryKey);
				}

                // A tap checks a ToggleButton, so it is unchecked again 2 s later from a timer
                // thread through runOnUiThread.
                if (v instanceof ToggleButton) {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Utils.disableThreadPolicy();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ToggleButton) v).setChecked(false);
                                }
                            });
                        }
                    }, 2000);
                }
			} 
			else if (tag instanceof TabConfiguration) {
				TabConfiguration tabConf = (TabConfiguration) tag;
				CategoryConfiguration categoryConf = tabConf.getCategories().get(0);

				String type = categoryConf.getType();
				String tabKey = tabConf.getKey();
				String categoryKey = categoryConf.getKey();
				// Without the "start" extra, this activity only records the target in the static
				// restart fields and finishes. onResume of the activity below then launches the
				// target or finishes too, until an activity launched with "start" is reached. With
				// "start", the target is launched directly, also with "start", and this activity
				// finishes.
				boolean start = mActivity.getIntent().getBooleanExtra("start", false);
				if (!start) {
					restartKey = categoryKey;
					restartTab = tabKey;
					restartType = type;
					mActivity.finish();
				} else {
					Intent showCategoryIntent;
					if (type.equals("List")) {
						showCategoryIntent = getShowListIntent(tabKey, categoryKey);
					} else if (type.equals("Map")) {
						showCategoryIntent = getShowOnTheMapIntent(null);
					} else if (type.equals("ListGrid") || type.equals("List:Grid")) {
						showCategoryIntent = getShowGridIntent(tabKey, categoryKey);
					} else if (type.equals("ListMetro") || type.equals("List:Metro")) {
						showCategoryIntent = getShowHorizontalListIntent(tabKey, categoryKey);
					} else {
						showCategoryIntent = getShowListIntent(tabKey, categoryKey);
					}
	
					showCategoryIntent.putExtra("start", true);
					mActivity.startActivity(showCategoryIntent);
					mActivity.finish();
				}
			} else if (tag instanceof String){
				String action = (String) tag;
				doAction(currentCategoryKey, null, action);
			}
		}
	}

	/**
	 * Non-cancelable alert whose OK button only closes it.
	 */
	public void showOfflineAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.offlineAlert).setMessage(R.string.offlineMessage).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void onStart() {

	}

	public void onDestroy() {
		// The unbind is delayed by 5 s and runs on a timer thread. The field is checked again
		// then, because it may have been cleared in the meantime.
		if (notificationServiceConnection != null) {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						if (notificationServiceConnection != null) {
							mActivity
									.unbindService(notificationServiceConnection);
							notificationServiceConnection = null;
						}
					} catch (Exception ex) {
						// do nothing
					}
				}
			}, 5000);
		}
	}

	/**
	 * Pending restart: an activity launched with "start" opens the recorded target, again with
	 * "start", and clears the fields. Either way this activity finishes, so activities without
	 * "start" keep passing the request down the back stack.
	 */
	protected void onResume() {
		if (restartKey != null || restartTab != null) {

			boolean start = mActivity.getIntent().getBooleanExtra("start", false);
			if (start) {
				Intent showCategoryIntent;
				if (restartType.equals("List")) {
					showCategoryIntent = getShowListIntent(restartTab,
							restartKey);
				} else if (restartType.equals("Map")) {
					showCategoryIntent = getShowOnTheMapIntent(null);
				} else if (restartType.equals("ListGrid") || restartType.equals("List:Grid")) {
					showCategoryIntent = getShowGridIntent(restartTab,
							restartKey);
				} else if (restartType.equals("ListMetro") || restartType.equals("List:Metro")) {
					showCategoryIntent = getShowHorizontalListIntent(restartTab,
							restartKey);
				} else {
					showCategoryIntent = getShowListIntent(restartTab,
							restartKey);
				}

				showCategoryIntent.putExtra("start", true);
				mActivity.startActivity(showCategoryIntent);
				restartKey = null;
				restartTab = null;
				restartType = null;
			}
			mActivity.finish();
		}

		// Badge refresh runs every 60 s on the timer thread, the first time after 60 s. A
		// configuration returned directly is posted to the UI thread, and the handler does nothing
		// once the activity is finishing. The drawer style refreshes the drawer badges; other
		// styles refresh the tab strip.
		if (updateTabsUITimer == null) {
			updateTabsUITimer = new Timer();
			updateTabsUITimer.schedule(new TimerTask() {
				@Override
				public void run() {
					BaseAppHelper.ApplicationConfigurationCallbackHandler handler = new BaseAppHelper.ApplicationConfigurationCallbackHandler() {

						@Override
						public void onResult(
								ApplicationConfiguration applicationConfiguration) {
							if (!mActivity.isFinishing()) {
								if (applicationConfiguration.getSectionTabBarStyle().equals("DFM-Drawer-A")) 
									updateNotificationCountsInTab(applicationConfiguration, true);
								else
									updateNotificationCountsInTab(applicationConfiguration, false);
							}
						}

					};
					final ApplicationConfiguration ac = getApplicationConfiguration(handler);
					if (ac != null) {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								handler.onResult(ac);
							}

						});
					}
				}
			}, 60000, 60000);
		}

		// The splash screen does not bind. Every other activity binds on its first resume with
		// BIND_AUTO_CREATE, which creates the service if needed.
		if (!(mActivity instanceof SplashScreenActivity) && notificationServiceConnection == null) {
			// bind to the notification service
			Intent startNotificationServiceIntent = new Intent(mActivity,
					NotificationService.class);
			// Both callbacks are empty; the object is kept so onDestroy can unbind it.
			notificationServiceConnection = new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					// do nothing

				}

				@Override
				public void onServiceConnected(ComponentName arg0,
						IBinder arg1) {
					// do nothing
				}
			};
			try {
				mActivity.bindService(startNotificationServiceIntent,
						notificationServiceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception ex) {
				// do nothing
			}
		}

	}

	/**
	 * Stops badge refreshes while paused; the next onResume creates a new timer.
	 */
	protected void onPause() {
		if (updateTabsUITimer != null) {
			updateTabsUITimer.cancel();
			updateTabsUITimer = null;
		}
	}

	protected void showList(String tab, String key) {
		Intent showCategoryIntent = getShowListIntent(tab, key);
		mActivity.startActivity(showCategoryIntent);
	}

	/**
	 * List intents carry the category key under "category" and the tab key under "tab".
	 * onBackPressed reads "category", "grid" and "tab" to tell a category screen from the root.
	 */
	private Intent getShowListIntent(String tab, String key) {
		Intent showCategoryIntent = new Intent(mActivity, ListViewActivity.class);
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showCategoryIntent.putExtra("category", key);
		showCategoryIntent.putExtra("tab", tab);
		return showCategoryIntent;
	}

	protected void showOnTheMap(String tab, String cid) {
		Intent showCategoryIntent = getShowOnTheMapIntent(cid);
		mActivity.startActivity(showCategoryIntent);
	}

	/**
	 * Picks the map activity by class name: MapActivityForKindle when App.manufacturer,
	 * lowercased, equals App.AMAZON, and MapViewActivity otherwise. The item id goes under
	 * "itemId" and is null for a plain map. A missing class is logged and yields null.
	 */
	private Intent getShowOnTheMapIntent(String cid) {
		try {
			Intent showCategoryIntent;
			if (App.manufacturer.toLowerCase().equals(App.AMAZON)) {
				showCategoryIntent = new Intent(mActivity,
						Class.forName("com.talreria.core.MapActivityForKindle"));
			} else {
				showCategoryIntent = new Intent(mActivity,
						Class.forName("com.talreria.core.MapViewActivity"));
			}

			showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			showCategoryIntent.putExtra("itemId", cid);

			return showCategoryIntent;
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
			return null;
		}
	}

	/**
	 * Same class choice as getShowOnTheMapIntent, but the id is passed as "listId" and the
	 * activity is started here.
	 */
	protected void showListOnTheMap(String tab, String cid) {
		try {
			Intent showCategoryIntent;
			if (App.manufacturer.toLowerCase().equals(App.AMAZON)) {
				showCategoryIntent = new Intent(mActivity,
						Class.forName("com.talreria.core.MapActivityForKindle"));
			} else {
				showCategoryIntent = new Intent(mActivity,
						Class.forName("com.talreria.core.MapViewActivity"));
			}

			showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			showCategoryIntent.putExtra("listId", cid);

			mActivity.startActivity(showCategoryIntent);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
		}
	}

	/**
	 * Returns the previously current tab button to its normal colour, background and icon, then
	 * highlights the new tab.
	 */
	public void changeCurrentTab(ApplicationConfiguration ac,
			TabConfiguration currentTab) {
		if (currentTabButton != null) {
			TabConfiguration oldTab = (TabConfiguration) currentTabButton
					.getTag();
			currentTabButton.setPressed(false);
			currentTabButton.setClickable(true);
			int textColor = Utils.getColorValue(oldTab.getTitleColor());
			currentTabButton.setTextColor(textColor);
			currentTabButton.setBackgroundDrawable(getTabButtonsDrawable(ac));

			final int iconSize = getTabIconSize();
			Utils.setDrawable(oldTab.getIcon(), iconSize, iconSize,
					new Action() {

						@Override
						public void action(final Drawable d) {
							Utils.disableThreadPolicy();
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									fastAction(d);
								}
							});
						}

						@Override
						public void fastAction(Drawable d) {
							if (d != null) {
								d.setBounds(0, 0, iconSize, iconSize);
								currentTabButton.setCompoundDrawables(null, d,
										null, null);
							}
						}
					});
		}

		setCurrentTab(ac, currentTab);
	}

	/**
	 * Finds the tab view whose tag equals currentTab. If found, it is shown pressed, made
	 * unclickable, recoloured with the highlight colour and given the active background, plus the
	 * highlight icon when one is configured.
	 */
	public void setCurrentTab(ApplicationConfiguration ac,
			TabConfiguration currentTab) {
		View tabsContainer = mActivity
				.findViewById(R.id.tabsContent);
		currentTabButton = (TextView) tabsContainer.findViewWithTag(currentTab);
		if (currentTabButton != null) {
			currentTabButton.setPressed(true);
			currentTabButton.setClickable(false);

			int textColor = Utils.getColorValue(currentTab
					.getTitleHighlightColor());
			currentTabButton.setTextColor(textColor);

			currentTabButton
					.setBackgroundDrawable(getActiveTabButtonsDrawable(ac));

			if (!Utils.isEmpty(currentTab.getIconHighlight())) {
				final int iconSize = getTabIconSize();
				Utils.setDrawable(currentTab.getIconHighlight(), iconSize,
						iconSize, new Action() {
							@Override
							public void action(final Drawable d) {
								Utils.disableThreadPolicy();
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										fastAction(d);
									}

								});
							}

							@Override
							public void fastAction(Drawable d) {
								if (d != null) {
									d.setBounds(0, 0, iconSize, iconSize);
									currentTabButton.setCompoundDrawables(null,
											d, null, null);

								}
							}
						});

			}

			// Centres the tab in the strip 100 ms later on the UI thread. Example: left 600, strip
			// 720 wide, tab 200 wide gives 600 − (360 − 100) = 340. HorizontalScrollView clamps
			// scrollTo to its content range, so edge tabs stop at the ends.
			if (mActivity.findViewById(R.id.tabsScroll) != null) {
				TimerTask timerTask = new TimerTask() {

					@Override
					public void run() {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								HorizontalScrollView tabsScroll = (HorizontalScrollView) mActivity
										.findViewById(R.id.tabsScroll);
								int l = currentTabButton.getLeft()
										- (tabsScroll.getWidth() / 2 - currentTabButton
												.getWidth() / 2);
								tabsScroll.scrollTo(l, 0);

								processTabArrows();
							}
						});
					}

				};
				new Timer().schedule(timerTask, 100);
			}
		} else {
			// With no matching tab view, only the arrows are refreshed.
			processTabArrows();
		}
	}

	protected void showGrid(String tab, String key) {
		Intent showCategoryIntent = getShowGridIntent(tab, key);
		mActivity.startActivity(showCategoryIntent);
	}

	protected void showHorizontalList(String tab, String key) {
		Intent showCategoryIntent = getShowHorizontalListIntent(tab, key);
		mActivity.startActivity(showCategoryIntent);
	}

	/**
	 * Grid intents also open ListViewActivity, with the key under "grid"; horizontal lists put it
	 * under "horizontal".
	 */
	private Intent getShowGridIntent(String tab, String key) {
		Intent showCategoryIntent = new Intent(mActivity, ListViewActivity.class);
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showCategoryIntent.putExtra("grid", key);
		showCategoryIntent.putExtra("tab", tab);

		return showCategoryIntent;
	}

	private Intent getShowHorizontalListIntent(String tab, String key) {
		Intent showCategoryIntent = new Intent(mActivity, ListViewActivity.class);
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showCategoryIntent.putExtra("horizontal", key);
		showCategoryIntent.putExtra("tab", tab);

		return showCategoryIntent;
	}

	/**
	 * A screen opened with a search or with a category, grid or tab extra goes back to a fresh
	 * ListViewActivity launched with "start". Only a screen with none of these asks whether to
	 * close.
	 */
	public void onBackPressed() {

		String categoryKey = mActivity.getIntent().getStringExtra("category");
		String gridKey = mActivity.getIntent().getStringExtra("grid");
		String tabKey = mActivity.getIntent().getStringExtra("tab");

		boolean search = Intent.ACTION_SEARCH.equals(mActivity.getIntent()
				.getAction());

		if (search || categoryKey != null || gridKey != null || tabKey != null) {
			Intent showCategoryIntent = new Intent(mActivity, ListViewActivity.class);
			showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			showCategoryIntent.putExtra("start", true);
			mActivity.startActivity(showCategoryIntent);
			mActivity.finish();
		} else {
			AlertDialog.Builder closeWindowBuilder = new AlertDialog.Builder(
					mActivity);
			closeWindowBuilder
					.setMessage(
							mActivity.getResources().getString(
									R.string.alertCloseWindow))
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									mActivity.finish();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
			closeWindowBuilder.show();
		}
	}

	/**
	 * Performs the action described by the given action URL.
	 * 
	 * @param groupId
	 *            ID of the current category, sent with the DFMP notification
	 * @param contentId
	 *            Content ID, sent with the DFMP notification
	 * @param actionUrl
	 *            action URL to handle
	 */
	public boolean doAction(String groupId, String contentId, String actionUrl) {
		// Every action URL is reported to the resource manager first, including ones that turn out
		// not to match any branch.
		BaseAppHelper.getResourceManager().notifyDfmp(
				getSessionId(false), contentId, groupId, actionUrl);

		String event = "Content";
		String dfmpProtocolName = "dfmp"
				+ mActivity.getString(R.string.dfmp_postfix) + "://";
		if (actionUrl.startsWith("dfmp")) {
			dfmpProtocolName = actionUrl.substring(0, actionUrl.indexOf("://")
					+ "://".length());
			event = "Dfmp";
		}
		int l = dfmpProtocolName.length();
		// Only tel: URLs longer than 13 characters, that is more than nine characters after the
		// scheme, are dialled: "tel:5551234567" is dialled but "tel:555123" is not. The event is
		// tracked in both cases, by whichever of the two App trackers is non-null, as in every
		// branch.
		if (actionUrl.startsWith("tel:")) {
			if (actionUrl.length() > "tel:".length() + 9) {
				Utils.callPhoneNumber(mActivity, Uri.parse(actionUrl));
			}
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Phone", Uri.parse(actionUrl)
						.toString(), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Phone", Uri
						.parse(actionUrl).toString(), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Dial/")) {
			String phoneNum = actionUrl.substring(l + "Dial/".length());
			Utils.callPhoneNumber(mActivity, Uri.parse("tel:" + phoneNum));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Phone", phoneNum, null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Phone", phoneNum, null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Email/")) {
			String emailData = actionUrl.substring(l + "Email/".length());
			String[] pairs = emailData.split("&");
			String to = null;
			String subject = null;
			String body = null;
			for (String pair : pairs) {
				int indx = pair.indexOf("=");
				String key = pair.substring(0, indx);
				String value = pair.substring(indx + 1);
				if ("to".equals(key)) {
					to = URLDecoder.decode(value);
					if (App.mGaTracker != null) {
						App.mGaTracker
								.sendEvent(event, "Email", to, null);
					}
					if (App.mBallyGaTracker != null) {
						App.mBallyGaTracker.sendEvent(event,
								"Email", to, null);
					}
				} else if ("body".equals(key)) {
					body = URLDecoder.decode(value);
				} else if ("subject".equals(key)) {
					subject = URLDecoder.decode(value);
				}
			}
			Utils.sendEmail(mActivity, to, subject, body,
					Utils.EMAIL_CONTENT_TYPE_PLAIN);
			return true;
		} else if (actionUrl.startsWith(dfmpProtocolName + "SMS/")) {
			// Same parsing as the Email branch, reading only to and body.
			String smsData = actionUrl.substring(l + "SMS/".length());
			String[] pairs = smsData.split("&");
			String to = null;
			String body = null;
			for (String pair : pairs) {
				int indx = pair.indexOf("=");
				String key = pair.substring(0, indx);
				String value = pair.substring(indx + 1);
				if ("to".equals(key)) {
					to = URLDecoder.decode(value);
					if (App.mGaTracker != null) {
						App.mGaTracker.sendEvent(event, "SMS", to,
								null);
					}
					if (App.mBallyGaTracker != null) {
						App.mBallyGaTracker.sendEvent(event, "SMS", to, null);
					}
				} else if ("body".equals(key)) {
					body = URLDecoder.decode(value);
				}
			}
			Utils.sendSMS(mActivity, to, body);
			return true;
		} else if (actionUrl.startsWith("sms:")) {
			String smsTo = actionUrl.substring("sms:".length());
			Utils.sendSMS(mActivity, smsTo, null);
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "SMS", smsTo,
						null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event,
						"SMS", smsTo, null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Download/")) {
			download(actionUrl.substring(l + "Download/".length()));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Download", actionUrl.substring(l + "Download/".length()), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event,
						"Download", actionUrl.substring(l + "Download/".length()), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Browser/")) {
			// Browser URLs containing mobile.twitter.com show that profile inside the app instead
			// of a browser. Everything after "mobile.twitter.com/" is taken as the profile name,
			// and this path returns before any tracking.
			if (actionUrl.contains("mobile.twitter.com")) {
				String twitterProfile = actionUrl.substring(actionUrl.indexOf("mobile.twitter.com") + "mobile.twitter.com/".length());
				TwitterHelper.showTweets(mActivity, mActivity.getApplicationContext(), twitterProfile);
				return true;
			}
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(actionUrl.substring(l + "Browser/".length()))));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event,
						"Browser", actionUrl.substring(l
								+ "Browser/".length()), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker
						.sendEvent(event, "Browser", actionUrl
								.substring(l + "Browser/".length()), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Redirect/")) {
			// The redirect kinds are only tracked and return false, as unmatched URLs do.
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event,
						"Redirect", actionUrl.substring(l
								+ "Redirect/".length()), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker
						.sendEvent(event, "Redirect", actionUrl
								.substring(l + "Redirect/".length()),null);
			}
			return false;
		} else if (actionUrl.startsWith(dfmpProtocolName + "InBrowserUrlRedirect/")) {
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event,
						"InBrowserUrlRedirect", actionUrl.substring(l
								+ "InBrowserUrlRedirect/".length()), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker
						.sendEvent(event, "InBrowserUrlRedirect", actionUrl
								.substring(l + "InBrowserUrlRedirect/".length()),null);
			}
			return false;
		} else if (actionUrl.startsWith(dfmpProtocolName + "ContentList/")) {
			showList(null, actionUrl.substring(l
					+ "ContentList/".length()));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event,
						"ContentList", actionUrl.substring(l
								+ "ContentList/".length()), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker
						.sendEvent(event, "ContentList",
								actionUrl.substring(l
										+ "ContentList/".length()), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "PushTag/")) {
			// The push-tag parameters are whatever follows "Change?" in the path. A send failure
			// is printed, and the event is still tracked.
			final String url = actionUrl.substring(l
					+ "PushTag/".length());
			final String params = url.substring(url.indexOf("Change?") + "Change?".length());
			try {
				BaseAppHelper.getResourceManager().sendPushTags(
						params, getInstanceId());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event,
						"PushTag", url, null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event,
						"PushTag", url, null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Content/")) {
			// "Content/" and "Item/" both open EntryViewActivity and are both tracked as
			// "Content".
			showEntry(actionUrl.substring(l + "Content/".length()));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Content",
						actionUrl.substring(l + "Content/".length()), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker
						.sendEvent(event, "Content", actionUrl
								.substring(l + "Content/".length()), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Item/")) {
			showEntry(actionUrl.substring(l + "Item/".length()));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Content",
						actionUrl.substring(l + "Item/".length()), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Content",
						actionUrl.substring(l + "Item/".length()), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Map/")) {
			showOnTheMap(null, actionUrl.substring(l + "Map/".length()));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Map",
						actionUrl.substring(l + "Map/".length()), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Map",
						actionUrl.substring(l + "Map/".length()), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "MapList/")) {
			showListOnTheMap(null, actionUrl.substring(l
					+ "MapList/".length()));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event,
						"MapList", actionUrl.substring(l
								+ "MapList/".length()), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker
						.sendEvent(event, "MapList", actionUrl
								.substring(l + "MapList/".length()), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Search")) {
			// A bare "Search" or "Search/" opens the system search. Anything after "Search/" is
			// sent as the query with ACTION_SEARCH to TabletFragmentTabsPager on tablets and to
			// FragmentTabsPager otherwise.
			if (actionUrl.equals(dfmpProtocolName + "Search")
					|| actionUrl.equals(dfmpProtocolName + "Search/")) {
				mActivity.onSearchRequested();
			} else {
				String searchRequest = actionUrl.substring(l
						+ "Search/".length());
				if (App.mGaTracker != null) {
					App.mGaTracker.sendEvent(event, "Search",
							searchRequest, null);
				}
				if (App.mBallyGaTracker != null) {
					App.mBallyGaTracker.sendEvent(event,
							"Search", searchRequest, null);
				}
				Intent showCategoryIntent = new Intent(mActivity,
						FragmentTabsPager.class);
				if (App.isTablet) {
					showCategoryIntent = new Intent(mActivity,
							TabletFragmentTabsPager.class);
				}

				if (App.isTablet) {
					showCategoryIntent = new Intent(mActivity,
							TabletFragmentTabsPager.class);
				}

				showCategoryIntent.setAction(Intent.ACTION_SEARCH);
				showCategoryIntent
						.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				showCategoryIntent.putExtra(SearchManager.QUERY,
						searchRequest);
				mActivity.startActivity(showCategoryIntent);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Rate")) {
			// Rate and Bookmark pass the rate or bookmark button view to this helper's onClick, so
			// the outcome depends on that view's id and tag.
			onClick(mActivity.findViewById(R.id.rateButton));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Rate",
						"", null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Rate",
						"", null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "PhotoShare/")) {
			Intent photoShareIntent = new Intent(
					mActivity.getApplicationContext(),
					ImageThumbnailsActivity.class);
			mActivity.startActivity(new Intent(photoShareIntent));
		} else if (actionUrl.startsWith(dfmpProtocolName + "Bookmark")) {
			onClick(mActivity.findViewById(R.id.setBookmarkButton));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Bookmark",
						"", null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Bookmark",
						"", null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Note")) {
			Intent editIntent = new Intent(mActivity, EditNotesActivity.class);
			editIntent.putExtra("note", new Note());
			mActivity.startActivity(editIntent);
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Note",
						"", null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Note",
						"", null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Calendar/Add/")) {
			// The whole URL is URL-decoded first, then the fields are cut by position. start, end
			// and location each end at the next "&", and title runs to the end of the string, so
			// title must come last, as in "Calendar/Add/start=A&end=B&location=C&title=D". A
			// ParseException stops adding the remaining times, but title and location are still
			// set.
			String s = URLDecoder.decode(actionUrl);
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Calendar",
						s, null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Calendar",
						s, null);
			}
			int startTimeStart = s.indexOf("start=") + "start=".length();
			int startTimeEnd = s.indexOf("&", startTimeStart);
			int endTimeStart = s.indexOf("end=") + "end=".length();
			int endTimeEnd = s.indexOf("&", endTimeStart);
			int locationStart = s.indexOf("location=") + "location=".length();
			int locationEnd = s.indexOf("&", locationStart);
			int titleStart = s.indexOf("title=") + "title=".length();

			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");

			try {
				intent.putExtra(
						CalendarContract.EXTRA_EVENT_BEGIN_TIME,
						Utils.parseDate2(
								s.substring(startTimeStart, startTimeEnd))
								.getTime());
				intent.putExtra(
						CalendarContract.EXTRA_EVENT_END_TIME,
						Utils.parseDate2(
								s.substring(endTimeStart, endTimeEnd))
								.getTime());
			} catch (ParseException ex) {
				Log.e("EntryViewFragmentActivity", "parseTime", ex);
			}

			intent.putExtra(Events.TITLE, s.substring(titleStart));

			intent.putExtra(Events.EVENT_LOCATION,
					s.substring(locationStart, locationEnd));

			mActivity.startActivity(Intent.createChooser(intent,
					mActivity.getString(R.string.addToCalendar)));
		} else if (actionUrl.startsWith(dfmpProtocolName + "Passkey/Add/")) {
			String passkeyValue = actionUrl.substring(l
					+ "Passkey/Add/".length());
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Passkey",
						"", null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event,
						"Passkey", "", null);
			}
			// The toast says already added, swapped (isSwappable) or added, using the configured
			// label. Hidden passkeys show no toast.
			Passkey passkey = new Passkey();
			passkey.setKey(passkeyValue);
			// The duplicate check runs before the passkey is saved, against the store as it was.
			boolean alreadyAdded = PasskeysManager.getInstance(mActivity).havePasskey(passkeyValue);
			PasskeysManager.getInstance(mActivity).savePasskey(passkey);
			if (!passkey.isHidden()) {
				if (alreadyAdded) {
					Toast.makeText(
							mActivity,
							mActivity.getString(
									R.string.passkeyAlreadyAdded,
									getPasskeyLabel().toLowerCase()),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							mActivity,
							passkey.isSwappable() ? 
									mActivity.getString(
											R.string.passkeySwapped, getPasskeyLabel())
									: mActivity.getString(
										R.string.passkeyAdded, getPasskeyLabel()),
							Toast.LENGTH_LONG).show();
				}
			}
			// A hidden passkey reloads the configuration with forceLoad true and restarts
			// ListViewActivity from the callback; a visible one restarts it at once.
			if (passkey.isHidden()) {
				getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
					@Override
					public void onResult(ApplicationConfiguration applicationConfiguration) {
						Intent showCategoryIntent = new Intent(mActivity,
								ListViewActivity.class);
						mActivity.startActivity(showCategoryIntent);
						mActivity.finish();
					}
				}, true);
				
			} else {
				Intent showCategoryIntent = new Intent(
						mActivity, ListViewActivity.class);
				mActivity.startActivity(showCategoryIntent);
				mActivity.finish();
			}
        } else if (actionUrl.startsWith(dfmpProtocolName + "Passkey")) {
			// Any other "Passkey" URL opens the editor with an empty Passkey.
			Intent editIntent = new Intent(mActivity, EditPasskeyActivity.class);
			editIntent.putExtra("passkey", new Passkey());
			mActivity.startActivity(editIntent);
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Passkey",
						"", null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Passkey",
						"", null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "EmbeddedVideo/")) {
			String videoUrl = actionUrl.substring(l
					+ "EmbeddedVideo/".length());
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(videoUrl)));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event,
						"EmbeddedVideo", videoUrl, null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event,
						"EmbeddedVideo", videoUrl, null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Briefcase")) {
			// we should open options menu
			mActivity.getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL,
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT));
		} else if (actionUrl.startsWith(dfmpProtocolName + "BumpUC9")) {
			//do nothing at this time
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameTotalBlast")) {
			// Game entries either launch UnityGameActivity in a new task or look up a class by
			// name. Lookup or launch failures are printed, and the URL still counts as handled.
			// The "GameIAP" names do not share a prefix with their plain counterparts, so the
			// order of these branches does not matter.
			Intent totalBlastIntent = new Intent(mActivity, UnityGameActivity.class);
			totalBlastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(totalBlastIntent);
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameEmeraldFalls")) {
			Intent totalBlastIntent = new Intent(mActivity, UnityGameActivity.class);
			totalBlastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(totalBlastIntent);
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameWildHuskies")) {
			Intent totalBlastIntent = new Intent(mActivity, UnityGameActivity.class);
			totalBlastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(totalBlastIntent);
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameRoulette")) {
			try {
				Class cRoulette = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
				Intent rouletteIntent = new Intent(mActivity, cRoulette);
				rouletteIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(rouletteIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameIAPRoulette")) {
			try {
				Class cRoulette = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
				Intent rouletteIntent = new Intent(mActivity, cRoulette);
				rouletteIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(rouletteIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameAllThatJazz")) {
			Intent totalBlastIntent = new Intent(mActivity, UnityGameActivity.class);
			totalBlastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(totalBlastIntent);
		} else if (actionUrl.startsWith(dfmpProtocolName + "Zappar")) {
			//do nothing at this time
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameVideoPoker")) {
			try {
				Class cVideoPoker = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
				Intent videoPokerIntent = new Intent(mActivity, cVideoPoker);
				videoPokerIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(videoPokerIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameBlackJack")) {
			try {
				Class cBlackJack = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
				Intent blackJackIntent = new Intent(mActivity, cBlackJack);
				blackJackIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(blackJackIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameIAPVideoPoker")) {
			try {
				Class cVideoPoker = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
				Intent videoPokerIntent = new Intent(mActivity, cVideoPoker);
				videoPokerIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(videoPokerIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameIAPBlackJack")) {
			try {
				Class cBlackJack = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
				Intent blackJackIntent = new Intent(mActivity, cBlackJack);
				blackJackIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(blackJackIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			//do nothing at this time
			return false;
		}
		return true;
	}

	/**
	 * A stored copy with a newer version available is deleted and downloaded again, and a missing
	 * copy is queued. The dialog says "queued" when a download was started and "already
	 * downloaded" otherwise; View opens ToolsActivity on "Documents".
	 */
	private void download(String path) {
		DownloadManager dm = DownloadManager.getInstance(mActivity);
		DownloadedFile df = dm.getDownloadedFile(path);
		if (df != null && dm.isUpdatedVersionExists(df)){
			dm.removeFile(df);
			df = null;
		}
		if (df == null) {
			dm.downloadAndSave(path);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(df == null ? R.string.item_queued : R.string.item_already_downloaded).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.view, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent showEntryIntent = new Intent(mActivity, ToolsActivity.class);
						showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						showEntryIntent.putExtra("toolsActionParam", "Documents");
						mActivity.startActivity(showEntryIntent);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Opens EntryViewActivity with the content id under "entryId".
	 */
	public void showEntry(String cid) {
		Intent showEntryIntent = new Intent(mActivity, EntryViewActivity.class);
		showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showEntryIntent.putExtra("entryId", cid);
		mActivity.startActivity(showEntryIntent);
	}

	/**
	 * With the network unreachable, both function buttons are hidden and the offline button is
	 * shown. Otherwise each button shows an image, else a label, else a fallback: the search icon
	 * for primary, hiding for secondary. Its tag holds the action URL, defaulting to the Search
	 * action, which onClick passes to doAction. If the resource manager reports offline, both
	 * buttons are hidden again after setup.
	 */
	public void updateFunctionButtons(ApplicationConfiguration ac) {
		TextView primary = (TextView) mActivity.findViewById(R.id.primaryFunctionButton);
		TextView secondary = (TextView) mActivity.findViewById(R.id.secondaryFunctionButton);
		Button offlineButton = (Button) mActivity.findViewById(R.id.offlineButton);
		if (BaseAppHelper.getResourceManager().isNetworkUnreachable()) {
			primary.setVisibility(View.GONE);
			secondary.setVisibility(View.GONE);
			offlineButton.setVisibility(View.VISIBLE);
			offlineButton.setOnClickListener(this);
			offlineButton.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
		} else {
			primary.setVisibility(View.VISIBLE);
			secondary.setVisibility(View.VISIBLE);
			offlineButton.setVisibility(View.GONE);
			final int primarySize = Utils.fromDipToPixels(mActivity, 28);
			if (!Utils.isEmpty(ac.getPrimaryFunctionImageSrc())) {
				Utils.setDrawable(ac.getPrimaryFunctionImageSrc(), primarySize,
						primarySize, new Action() {
							@Override
							public void action(final Drawable d) {
								Utils.disableThreadPolicy();
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										fastAction(d);
									}

								});
							}

							@Override
							public void fastAction(Drawable d) {
								if (d != null) {
									d.setBounds(0, 0, primarySize, primarySize);
									primary.setCompoundDrawables(null, d, null,
											null);
								}
							}
						});
			} else if (!Utils.isEmpty(ac.getPrimaryFunctionLabel())) {
				primary.setText(ac.getPrimaryFunctionLabel());
				// The label shrinks in 0.5 dip steps from 16 until it measures 32 dip or less.
				// Measured width scales roughly with size, so at density 2 a label 96 px wide at
				// 16 has to reach about 10.5 to fit in 64 px.
				float defaultTextSize = 16;
				float maxTextWidth = Utils.fromDipToPixels(mActivity, 32);
				primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize);
				float textWidth = primary.getPaint().measureText(ac.getPrimaryFunctionLabel());
				while (textWidth > maxTextWidth) {
					defaultTextSize -= 0.5f;
					primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize);
					textWidth = primary.getPaint().measureText(ac.getPrimaryFunctionLabel());
				}
			} else {
				// default search icon without text
				Drawable d = mActivity.getResources().getDrawable(R.drawable.search);
				d.setBounds(0, 0, primarySize, primarySize);
				primary.setCompoundDrawables(null, d, null, null);
				primary.setText("");
			}
			if (!Utils.isEmpty(ac.getPrimaryFunctionUrl())) {
				primary.setTag(ac.getPrimaryFunctionUrl());
			} else {
				String dfmpProtocolName = "dfmp"
						+ mActivity.getString(R.string.dfmp_postfix) + "://";

				primary.setTag(dfmpProtocolName + "Search");
			}
			primary.setOnClickListener(this);
			primary.setBackgroundDrawable(getNavigationButtonsDrawable(ac));

			if (BaseAppHelper.getResourceManager().isOffline()) {
				primary.setVisibility(View.GONE);
				secondary.setVisibility(View.GONE);
				offlineButton.setVisibility(View.VISIBLE);
				offlineButton.setOnClickListener(this);
				offlineButton.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
			}

			if (!Utils.isEmpty(ac.getSecondaryFunctionImageSrc())) {
				Utils.setDrawable(ac.getSecondaryFunctionImageSrc(), primarySize,
						primarySize, new Action() {
							@Override
							public void action(final Drawable d) {
								Utils.disableThreadPolicy();
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										fastAction(d);
									}

								});
							}

							@Override
							public void fastAction(Drawable d) {
								if (d != null) {
									d.setBounds(0, 0, primarySize, primarySize);
									secondary.setCompoundDrawables(null, d,
											null, null);
								}
							}
						});
			} else if (!Utils.isEmpty(ac.getSecondaryFunctionLabel())) {
				secondary.setText(ac.getSecondaryFunctionLabel());
				float defaultTextSize = 16;
				float maxTextWidth = Utils.fromDipToPixels(mActivity, 32);
				secondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize);
				float textWidth = secondary.getPaint().measureText(ac.getSecondaryFunctionLabel());
				while (textWidth > maxTextWidth) {
					defaultTextSize -= 0.5f;
					secondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							defaultTextSize);
					textWidth = secondary.getPaint().measureText(ac.getSecondaryFunctionLabel());
				}
			} else {
				secondary.setVisibility(View.GONE);
			}
			if (!Utils.isEmpty(ac.getSecondaryFunctionUrl())) {
				secondary.setTag(ac.getSecondaryFunctionUrl());
			} else {
				String dfmpProtocolName = "dfmp" + mActivity.getString(R.string.dfmp_postfix) + "://";
				secondary.setTag(dfmpProtocolName + "Search");
			}
			secondary.setOnClickListener(this);
			secondary.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
		}
	}

	/**
	 * The pressed state is a grey-to-black gradient and the other states use the tinted gradient.
	 * Both are rectangles with 5 px corners and a 1 px grey border.
	 */
	protected Drawable getNavigationButtonsDrawable(
			ApplicationConfiguration applicationConfiguration) {
		int color = Utils.getColorValue(applicationConfiguration.getNavBarTint());
		int darkerColor = Utils.darker(color);
		int lighterColor = Utils.lighter(color);
		int black = mActivity.getResources().getColor(R.color.black);
		int gray = mActivity.getResources().getColor(R.color.gray);
		
        GradientDrawable navBtnGradient
                = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{lighterColor, color, darkerColor});
        GradientDrawable pressedNavBtnGradient
                = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{gray, black, black});

		navBtnGradient.setShape(GradientDrawable.RECTANGLE);

		pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);

		// set the corner radius.
		navBtnGradient.setCornerRadius(5);
		pressedNavBtnGradient.setCornerRadius(5);

		navBtnGradient.setStroke(1, mActivity.getResources().getColor(
				R.color.gray));

		pressedNavBtnGradient.setStroke(1, mActivity.getResources().getColor(
				R.color.gray));

		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { -android.R.attr.state_pressed }, navBtnGradient);
		sld.addState(new int[] { android.R.attr.state_pressed },
				pressedNavBtnGradient);

		return sld;
	}

	/**
	 * Only the pressed state has a translucent white overlay. With no entry for other states, an
	 * idle tab draws no background of its own.
	 */
	public Drawable getTabButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
		GradientDrawable pressedNavBtnGradient
				= new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{0x66FFFFFF, 0x66FFFFFF});

		pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_pressed }, pressedNavBtnGradient);
		return sld;
	}

	/**
	 * The same translucent white fill, applied permanently to the highlighted tab.
	 */
	public Drawable getActiveTabButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
		GradientDrawable pressedNavBtnGradient
				= new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{0x66FFFFFF, 0x66FFFFFF});
		pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
		return pressedNavBtnGradient;
	}

	public String getServiceUrl() {
		return baseAppHelper.getServiceUrl();
	}

	public String getSessionId(boolean useOldSession) {
		return baseAppHelper.getSessionId(useOldSession);
	}

	/**
	 * Delegates to BaseAppHelper and may throw; the PushTag branch of doAction catches it.
	 */
	public String getInstanceId() throws Exception {
		return baseAppHelper.getInstanceId();
	}

	/**
	 * Sets the groupId that String-tagged buttons pass to doAction.
	 */
	public void setCurrentCategoryKey(String currentCategoryKey) {
		this.currentCategoryKey = currentCategoryKey;
	}

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }
}
