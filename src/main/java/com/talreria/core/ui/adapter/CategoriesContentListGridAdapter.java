/*
 * Displays each category group as one child row holding a GridView of its content headers; rows
 * whose header from getChild has content type "TwitterFeed" are drawn by the parent adapter.
 * Column count and grid height come from the first header's image size, the parent width and the
 * visible list height. A new CategoriesGridAdapter is bound on every call. Taps fade the cell and
 * pass its header to the ContentHeaderClickListener, and long presses only fade it.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;

import java.util.ArrayList;

public class CategoriesContentListGridAdapter extends CategoriesContentListAdapter {
	private static String TAG = "CategoriesContentListGridAdapter";

	private Activity activity;
	private ContentHeaderClickListener contentHeaderClickListener;
	private CategoryConfiguration cc;

	public CategoriesContentListGridAdapter(Activity activity, ContentHeaderClickListener contentHeaderClickListener,
			ApplicationConfiguration ac, CategoryConfiguration cc) {
		super(activity, ac, cc, null);
		this.activity = activity;
		this.contentHeaderClickListener = contentHeaderClickListener;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group has one child row, and that row holds the whole grid.
		return 1;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View v;
		ContentHeader ch2 = getChild(groupPosition, childPosition);
		String contentType = ch2.getContentType();
		if ("TwitterFeed".equals(contentType)) {
			return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		} else {

			RelativeLayout v2;
			if (convertView != null) {
				v2 = (RelativeLayout) convertView;
				v = v2;
			} else {
				v2 = (RelativeLayout) inflater.inflate(R.layout.category_grid_item, parent, false);
				v = v2;
			}
			GridView dataGrid = (GridView) (v2.findViewById(R.id.dataGrid));
			// Without a category configuration the cell color is fully transparent.
			Double opacity = 0.0;
			if (categoryConfiguration == null) {
				opacity = 0.0;
			} else {
				opacity = categoryConfiguration.getTableCellOpacity();
			}
			final int color = Utils.getColorValue(ac.getTableCellColor(), opacity);

			CategoryContent categoryContent = (CategoryContent) getGroup(groupPosition);
			getGroup(0);
			ArrayList<ContentHeader> categories = categoryContent.getHeaders();

			int itemWidth = 0;
			int itemHeight = 0;
			// With no headers the item size stays 0 and the grid keeps its earlier layout params.
			if (!categories.isEmpty()) {
				ContentHeader first = categories.get(0);
				itemWidth = Utils.fromDipToPixels(activity, first.getImageWidth());
				itemHeight = Utils.fromDipToPixels(activity, first.getImageHeight());
				if (App.isTablet) {
					// Tablets scale items by 10%, for example 200 px becomes 220 px.
					itemWidth = (int) Math.round(itemWidth * 1.1);
					itemHeight = (int) Math.round(itemHeight * 1.1);
				}

				Log.i(TAG, "itemWidth = " + itemWidth + ", density=" + activity.getResources().getDisplayMetrics().density);

				int width = parent.getWidth();
				int cn = 1;
				try {
					// Example: width 1080 and item 300 give 3 columns; max keeps at least 1, and a
					// zero item width throws inside the try, leaving cn at 1.
					cn = Math.max(1, width / itemWidth);
				} catch (Exception e) {
					// skip
				}
				dataGrid.setNumColumns(cn);

				int h = itemHeight;
				boolean showTitles = categoryContent.getTitleTextRows() > 0;
				if (showTitles) {
					h += Utils.fromDipToPixels(activity, 30); // room for the item titles
				}
				// This is a ceiling division: 7 headers in 3 columns give (7 + 2) / 3 = 3 rows.
				int rowsCount = (categories.size() + cn - 1) / cn;
				int cellHeight = rowsCount * h;
				int containerHeight = 0;
				try {
					// If the list view is absent, the null result throws and the parent's height
					// is used instead.
					containerHeight = activity.findViewById(R.id.categoriesListView).getHeight();
				} catch (Exception e) {
					containerHeight = parent.getHeight();
				}

				// The header image and, when shown, the 30 dp text header take space above the
				// grid.
				containerHeight -= Utils.fromDipToPixels(activity, categoryContent.getHeaderImageHeight());
				if (categoryContent.isDisplayHeader()) {
					containerHeight -= Utils.fromDipToPixels(activity, 30);
				}

				// The grid is stretched to the remaining height when it is the only group or the
				// gap is under a fifth; for example, a grid of 1000 in a space of 1150 leaves a
				// gap of 150, below 200, so it becomes 1150.
				if (cellHeight < containerHeight && (getGroupCount() == 1 || containerHeight - cellHeight < cellHeight / 5)) {
					cellHeight = containerHeight;
				}
				// Items taller than 1300 px with fewer than 3 rows get a fixed 650 dp grid.
				if (itemHeight > 1300 && rowsCount < 3) {
					cellHeight = Utils.fromDipToPixels(activity, 650);
				}
				dataGrid.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cellHeight));
			}
			final CategoriesGridAdapter categoriesGridAdapter = new CategoriesGridAdapter(activity, inflater, ac, categoryContent,
					itemWidth, itemHeight);
			dataGrid.setAdapter(categoriesGridAdapter);

			dataGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					AlphaAnimation alpha = new AlphaAnimation(1F, 0.3F);
					alpha.setInterpolator(new AccelerateInterpolator());
					alpha.setDuration(1000);
					arg1.startAnimation(alpha);
					// Returning false reports the long press as not consumed.
					return false;
				}
			});

			if (App.enableAnimations) {
				Animation animation = AnimationUtils.loadAnimation(activity, R.anim.enter);
				// Each cell's enter animation starts half a cell's duration after its neighbor, by
				// column and by row.
				GridLayoutAnimationController animController = new GridLayoutAnimationController(animation, .5f, .5f);
				dataGrid.setLayoutAnimation(animController);
			}

			dataGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					AlphaAnimation alpha = new AlphaAnimation(1F, 0.3F);
					alpha.setInterpolator(new AccelerateInterpolator());
					alpha.setDuration(1000);
					v.startAnimation(alpha);

					// The header is taken from the grid adapter bound in this call.
					contentHeaderClickListener.onContentHeaderClick(categoriesGridAdapter.getItem(position));
				}
			});
			return v;
		}
	}

	public interface ContentHeaderClickListener {
		void onContentHeaderClick(ContentHeader header);
	}

}
