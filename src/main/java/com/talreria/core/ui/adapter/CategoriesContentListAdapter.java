/*
 * An expandable-list adapter that shows groups of content headers as styled rows with images, type
 * icons, a new-item dot and download progress bars. setCategoryContentList loads the data, and
 * getGroupView and getChildView then build rows from the colors, fonts and opacity in the
 * application and category configurations. The search flag changes opacity, the new dot, fonts and
 * which images appear. resume starts a background thread that wakes once a second and posts to a
 * Handler. That Handler moves progress bars found by the content-id tags getChildView puts on
 * rows, and opens a file once its download ends. clean stops that loop and empties the shared
 * image cache.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.listeners.SpeedScrollListener;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.tools.TwitterHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CategoriesContentListAdapter extends BaseExpandableListAdapter{
	
	private static final String TAG = "CategoriesContentListAdapter";
	
	/**
	 * Ids are built from positions by getGroupId and getChildId, so they stay stable only while
	 * the data does not change.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	public static String key = "";
	
	/**
	 * Null until setCategoryContentList runs; getGroupCount reports 0 groups in that time.
	 */
	public CategoryContentList ccl;
	protected SpeedScrollListener listener;
	ApplicationConfiguration ac;
	CategoryConfiguration categoryConfiguration;
	LayoutInflater inflater;
	protected int width;
	protected int height;
	protected Activity activity;
	protected int width2;
	protected int height2;
	protected double speed;
	protected int size;
	protected int size2;
	protected long animDuration;
	protected long animDuration2;
	protected Interpolator interpolator;
	protected static final long ANIM_DEFAULT_SPEED = 1000;
	/**
	 * Shared with every Utils.setDrawable call made by the row builders, and emptied by clean().
	 */
	protected HashMap<String, Drawable> imagesCache = new HashMap<String, Drawable>();
	protected boolean animate = false;
	protected int previousPostition;
	protected int previousPostition2;
	protected SparseBooleanArray positionsMapper;
	protected SparseBooleanArray positionsMapper2;
	/**
	 * When true, rows use the search opacity rules, hide the new dot and unviewed bolding, and
	 * headers show the search image.
	 */
	protected boolean search;

	/**
	 * Both remembered positions start at -1. The screen size is read once here in pixels, so it
	 * does not follow later rotation.
	 */
	public CategoriesContentListAdapter(Activity activity, ApplicationConfiguration ac, CategoryConfiguration cc, SpeedScrollListener listener) {
		this.ac = ac;
		categoryConfiguration = cc;
        this.activity=activity;
        this.listener = listener;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        previousPostition = -1;
        previousPostition2 = -1;
        interpolator = new DecelerateInterpolator();
        
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		width2 = wm.getDefaultDisplay().getWidth();
		height2 = wm.getDefaultDisplay().getHeight();
	}
	
	public void setSearch(boolean s) {
		this.search = s;
	}
	
	public void setAnimate(boolean animate) {
		this.animate = animate;
	}
	
	/**
	 * Doubles as the stop signal: the polling loop runs only while this field still refers to its
	 * own thread.
	 */
	private Thread downloadStatusUpdateThread;
	/**
	 * The path that was downloading at the previous tick. Only the Handler writes it; both the
	 * Handler and the polling thread read it.
	 */
	String downloadingFile;
	
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on the UI thread for
	 * the view updates in handleMessage to be legal.
	 */
	private void startHandleDownloading(final ListView list) {

    	final Handler updateDownloadingStatusHandler = new Handler() {
    	    @Override
    	    public void handleMessage(Message msg) {
    	    	DownloadManager dm = DownloadManager.getInstance(activity);
    	    	if (downloadingFile != null) {
    	    		// A change from the remembered path to null or to another path means the
    	    		// remembered file has just finished, so it is shown to the user if it was saved.
    	    		if (dm.getCurrentlyDownloadingFile() == null || !downloadingFile.equals(dm.getCurrentlyDownloadingFile())) {
    	    			//time to display downloaded file 
    	    			DownloadedFile df = dm.getDownloadedFile(downloadingFile);
    	    			if (df != null) {
							Utils.viewDownloadedFile(activity, df);
    	    			}

    	    		}
    	    	}
    	    	// Saved only after the finish check above, so the next tick compares against this
    	    	// tick's value.
    	    	downloadingFile = dm.getCurrentlyDownloadingFile();
    	    	//Update the progress bars of the items being downloaded
    	    	for (String downloadingItem : dm.getContentIdToPathMap().keySet()) {
    	    		
    	    		// Matches the content-id tag set in getChildView. Items whose rows are off
    	    		// screen or recycled give null and are skipped.
    	    		ProgressBar downloadBar = (ProgressBar)list.findViewWithTag(downloadingItem);
        	    	if (downloadBar != null) {
        	    		String path = dm.getContentIdToPathMap().get(downloadingItem);
        	    		if (path.equals(dm.getCurrentlyDownloadingFile())) {
            	    		downloadBar.setVisibility(View.VISIBLE);
            	    		int progress = 0;
            	    		if (dm.getCurrentlyDownloadingFileSize() != 0) {
            	    			// The value is multiplied by 100 before dividing so the integer
            	    			// percent is not cut to 0; e.g. 512000 of 2048000 bytes gives
            	    			// 51200000 / 2048000 = 25. The zero-size check above avoids
            	    			// dividing by zero, and progress then stays 0.
            	    			progress = (int) ((dm.getAlreadyDownloaded() * 100) / dm.getCurrentlyDownloadingFileSize());
            	    		}
            	    		downloadBar.setProgress(progress);
        	    		} else {
        	    			// Bars for queued items are shown by getChildView but hidden here
        	    			// until their own download becomes current.
        	    			downloadBar.setVisibility(View.GONE);
        	    		}
        	    	}
    	    	}
    	    }
    	};
    	
        Runnable downloadingRunnable = new Runnable() {
    	    @Override
    	    public void run() {
    	    	// The loop ends when clean() clears downloadStatusUpdateThread or a newer thread
    	    	// replaces it; the thread checks once a second and never exits on its own otherwise.
    	    	while (downloadStatusUpdateThread == Thread.currentThread()) {
    	    		// The downloadingFile test keeps messages flowing for one more tick after the
    	    		// download stops, so the Handler can see the change to null and open the file.
    	    		if (downloadingFile != null || 
    	    				DownloadManager.getInstance(activity).getCurrentlyDownloadingFile() != null) {
        	    		Message msg = new Message();
        	    		updateDownloadingStatusHandler.sendMessage(msg);
    	    		} 
    	    		
    	    		try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
    	    	}
    	    }
    	};

    	downloadStatusUpdateThread = new Thread(downloadingRunnable);
    	downloadStatusUpdateThread.start();
    }
	
	
	/**
	 * size counts groups and size2 counts headers before the blank row and feed rows below are
	 * added; both only size the position maps.
	 */
	public void setCategoryContentList(CategoryContentList categoryContentList) {
		this.ccl = categoryContentList;
		this.size = ccl.getCategoryContent().size();
		this.size2 = 0;
		for (int i=0; i<ccl.getCategoryContent().size(); i++) {
			this.size2 += ccl.getCategoryContent().get(i).getHeaders().size(); 
		}
		
		positionsMapper = new SparseBooleanArray(size);
		positionsMapper2 = new SparseBooleanArray(size2);
		
				
		try {
		// The last group gets a trailing blank, viewed, Static row. With an empty group list,
		// get(-1) throws and the catch skips this step.
		CategoryContent lastCategoryContent = ccl.getCategoryContent().get(ccl.getCategoryContent().size() - 1);
		if (lastCategoryContent != null) {

			ContentHeader emptyContentHeader = new ContentHeader();
			emptyContentHeader.setTitle("");
			emptyContentHeader.setSummary("");
			emptyContentHeader.setContentDataType("Static");
			lastCategoryContent.getHeaders().add(emptyContentHeader);
			// set viewed to true, so we don't see the red dot
			emptyContentHeader.setViewed(true);
			emptyContentHeader.setContentType("Static");
		}
		}catch(Exception ex) {
			
		}
		
		// Each TwitterFeed group's headers are replaced by one summary row, fetched inside this
		// call. If the last group is a feed, this also drops the blank row added above.
		try {
			for (CategoryContent cc : categoryContentList.getCategoryContent()) {
				if ("TwitterFeed".equals(cc.getType())) {
					try {
						ContentHeader ch = new ContentHeader();
						ArrayList<Tweet> tweets = TwitterHelper.getTweets(cc.getFeedURL());
						if (tweets.size()>0) {
							cc.setTweets(tweets);
							String firstUsername = tweets.get(0).username;
							// Only the part before the first '&' is kept, e.g. "abc&def" becomes
							// "abc".
							if (firstUsername.contains("&")) {
								firstUsername = firstUsername.substring(0, firstUsername.indexOf("&"));
							}
							ch.setTitle(firstUsername);
							ch.setSummary(tweets.get(0).message);
						} else {
							ch.setTitle("No Posts Found");
							ch.setSummary("");
						}
						ch.setContentDataType("Static");
						ch.setContentType("TwitterFeed");
						ch.setViewed(true);
						// An animated header makes getChildView cap the summary at 2 lines and tag
						// the row "Animate".
						ch.setAnimate(true);
						ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>();
						headers.add(ch);
						cc.setHeaders(headers);
					}catch(Exception ex) {
						Log.i("CategoriesContentListAdapter","TWITTER e="+ex);
					}
					
				}
			}
			
			
			// In notification mode, each group's headers are sorted with the comparator below.
			if (ccl.isNotification()) {
				for (CategoryContent cc : ccl.getCategoryContent()) {
					Collections.sort(cc.getHeaders(), new Comparator<ContentHeader>() {
					    @Override
					    public int compare(ContentHeader object1, ContentHeader object2) {
					    	// Unviewed rows sort before viewed ones; within each half, later dates
					    	// come first. Rows with a null date come after dated rows.
					    	if (object1.isViewed() != object2.isViewed()) {
					    		if (object1.isViewed()) {
					    			return 1;
					    		} else {
					    			return -1;
					    		}
					    	}
					    	if (object1.getDate() == null || object2.getDate() == null) {
					    		return object1.getDate() == null ? (object2.getDate() == null ? 0 : 1) : -1;
					    	}
					    	// unviewed items come first, then the newest items within category appear at the top
					        return (object2.getDate()).compareTo(object1.getDate());
					    }
					});
				}
			}
			
			// An exception in the sort skips this notify, because the outer catch swallows it;
			// feed errors are caught per group and only logged.
			notifyDataSetChanged();
		}catch(Exception ex) {
			
		}
	}
	
	public CategoryContentList getCategoryContentList() {
		return ccl;
	}

	/**
	 * A new polling thread starts only when none is registered. After clean() the old thread exits
	 * at its next check and the next resume starts a fresh one.
	 */
	public void resume(ListView listView) {
		if (downloadStatusUpdateThread == null) {
			startHandleDownloading(listView);
		}
	}
	
	public void clean() {
		if (imagesCache != null) {
			imagesCache.clear();
		}
		// Clearing the field ends the polling loop within about a second, without interrupting the
		// thread.
		downloadStatusUpdateThread = null;
	}

	/**
	 * An out-of-range child index falls back to the group's last header. If the group has no
	 * headers, the fallback throws out of this method.
	 */
	@Override
	public ContentHeader getChild(int groupPosition, int childPosition) {
		ContentHeader result;
		try {
			result = ccl.getCategoryContent().get(groupPosition).getHeaders().get(childPosition);
		} catch(IndexOutOfBoundsException e){
			result = ccl.getCategoryContent().get(groupPosition).getHeaders().get(ccl.getCategoryContent().get(groupPosition).getHeaders().size()-1);
		}catch(Exception e){
			result = ccl.getCategoryContent().get(groupPosition).getHeaders().get(ccl.getCategoryContent().get(groupPosition).getHeaders().size()-1);
		}
		return result;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The group goes in the bits above 16 and the child in the low bits, e.g. group 3, child 5
		// gives 3*65536+5 = 196613. Ids stay distinct while child indexes are below 65536.
		long res = ((long)groupPosition<<16);
		return childPosition+res;
	}

	/**
	 * Text colors and sizes are applied only when a row is inflated. Everything after that branch
	 * is reset on every call, because convertView may carry another row's state.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		ContentHeader next = getChild(groupPosition, childPosition);
		final LinearLayout v;
		
		if (convertView != null) {
			v = (LinearLayout) convertView;
		} else {
			v = (LinearLayout) inflater.inflate(R.layout.category_regular_item, parent, false);
			TextView title = (TextView)v.findViewById(R.id.title);
			TextView itemTime = (TextView)v.findViewById(R.id.itemTime);
			title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
			itemTime.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
			if (ac.getTableCellPrimaryFontPoints() != 0) {
				// The title is drawn 3 points above the configured size, e.g. 14 gives a title of
				// 17 and a time of 14. A size of 0 keeps the layout defaults.
				title.setTextSize((float)ac.getTableCellPrimaryFontPoints()+3);
				itemTime.setTextSize((float)ac.getTableCellPrimaryFontPoints());
			} 
			TextView summary = (TextView)v.findViewById(R.id.summary);
			summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
			if (ac.getTableCellSecondaryFontPoints() != 0) {
				summary.setTextSize((float)ac.getTableCellSecondaryFontPoints()+3);
			} 
		}
		
		// Without a category configuration the opacity is 0.0, or 1.0 in search. With one, the
		// cell opacity is used in both cases.
		Double o = 0d;
		if (categoryConfiguration == null) {
			o = 0.0;
		} else {
			o = categoryConfiguration.getTableCellOpacity();
		}
		
		if (search) {
			if (categoryConfiguration == null) {
				o = 1.0;
			} else {
				o = categoryConfiguration.getTableCellOpacity();
			}
		}
		
		// A row's own cell color wins over the application-wide color.
		if ((next.getTableCellColor() != null) && (next.getTableCellColor().length() > 0)) {
			v.setBackgroundColor(Utils.getColorValue(next.getTableCellColor(), o));
		} else {
			v.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor(), o));
		}
		
		//cellSeparator
		LinearLayout cellSeparator = (LinearLayout)v.findViewById(R.id.cellSeparator);  
		cellSeparator.setBackgroundColor(Utils.getColorValue(ac.getTableCellSeparatorColor()));
		if (isLastChild || (!ac.isDisplayCellSeparator())) {
			cellSeparator.setVisibility(View.GONE);
		}
		
		TextView itemTime = (TextView)v.findViewById(R.id.itemTime);
		// A time appears only on Calendar rows that have a date.
		if ("Calendar".equals(next.getContentType()) && (next.getDate() != null)) {
			itemTime.setText(Utils.getTime(next.getDate()));
			itemTime.setVisibility(View.VISIBLE);
		} else {
			itemTime.setVisibility(View.GONE);			
		}
		
		ImageView newIcon = (ImageView)v.findViewById(R.id.newIcon); 
		if (!search && !next.isViewed()) {
			newIcon.setVisibility(View.VISIBLE);
		} else {
			newIcon.setVisibility(View.GONE);
		}
		
		TextView title = (TextView)v.findViewById(R.id.title);
		Typeface tf = Utils.getTypeface(activity, ac.getTableCellPrimaryFontName());
		// Viewed rows and search results get a plain title and unviewed rows a bold one. The name
		// "Helvetica-Bold" maps to bold system sans-serif either way, and itemTime is bold in
		// every branch.
		if (search || next.isViewed()) {
			if (ac.getTableCellPrimaryFontName().equals("Helvetica-Bold")) {
				title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				itemTime.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			} else {
				title.setTypeface(tf);
				itemTime.setTypeface(tf, Typeface.BOLD);
			}
		} else {
			if (ac.getTableCellPrimaryFontName().equals("Helvetica-Bold")) {
				title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				itemTime.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			} else {
				title.setTypeface(tf, Typeface.BOLD);
				itemTime.setTypeface(tf, Typeface.BOLD);
			}
		}
		
		
		title.setText(next.getTitle());
		
		try {
			
			final DownloadManager dm = DownloadManager.getInstance(activity);
			
				// Any exception here leaves the bar as the recycled view had it.
				String path = dm.getContentPath(next.getCid());
				ProgressBar downloadBar = (ProgressBar)v.findViewById(R.id.downloadProgress);
				// The bar shows for queued or current downloads and is tagged with the content id
				// the polling Handler looks up. Other rows get a null tag so a recycled bar is not
				// updated for the wrong item.
				if (path != null && (dm.getQueuedFiles().contains(path) || path.equals(dm.getCurrentlyDownloadingFile()))) {
					downloadBar.setVisibility(View.VISIBLE);
					downloadBar.setTag(next.getCid());
				} else {
					downloadBar.setVisibility(View.GONE);
					downloadBar.setTag(null);
				}
		} catch (Exception ex) {
			
		}

    	TextView summary = (TextView)v.findViewById(R.id.summary);
		Typeface stf = Utils.getTypeface(activity, ac.getTableCellSecondaryFontName());

		String summaryValue = next.getSummary();
		if ((summaryValue != null) && (summaryValue.length() > 0)) {
			summary.setVisibility(View.VISIBLE);
			summary.setText(summaryValue);
			if (!search && !next.isViewed()) {
				// "Helvetica" maps to system sans-serif. Unviewed rows outside search get a bold
				// summary.
				if (ac.getTableCellSecondaryFontName().equals("Helvetica")) {
					summary.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				} else {
					summary.setTypeface(stf, Typeface.BOLD);
				}
			} else {
				if (ac.getTableCellSecondaryFontName().equals("Helvetica")) {
					summary.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
				} else {
					summary.setTypeface(stf, Typeface.NORMAL);
				}
			}

		} else {
			summary.setVisibility(View.GONE);
		}

		
		final ImageView listItemImage = (ImageView)v.findViewById(R.id.listItemImage);

		
		final ImageView image = (ImageView)v.findViewById(R.id.categoryImage);
		String imageValue = next.getImage();
		// The empty drawable is set first so a recycled row does not show the previous image while
		// the new one loads. The size comes from the header's dip values.
		if ((imageValue != null) && (imageValue.length() > 0)) {
			image.setVisibility(View.VISIBLE);
			image.setImageResource(R.drawable.empty);
			
			int width = Utils.fromDipToPixels(activity, next.getImageWidth());
			int height = Utils.fromDipToPixels(activity, next.getImageHeight());
			
			final int itemWidth = width;
			final int itemHeight = height;
			
			Log.i(TAG, "Image Height "+itemHeight);
			image.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
			
			Utils.setDrawable(imagesCache, imageValue, width, height, new Utils.Action() {
				@Override
				public void fastAction(final Drawable d) {
					image.setImageDrawable(d);
				}
				
				@Override
				public void action(final Drawable d) {
					Utils.disableThreadPolicy();
					activity.runOnUiThread(new Runnable() {
					     public void run() {
					    	 fastAction(d);
					     }
					});
				}
			});
	    	// A row with its own image hides the type icon. The check is repeated below because
	    	// the type switch can make the icon visible again.
	    	listItemImage.setVisibility(View.GONE);
		} else {
			image.setVisibility(View.GONE);
		}
		
		ImageView summaryImageView = (ImageView)v.findViewById(R.id.summaryImage);
		String summaryImageValue = next.getSummaryImageSrc();
		if ((summaryImageValue != null) && (summaryImageValue.length() > 0)) {
			summaryImageView.setVisibility(View.VISIBLE);
			int summaryImageHeight = Utils.fromDipToPixels(activity, next.getSummaryImageHeight());
			// The summary image is sized to the list's current width and the header's height in
			// pixels.
			Utils.setDrawable(activity, summaryImageView, imagesCache, summaryImageValue, parent.getWidth(), summaryImageHeight);
			summaryImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, summaryImageHeight));
		} else {
			summaryImageView.setVisibility(View.GONE);
		}

		final CategoryContent content = getGroup(groupPosition);


		// Min and max lines are set to the same count, so title and summary take a fixed number of
		// lines; 0 leaves the current limits.
		if (content.getTitleTextRows() != 0) {
			title.setMinLines(content.getTitleTextRows());
		}
		if (content.getSummaryTextRows() != 0) {
			summary.setMinLines(content.getSummaryTextRows());
		}
		
		if (content.getTitleTextRows() != 0) {
			title.setMaxLines(content.getTitleTextRows());
		}
		if (content.getSummaryTextRows() != 0) {
			summary.setMaxLines(content.getSummaryTextRows());
		}


		
		String contentDataType = next.getContentDataType();
		
		// This is the header's own flag, not the adapter's animate field, which it shadows here.
		boolean animate = next.isAnimate();
		if (animate) {
			// This runs after the row-count limits above, so it overrides the summary's maximum.
			summary.setMaxLines(2);
			v.setTag("Animate");
		}
		// The content type picks the right-side icon. HTML-style and Static types only change the
		// image and keep whatever visibility the icon already had; Static uses the empty drawable,
		// and unknown types hide the icon.
		if ("List".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
			listItemImage.setImageResource(R.drawable.list_arrow);			
		}
		else if ("GroupList".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
			listItemImage.setImageResource(R.drawable.list_arrow);
		}
		else if ("HTML".equals(contentDataType) || "HTMLPushTags".equals(contentDataType) || "SSIDRequired".equals(contentDataType)) {
	    	listItemImage.setImageResource(R.drawable.item);
		}
		else if ("HTMLActiveLocation".equals(contentDataType)) {
	    	listItemImage.setImageResource(R.drawable.item);
		}
		else if ("Email".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
	    	listItemImage.setImageResource(R.drawable.mail);
		}
		else if ("Phone".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
	    	listItemImage.setImageResource(R.drawable.phone);
		}
		else if ("Document".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
	    	listItemImage.setImageResource(R.drawable.document);
		}
		else if ("Audio".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
	    	listItemImage.setImageResource(R.drawable.audio);
		}
		else if ("Video".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
	    	listItemImage.setImageResource(R.drawable.video);
		}
		else if (("GeoPosition".equals(contentDataType)) || ("GeoList".equals(contentDataType))){
			listItemImage.setVisibility(View.VISIBLE);
	    	listItemImage.setImageResource(R.drawable.globe);
		}
		else if ("QR".equals(contentDataType)){
			listItemImage.setVisibility(View.VISIBLE);
	    	listItemImage.setImageResource(R.drawable.qr_code);
		}
		else if ("SMS".equals(contentDataType)){
			listItemImage.setVisibility(View.VISIBLE);
	    	listItemImage.setImageResource(R.drawable.sms);
		}
		else if ("Static".equals(contentDataType)){
	    	listItemImage.setImageResource(R.drawable.empty);
		}
		else {
			listItemImage.setVisibility(View.GONE);
		}

		if ((imageValue != null) && (imageValue.length() > 0)) {
	    	listItemImage.setVisibility(View.GONE);
		}
		
		if (search) {
			// The row takes the image's current height, or wraps its content while that height is
			// still 0.
			v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, image.getHeight() > 0 ? image.getHeight() : AbsListView.LayoutParams.WRAP_CONTENT));
		}

		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// This count includes the blank row added to the last group and the single feed row of
		// TwitterFeed groups.
		return getGroup(groupPosition).getHeaders().size();
	}

	@Override
	public CategoryContent getGroup(int groupPosition) {
		// An out-of-range position falls back to the last group.
		CategoryContent result = null;
		try {
			result = ccl.getCategoryContent().get(groupPosition);
		} catch(IndexOutOfBoundsException e) {
			try {
				result = ccl.getCategoryContent().get(ccl.getCategoryContent().size()-1);
			}catch(ArrayIndexOutOfBoundsException ex) {
					
			}
		}
		return result;
	}

	@Override
	public int getGroupCount() {
		return ccl==null?0:ccl.getCategoryContent().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The shift is done in int and then widened, e.g. group 3 gives 196608.
		long res = (groupPosition<<16);
		return res;
	}

	/**
	 * Colors, opacity and fonts are applied only on inflation, so a recycled header keeps the
	 * opacity it was created with. Images and texts are reset on every call.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		View v;
		final CategoryContent cc = getGroup(groupPosition);
		
		if (convertView != null) {
			v = convertView;
		} else {
			v = inflater.inflate(R.layout.category_title_item, parent, false);

			((TextView)v.findViewById(R.id.auxText1)).setTextColor(Utils.getColorValue(ac.getAuxText1Color()));
			((TextView)v.findViewById(R.id.auxText2)).setTextColor(Utils.getColorValue(ac.getAuxText2Color()));
			Double o = 0d;
			if (categoryConfiguration == null) {
				o = 0.0;
			} else {
				o = categoryConfiguration.getTableHeaderOpacity();
			}
			// Search uses the cell opacity rather than the header opacity, and App.isNestList then
			// forces full opacity over both.
			if (search) {
				if (categoryConfiguration == null) {
					o = 1.0;
				} else {
					o = categoryConfiguration.getTableCellOpacity();
				}
			}
			if (App.isNestList) {
				o = 1.0;
			}
			
			int color = Utils.getColorValue(ac.getTableHeaderColor(), o);
			v.findViewById(R.id.categoryHeaderContainer).setBackgroundColor(color);

			TextView categoryHeaderText = (TextView)v.findViewById(R.id.categoryHeader);
			categoryHeaderText.setTextColor(Utils.getColorValue(ac.getTableHeaderTextColor()));
			Typeface tf = Utils.getTypeface(activity, ac.getTableHeaderFontName());
			if (tf != null) {
				categoryHeaderText.setTypeface(tf);
			}
			if (ac.getTableHeaderFontPoints() != 0) {
				categoryHeaderText.setTextSize((float)ac.getTableHeaderFontPoints());
			}
		} 
		
		if (search) {
			ImageView searchCategoryImage = (ImageView)v.findViewById(R.id.searchCategoryImage);
			String image = cc.getImage();
			if ((image != null) && (image.length() > 0)) {
				Utils.setDrawable(activity, searchCategoryImage, imagesCache, image, parent.getWidth(), parent.getHeight());
				searchCategoryImage.setVisibility(View.VISIBLE);
			} else {
				searchCategoryImage.setVisibility(View.GONE);
			}
		} else {
			ImageView categoryHeaderImage = (ImageView)v.findViewById(R.id.categoryHeaderImage);
			final ImageView categoryImage = (ImageView)v.findViewById(R.id.categoryImage);
			categoryImage.setImageResource(R.drawable.empty);
			String headerImage = cc.getHeaderImage();
			if ((headerImage != null) && (headerImage.length() > 0)) {
				
				int h = Utils.fromDipToPixels(activity, cc.getHeaderImageHeight());				
				// On tablets the header image grows by 1.25 in portrait or 1.4 in landscape, e.g.
				// 100 px becomes 125 or 140.
				if (App.isTablet) {
					int orientation= v.getResources().getConfiguration().orientation;
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						h = (int) Math.round(h*1.25);
					} else {
						h = (int) Math.round(h*1.4);
					}
				}
				Utils.setDrawable(activity, categoryHeaderImage, imagesCache, headerImage, parent.getWidth(), h);				
				categoryHeaderImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, h));
				categoryHeaderImage.setVisibility(View.VISIBLE);
			} else {
				categoryHeaderImage.setVisibility(View.GONE);
			}
			String image = cc.getImage();
			if ((image != null) && (image.length() > 0)) {
				// The load is bounded by the list's size; fastAction then sizes the view from the
				// drawable itself.
				int h = parent.getHeight();
				Utils.setDrawable(image, parent.getWidth(), h, new Utils.Action() {
					@Override
					public void action(final Drawable d) {
						Utils.disableThreadPolicy();
						activity.runOnUiThread(new Runnable() {
						     public void run() {
						    	fastAction(d);
						     }
						});
					}
					
					@Override
					public void fastAction(Drawable d) {
						float scale = activity.getResources().getDisplayMetrics().density;
					    // Intrinsic size is scaled by density and rounded, e.g. 100 at density 2.0
					    // gives (int)200.5 = 200.
					    int h = (int)((d.getIntrinsicHeight())*scale+0.5f);
					    int w = (int)((d.getIntrinsicWidth())*scale+0.5f);
						categoryImage.setMinimumHeight(h);
						categoryImage.setMinimumWidth(w);
					    categoryImage.setScaleType(ImageView.ScaleType.FIT_XY);
					    categoryImage.setImageDrawable(d);
					}
				});
				categoryImage.setVisibility(View.VISIBLE);
			} else {
				categoryImage.setVisibility(View.GONE);
			}
		}
		
		// The header container shows only when the group asks for a header and noHeaders is false.
		if (cc.isDisplayHeader()) {
			v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.VISIBLE);
			TextView auxText1 = (TextView)v.findViewById(R.id.auxText1);
			TextView auxText2 = (TextView)v.findViewById(R.id.auxText2);
			String auxText1Value = cc.getAuxText1();
			if ((auxText1Value != null) && (auxText1Value.length() > 0)) {
				auxText1.setText(auxText1Value);
			} else {
				auxText1.setText("");
			}
			String auxText2Value = cc.getAuxText2();
			if ((auxText2Value != null) && (auxText2Value.length() > 0)) {
				auxText2.setText(auxText2Value);
			} else {
				auxText2.setText("");
			}

			TextView headerText = (TextView)v.findViewById(R.id.categoryHeader);
			
			if (cc.noHeaders) {
				v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.GONE);
			}
			else {
				v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.VISIBLE);
				
				String name = cc.getName();
				ImageView collapseIcon = (ImageView)v.findViewById(R.id.collapseIcon);
				// The collapse arrow appears only when the configuration enables it and there is
				// more than one group. The optional count gives e.g. "News (4)", blank and feed
				// rows included.
				if ((categoryConfiguration != null) && (categoryConfiguration.isDisplayCollapse()) && getGroupCount()!=1) {
					collapseIcon.setVisibility(View.VISIBLE);
					if (isExpanded) {
						collapseIcon.setImageResource(R.drawable.arrow_down);
					} else {
						collapseIcon.setImageResource(R.drawable.arrow_right);
					}
					// A focusable row view takes clicks away from the list's own handling. So the
					// header is left unfocusable while the arrow allows toggling, and made
					// focusable when there is none.
					v.setFocusable(false);
					if ((categoryConfiguration != null) && (categoryConfiguration.isDisplayCellCount())) {
						name += " ("+getChildrenCount(groupPosition)+")";
					}
				} else {
					collapseIcon.setVisibility(View.GONE);
					v.setFocusable(true);
				}
				headerText.setText(name);
			}

		} else {
			v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
