/*
 * Shows each category group as one child row that lays out its content headers either as a
 * horizontal strip of fixed-size cards or, for a "TwitterFeed" category, as a single shared
 * ViewPager of tweets. The constructor builds that pager and two rounded card backgrounds once. It
 * also starts a Timer whose task posts to a Handler, and the Handler advances the pager by one
 * page and wraps to the first. getChildView fills the row and passes a tapped card's header to the
 * callback given at construction. getGroupView hides the category header container, which
 * getChildView may show again.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.ui.VerticalTextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CategoriesContentHorizontalListAdapter extends CategoriesContentListAdapter {
	private static String TAG = "CategoriesContentHorizontalListAdapter";

	/**
	 * Receives the header of a card tapped in getChildView.
	 */
	private HorizontalContentHeaderClick HorizontalContentHeaderClick;
	/**
	 * Page index last chosen by handleMessage; it is only written there.
	 */
	private int position = 0;
	/**
	 * One pager instance serves every TwitterFeed row, and each bind moves it into that row's
	 * container, so at most one row holds it at a time.
	 */
	private ViewPager vp;
	/**
	 * One drawable is set as the background of every non-Twitter card, so its color and stroke are
	 * shared by all of them and the last bind's values apply to every card.
	 */
	private GradientDrawable backgroundDrawable;
	private GradientDrawable backgroundDrawableForTwitter;

	public interface HorizontalContentHeaderClick {

		void onHorizontalContentHeaderClick(ContentHeader header);
	}

	/**
	 * Builds the shared pager and backgrounds and starts the auto-advance timer, so it must run
	 * where the Handler below can be created.
	 */
	public CategoriesContentHorizontalListAdapter(Activity activity, HorizontalContentHeaderClick HorizontalContentHeaderClick,
			ApplicationConfiguration ac, CategoryConfiguration cc) {
		super(activity, ac, cc, null);
		this.HorizontalContentHeaderClick = HorizontalContentHeaderClick;
		backgroundDrawable = new GradientDrawable();
		backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
		backgroundDrawable.setCornerRadius(Utils.fromDipToPixels(activity, 6));

		backgroundDrawableForTwitter = new GradientDrawable();
		backgroundDrawableForTwitter.setShape(GradientDrawable.RECTANGLE);
		backgroundDrawableForTwitter.setCornerRadius(Utils.fromDipToPixels(activity, 6));

		vp = new ViewPager(activity);
		ViewPager.LayoutParams vLP = new ViewPager.LayoutParams();
		vLP.width = ViewPager.LayoutParams.MATCH_PARENT;
		// The pager fills the row's width and is fixed at 120 dp high.
		vLP.height = Utils.fromDipToPixels(activity, 120);

		vp.setLayoutParams(vLP);

		/**
		 * Every 5 seconds the ViewPager moves on to its next item
		 */
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// changing the ViewPager Item
				try {
					// getAdapter() is null until the first TwitterFeed row is bound, and the
					// resulting exception is swallowed by the catch below, so ticks before then do
					// nothing.
					int totalCount = vp.getAdapter().getCount();
					position = vp.getCurrentItem();
					position = position + 1;
					// Example: with 3 tweets and page 2 showing, position becomes 3, which is not
					// below 3, so it wraps to page 0.
					if (position >= totalCount) {
						position = 0;
					}
					vp.setCurrentItem(position, true);
				} catch (Exception e) {

				}
			}
		};

		TimerTask timertask = new TimerTask() {

			@Override
			public void run() {
				// Once the screen is finishing or destroyed the task cancels itself, so it no
				// longer holds the adapter, the pager and the activity.
				if (activity.isFinishing() || Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
					cancel();
					return;
				}
				// The message carries no data; each one triggers a single advance, run on the
				// Handler's thread rather than the Timer thread.
				Message msg = new Message();
				mHandler.sendMessage(msg);
			}
		};

		// This Timer fires every 5000 ms, starting at once, until its task cancels itself.
		Timer timer = new Timer();
		timer.scheduleAtFixedRate(timertask, 0, 5000L);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child row, and that row holds all of the group's headers.
		return 1;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		CategoryContent cc = (CategoryContent) getGroup(groupPosition);
		View v = convertView;
		if (convertView != null) {
			v = convertView;
		} else {
			// Group rows use the same layout as child rows and show only its image parts.
			v = inflater.inflate(R.layout.vertical_category_title_item, parent, false);
		}
		// In search mode the category's own image is shown, and otherwise the header image is
		// shown; a missing or empty image hides the view.
		if (search) {
			ImageView searchCategoryImage = (ImageView) v.findViewById(R.id.searchCategoryImage);
			String image = cc.getImage();
			if (image != null && image.length() > 0) {
				Utils.setDrawable(activity, searchCategoryImage, imagesCache, image, parent.getWidth(), parent.getHeight());
				searchCategoryImage.setVisibility(View.VISIBLE);
			} else {
				searchCategoryImage.setVisibility(View.GONE);
			}

		} else {
			final ImageView categoryHeaderImage = (ImageView) v.findViewById(R.id.categoryHeaderImage);
			String headerImage = cc.getHeaderImage();
			if (headerImage != null && headerImage.length() > 0) {
				// The configured height in dp is used both as the decode height and as the fixed
				// layout height of the image.
				int h = Utils.fromDipToPixels(activity, cc.getHeaderImageHeight());
				Utils.setDrawable(activity, categoryHeaderImage, imagesCache, headerImage, parent.getWidth(), h);
				categoryHeaderImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
				categoryHeaderImage.setVisibility(View.VISIBLE);
			} else {
				categoryHeaderImage.setVisibility(View.GONE);
			}
		}

		final View categoryHeaderContainer = v.findViewById(R.id.categoryHeaderContainer);
		// The group row never shows the text header; getChildView decides that for the child row.
		categoryHeaderContainer.setVisibility(View.GONE);
		return v;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View v;
		if (convertView != null) {
			v = convertView;
		} else {
			v = (View) inflater.inflate(R.layout.vertical_category_title_item, parent, false);
		}
		CategoryContent cc = getGroup(groupPosition);
		ArrayList<ContentHeader> cchList = cc.getHeaders();

		// With no headers the view is returned without being filled, so a recycled view keeps what
		// it showed before.
		if (!cchList.isEmpty()) {
			// Without a category configuration the header color is fully opaque.
			Double opacity = (categoryConfiguration == null) ? 1.0 : categoryConfiguration.getTableHeaderOpacity();
			final int color = Utils.getColorValue(ac.getTableHeaderColor(), opacity);

			final LinearLayout categoryHeaderBg = (LinearLayout) v.findViewById(R.id.categoryHeaderBg);
			categoryHeaderBg.setBackgroundColor(color);

			final LinearLayout categoryHeaderList = (LinearLayout) v.findViewById(R.id.categoryHeaderList);
			// Cards from an earlier bind of a recycled view are cleared before rebuilding.
			categoryHeaderList.removeAllViews();

			final Context context = v.getContext();
			// The TwitterFeed branch does not use ch, so each pass rebuilds the same pager and the
			// last one's state remains.
			for (final ContentHeader ch : cchList) {

				if ("TwitterFeed".equals(cc.getType())) {
					final HorizontalScrollView horizontalSrollView = (HorizontalScrollView) v.findViewById(R.id.horizontalSrollView);
					horizontalSrollView.setVisibility(View.GONE);

					final LinearLayout twitterView = (LinearLayout) v.findViewById(R.id.twitterView);
					twitterView.setVisibility(View.VISIBLE);
					twitterView.removeAllViews();

					backgroundDrawableForTwitter.setColor(Utils.getColorValue(ac.getTableCellColor(), ac.getBackgroundOpacity()));
					backgroundDrawableForTwitter.setStroke(Utils.fromDipToPixels(context, 1), color);
					vp.setBackgroundDrawable(backgroundDrawableForTwitter);
					vp.setPadding(Utils.fromDipToPixels(context, 4), Utils.fromDipToPixels(context, 4), Utils.fromDipToPixels(context, 4),
							Utils.fromDipToPixels(context, 4));

					// A new adapter on each bind points the shared pager at this category's
					// tweets.
					ViewPagerAdapter vpAdapter = new ViewPagerAdapter(context, ac, cc.getTweets());
					vp.setAdapter(vpAdapter);
					// vp is first taken off any earlier row, since addView throws
					// IllegalStateException while it still has a parent; errors are swallowed here.
					try {
						if (vp.getParent() != null) {
							((ViewGroup) vp.getParent()).removeView(vp);
						}
						twitterView.addView(vp);
					} catch (Exception e) {
					}
				} else {
					// Each non-Twitter header becomes a 165 x 145 dp vertical card inside the
					// horizontal scroll strip.
					v.findViewById(R.id.horizontalSrollView).setVisibility(View.VISIBLE);
					v.findViewById(R.id.twitterView).setVisibility(View.GONE);
					final LinearLayout ll = new LinearLayout(context);
					ll.setLayoutParams(new LinearLayout.LayoutParams(Utils.fromDipToPixels(context, 165), Utils.fromDipToPixels(context, 145)));
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setGravity(Gravity.CENTER_HORIZONTAL);
					backgroundDrawable.setColor(Utils.getColorValue(ac.getTableCellColor(), ac.getBackgroundOpacity()));
					backgroundDrawable.setStroke(Utils.fromDipToPixels(context, 1), color);
					ll.setBackgroundDrawable(backgroundDrawable);
					ll.setPadding(Utils.fromDipToPixels(context, 1), Utils.fromDipToPixels(context, 1), Utils.fromDipToPixels(context, 1),
							Utils.fromDipToPixels(context, 1));

					final ImageView contentHeaderImage = new ImageView(context);
					final String imageValue = ch.getImage();
					if (imageValue != null && imageValue.length() > 0) {
						contentHeaderImage.setVisibility(View.VISIBLE);
						// The placeholder stays until the loaded image replaces it.
						contentHeaderImage.setImageResource(R.drawable.empty);
						final int itemWidth = Utils.fromDipToPixels(activity, ch.getImageWidth());
						final int itemHeight = Utils.fromDipToPixels(activity, ch.getImageHeight());
						contentHeaderImage.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
						// action routes the drawable through runOnUiThread into fastAction, so the
						// ImageView is changed on the UI thread.
						Utils.setDrawable(imagesCache, imageValue, itemWidth, itemHeight, new Utils.Action() {

							@Override
							public void fastAction(Drawable d) {
								contentHeaderImage.setImageDrawable(d);
								d.invalidateSelf();
							}

							@Override
							public void action(final Drawable d) {
								Utils.disableThreadPolicy();
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										fastAction(d);
									}
								});
							}
						});
					} else {
						contentHeaderImage.setVisibility(View.GONE);
					}
					// This replaces the 1 dp padding set above, and these values are raw pixels,
					// not dp.
					ll.setPadding(10, 10, 10, 0);
					ll.addView(contentHeaderImage);

					Typeface tf = Utils.getTypeface(activity, ac.getTableCellPrimaryFontName());
					final TextView title = new TextView(v.getContext());
					// Bold marks headers not yet viewed; in search results every title is normal
					// weight.
					if (search || ch.isViewed()) {
						title.setTypeface(tf, Typeface.NORMAL);
					} else {
						title.setTypeface(tf, Typeface.BOLD);
					}
					title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
					title.setTextSize(new Float(ac.getTableCellPrimaryFontPoints()));
					title.setText(ch.getTitle());
					// 140 dp leaves a margin inside the 165 dp card; text wraps over several
					// lines.
					title.setLayoutParams(new ViewGroup.LayoutParams(Utils.fromDipToPixels(context, 140), ViewGroup.LayoutParams.WRAP_CONTENT));
					title.setSingleLine(false);
					title.setGravity(Gravity.CENTER);
					title.setPadding(0, Utils.fromDipToPixels(context, 1), 0, 0);
					ll.addView(title);

					tf = Utils.getTypeface(activity, ac.getTableCellSecondaryFontName());
					final TextView summary = new TextView(v.getContext());
					summary.setTypeface(tf, Typeface.NORMAL);
					summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
					summary.setTextSize(new Float(ac.getTableCellSecondaryFontPoints()));
					summary.setText(ch.getSummary());
					summary.setLayoutParams(new ViewGroup.LayoutParams(Utils.fromDipToPixels(context, 140), ViewGroup.LayoutParams.WRAP_CONTENT));
					summary.setSingleLine(false);
					summary.setGravity(Gravity.CENTER);
					summary.setPadding(0, 0, 0, 0);
					ll.addView(summary);

					final View.OnClickListener headerClickListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// ch is captured per pass, so each card reports its own header.
							HorizontalContentHeaderClick.onHorizontalContentHeaderClick(ch);
						}
					};
					ll.setOnClickListener(headerClickListener);

					// A 5 dp spacer precedes every card, and one more is added after the loop, so
					// 3 cards give spacer, card, spacer, card, spacer, card, spacer.
					LinearLayout llp = new LinearLayout(v.getContext());
					llp.setLayoutParams(new LinearLayout.LayoutParams(Utils.fromDipToPixels(context, 5), Utils.fromDipToPixels(context, 1)));
					categoryHeaderList.addView(llp);

					categoryHeaderList.addView(ll);
				}
			}

			// For a TwitterFeed row this trailing spacer is the only child added to the list.
			LinearLayout llpEnd = new LinearLayout(v.getContext());
			llpEnd.setLayoutParams(new LinearLayout.LayoutParams(Utils.fromDipToPixels(context, 5), Utils.fromDipToPixels(context, 1)));
			categoryHeaderList.addView(llpEnd);

			VerticalTextView categoryHeaderText = (VerticalTextView) v.findViewById(R.id.categoryHeader);

			categoryHeaderText.setText(cc.getName());
			categoryHeaderText.setTextColor(Utils.getColorValue(ac.getTableHeaderTextColor()));

			Typeface tf = Utils.getTypeface(activity, ac.getTableHeaderFontName());
			// A null typeface keeps the view's current font.
			if (tf != null) {
				categoryHeaderText.setTypeface(tf);
			}
			categoryHeaderText.setTextSize(new Float(ac.getTableHeaderFontPoints()));

			// The header container is shown only when the category asks to display its header and
			// noHeaders is false.
			if (cc.isDisplayHeader()) {
				final View categoryHeaderContainer = v.findViewById(R.id.categoryHeaderContainer);
				categoryHeaderContainer.setVisibility(View.VISIBLE);
				if (cc.noHeaders) {
					categoryHeaderContainer.setVisibility(View.GONE);
				} else {
					categoryHeaderContainer.setVisibility(View.VISIBLE);
				}
			} else {
				final View categoryHeaderContainer = v.findViewById(R.id.categoryHeaderContainer);
				categoryHeaderContainer.setVisibility(View.GONE);
			}

			return v;
		} else {
			return v;
		}

	}

	/**
	 * Recursively detaches background drawable callbacks and empties each ViewGroup, children
	 * first.
	 */
	protected void unbindDrawables(View view) {

		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {

			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// Some ViewGroups, such as AdapterView, throw UnsupportedOperationException from
			// removeAllViews, which leads to the fallback below.
			try {
				((ViewGroup) view).removeAllViews();
			} catch (UnsupportedOperationException e) {
				// The fallback empties the first child's own children once for each child, and any
				// exception there is ignored.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					try {
						((ViewGroup) ((ViewGroup) view).getChildAt(0)).removeAllViews();
					} catch (UnsupportedOperationException e1) {
						// skip
					} catch (Exception e1) {
						// skip
					}
				}
			}
		}
	}

}
