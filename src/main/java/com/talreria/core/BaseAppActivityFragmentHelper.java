/*
 * Builds and drives the shared screen chrome of the app's activities: header, tab bar, category
 * buttons, function buttons and notification badges, all styled from an ApplicationConfiguration
 * fetched through BaseAppHelper. It also routes every navigation request, whether a tapped tab, a
 * category button or an action URL, to an Intent or a fragment change. The host activity must
 * forward its lifecycle calls here: onResume starts a minute-by-minute badge refresh and binds the
 * notification service, onPause cancels the refresh and onDestroy unbinds later. State is split
 * between per-instance view references and static fields, the host activity and the pending
 * restart target, that every helper instance shares.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talreria.core.BaseAppHelper.ApplicationConfigurationCallbackHandler;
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
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;
import com.talreria.core.tools.TwitterHelper;
import com.talreria.core.ui.SliderShape;

import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BaseAppActivityFragmentHelper implements View.OnClickListener {
	/**
	 * Keeps a TabHost and a ViewPager showing the same position. A tab change moves the pager and
	 * a page swipe moves the tab. Tabs must be added through addTab so that the list index, the
	 * TabHost index and the pager position all agree.
	 */
	public static class TabsAdapter implements TabHost.OnTabChangeListener,
			ViewPager.OnPageChangeListener {
		/**
		 * Holds what the pager adapter needs to build one tab's fragment later: its tag, its
		 * fragment class and the argument bundle passed to the fragment.
		 */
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
		 * Gives the TabHost an empty, zero-sized view for every tab, because the visible content
		 * of each tab comes from the ViewPager rather than from the TabHost.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mActivity);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		private final Context mContext;
		private final TabHost mTabHost;

		private final ViewPager mViewPager;

		/**
		 * Tab entries in insertion order; position i here is TabHost tab i and pager page i.
		 */
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		public TabsAdapter(Context activity, TabHost tabHost, ViewPager pager) {
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
            // The adapter creates each page's fragment on demand by class name, using the stored
            // arguments. The cast requires the context to be a FragmentActivity.
            mViewPager.setAdapter(new FragmentPagerAdapter(((FragmentActivity) activity).getSupportFragmentManager()) {
                @Override
                public int getCount() {
                    if (mTabs.size() > 0) {
                        return mTabs.size();
                    } else {
                        return 1; // if mTabs is not initialized we return 1 saying we will return a tab.
                    }
                }

                @Override
                public Fragment getItem(int position) {
                    if (position >=mTabs.size())  position = 0; // At this stage one item will be returned always.
                    TabInfo info = mTabs.get(position);
                    return Fragment.instantiate(mContext,info.clss.getName(),info.args);
                }
            });
			mViewPager.setOnPageChangeListener(this);
		}

		/**
		 * The spec gets a placeholder content factory, and the TabInfo is recorded before the
		 * TabHost tab is added so the list and the TabHost stay in the same order.
		 */
		@TargetApi(Build.VERSION_CODES.DONUT)
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();
			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			TabWidget widget = mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			// Blocking descendant focus while switching the tab keeps setCurrentTab from pulling
			// focus into the tab widget. The old setting is then restored.
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
		}

		@Override
		public void onTabChanged(String tabId) {
			// Mirrors a tab selection onto the pager. The pager then calls onPageSelected, which
			// sets the same tab again and so ends the exchange.
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}
	}

	private static final String TAG = "BaseAppActivityFragmentHelper";

	/**
	 * Static and overwritten by every constructor, so all helper instances and the nested adapter
	 * use whichever activity built a helper last.
	 */
	public static Activity mActivity;
	/**
	 * Together with restartTab and restartType, records the tab target chosen in onClick while
	 * activities above the start activity finish. Being static, they survive from one activity to
	 * the next until onResume in the activity started with "start" consumes them.
	 */
	private static String restartKey;
	private static String restartTab;
	private static String restartType;

	public static boolean haltTwitter = false;
	ApplicationConfiguration ac;

	private BaseAppHelper baseAppHelper;

	/**
	 * The category toggle that matches the current category. initCategoryButtons sets it, and
	 * getCurrentCategoryConfiguration reads its tag.
	 */
	private ToggleButton currentCategoryButton;
	private String currentCategoryKey;
    private TextView currentTabButton;

    /**
     * Non-null from the first onResume that binds the notification service until the delayed
     * unbind scheduled in onDestroy clears it.
     */
    private ServiceConnection notificationServiceConnection;
	private String passkeyLabel;

	/**
	 * Non-null while startLoading's dialog exists, which keeps startLoading from stacking a second
	 * dialog.
	 */
	private Dialog progressDialog;

	TabHost mTabHost;

	TabsAdapter mTabsAdapter;

	ViewPager mViewPager;

	/**
	 * Non-null only between onResume and onPause, so each resume starts at most one badge refresh
	 * timer.
	 */
	private Timer updateTabsUITimer;

	/**
	 * Stores the activity in the shared static field and takes the BaseAppHelper singleton by the
	 * application context.
	 */
	public BaseAppActivityFragmentHelper(Activity mActivity) {
		BaseAppActivityFragmentHelper.mActivity = mActivity;
		baseAppHelper = BaseAppHelper.getInstance(mActivity
				.getApplicationContext());
	}

	/**
	 * Same as the two-argument form with forceLoad false.
	 */
	public ApplicationConfiguration getApplicationConfiguration(
			ApplicationConfigurationCallbackHandler handler) {
		return getApplicationConfiguration(handler, false);
	}

	/**
	 * Cached lazily. When the configuration call returns a configuration, its label is stored and
	 * returned. The no-op callback is there only because the call needs one.
	 */
	public String getPasskeyLabel() {
		if (passkeyLabel == null) {
			ApplicationConfiguration ac = getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {

				@Override
				public void onResult(
						ApplicationConfiguration applicationConfiguration) {
				}
			});
			if (ac != null) {
				passkeyLabel = ac.getPasskeyLabelText();
				return passkeyLabel;
			} else {
				// The fallback is not cached, so the next call asks for the configuration again.
				return "Passkey";
			}
		} else {
			return passkeyLabel;
		}
	}

	/**
	 * Delegates to BaseAppHelper and returns what it returns right away, which may be null. The
	 * handler is also called later from BaseAppHelper's callback, after the passkey label has been
	 * cached, and it always runs on the UI thread. Exceptions it throws are logged, not
	 * propagated.
	 */
	public ApplicationConfiguration getApplicationConfiguration(
			final ApplicationConfigurationCallbackHandler handler,
			boolean forceLoad) {
		return baseAppHelper.getApplicationConfiguration(false,
				new ApplicationConfigurationCallbackHandler() {

					@Override
					public void onResult(
							final ApplicationConfiguration applicationConfiguration) {
						BaseAppActivityFragmentHelper.this.passkeyLabel = applicationConfiguration
								.getPasskeyLabelText();
						Utils.disableThreadPolicy();
						// The callback may arrive off the UI thread, and the handler usually
						// touches views, so it is posted to the UI thread.
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									handler.onResult(applicationConfiguration);
								} catch (Exception e) {
									Log.e(TAG, "getApplicationConfiguration", e);
								}
							}
						});

					}
				}, forceLoad);

	}

	/**
	 * Shows a full-screen translucent progress layout unless one already exists or the activity is
	 * finishing. Exceptions from show, for example after the window is gone, are swallowed.
	 */
	public void startLoading() {
		try {
			if (progressDialog == null && !mActivity.isFinishing()) {
				progressDialog = new Dialog(mActivity,
						android.R.style.Theme_Translucent_NoTitleBar);
				progressDialog.setContentView(R.layout.progress_dialog);
				progressDialog.show();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Pairs with startLoading. The dialog is dismissed and forgotten only while it is showing and
	 * the activity is still alive.
	 */
	public void finishLoading() {
		if (progressDialog != null && progressDialog.isShowing()
				&& !mActivity.isFinishing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Vertical gradient from a lighter shade at the top, through the nav bar tint, to a darker
	 * shade at the bottom, with a 1-pixel black outline.
	 */
	protected GradientDrawable getNavigationBarDrawable(
			ApplicationConfiguration applicationConfiguration) {
		int color1 = Utils.getColorValue(applicationConfiguration
				.getNavBarTint());
		int color2 = Utils.lighter(color1);
		int color3 = Utils.darker(color1);

		GradientDrawable navBarGradient = new GradientDrawable(
				Orientation.TOP_BOTTOM, new int[] { color2, color1, color3 });
		navBarGradient.setShape(GradientDrawable.RECTANGLE);
		navBarGradient.setStroke(1, mActivity.getResources().getColor(
				R.color.black));

		return navBarGradient;
	}

	protected Drawable getSliderDrawable(
			ApplicationConfiguration applicationConfiguration) {
		int color1 = Utils.getColorValue(applicationConfiguration
				.getSectionTabBarColor());
		int color2 = Utils.lighter(color1);
		int color3 = Utils.darker(color1);

		// The slider shape gets the lighter, darker and lighter shades of the section tab bar
		// color, in that order.
		SliderShape sliderBarGradient = new SliderShape(color2, color3, color2,
				mActivity);

		return sliderBarGradient;
	}

	/**
	 * Returns the section tab bar color itself, unshaded.
	 */
	protected int getSliderContentBgColor(
			ApplicationConfiguration applicationConfiguration) {
		int color1 = Utils.getColorValue(applicationConfiguration
				.getSectionTabBarColor());
		int color3 = Utils.darker(color1);

		return color1;
	}

	/**
	 * Top-to-bottom gradient from a lighter shade into the darker shade, which fills the lower two
	 * thirds. It has no stroke, unlike the nav bar.
	 */
	public GradientDrawable getTabBarDrawable(
			ApplicationConfiguration applicationConfiguration) {
		int color1 = Utils.getColorValue(applicationConfiguration
				.getSectionTabBarColor());
		int color2 = Utils.lighter(color1);
		int color3 = Utils.darker(color1);

		GradientDrawable navBarGradient = new GradientDrawable(
				Orientation.TOP_BOTTOM, new int[] { color2, color3, color3 });
		navBarGradient.setShape(GradientDrawable.RECTANGLE);

		return navBarGradient;
	}

	/**
	 * Two rounded gradients with a gray outline: the tint shades from lighter to darker when idle,
	 * and gray into black when pressed.
	 */
	protected Drawable getNavigationButtonsDrawable(
			ApplicationConfiguration applicationConfiguration) {
		int color1 = Utils.getColorValue(applicationConfiguration
				.getNavBarTint());
		int color2 = Utils.darker(color1);
		int color3 = Utils.lighter(color1);
		int color4 = mActivity.getResources().getColor(R.color.black);
		int color5 = mActivity.getResources().getColor(R.color.gray);

		GradientDrawable navBtnGradient = new GradientDrawable(
				Orientation.TOP_BOTTOM, new int[] { color3, color1, color2 });
		GradientDrawable pressedNavBtnGradient = new GradientDrawable(
				Orientation.TOP_BOTTOM, new int[] { color5, color4, color4 });

		navBtnGradient.setShape(GradientDrawable.RECTANGLE);
		pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
		navBtnGradient.setCornerRadius(5);
		pressedNavBtnGradient.setCornerRadius(5);
		navBtnGradient.setStroke(1, mActivity.getResources().getColor(
				R.color.gray));
		pressedNavBtnGradient.setStroke(1, mActivity.getResources().getColor(
				R.color.gray));

		// The minus sign marks "not pressed", so each state matches exactly one entry and the
		// order of the two addState calls does not matter.
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { -android.R.attr.state_pressed },
				navBtnGradient);
		sld.addState(new int[] { android.R.attr.state_pressed },
				pressedNavBtnGradient);

		return sld;
	}

	/**
	 * A state list that has a drawable only for the pressed state, so an idle tab shows the tab
	 * bar behind it.
	 */
	public Drawable getTabButtonsDrawable(
			ApplicationConfiguration applicationConfiguration) {
		GradientDrawable pressedNavBtnGradient = new GradientDrawable(
				Orientation.TOP_BOTTOM, new int[] { 0x66ffffff, 0x66ffffff });
		pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_pressed },
				pressedNavBtnGradient);
		return sld;
	}

	/**
	 * Used for the selected tab: the same fill as the pressed state of getTabButtonsDrawable, but
	 * always drawn.
	 */
	public Drawable getActiveTabButtonsDrawable(
			ApplicationConfiguration applicationConfiguration) {
		GradientDrawable pressedNavBtnGradient = new GradientDrawable(
				Orientation.TOP_BOTTOM, new int[] { 0x66ffffff, 0x66ffffff });
		pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
		return pressedNavBtnGradient;
	}

	/**
	 * Without a header image, the client name is shown as text in the table cell color. Otherwise
	 * the header image is loaded into the logo view, with any failure ignored. The header
	 * background is set last, also ignoring failures, so a missing view never stops the rest.
	 */
	protected void initBaseUI(
			ApplicationConfiguration applicationConfiguration) throws Exception {
		String headerImage = applicationConfiguration.getHeaderImage();
		if (headerImage == null || headerImage.length() <= 0) {
			TextView textView = (TextView) mActivity
					.findViewById(R.id.logoText);
			textView.setVisibility(View.VISIBLE);
			String title = applicationConfiguration.getClientName();
			textView.setText(title);
			textView.setTextColor(Utils
					.getColorValue(applicationConfiguration
							.getTableCellColor()));
			float textSize = 24f;
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			float size = textView.getPaint().measureText(title);
			// The title starts at 24dip and loses 1dip per pass until its measured width fits
			// three quarters of the screen. On an 800-pixel-wide screen that limit is 600 pixels.
			float maxTextWidth = Utils.getScreenWidth(mActivity) * 3 / 4;
			while (size > maxTextWidth) {
				textSize -= 1;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				size = textView.getPaint().measureText(title);
			}
		} else {
			try {
				ImageView imageView = (ImageView) mActivity
						.findViewById(R.id.logoImage);
				imageView.setVisibility(View.VISIBLE);

				// The view's current width and height are passed; before layout both can still be
				// 0.
				Utils.setDrawable(mActivity, imageView, headerImage,
						imageView.getWidth(), imageView.getHeight());
			} catch (Exception e) {
			}
		}
		try {
			RelativeLayout header = (RelativeLayout) mActivity
					.findViewById(R.id.headerContainer);
			header.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the category toggle row of a tab and marks the one for categoryKey as checked and
	 * not clickable. It then sets the visibility of the category row, the section navigation and
	 * the header bar from the configuration.
	 */
	protected void initCategoryButtons(ApplicationConfiguration ac,
			TabConfiguration tabConfiguration, String categoryKey) {
		// Keeps only the part before the first dash, so "news-2" matches category "news". A key
		// starting with a dash has its dash at index 0 and stays whole.
		int minindex = categoryKey.indexOf("-");
		if (minindex > 0) {
			categoryKey = categoryKey.substring(0, minindex);
		}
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
			// Clicks on these buttons reach onClick with the CategoryConfiguration as the tag.
			categoryButton.setOnClickListener(this);
			if (categoryConf.getKey().equals(categoryKey)) {
				currentConfiguration = categoryConf;
				categoryButton.setChecked(true);
				currentCategoryButton = categoryButton;
				currentCategoryButton.setClickable(false);
			}
			// The two flags tell the drawable whether this button is first or last in the row. A
			// single category gets both.
			categoryButton.setBackgroundDrawable(Utils.getCategoryButtonDrawable(
					mActivity.getResources(), color, i == 0,
					i == tabConfiguration.getCategories().size() - 1));
			categoriesContainer.addView(categoryButton);
			i++;
		}
		// A category's own displayGroupNav wins when it is set. Otherwise the tab-wide flag
		// decides whether the category row shows.
		if (currentConfiguration != null
				&& currentConfiguration.getDisplayGroupNav() != null) {
			if (currentConfiguration.getDisplayGroupNav()) {
				categoriesContainer.setVisibility(View.VISIBLE);
			} else {
				categoriesContainer.setVisibility(View.GONE);
			}
		} else if (tabConfiguration.isDisplayGroupNavigation()) {
			categoriesContainer.setVisibility(View.VISIBLE);
		} else {
			categoriesContainer.setVisibility(View.GONE);
		}

		// Only a true displaySectionNav changes anything: the drawer holder is shown for the
		// "DFM-Drawer-A" style, otherwise the tab bar. A false value leaves both as they were.
		if (currentConfiguration != null
				&& currentConfiguration.getDisplaySectionNav() != null) {
			RelativeLayout tabsContainer = (RelativeLayout) mActivity
					.findViewById(R.id.tabsContainer);
			LinearLayout fragmentDrawerHolder = (LinearLayout) mActivity
					.findViewById(R.id.fragmentDrawerHolder);
			if (currentConfiguration.getDisplaySectionNav()) {
				if (ac.getSectionTabBarStyle().equals("DFM-Drawer-A"))
					fragmentDrawerHolder.setVisibility(View.VISIBLE);
				else
					tabsContainer.setVisibility(View.VISIBLE);
			}
		}
		// A set displayHeaderBar shows or hides the header. A null value leaves it unchanged.
		if (currentConfiguration != null
				&& currentConfiguration.getDisplayHeaderBar() != null) {
			RelativeLayout headerContainer = (RelativeLayout) mActivity
					.findViewById(R.id.headerContainer);
			if (currentConfiguration.getDisplayHeaderBar()) {
				headerContainer.setVisibility(View.VISIBLE);
			} else {
				headerContainer.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Shows the left arrow once the strip is scrolled away from its start, and the right arrow
	 * while more than 20 pixels of tabs lie past the visible right edge. Errors, such as a missing
	 * view, are ignored.
	 */
	public void processTabArrows() {
		try {
			HorizontalScrollView tabsScroll = (HorizontalScrollView) mActivity
					.findViewById(R.id.tabsScroll);
			int scrollX = tabsScroll.getScrollX();
			int rightEdge = tabsScroll.getWidth() - tabsScroll.getPaddingRight();
			// Example: child right edge 900, scrollX 100, width 400, no padding gives 900 - 100 -
			// 400 - 20 = 380, so the right arrow shows.
			int span = tabsScroll.getChildAt(0).getRight() - scrollX
					- rightEdge - 20;
			mActivity.findViewById(R.id.left).setVisibility(
					scrollX == 0 ? View.INVISIBLE : View.VISIBLE);
			mActivity.findViewById(R.id.right).setVisibility(
					span > 0 ? View.VISIBLE : View.INVISIBLE);
		} catch (Exception e) {
		}
	}

	/**
	 * Fills the horizontal tab strip with one inflated tab view per TabConfiguration. Each tab
	 * gets its title, font, size, colors, background, icon and click listener, and the badges are
	 * refreshed last.
	 */
	public void initTabsUI(ApplicationConfiguration applicationConfiguration,
			View.OnClickListener clickListener) throws Exception {
		HorizontalScrollView tabsScroll = (HorizontalScrollView) mActivity
				.findViewById(R.id.tabsScroll);
		// Recomputes the arrows on every touch. Returning false lets the scroll view still handle
		// the gesture.
		tabsScroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				processTabArrows();
				return false;
			}
		});
		RelativeLayout tabsContainer = (RelativeLayout) mActivity
				.findViewById(R.id.tabsContainer);
		// Only the two pager activities get the tab container forced to 55dip tall.
		if (mActivity instanceof FragmentTabsPager
				|| mActivity instanceof TabletFragmentTabsPager)
			tabsContainer.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, Utils.fromDipToPixels(
							mActivity.getBaseContext(), 55)));
		tabsContainer.setVisibility(View.VISIBLE);

		LinearLayout drawerHolder = (LinearLayout) mActivity
				.findViewById(R.id.fragmentDrawerHolder);

		LinearLayout tabsContent = (LinearLayout) tabsContainer
				.findViewById(R.id.tabsContent);

		// Set the Tab bar fragment image if defined
		final String tabBarFragmentImage = applicationConfiguration
				.getSectionTabBarImageSrc();
		if (tabBarFragmentImage != null && tabBarFragmentImage.length() > 0) {
			ImageView imageView = (ImageView) tabsContainer
					.findViewById(R.id.tabBarFragmentImage);
			imageView.setVisibility(View.VISIBLE);

			Utils.setDrawable(mActivity, imageView, tabBarFragmentImage,
					imageView.getWidth(), imageView.getHeight());
		}
		tabsContainer
				.setBackgroundDrawable(getTabBarDrawable(applicationConfiguration));

		tabsContent.removeAllViews();
		ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();
		final int imageSize = getTabIconSize();

		// Integer arithmetic: on a 1080-pixel screen at density 3 with 5 tabs, (1080 - 66) / 5 =
		// 202. The width then never drops below 56dip, 168 pixels here, so crowded bars become
		// scrollable.
		float bestTextWidth = (mActivity.getResources().getDisplayMetrics().widthPixels - Utils
				.fromDipToPixels(mActivity, 22)) / tabs.size();
		float minTextWidth = Utils.fromDipToPixels(mActivity, 56);
		float maxTextWidth = Math.max(minTextWidth, bestTextWidth);
		float itemTextWidth = maxTextWidth - 10;
		Typeface tf = Utils.getTypeface(mActivity,
				applicationConfiguration.getSectionTabBarFontName());
		for (TabConfiguration tabConfiguration : tabs) {
			View v = mActivity.getLayoutInflater().inflate(R.layout.tab, null);
			final TextView tabButtonTitle = (TextView) v
					.findViewById(R.id.tabContent);
			tabButtonTitle.setText(tabConfiguration.getTitle());
			if (tf != null)
				tabButtonTitle.setTypeface(tf);
			// Text size steps by screen width in pixels: under 480 gives 7, 480 to 639 gives 9,
			// 640 to 799 gives 10, and 800 or more gives 11.
			if (Utils.getScreenWidth(mActivity) >= 480
					&& Utils.getScreenWidth(mActivity) < 640)
				tabButtonTitle.setTextSize(9);
			else if (Utils.getScreenWidth(mActivity) < 480)
				tabButtonTitle.setTextSize(7);
			else if (Utils.getScreenWidth(mActivity) >= 800)
				tabButtonTitle.setTextSize(11);

			else
				tabButtonTitle.setTextSize(10);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					(int) maxTextWidth, ViewGroup.LayoutParams.FILL_PARENT);
			tabButtonTitle.setLayoutParams(lp);

			int textColor = Utils.getColorValue(tabConfiguration
					.getTitleColor());
			tabButtonTitle.setTextColor(textColor);

			tabButtonTitle
					.setBackgroundDrawable(getTabButtonsDrawable(applicationConfiguration));
			// The configuration tag is how onClick tells a tab click apart, and how setCurrentTab
			// and the badge update find a tab again.
			tabButtonTitle.setTag(tabConfiguration);

			// The icon may arrive on another thread through action, which hands it to the UI
			// thread. fastAction applies it directly and skips a null drawable.
			Utils.setDrawable(tabConfiguration.getIconHighlight(), imageSize,
					imageSize, new Utils.Action() {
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
			tabButtonTitle.setOnClickListener(clickListener);
			tabsContent.addView(v);
		}
		// The tab strip path always counts badges in the non-drawer layout.
		updateNotificationCountsInTab(applicationConfiguration, false);
	}

	/**
	 * Sets each tab view's badge to the number of unread, unexpired notifications in that tab,
	 * hiding the badge at zero. The drawer layout keeps its tabs under
	 * fragmentContent/gridSection, and the strip under tabsContainer/tabsContent. Any exception,
	 * such as a child without the expected views, ends the update quietly. It changes views, so it
	 * must run on the UI thread.
	 */
	public void updateNotificationCountsInTab(
			ApplicationConfiguration applicationConfiguration,
			boolean isDrawerUI) {
		try {
			RelativeLayout tabsContainer;
			if (isDrawerUI) {
				tabsContainer = (RelativeLayout) mActivity
						.findViewById(R.id.fragmentContent);
			} else {
				tabsContainer = (RelativeLayout) mActivity
						.findViewById(R.id.tabsContainer);
			}
			if (tabsContainer != null) {
				LinearLayout tabsContent;
				if (isDrawerUI) {
					tabsContent = (LinearLayout) tabsContainer
							.findViewById(R.id.gridSection);
				} else {
					tabsContent = (LinearLayout) tabsContainer
							.findViewById(R.id.tabsContent);
				}
				// Each child's tabContent view carries the TabConfiguration set by initTabsUI.
				for (int i = 0; i < tabsContent.getChildCount(); i++) {
					View v = tabsContent.getChildAt(i);
					TextView tabButtonTitle = (TextView) v
							.findViewById(R.id.tabContent);
					TabConfiguration tabConfiguration = (TabConfiguration) tabButtonTitle
							.getTag();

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
	 * Looks only at categories flagged as notification groups and loads their stored content
	 * lists. It counts headers that are not yet viewed and whose expiration is now or later. A
	 * category without a stored list adds nothing.
	 */
	private static int getNotificationCount(TabConfiguration tabConfiguration) {
		int result = 0;
		for (CategoryConfiguration cc : tabConfiguration.getCategories()) {
			if (cc.isNotificationGroup()) {
				CategoryContentList ccl = BaseAppHelper.getResourceManager()
						.loadOldCategoryContentList(cc.getKey());
				if (ccl != null) {
					for (CategoryContent content : ccl.getCategoryContent()) {
						for (ContentHeader contentHeader : content.getHeaders()) {
							// compareTo(now) >= 0 keeps headers that have not expired yet,
							// including one expiring exactly now.
							if (!contentHeader.isViewed()
									&& contentHeader.getExpirationDate()
											.compareTo(new Date()) >= 0) {
								result++;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Sums getNotificationCount over every tab and passes the total to ncrHandler. The sum is
	 * computed from BaseAppHelper's callback and also at once when a configuration is already
	 * returned, so the handler can receive a result more than once.
	 */
	public static void getTotalNotificationCount(Context context,
			final NotificationCountResultHandler ncrHandler) {
		ApplicationConfigurationCallbackHandler handler = new ApplicationConfigurationCallbackHandler() {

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
		ApplicationConfiguration ac = BaseAppHelper.getInstance(context)
				.getApplicationConfiguration(false, handler, true);
		if (ac != null) {
			handler.onResult(ac);
		}
	}

	/**
	 * 32dip in pixels, used for every tab icon's bounds.
	 */
	public int getTabIconSize() {
		return Utils.fromDipToPixels(mActivity, 32);
	}

	/**
	 * Null until initCategoryButtons finds a matching category.
	 */
	public CategoryConfiguration getCurrentCategoryConfiguration() {
		return currentCategoryButton == null ? null
				: (CategoryConfiguration) currentCategoryButton.getTag();
	}

	/**
	 * Routes clicks by view id and tag: the offline button shows an alert, a CategoryConfiguration
	 * opens that category, a TabConfiguration switches tabs, and a String is run as an action URL.
	 */
	@Override
	public void onClick(final View v) {
		Log.i(TAG, "SOMETHING HERE onClick BaseApp");
		if (v.getId() == R.id.offlineButton) {
			showOfflineAlert();
		} else {
			Object tag = v.getTag();
			if (tag instanceof CategoryConfiguration) {
				CategoryConfiguration categoryConf = (CategoryConfiguration) tag;
				String type = categoryConf.getType();
				// The category button does not carry its tab, so the tab key comes from the
				// current activity's "tab" extra.
				String tabKey = mActivity.getIntent().getStringExtra("tab");
				String categoryKey = categoryConf.getKey();
				// Types "List" and unknown types open a list, "Map" opens the map, and the grid
				// and metro types, each in two spellings, open a grid or a horizontal list.
				if (type.equals("List")) {
					showList(tabKey, categoryKey);
				} else if (type.equals("Map")) {
					showOnTheMap(tabKey, null);
				} else if (type.equals("ListGrid")
						|| type.equals("List:Grid")) {
					showGrid(tabKey, categoryKey);
				} else if (type.equals("ListMetro")
						|| type.equals("List:Metro")) {
					showHorizontalList(tabKey, categoryKey);
				} else {
					showList(tabKey, categoryKey);
				}
				// Two seconds later, on the UI thread, the toggle is unchecked again, so returning
				// to this screen does not leave it looking selected.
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
			} else if (tag instanceof TabConfiguration) {
				// A tab opens its first category. A tab with no categories makes get(0) throw.
				TabConfiguration tabConf = (TabConfiguration) tag;
				CategoryConfiguration categoryConf = tabConf.getCategories()
						.get(0);
				String type = categoryConf.getType();
				String tabKey = tabConf.getKey();
				String categoryKey = categoryConf.getKey();
				boolean startActivity = mActivity.getIntent().getBooleanExtra(
						"start", false);
				// Outside the start activity, the target is stored in the static restart fields
				// and this activity finishes. onResume in each activity below then finishes in
				// turn, until the one launched with "start" opens the target.
				if (!startActivity) {
					restartKey = categoryKey;
					restartTab = tabKey;
					restartType = type;
					mActivity.finish();
				} else {
					Intent intent;
					if (type.equals("List")) {
						intent = getShowListIntent(tabKey, categoryKey);
					} else if (type.equals("Map")) {
						intent = getShowOnTheMapIntent(null);
					} else if (type.equals("ListGrid")
							|| type.equals("List:Grid")) {
						intent = getShowGridIntent(tabKey, categoryKey);
					} else if (type.equals("ListMetro")
							|| type.equals("List:Metro")) {
						intent = getShowHorizontalListIntent(tabKey,
								categoryKey);
					} else if (type.equals("ListMultiView")) {
						intent = getShowMultiViewIntent(tabKey, categoryKey);
					} else {
						intent = getShowListIntent(tabKey, categoryKey);
					}
					mActivity.startActivity(intent);
				}
			} else if (tag instanceof String) {
				// Function buttons carry their action URL as a String tag and run it against the
				// current category key.
				String action = (String) tag;
				doAction(currentCategoryKey, null, action);
			}
		}
	}

	/**
	 * Non-cancelable alert whose only button closes it.
	 */
	public void showOfflineAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.offlineAlert)
				.setMessage(R.string.offlineMessage)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void onStart() {
	}

	/**
	 * The unbind runs five seconds later on a timer thread, using the application context. The
	 * field is checked again there, and failures are ignored.
	 */
	public void onDestroy() {
		if (notificationServiceConnection != null) {
			new Timer().schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						if (notificationServiceConnection != null) {
							mActivity.getApplicationContext().unbindService(notificationServiceConnection);
							notificationServiceConnection = null;
						}
					} catch (Exception e) {
					}
				}
			}, 5000);
		}
	}

	/**
	 * Consumes a pending restart first. An activity launched with "start" opens the stored target,
	 * again with "start", and clears the fields, and every activity that sees a pending restart
	 * then finishes. After that it starts the badge refresh and binds the notification service.
	 */
	protected void onResume() {
		if (restartKey != null || restartTab != null) {
			boolean startActivity = mActivity.getIntent().getBooleanExtra(
					"start", false);
			if (startActivity) {
				Intent intent;
				// Same type-to-intent mapping as the tab branch of onClick, so both paths open a
				// given type the same way.
				if (restartType.equals("List")) {
					intent = getShowListIntent(restartTab, restartKey);
				} else if (restartType.equals("Map")) {
					intent = getShowOnTheMapIntent(null);
				} else if (restartType.equals("ListGrid")
						|| restartType.equals("List:Grid")) {
					intent = getShowGridIntent(restartTab, restartKey);
				} else if (restartType.equals("ListMetro")
						|| restartType
								.equals("List:Metro")) {
					intent = getShowHorizontalListIntent(restartTab, restartKey);
				} else if (restartType
						.equals("ListMultiView")) {
					intent = getShowMultiViewIntent(restartTab, restartKey);
				} else {
					intent = getShowListIntent(restartTab, restartKey);
				}
				intent.putExtra("start", Boolean.TRUE);
				mActivity.startActivity(intent);
				restartKey = null;
				restartTab = null;
				restartType = null;
			}
			// Runs with or without "start": an activity that is not the start activity just
			// finishes, so the back stack unwinds.
			mActivity.finish();
		}

		// First run after 60 seconds, then every 60 seconds, until onPause cancels it. The
		// configuration is read on the timer thread, and the badge update runs on the UI thread,
		// skipped while finishing.
		if (updateTabsUITimer == null) {
			updateTabsUITimer = new Timer();
			updateTabsUITimer.schedule(new TimerTask() {

				@Override
				public void run() {
					final ApplicationConfigurationCallbackHandler handler = new ApplicationConfigurationCallbackHandler() {

						@Override
						public void onResult(
								ApplicationConfiguration applicationConfiguration) {
							if (!mActivity.isFinishing()) {
								if (applicationConfiguration
										.getSectionTabBarStyle().equals(
												"DFM-Drawer-A"))
									updateNotificationCountsInTab(
											applicationConfiguration, true);
								else
									updateNotificationCountsInTab(
											applicationConfiguration, false);
							}
						}
					};

					// A configuration returned right away is applied here as well as in the
					// callback, so the badges can be refreshed twice in one tick.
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

		// The splash screen does not bind the notification service. Every other activity binds it
		// once, on its first resume, with auto-create, so the service runs while bound.
		if (!(mActivity instanceof SplashScreenActivity) && notificationServiceConnection == null) {
			try {
				Intent startNotificationServiceIntent = new Intent(
						mActivity, NotificationService.class);
				notificationServiceConnection = new ServiceConnection() {
					public void onServiceDisconnected(ComponentName name) {
					}

					public void onServiceConnected(ComponentName name,
							IBinder service) {
					}
				};
				mActivity.getApplicationContext().bindService(startNotificationServiceIntent,
						this.notificationServiceConnection,
						Context.BIND_AUTO_CREATE);
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Stops the badge refresh. Clearing the field lets the next onResume start a fresh timer,
	 * since a cancelled Timer cannot be reused.
	 */
	protected void onPause() {
		if (updateTabsUITimer != null) {
			updateTabsUITimer.cancel();
			updateTabsUITimer = null;
		}
	}

	/**
	 * Starts the intent built by getShowListIntent.
	 */
	public void showList(String tab, String key) {
		Intent i = getShowListIntent(tab, key);
		mActivity.startActivity(i);
	}

	/**
	 * Opens the tabs pager, or the tablet pager when App.isTablet, at the tab that owns category
	 * key. When no tab owns it, the intent carries the orphan extras and the pager's current
	 * static position instead.
	 */
	public Intent getShowListIntent(String tab, String key) {
		Log.i(TAG, "Inside tab=" + tab);
		Intent showCategoryIntent = new Intent(mActivity,
				FragmentTabsPager.class);
		if (App.isTablet)
			showCategoryIntent = new Intent(mActivity,
					TabletFragmentTabsPager.class);

		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The cast requires the host activity to be a SherlockBaseAppActivity.
		ArrayList<TabConfiguration> tabs = ((SherlockBaseAppActivity) mActivity)
				.getApplicationConfiguration().getTabs();

		int position = -1;

		String tabkey = "tabkey_none";

		String catgKey = "catgkey_none";

		// The labeled break leaves both loops at the first tab containing the key. Example: key
		// "b" in tab 2 gives position 2, "tag" and "category" set to "b".
		tabsLoop:
		for (int i = 0; i < tabs.size(); i++) // find out category position &
												// tab key value
		{
			for (CategoryConfiguration cc : tabs.get(i).getCategories()) {
				if (cc.getKey().equals(key)) {
					position = i;
					tabkey = tabs.get(i).getKey();
					catgKey = key;
					break tabsLoop;
				}
			}
		}
		// Orphan case: the caller's tab is passed as "tag", and the key travels separately as
		// "orphanKey".
		if (position == -1) {
			showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION,
					FragmentTabsPager.itemPosition);
			showCategoryIntent.putExtra("tag", tab);
			showCategoryIntent.putExtra("orphanKey", key);
			showCategoryIntent.putExtra("isOrphan", true);
		} else {
			showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION,
					position);
			showCategoryIntent.putExtra("tag", catgKey);
			showCategoryIntent.putExtra("category", catgKey);
		}
		return showCategoryIntent;
	}

	/**
	 * Opens the HTML view with the key as "category". The tab argument is not used.
	 */
	public Intent getShowMultiViewIntent(String tab, String key) {
		Intent showCategoryIntent = new Intent(mActivity,
				HTMLViewActivity.class);

		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		showCategoryIntent.putExtra("category", key);
		return showCategoryIntent;
	}

	protected void showOnTheMap(String tab, String cid) {
		showOnTheMap(cid, 0);
	}

	/**
	 * Returns null when the map activity class cannot be loaded. The id goes in the "itemId"
	 * extra, and may be null.
	 */
	public Intent getShowOnTheMapIntent(String cid) {
		Intent intent = null;
		try {
			intent = new Intent(mActivity, Class.forName(
					"com.talreria.core.MapViewActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra("itemId", cid);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
		}
		return intent;
	}

	/**
	 * On phones, opens the pager at the first tab that has a "Map" category, with the item id as
	 * "category" and "isMap" set. If no tab has one, the intent carries no extras. On tablets the
	 * map is shown as a fragment instead.
	 */
	protected void showOnTheMap(String cid, int topMargin) {
		if (!App.isTablet) {
			Intent showCategoryIntent = new Intent(mActivity,
					FragmentTabsPager.class);

			showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ArrayList<TabConfiguration> tabs = ((SherlockBaseAppActivity) mActivity)
					.getApplicationConfiguration().getTabs();
			tabsLoop:
			for (int i = 0; i < tabs.size(); i++) {
				for (CategoryConfiguration cc : tabs.get(i).getCategories()) {
					if (cc.getType().equals("Map")) {
						showCategoryIntent.putExtra(
								FragmentTabsPager.ITEM_POSITION, i);
						showCategoryIntent.putExtra("tag", cc.getKey());
						showCategoryIntent.putExtra("category", cid);
						showCategoryIntent.putExtra("isMap", true);
						break tabsLoop;
					}
				}
			}
			mActivity.startActivity(showCategoryIntent);
		} else {
			showMapFragment(cid, null);
		}
	}

	/**
	 * Tablet only, since the activity is cast to TabletFragmentTabsPager. On devices whose
	 * lowercased manufacturer equals App.AMAZON, the entry view fragment is shown and updated with
	 * the item instead of a map. Everywhere else the entry view and any search fragment are hidden
	 * and the map fragment is shown.
	 */
	private void showMapFragment(String itemId, String listId) {
		TabletEntryViewFragment details = (TabletEntryViewFragment) ((TabletFragmentTabsPager) mActivity)
				.getSupportFragmentManager().findFragmentById(
						R.id.entry_view_fragment);

		FragmentTransaction ft;
		int orientation = ((TabletFragmentTabsPager) mActivity).getResources()
				.getConfiguration().orientation;
		if (App.manufacturer.toLowerCase().equals(App.AMAZON)) {
			ft = ((TabletFragmentTabsPager) mActivity)
					.getSupportFragmentManager().beginTransaction();
			ft.show(details);
			ft.commit();
			details.updateEntryView(itemId,
					(TabletFragmentTabsPager) mActivity, false, true, false);
		} else {
			// Measured before the hide is committed. The width is handed only to a newly created
			// map fragment.
			int fragmentWidth = details.getView().getMeasuredWidth();
			ft = ((TabletFragmentTabsPager) mActivity)
					.getSupportFragmentManager().beginTransaction();
			ft.hide(details);
			ft.commit();
			SearchFragment searchFragment = (SearchFragment) ((TabletFragmentTabsPager) mActivity)
					.getSupportFragmentManager().findFragmentByTag(
							"SEARCH_FRAGMENT");
			if (searchFragment != null) {
				ft = ((TabletFragmentTabsPager) mActivity)
						.getSupportFragmentManager().beginTransaction();
				ft.hide(searchFragment);
				ft.commit();
			}
			TabletMapViewFragment mapFragment = (TabletMapViewFragment) ((TabletFragmentTabsPager) mActivity)
					.getSupportFragmentManager().findFragmentByTag(
							"MAP_FRAGMENT");
			// An existing map fragment is shown again and re-initialized with the new ids.
			// Otherwise a new one, given the ids as its arguments, is added under the
			// "MAP_FRAGMENT" tag, so later calls find it.
			if (mapFragment != null) {
				ft = ((TabletFragmentTabsPager) mActivity)
						.getSupportFragmentManager().beginTransaction();
				ft.show(mapFragment);
				ft.commit();
				Bundle bundle = new Bundle();
				bundle.putString("category", itemId);
				bundle.putString("map_list_category", listId);
				mapFragment.initializeMap(bundle);
			} else {
				TabletMapViewFragment newMapFragment = new TabletMapViewFragment();
				newMapFragment.fragmentWidth = fragmentWidth;
				Bundle bundle = new Bundle();
				bundle.putString("category", itemId);
				bundle.putString("map_list_category", listId);
				newMapFragment.setArguments(bundle);
				((TabletFragmentTabsPager) mActivity)
						.getSupportFragmentManager().beginTransaction()
						.add(R.id.fragment_container, newMapFragment, "MAP_FRAGMENT")
						.commit();
			}
		}
	}

	/**
	 * Opens the map activity by class name with "listId" set. A missing class is logged and
	 * nothing starts.
	 */
	protected void showListOnTheMap(String tab, String cid) {
		try {
			Intent showCategoryIntent = new Intent(mActivity, Class.forName(
					"com.talreria.core.MapViewActivity"));
			showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			showCategoryIntent.putExtra("listId", cid);
			mActivity.startActivity(showCategoryIntent);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
		}
	}

	/**
	 * Restores the previously selected tab button to its idle color, background and clickability,
	 * then selects the new tab.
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

			Utils.setDrawable(oldTab.getIconHighlight(), iconSize, iconSize,
					new Utils.Action() {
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
	 * Finds the tab view whose tag equals currentTab and marks it pressed, not clickable and
	 * highlighted. The strip is then centered on it. When no view matches, only the arrows are
	 * refreshed.
	 */
	public void setCurrentTab(ApplicationConfiguration ac,
			TabConfiguration currentTab) {
		View tabsContainer = mActivity.findViewById(R.id.tabsContent);
		currentTabButton = (TextView) tabsContainer.findViewWithTag(currentTab);
		if (currentTabButton != null) {
			currentTabButton.setPressed(true);
			currentTabButton.setClickable(false);

			int textColor = Utils.getColorValue(currentTab
					.getTitleHighlightColor());
			currentTabButton.setTextColor(textColor);

			currentTabButton.setBackgroundDrawable(getActiveTabButtonsDrawable(ac));

			// An empty highlight icon leaves the tab's current icon in place.
			if (!Utils.isEmpty(currentTab.getIconHighlight())) {
				final int iconSize = getTabIconSize();

				Utils.setDrawable(currentTab.getIconHighlight(), iconSize,
						iconSize, new Utils.Action() {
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

			if (mActivity.findViewById(R.id.tabsScroll) != null) {
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								final HorizontalScrollView tabsScroll = (HorizontalScrollView) mActivity
										.findViewById(R.id.tabsScroll);
								// Centers the button: for left 600, strip width 400 and button
								// width 100, 600 - (200 - 50) = 450.
								int leftOffset = currentTabButton.getLeft()
										- (tabsScroll.getWidth() / 2 - currentTabButton
												.getWidth() / 2);
								tabsScroll.scrollTo(leftOffset, 0);
								processTabArrows();
							}
						});
					}
				};
				// The 100 ms delay gives layout time to assign the button's position before the
				// scroll is computed.
				new Timer().schedule(timerTask, 100);
			}
		} else
			processTabArrows();
	}

	protected void showGrid(String tab, String key) {
		mActivity.startActivity(getShowGridIntent(tab, key));
	}

	protected void showHorizontalList(String tab, String key) {
		mActivity.startActivity(getShowHorizontalListIntent(tab, key));
	}

	/**
	 * The grid key goes in "grid" and the tab in "tab". onBackPressed checks "grid" to decide
	 * whether back returns to the start.
	 */
	public Intent getShowGridIntent(String tab, String key) {
		Intent showCategoryIntent = new Intent(mActivity,
				FragmentTabsPager.class);
		if (App.isTablet)
			showCategoryIntent = new Intent(mActivity,
					TabletFragmentTabsPager.class);
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showCategoryIntent.putExtra("grid", key);
		showCategoryIntent.putExtra("tab", tab);
		return showCategoryIntent;
	}

	/**
	 * Like getShowGridIntent, but the key goes under "horizontal".
	 */
	public Intent getShowHorizontalListIntent(String tab, String key) {
		Intent showCategoryIntent = new Intent(mActivity,
				FragmentTabsPager.class);
		if (App.isTablet)
			showCategoryIntent = new Intent(mActivity,
					TabletFragmentTabsPager.class);

		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showCategoryIntent.putExtra("horizontal", key);
		showCategoryIntent.putExtra("tab", tab);
		return showCategoryIntent;
	}

	/**
	 * A start screen has no "category" or "grid" extra and is not a search, so back asks before
	 * finishing. Otherwise back opens the phone tabs pager with "start" set and finishes this
	 * activity.
	 */
	public void onBackPressed() {
		String categoryKey = mActivity.getIntent().getStringExtra("category");
		String gridKey = mActivity.getIntent().getStringExtra("grid");
		String tabKey = mActivity.getIntent().getStringExtra("tab");
		boolean search = Intent.ACTION_SEARCH.equals(mActivity.getIntent()
				.getAction());

		if (!search && categoryKey == null && gridKey == null) {
			AlertDialog.Builder closeWindowBuilder = new AlertDialog.Builder(
					mActivity);
			closeWindowBuilder
					.setMessage(mActivity.getResources().getString(
							R.string.alertCloseWindow))
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mActivity.finish();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									return;
								}
							});
			closeWindowBuilder.show();
		} else {
			Intent showCategoryIntent = new Intent(mActivity,
					FragmentTabsPager.class);
			showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			showCategoryIntent.putExtra("start", Boolean.TRUE);
			mActivity.startActivity(showCategoryIntent);
			if (App.enableAnimations)
				mActivity.overridePendingTransition(R.anim.page_exit,
						R.anim.page_enter);

			mActivity.finish();
		}
	}

	/**
	 * Handles one action URL: it reports it, matches its prefix in order, runs the matching action
	 * and sends an analytics event where the branch has one. Returns false for the two redirect
	 * types and for unrecognized URLs, true otherwise.
	 */
	public boolean doAction(String groupId, String contentId, String actionUrl) {
		Log.i(TAG, "Inside actionUrl=" + actionUrl);

		// Every URL is reported first, whatever branch runs afterwards.
		BaseAppHelper.getResourceManager().notifyDfmp(getSessionId(false),
				contentId, groupId, actionUrl);

		String event = "Content";
		String dfmpProtocolName = "dfmp" + mActivity.getString(R.string.dfmp_postfix)
				+ "://";
		// A URL with its own "dfmp" scheme sets the prefix and marks the event "Dfmp". Any other
		// URL is matched against the scheme built from the app's postfix resource.
		if (actionUrl.startsWith("dfmp")) {
			dfmpProtocolName = actionUrl.substring(0,
					actionUrl.indexOf("://") + 3);
			event = "Dfmp";
		}
		int protocolLength = dfmpProtocolName.length();

		if (actionUrl.startsWith("tel:")) {
			if (actionUrl.length() > 13) {
				Utils.callPhoneNumber(mActivity, Uri.parse(actionUrl));
			}
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Phone",
						Uri.parse(actionUrl).toString(), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Phone",
						Uri.parse(actionUrl).toString(), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Dial/")) {
			String phoneNum = actionUrl.substring("Dial/".length()
					+ protocolLength);
			Utils.callPhoneNumber(mActivity,
					Uri.parse("tel:" + phoneNum));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Phone", phoneNum, null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Phone", phoneNum, null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "Email/")) {
			String emailData = actionUrl.substring(
					"Email/".length() + protocolLength);
			// The part after "Email/" is read as key=value pairs split on "&", and to, subject and
			// body are URL-decoded. A pair with no "=" makes substring throw.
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
						App.mGaTracker.sendEvent(event, "Email", to, null);
					}
					if (App.mBallyGaTracker != null) {
						App.mBallyGaTracker.sendEvent(event, "Email", to, null);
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
			String smsData = actionUrl.substring(
					"SMS/".length() + protocolLength);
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
						App.mGaTracker.sendEvent(event, "SMS", to, null);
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
			// A plain "sms:" URL opens the SMS composer with the text after "sms:" as the
			// recipient and no body.
			String smsTo = actionUrl.substring("sms:".length());
			Utils.sendSMS(mActivity, smsTo, null);
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "SMS", smsTo, null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "SMS", smsTo, null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "Download/")) {
			// The rest of the URL is the download path handed to download, which also shows the
			// queued or already-downloaded dialog.
			download(actionUrl.substring("Download/".length()
					+ protocolLength));
			if (App.mGaTracker != null) {
				App.mGaTracker
						.sendEvent(
								event,
								"Download",
								actionUrl.substring("Download/".length()
										+ protocolLength), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker
						.sendEvent(
								event,
								"Download",
								actionUrl.substring("Download/".length()
										+ protocolLength), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "Browser/")) {
			if (App.mGaTracker != null) {
				App.mGaTracker
						.sendEvent(
								event,
								"Browser",
								actionUrl.substring("Browser/".length()
										+ protocolLength), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker
						.sendEvent(
								event,
								"Browser",
								actionUrl.substring("Browser/".length()
										+ protocolLength), null);
			}
			// URLs containing the profile host open the tweet viewer instead of the browser. The
			// 19 skips that 18-character host and the one character after it.
			if (actionUrl.contains("mobile.twitter.com")) {
				String twitterProfile = actionUrl.substring(actionUrl
						.indexOf("mobile.twitter.com") + 19);
				TwitterHelper.showTweets(mActivity,
						mActivity.getApplicationContext(), twitterProfile);
				return true;
			}
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(actionUrl.substring("Browser/".length()
							+ protocolLength))));
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "Redirect/")) {
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(
						event,
						"Redirect",
						actionUrl.substring("Redirect/".length()
								+ protocolLength), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(
						event,
						"Redirect",
						actionUrl.substring("Redirect/".length()
								+ protocolLength), null);
			}
			// Redirect actions are only reported here. Returning false lets the caller handle the
			// target.
			return false;
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "InBrowserUrlRedirect/")) {
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(
						event,
						"InBrowserUrlRedirect",
						actionUrl.substring("InBrowserUrlRedirect/".length()
								+ protocolLength), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(
						event,
						"InBrowserUrlRedirect",
						actionUrl.substring("InBrowserUrlRedirect/".length()
								+ protocolLength), null);
			}
			return false;
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "ContentList/")) {
			showList(groupId, actionUrl.substring("ContentList/".length()
					+ protocolLength));
			if (App.mGaTracker != null) {
				App.mGaTracker
						.sendEvent(
								event,
								"ContentList",
								actionUrl.substring("ContentList/".length()
										+ protocolLength), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker
						.sendEvent(
								event,
								"ContentList",
								actionUrl.substring("ContentList/".length()
										+ protocolLength), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "ContentGroup/")) {
			showList(groupId, actionUrl.substring("ContentGroup/".length()
					+ protocolLength));
			if (App.mGaTracker != null) {
				App.mGaTracker
						.sendEvent(
								event,
								"ContentGroup",
								actionUrl.substring("ContentGroup/".length()
										+ protocolLength), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker
						.sendEvent(
								event,
								"ContentGroup",
								actionUrl.substring("ContentGroup/".length()
										+ protocolLength), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "PushTag/")) {
			Log.i(TAG, "Push URL=" + actionUrl);
			String url = actionUrl.substring("PushTag/".length()
					+ protocolLength);

			// Takes the text after the first "Change?" as the tag parameters. A failure to send is
			// printed and the event is still reported.
			String params = url.substring(url.indexOf("Change?") + 7);
			try {
				BaseAppHelper.getResourceManager().sendPushTags(params,
						getInstanceId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "PushTag", url, null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "PushTag", url, null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "Content/")) {
			showEntry(actionUrl.substring("Content/".length() + protocolLength));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(
						event,
						"Content",
						actionUrl.substring("Content/".length() + protocolLength),
						null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(
						event,
						"Content",
						actionUrl.substring("Content/".length() + protocolLength),
						null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "Item/")) {
			// Any URL starting with "Item/" after the prefix opens the same activity, whatever
			// follows.
			openPlay4Fun();
		} else if (actionUrl.startsWith(dfmpProtocolName + "Map/")) {
			showOnTheMap(null,
					actionUrl.substring("Map/".length() + protocolLength));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Map", actionUrl.substring(
						"Map/".length() + protocolLength), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Map", actionUrl.substring(
						"Map/".length() + protocolLength), null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "MapList/")) {
			showListOnTheMap(null,
					actionUrl.substring("MapList/".length() + protocolLength));
			if (App.mGaTracker != null) {
				App.mGaTracker
						.sendEvent(
								event,
								"MapList",
								actionUrl.substring("MapList/".length()
										+ protocolLength), null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker
						.sendEvent(
								event,
								"MapList",
								actionUrl.substring("MapList/".length()
										+ protocolLength), null);
			}
		} else if (actionUrl
				.startsWith(dfmpProtocolName + "Search")) {
			// A bare "Search" or "Search/" opens the system search UI. Anything longer starts a
			// search intent in the pager with the remainder as the query.
			if (actionUrl.equals(dfmpProtocolName + "Search")
					|| actionUrl
							.equals(dfmpProtocolName + "Search/")) {
				mActivity.onSearchRequested();
			} else {
				String searchRequest = actionUrl.substring(
						"Search/".length() + protocolLength);
				if (App.mGaTracker != null) {
					App.mGaTracker.sendEvent(event, "Search", searchRequest,
							null);
				}
				if (App.mBallyGaTracker != null) {
					App.mBallyGaTracker.sendEvent(event, "Search",
							searchRequest, null);
				}
				Intent showCategoryIntent = new Intent(mActivity,
						FragmentTabsPager.class);
				if (App.isTablet)
					showCategoryIntent = new Intent(mActivity,
							TabletFragmentTabsPager.class);
				if (App.isTablet)
					showCategoryIntent = new Intent(mActivity,
							TabletFragmentTabsPager.class);
				showCategoryIntent.setAction(Intent.ACTION_SEARCH);
				showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				showCategoryIntent.putExtra(SearchManager.QUERY, searchRequest);
				mActivity.startActivity(showCategoryIntent);
			}
		} else if (actionUrl
				.startsWith(dfmpProtocolName + "Rate")) {
			// Replays a click on the activity's rate button. The view has no CategoryConfiguration
			// or TabConfiguration tag, so onClick acts on it only by its id or a String tag.
			onClick(mActivity.findViewById(R.id.rateButton));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Rate", "", null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Rate", "", null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "PhotoShare/")) {
			final Intent photoShareIntent = new Intent(
					mActivity.getApplicationContext(),
					ImageThumbnailsActivity.class);
			mActivity.startActivity(new Intent(photoShareIntent));
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "Bookmark")) {
			onClick(mActivity.findViewById(R.id.setBookmarkButton));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Bookmark", "", null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Bookmark", "", null);
			}
		} else if (actionUrl
				.startsWith(dfmpProtocolName + "Note")) {
			Intent editIntent = new Intent(mActivity,
					EditNotesActivity.class);
			editIntent.putExtra("note", new Note());
			mActivity.startActivity(editIntent);
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Note", "", null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Note", "", null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "Calendar/Add/")) {
			// The whole URL is decoded first, so the parameters are found by plain text search.
			// Example: "...start=S&end=E&location=L&title=T" gives S, E, L and T.
			String s = URLDecoder.decode(actionUrl);

			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Calendar", s, null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Calendar", s, null);
			}
			// Each value ends at the next "&", so start, end and location each need a following
			// parameter, while title runs to the end of the string and must come last.
			int startTimeStart = s.indexOf("start=") + "start=".length();
			int startTimeEnd = s.indexOf("&", startTimeStart);

			int endTimeStart = s.indexOf("end=") + "end=".length();
			int endTimeEnd = s.indexOf("&", endTimeStart);

			int locationStart = s.indexOf("location=") + "location=".length();
			int locationEnd = s.indexOf("&", locationStart);

			int titleStart = s.indexOf("title=") + "title=".length();

			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			// Dates that do not parse are logged, and the chooser opens without begin and end
			// times.
			try {
				intent.putExtra("beginTime",
						Utils.parseDate2(s.substring(startTimeStart,
								startTimeEnd)).getTime());

				intent.putExtra("endTime",
						Utils.parseDate2(s.substring(endTimeStart, endTimeEnd))
								.getTime());
			} catch (ParseException ex) {
				Log.e("EntryViewFragmentActivity", "parseTime", ex);
			}
			intent.putExtra("title",
					s.substring(titleStart));
			intent.putExtra("eventLocation",
					s.substring(locationStart, locationEnd));

			mActivity.startActivity(Intent.createChooser(intent,
					mActivity.getString(R.string.addToCalendar)));
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "Passkey/Add/")) {
			// Everything after "Passkey/Add/" is the passkey value.
			String passkeyValue = actionUrl
					.substring("Passkey/Add/".length() + protocolLength);
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Passkey", "", null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Passkey", "", null);
			}

			Passkey passkey = new Passkey();
			passkey.setKey(passkeyValue);

			// Checked before saving, so the flag reflects whether the key existed before this
			// call. The key is saved either way.
			boolean alreadyAdded = PasskeysManager.getInstance(mActivity).havePasskey(passkeyValue);
			PasskeysManager.getInstance(mActivity).savePasskey(passkey);

			if (!passkey.isHidden()) {
				if (alreadyAdded) {
					Toast.makeText(
							mActivity,
							mActivity.getString(R.string.passkeyAlreadyAdded,
									getPasskeyLabel().toLowerCase()),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							mActivity,
							passkey.isSwappable() ? mActivity
									.getString(R.string.passkeySwapped,
											getPasskeyLabel()) : mActivity
									.getString(R.string.passkeyAdded,
											getPasskeyLabel()),
							Toast.LENGTH_LONG).show();
				}
			}

			// A hidden passkey forces a configuration reload before the pager restarts, since the
			// reload may change the content. A visible one restarts the pager at once after the
			// toast.
			if (passkey.isHidden()) {
				this.getApplicationConfiguration(
						new ApplicationConfigurationCallbackHandler() {

							@Override
							public void onResult(
									ApplicationConfiguration applicationConfiguration) {
								Intent showCategoryIntent = new Intent(
										mActivity, FragmentTabsPager.class);
								if (App.isTablet)
									showCategoryIntent = new Intent(mActivity,
											TabletFragmentTabsPager.class);
								mActivity.startActivity(showCategoryIntent);
								mActivity.finish();
							}
						}, true);
			} else {
				Intent showCategoryIntent = new Intent(mActivity,
						FragmentTabsPager.class);
				if (App.isTablet)
					showCategoryIntent = new Intent(mActivity,
							TabletFragmentTabsPager.class);
				mActivity.startActivity(showCategoryIntent);
				mActivity.finish();
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "Passkey")) {
			// Reached by any URL starting with "Passkey" that is not a "Passkey/Add/" URL; it
			// opens the editor with an empty Passkey.
			Intent editIntent = new Intent(mActivity,
					EditPasskeyActivity.class);
			editIntent.putExtra("passkey", new Passkey());
			mActivity.startActivity(editIntent);
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "Passkey", "", null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "Passkey", "", null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "EmbeddedVideo/")) {
			String videoUrl = actionUrl.substring("EmbeddedVideo/".length()
					+ protocolLength);
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(videoUrl)));
			if (App.mGaTracker != null) {
				App.mGaTracker.sendEvent(event, "EmbeddedVideo", videoUrl, null);
			}
			if (App.mBallyGaTracker != null) {
				App.mBallyGaTracker.sendEvent(event, "EmbeddedVideo",
						videoUrl, null);
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "Briefcase")) {
			// Opens the options menu by passing a soft-left key-down event to the window.
			mActivity.getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL,
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT));

		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "BumpUC9")) {
			// Recognized action with nothing to do
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "GameTotalBlast")) {
			// Each of the game keywords in this chain starts the same game activity as a new task.
			Intent totalBlastIntent = new Intent(mActivity,
					UnityGameActivity.class);
			totalBlastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(totalBlastIntent);
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "GameEmeraldFalls")) {
			Intent totalBlastIntent = new Intent(mActivity,
					UnityGameActivity.class);
			totalBlastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(totalBlastIntent);
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "GameWildHuskies")) {
			Intent totalBlastIntent = new Intent(mActivity,
					UnityGameActivity.class);
			totalBlastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(totalBlastIntent);
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameRoulette")) {
			try {
				// These games are loaded by class name. A missing class is printed and nothing
				// starts.
				Class<?> cRoulette = Class
						.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
				Intent rouletteIntent = new Intent(mActivity, cRoulette);
				rouletteIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(rouletteIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "GameIAPRoulette")) {
			try {
				Class<?> cRoulette = Class
						.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
				Intent rouletteIntent = new Intent(mActivity, cRoulette);
				rouletteIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(rouletteIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "GameAllThatJazz")) {
			Intent totalBlastIntent = new Intent(mActivity,
					UnityGameActivity.class);
			totalBlastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(totalBlastIntent);
		} else if (actionUrl.startsWith(dfmpProtocolName
				+ "Zappar")) {
			// Recognized action with nothing to do
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameVideoPoker")) {
			try {
				Class<?> cVideoPoker = Class
						.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
				Intent videoPokerIntent = new Intent(mActivity, cVideoPoker);
				videoPokerIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(videoPokerIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameBlackJack")) {
			try {
				Class<?> cBlackJack = Class
						.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
				Intent blackJackIntent = new Intent(mActivity, cBlackJack);
				blackJackIntent
						.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(blackJackIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameIAPVideoPoker")) {
			try {
				Class<?> cVideoPoker = Class
						.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
				Intent videoPokerIntent = new Intent(mActivity, cVideoPoker);
				videoPokerIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(videoPokerIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (actionUrl.startsWith(dfmpProtocolName + "GameIAPBlackJack")) {
			try {
				Class<?> cBlackJack = Class
						.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
				Intent blackJackIntent = new Intent(mActivity, cBlackJack);
				blackJackIntent
						.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(blackJackIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// No known prefix matched.
			return false;
		}
		return true;
	}

	/**
	 * Downloads path unless a current copy exists. A copy with a newer version available is
	 * removed and downloaded again. The dialog says "queued" when a download was started and
	 * "already downloaded" otherwise, and its View button opens the tools screen on "Documents".
	 */
	private void download(String path) {
		DownloadManager dm = DownloadManager.getInstance(mActivity);
		DownloadedFile df = dm.getDownloadedFile(path);
		if (df != null && dm.isUpdatedVersionExists(df)) {
			dm.removeFile(df);
			df = null;
		}
		if (df == null) {
			dm.downloadAndSave(path);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(
				df == null ? R.string.item_queued
						: R.string.item_already_downloaded).setCancelable(
				false);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// cancel dialog
						dialog.cancel();
					}
				});
		builder.setNegativeButton(R.string.view,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent showEntryIntent = new Intent(
								BaseAppActivityFragmentHelper.mActivity,
								ToolsFragmentActivity.class);
						showEntryIntent
								.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						showEntryIntent.putExtra(
								"toolsActionParam",
								"Documents");
						mActivity.startActivity(showEntryIntent);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The createWithNewUI string resource is read as a boolean. Below API 13, or when it is false,
	 * the older entry activity opens. Any exception while choosing also falls back to it.
	 */
	public void showEntry(String cid) {
		Intent showEntryIntent;
		boolean createWithNewUI = Boolean.parseBoolean(mActivity
				.getString(R.string.createWithNewUI));

		try {
			if (android.os.Build.VERSION.SDK_INT < 13 || !createWithNewUI)
				showEntryIntent = new Intent(mActivity, EntryViewActivity.class);
			else
				showEntryIntent = new Intent(mActivity,
						EntryViewFragmentActivity.class);
		} catch (Exception e) {
			showEntryIntent = new Intent(mActivity, EntryViewActivity.class);
		}

		showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showEntryIntent.putExtra("entryId", cid);
		mActivity.startActivity(showEntryIntent);
	}

	/**
	 * When the network is unreachable, only the offline button is shown, and its clicks reach
	 * showOfflineAlert through onClick. Otherwise both function buttons are set up from the
	 * configuration.
	 */
	public void updateFunctionButtons(ApplicationConfiguration ac) {
		final TextView primary = (TextView) mActivity
				.findViewById(R.id.primaryFunctionButton);
		final TextView secondary = (TextView) mActivity
				.findViewById(R.id.secondaryFunctionButton);
		Button offlineButton = (Button) mActivity
				.findViewById(R.id.offlineButton);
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
			// Primary button order: image if set, else label, else the built-in search icon.
			if (!Utils.isEmpty(ac.getPrimaryFunctionImageSrc())) {
				Utils.setDrawable(ac.getPrimaryFunctionImageSrc(), primarySize,
						primarySize, new Utils.Action() {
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
				float maxTextWidth = Utils.fromDipToPixels(mActivity, 32);
				float textSize = 16f;
				primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				float size = primary.getPaint().measureText(
						ac.getPrimaryFunctionLabel());
				// The label starts at 16dip and drops 0.5dip per pass until it measures at most
				// 32dip wide.
				while (size > maxTextWidth) {
					textSize -= 0.5f;
					primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
					size = primary.getPaint().measureText(
							ac.getPrimaryFunctionLabel());
				}
			} else {
				Drawable d = mActivity.getResources().getDrawable(
						R.drawable.search);
				d.setBounds(0, 0, primarySize, primarySize);
				primary.setCompoundDrawables(null, d, null, null);
				primary.setText("");
			}

			// The tag is what onClick hands to doAction. Without a configured URL it falls back to
			// the bare Search action.
			if (!Utils.isEmpty(ac.getPrimaryFunctionUrl())) {
				primary.setTag(ac.getPrimaryFunctionUrl());
			} else {
				String dfmpProtocolName = "dfmp" + mActivity.getString(R.string.dfmp_postfix)
						+ "://";
				primary.setTag(dfmpProtocolName + "Search");
			}
			primary.setOnClickListener(this);
			primary.setBackgroundDrawable(getNavigationButtonsDrawable(ac));

			if (!Utils.isEmpty(ac.getSecondaryFunctionImageSrc())) {
				Utils.setDrawable(ac.getSecondaryFunctionImageSrc(),
						primarySize, primarySize, new Utils.Action() {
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
				float maxTextWidth = Utils.fromDipToPixels(mActivity, 32);
				float textSize = 16f;
				secondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				float size = secondary.getPaint().measureText(
						ac.getSecondaryFunctionLabel());
				while (size > maxTextWidth) {
					textSize -= 0.5f;
					secondary
							.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
					size = secondary.getPaint().measureText(
							ac.getSecondaryFunctionLabel());
				}
			} else {
				// With neither an image nor a label the secondary button is hidden, though its tag
				// and listener are still set below.
				secondary.setVisibility(View.GONE);
			}
			if (!Utils.isEmpty(ac.getSecondaryFunctionUrl())) {
				secondary.setTag(ac.getSecondaryFunctionUrl());
			} else {
				String dfmpProtocolName = "dfmp" + mActivity.getString(R.string.dfmp_postfix)
						+ "://";
				secondary.setTag(dfmpProtocolName + "Search");
			}
			secondary.setOnClickListener(this);
			secondary.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
		}
	}

	/**
	 * Delegates to the shared BaseAppHelper.
	 */
	public String getServiceUrl() {
		return baseAppHelper.getServiceUrl();
	}

	/**
	 * Delegates to BaseAppHelper. doAction passes false when reporting each action.
	 */
	public String getSessionId(boolean useOldSession) {
		return baseAppHelper.getSessionId(useOldSession);
	}

	/**
	 * May throw whatever BaseAppHelper throws. The PushTag branch catches it.
	 */
	public String getInstanceId() throws Exception {
		return baseAppHelper.getInstanceId();
	}

	/**
	 * Receives the total from getTotalNotificationCount, possibly more than once per request.
	 */
	public interface NotificationCountResultHandler {
		void onResult(int count);
	}

	/**
	 * The group id that onClick passes to doAction for String-tagged function buttons.
	 */
	public void setCurrentCategoryKey(String categoryKey) {
		currentCategoryKey = categoryKey;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Below API 14 an alert says the feature is unsupported. Otherwise the activity is loaded by
	 * class name and started as a new task, and a missing class is printed.
	 */
	public void openPlay4Fun() {
		if (Build.VERSION.SDK_INT < 14) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(
					mActivity.getResources().getString(
							R.string.p4f_not_supported))
					.setCancelable(false)
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			try {
				Class<?> cPlay4Fun = Class
						.forName("com.scientificgames.sgp4f.UnityPlayerNativeActivity");
				Intent play4FunIntent = new Intent(mActivity, cPlay4Fun);
				play4FunIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(play4FunIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
