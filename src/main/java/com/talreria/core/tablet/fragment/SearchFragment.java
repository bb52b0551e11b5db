/*
 * Shows content headers from a server search, or from one category, in an expandable list, and
 * acts on taps according to each header's content data type. onActivityCreated reads the
 * "searchString" intent extra and calls initSearchContent; initContent calls loadData for a
 * category key. Both set the adapter field, ask the resource manager for a CategoryContentList,
 * and fill the list in a callback that runs its view work through runOnUiThread.
 * contentHeaderClick is the single tap path, reached from onChildClick and both adapter listener
 * callbacks; it reads the shared adapter and the categoryKey field. A background loop in
 * startTwitterThread posts tweet lists to mHandler, which rewrites and animates rows tagged
 * "Animate".
 */
package com.talreria.core.tablet.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ExpandableListFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.talreria.core.App;
import com.talreria.core.BaseAppActivityHelper;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.FragmentTabsPager;
import com.talreria.core.LoaderCursorSupport;
import com.talreria.core.R;
import com.talreria.core.SherlockBaseAppActivity;
import com.talreria.core.TabletFragmentTabsPager;
import com.talreria.core.Utils;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import java.util.ArrayList;

/**
 * Implements both adapter click listeners, so a tap in a grid or horizontal list adapter comes
 * back here and takes the same route as a tap on an expandable-list child.
 */
public class SearchFragment extends ExpandableListFragment implements CategoriesContentListGridAdapter.ContentHeaderClickListener, CategoriesContentHorizontalListAdapter.HorizontalContentHeaderClick
{
    private static final int SCAN_QR_CODE_REQUEST = 1;

    /**
     * Slide animation played on a tweet row after its text is replaced; it is loaded from
     * R.anim.lefttoright in onActivityCreated, and its listener keeps isAnimationRunning up to
     * date.
     */
    private Animation anim_2;
    /**
     * True between the start and end of anim_2. mHandler skips a whole tick while it is set, so a
     * row that is still sliding is not rewritten and restarted.
     */
    private boolean isAnimationRunning = false;

    /**
     * Index of the next tweet to show. Because it is static, every instance of this fragment in
     * the process shares it and moves it forward. Each row rewritten in a tick uses up one index.
     */
    private static int tweetNumber = 0;

    private static String TAG = "SearchFragment";

    /**
     * Set only by initContent. contentHeaderClick uses it as the key when it saves a notification
     * list, and the search callback passes it to showContent. On the search path it stays null
     * unless initContent has run before.
     */
    String categoryKey;

    /**
     * Replaced on every initContent and initSearchContent call. The load callbacks return early
     * while it is null, and mHandler's feeder thread reads its current list on each tick.
     */
    CategoriesContentListAdapter mCategoriesContentListAdapter;
    String mCurFilter;

    /**
     * The default Handler here is replaced in onActivityCreated. The new Handler is built on the
     * main thread, so messages sent from the feeder thread in startTwitterThread are handled on
     * the UI thread and may touch views.
     */
    Handler mHandler = new Handler();

    /**
     * Runs after the fragment's view exists, which getExpandableListView inside initSearchContent
     * needs. Loading the search results, building the animation and building the tweet handler all
     * happen here, once per activity creation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setEmptyText("Searching..");
        setHasOptionsMenu(true);

        // A missing extra gives null, and that null is passed on to the search request unchanged.
        String searchString = getActivity().getIntent().getStringExtra("searchString");

        // An exception from initSearchContent, including a cast failure when the host is not a
        // SherlockBaseAppActivity, is dropped here. The animation and handler below are still set
        // up, and the list keeps showing "Searching..".
        try
        {
            initSearchContent(searchString, getActivity());
        }
        catch (Exception ex)
        {
        }

        anim_2 = AnimationUtils.loadAnimation(getActivity(), R.anim.lefttoright);
        // The listener is the only writer of isAnimationRunning. It goes true when the slide
        // starts and false when it ends, and onAnimationRepeat does nothing.
        anim_2.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
                isAnimationRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                isAnimationRunning = false;
            }
        });

        // On each message this walks the rows that are on screen. A row whose tag is "Animate" is
        // treated as a tweet slot when the row just above it is a header whose text contains
        // "twitter" in any letter case. The slot then gets the username and message of tweet
        // number tweetNumber from msg.obj.
        mHandler = new Handler()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg)
            {
                // Dropping the tick loses this message; the next one comes from the feeder loop
                // about five seconds later.
                if (isAnimationRunning)
                    return;
                ExpandableListView categoriesListView = getExpandableListView();
                if (categoriesListView != null)
                {
                    // getChildCount counts the views on screen, not the adapter's items. Rows
                    // scrolled out of view are never rewritten, and positions are indexes among
                    // the visible children.
                    for (int i = 0; i < categoriesListView.getChildCount(); i++)
                    {
                        boolean isAnimate;
                        try {
                            // An untagged row makes getTag() return null, and toString() then
                            // throws. The catch turns that into a skip of the row.
                            isAnimate = categoriesListView.getChildAt(i).getTag().toString().equals("Animate");
                        } catch (Exception e) {
                            continue;
                        }
                        try
                        {
                            if (isAnimate)
                            {
                                // The header text is found by a fixed view path: the previous
                                // visible child as a LinearLayout, its child 1 as a
                                // RelativeLayout, and that layout's child 2 as a TextView. When i
                                // is 0, getChildAt(-1) returns null and the call on it throws, so
                                // the empty catch below skips the first visible row.
                                String categoryHeader = (String) ((TextView) ((RelativeLayout) ((LinearLayout) categoriesListView
                                        .getChildAt(i - 1)).getChildAt(1)).getChildAt(2)).getText();
                                if (categoryHeader != null && categoryHeader.toLowerCase().contains("twitter"))
                                {
                                    // msg.obj holds the tweet list found by the feeder loop. It
                                    // stays null when no "TwitterFeed" content exists; tweets.get
                                    // then throws and the row is skipped.
                                    ArrayList<Tweet> tweets = (ArrayList<Tweet>) msg.obj;
                                    TextView titleView = (TextView) ((RelativeLayout) ((LinearLayout) ((LinearLayout) categoriesListView
                                            .getChildAt(i)).getChildAt(2)).getChildAt(0)).getChildAt(0);
                                    // A username is cut at its first '&'. For example, "news&more"
                                    // is shown as "news", and a name without '&' is shown whole.
                                    if (tweets.get(tweetNumber).username.contains("&"))
                                    {
                                        titleView.setText(tweets.get(tweetNumber).username.substring(0, tweets.get(tweetNumber).username.indexOf("&")));
                                    }
                                    else
                                    {
                                        titleView.setText(tweets.get(tweetNumber).username);
                                    }
                                    TextView summaryView = (TextView) ((LinearLayout) ((LinearLayout) categoriesListView
                                            .getChildAt(i)).getChildAt(2)).getChildAt(1);
                                    summaryView.setText(tweets.get(tweetNumber).message);
                                    summaryView.setMaxLines(2);

                                    // Clearing first makes a row that already ran the slide play
                                    // it again from the start.
                                    categoriesListView.getChildAt(i).clearAnimation();
                                    categoriesListView.getChildAt(i).startAnimation(anim_2);

                                    categoriesListView.getChildAt(i).setId(100);

                                    // The index wraps when it passes the end. With three tweets
                                    // the order is 0, 1, 2, 0. If the list shrinks below
                                    // tweetNumber, tweets.get throws before the wrap, and that row
                                    // is skipped on every tick.
                                    tweetNumber++;
                                    if (tweetNumber >= tweets.size())
                                        tweetNumber = 0;
                                }
                            }
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                }
            }
        };
    }

    /**
     * Width in pixels given to the root view when the screen is not in portrait. It is public and
     * read in onViewCreated, so a caller must change it before the view is created.
     */
    public int fragmentWidth = 730;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The host is cast to TabletFragmentTabsPager, so another activity type throws here.
        // Outside portrait the view gets a fixed width, full height and weight 0, so a parent
        // LinearLayout does not stretch it.
        if (((TabletFragmentTabsPager) getActivity()).orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            view.setLayoutParams(new LinearLayout.LayoutParams(fragmentWidth, LayoutParams.FILL_PARENT, 0));
        }
        view.setLeft(0);
        super.onViewCreated(view, savedInstanceState);
    };

    /**
     * Points the list at one category. The first category in tab order whose key matches decides
     * the adapter type. The request then goes to loadData, and taps come back through
     * onChildClick.
     */
    public void initContent(String categoryKey)
    {
        Bundle args = new Bundle();
        args.putString("category", categoryKey);
        this.categoryKey = categoryKey;
        String categoryType = null;
        CategoryConfiguration cConfig = null;
        // The labelled break stops at the first match, so the same key in a later tab is ignored.
        // When nothing matches, categoryType and cConfig stay null, and the plain list adapter is
        // built with a null configuration.
        loop: for (TabConfiguration tc : App.ac.getTabs())
        {
            for (CategoryConfiguration cc : tc.getCategories())
            {
                if ((categoryKey.equals(cc.getKey())))
                {
                    categoryType = cc.getType();
                    cConfig = cc;
                    break loop;
                }
            }
        }
        // Only the exact string "ListGrid" selects the grid adapter here. contentHeaderClick also
        // accepts "List:Grid", but that spelling gets the plain list adapter on this path.
        if ("ListGrid".equals(categoryType))
        {
            // The grid adapter gets this fragment as its ContentHeaderClickListener, so grid cell
            // taps come back through onContentHeaderClick.
            mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(getActivity(), this, App.ac,
                    cConfig);
        }
        else
        {
            mCategoriesContentListAdapter = new CategoriesContentListAdapter(getActivity(), App.ac, cConfig, null);
        }

        // The adapter is not attached yet; setListAdapter runs only in the load callback, once
        // data has arrived.
        mCategoriesContentListAdapter.setSearch(false);
        mCategoriesContentListAdapter.notifyDataSetChanged();

        getExpandableListView().setClickable(true);
        getExpandableListView().setOnChildClickListener(this);
        getExpandableListView().setGroupIndicator(null);

        loadData(categoryKey);
    }

    /**
     * Runs a server search for request and fills the list from the results. The adapter is built
     * with the first category of the first tab that has any categories, or with null if none has.
     * setSearch(true) sets it apart from the category path.
     */
    public void initSearchContent(String request, final FragmentActivity activity) throws Exception
    {
        CategoryConfiguration cConfig = null;
        // No key is compared here; the inner loop breaks on its first element.
        loop: for (TabConfiguration tc : App.ac.getTabs())
        {
            for (CategoryConfiguration cc : tc.getCategories())
            {
                cConfig = cc;
                break loop;
            }
        }
        mCategoriesContentListAdapter = new CategoriesContentListAdapter(activity, App.ac, cConfig, null);

        mCategoriesContentListAdapter.setSearch(true);
        mCategoriesContentListAdapter.notifyDataSetChanged();

        getExpandableListView().setClickable(true);
        getExpandableListView().setOnChildClickListener(this);
        getExpandableListView().setGroupIndicator(null);

        // If the host cannot show a loading state, the search still goes ahead; finishLoading in
        // the callback clears the state when it was shown.
        try
        {
            ((SherlockBaseAppActivity) getActivity()).startLoading();
        }
        catch (Exception e)
        {
        }

        setEmptyText("Searching..");

        // The callback may run off the UI thread. It touches no views directly and does all list
        // work inside runOnUiThread.
        BaseAppHelper.getResourceManager().search(((SherlockBaseAppActivity) getActivity()).getSessionId(false),
                request, new XmlResourceLoadedCallback<CategoryContentList>()
                {

                    @Override
                    public void xmlResourceLoaded(final CategoryContentList resource)
                    {
                        // A null result or a missing adapter ends the callback here, before
                        // finishLoading is reached.
                        if (mCategoriesContentListAdapter == null || resource == null)
                        {
                            return;
                        }
                        Utils.disableThreadPolicy();
                        // getActivity returns null once the fragment is detached. Returning here
                        // keeps a late result from being applied to a fragment that has no host.
                        FragmentActivity current = getActivity();
                        if (current == null)
                        {
                            return;
                        }
                        current.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    // The adapter receives the new list before it is attached, so
                                    // the first layout pass already has the results.
                                    mCategoriesContentListAdapter.setCategoryContentList(resource);
                                    setListAdapter(mCategoriesContentListAdapter);
                                    ExpandableListView categoriesListView = getExpandableListView();
                                    CategoryConfiguration cc = App.baseHelper.getCurrentCategoryConfiguration();
                                    // On this path the background is applied before groups are
                                    // expanded, so the width and height it reads come from the
                                    // list's current layout.
                                    initListBackground(resource, categoriesListView);

                                    // Every group is expanded unless the current category
                                    // configuration asks for collapsed display and there is more
                                    // than one group. For example, three groups with
                                    // isDisplayCollapse true stay closed, while a single group is
                                    // always opened.
                                    if (cc == null || !cc.isDisplayCollapse()
                                            || mCategoriesContentListAdapter.getGroupCount() == 1)
                                    {
                                        for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++)
                                        {
                                            categoriesListView.expandGroup(i);
                                        }
                                    }
                                    // With a single group, group clicks are consumed, so the only
                                    // group cannot be collapsed.
                                    if (mCategoriesContentListAdapter.getGroupCount() == 1)
                                    {
                                        categoriesListView.setOnGroupClickListener(new OnGroupClickListener()
                                        {

                                            @Override
                                            public boolean onGroupClick(ExpandableListView parent, View v,
                                                    int groupPosition, long id)
                                            {
                                                return true;
                                            }
                                        });
                                    }
                                    ((SherlockBaseAppActivity) getActivity()).finishLoading();

                                    ColorDrawable cd = new ColorDrawable(Color.DKGRAY);
                                    categoriesListView.setDividerHeight(4);
                                    categoriesListView.setDivider(cd);
                                    boolean isContent = getActivity().getIntent().getBooleanExtra("isContent", false);
                                    boolean isMapList = getActivity().getIntent().getBooleanExtra("isMapList", false);
                                    // The "isContent" and "isMapList" intent extras make the
                                    // fragment open content right after the results load.
                                    // categoryKey is the field, which initContent sets.
                                    if (isContent)
                                    {
                                        showContent(categoryKey, isMapList);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    // Any failure while the results are applied, such as a host
                                    // that is not a SherlockBaseAppActivity, is logged, and the
                                    // rest of this block is skipped.
                                    Log.e(TAG, "", ex);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Left empty; taps arrive as expandable-list child clicks and go through onChildClick.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {

    }

    /**
     * Loads the content list for one category and fills the list in the same way as the search
     * callback. Unlike that callback, this one reads getActivity without a null check, and it sets
     * the background only after finishLoading. An exception thrown while the request is being
     * started is dropped by the outer catch.
     */
    public void loadData(String categoryKey)
    {
        try
        {
            BaseAppHelper.getResourceManager().getCategoryContentList(App.ac,
                    ((SherlockBaseAppActivity) getActivity()).getSessionId(false), categoryKey, false, null,
                    new XmlResourceLoadedCallback<CategoryContentList>()
                    {

                        @Override
                        public void xmlResourceLoaded(final CategoryContentList resource)
                        {
                            // A null result or a missing adapter ends the callback before any view
                            // work.
                            if (mCategoriesContentListAdapter == null || resource == null)
                            {
                                return;
                            }
                            Utils.disableThreadPolicy();
                            getActivity().runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        mCategoriesContentListAdapter.setCategoryContentList(resource);
                                        setListAdapter(mCategoriesContentListAdapter);
                                        ExpandableListView categoriesListView = getExpandableListView();
                                        CategoryConfiguration cc = App.baseHelper.getCurrentCategoryConfiguration();

                                        // Same expansion rule as on the search path: expand
                                        // everything unless collapsed display is asked for and
                                        // there is more than one group.
                                        if (cc == null || !cc.isDisplayCollapse()
                                                || mCategoriesContentListAdapter.getGroupCount() == 1)
                                        {
                                            for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++)
                                            {
                                                categoriesListView.expandGroup(i);
                                            }
                                        }
                                        // With a single group, group clicks are consumed so the
                                        // group cannot be closed.
                                        if (mCategoriesContentListAdapter.getGroupCount() == 1)
                                        {
                                            categoriesListView.setOnGroupClickListener(new OnGroupClickListener()
                                            {

                                                @Override
                                                public boolean onGroupClick(ExpandableListView parent, View v,
                                                        int groupPosition, long id)
                                                {
                                                    return true;
                                                }
                                            });
                                        }
                                        ((SherlockBaseAppActivity) getActivity()).finishLoading();

                                        initListBackground(resource, categoriesListView);
                                        ColorDrawable cd = new ColorDrawable(Color.DKGRAY);
                                        categoriesListView.setDividerHeight(4);
                                        categoriesListView.setDivider(cd);
                                        boolean isContent = getActivity().getIntent().getBooleanExtra("isContent", false);
                                        boolean isMapList = getActivity().getIntent().getBooleanExtra("isMapList", false);
                                        if (isContent)
                                        {
                                            // Here categoryKey is this method's parameter, which
                                            // hides the field in the callback. initContent passes
                                            // the same value it stored in the field, so on that
                                            // path both are the same key.
                                            showContent(categoryKey, isMapList);
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        Log.e(TAG, "", ex);
                                    }
                                }
                            });
                        }

                    });
        }
        catch (Exception ex)
        {
        }
    }

    // start Twitter Feed Thread
    private void startTwitterThread()
    {
        // Every five seconds, takes the first content of type "TwitterFeed" from the adapter's
        // current list and sends its tweets to mHandler, unless BaseAppActivityHelper.haltTwitter
        // is set. The loop has no exit; an interrupt during sleep lands in the outer catch, is
        // logged, and the loop goes on.
        Thread t = new Thread()
        {
            public void run()
            {
                while (true)
                {
                    try
                    {
                        Thread.sleep(5000);
                        try
                        {
                            // A fresh Message is made on each tick. If no "TwitterFeed" content
                            // exists, obj stays null, and the handler then skips every row.
                            Message msg = new Message();
                            // Before any load the adapter is null. The call then throws into the
                            // inner catch, and nothing is sent on that tick.
                            CategoryContentList resource = mCategoriesContentListAdapter.getCategoryContentList();
                            for (CategoryContent cc : resource.getCategoryContent())
                            {
                                if (cc.getType().equals("TwitterFeed"))
                                {
                                    msg.obj = cc.getTweets();
                                    break;
                                }
                            }
                            // haltTwitter is read on every tick, so setting it pauses the rotation
                            // without stopping the thread.
                            if (!BaseAppActivityHelper.haltTwitter)
                                mHandler.sendMessage(msg);
                        }
                        catch (Exception e)
                        {
                        }

                    }
                    catch (Exception e)
                    {
                        Log.e("bug", "unable to rate", e);
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Sets the app's background color on the list first, so the color shows even when no image is
     * given or the image fails to load. When the loaded list names a background image, the
     * Drawable is requested at the list's current size.
     */
    private void initListBackground(CategoryContentList resource, ExpandableListView categoriesListView)
    {
        int categoriesBgColor = Utils.getColorValue(App.ac.getBackgroundColor());
        categoriesListView.setBackgroundColor(categoriesBgColor);
        if (resource != null && !Utils.isEmpty(resource.getBackgroundImageSrc()))
        {
            final View dc = categoriesListView;
            // Width and height are read once when the image is requested. If the list has not been
            // laid out yet, both are 0, and the bounds and requested size are 0 as well.
            final int finalWidth = dc.getWidth();
            final int finalHeight = dc.getHeight();
            // fastAction puts the Drawable on the view directly. action does the same work through
            // runOnUiThread, so Utils may call action from a worker thread.
            Utils.setDrawable(resource.getBackgroundImageSrc(), finalWidth, finalHeight, new Utils.Action()
            {
                @Override
                public void fastAction(Drawable d)
                {
                    d.setBounds(0, 0, finalWidth, finalHeight);
                    categoriesListView.setBackgroundDrawable(d);
                }

                @Override
                public void action(final Drawable d)
                {
                    Utils.disableThreadPolicy();
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            fastAction(d);
                        }
                    });
                }
            });
        }
    }

    /**
     * Opens one piece of content without a tap. A map list goes to showListOnTheMap; otherwise the
     * item is fetched and its header goes through contentHeaderClick as if it had been tapped.
     */
    public void showContent(String ccKey, boolean isMapList)
    {
        try
        {
            if (isMapList)
            {
                showListOnTheMap(null, ccKey);
            }
            else
            {
                BaseAppHelper.getResourceManager().getContentItem(
                        ((SherlockBaseAppActivity) getActivity()).getSessionId(false), ccKey,
                        new XmlResourceLoadedCallback<ContentItem>()
                        {

                            @Override
                            public void xmlResourceLoaded(final ContentItem resource)
                            {
                                try
                                {
                                    // A null item makes getContentHeader throw, and the empty
                                    // catch ends the callback without a message.
                                    contentHeaderClick(resource.getContentHeader());
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        });
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "init data", ex);
        }
    }

    @Override
    public void onHorizontalContentHeaderClick(ContentHeader cch)
    {
        contentHeaderClick(cch);
    }

    @Override
    public void onContentHeaderClick(ContentHeader cch)
    {
        contentHeaderClick(cch);
    }

    /**
     * The adapter's child object is cast to ContentHeader, so every child the adapter returns must
     * be one. Returning true marks the click as handled.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        ContentHeader ch = (ContentHeader) mCategoriesContentListAdapter.getChild(groupPosition, childPosition);
        onContentHeaderClick(ch);
        return true;
    }

    /**
     * Dials at once with ACTION_CALL, which needs the CALL_PHONE permission. A number that already
     * starts with "tel:" would get the prefix twice, and the replace removes the repeat. For
     * example, "tel:555-0100" becomes "tel:tel:555-0100", then "tel:555-0100".
     */
    private void callByPhone(String number)
    {
        String callString = "tel:" + number;
        callString = callString.replaceAll("tel:tel:", "tel:");
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(callString));
        startActivity(intent);
    }

    /**
     * Starts the scanner with startActivity rather than startActivityForResult, so no scan result
     * comes back to this fragment.
     */
    private void scanQRCode(ContentHeader cch)
    {
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        startActivity(intent);
    }

    /**
     * Works out which text is the number. If the title is a well-formed SMS address, it is the
     * recipient and the summary is the message body. Otherwise, if the summary is one, it is the
     * recipient and there is no body. If neither is, nothing happens.
     */
    public void sendSMS(String title, String summary)
    {
        if (PhoneNumberUtils.isWellFormedSmsAddress(title))
        {
            Utils.sendSMS(getActivity(), title, summary);
        }
        else if (PhoneNumberUtils.isWellFormedSmsAddress(summary))
        {
            Utils.sendSMS(getActivity(), summary, null);
        }
    }

    /**
     * Fetches the item, whose content detail is used as the file URL. An up-to-date local copy is
     * opened at once; otherwise a toast is shown and the download starts. contentType is null for
     * documents and "audio" or "video" for media, which picks the toast text.
     */
    private void download(final String cid, final String contentType)
    {
        try
        {
            BaseAppHelper.getResourceManager().getContentItem(
                    ((SherlockBaseAppActivity) getActivity()).getSessionId(false), cid,
                    new XmlResourceLoadedCallback<ContentItem>()
                    {

                        @Override
                        public void xmlResourceLoaded(final ContentItem document)
                        {

                            // A null item only gets a log line; the user sees no message.
                            if (document != null)
                            {
                                Utils.disableThreadPolicy();
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        String url = document.getContentDetail();
                                        DownloadManager dm = DownloadManager.getInstance(getActivity());
                                        DownloadedFile df = dm.getDownloadedFile(url);
                                        if (df != null)
                                        {
                                            // When the manager reports a newer version, the stale
                                            // copy is removed and df is cleared, so the branch
                                            // below downloads the file again.
                                            if (dm.isUpdatedVersionExists(df))
                                            {
                                                dm.removeFile(df);
                                                df = null;
                                            }
                                        }
                                        if (df != null)
                                        {
                                            Utils.viewDownloadedFile(getActivity(), df);
                                        }
                                        else
                                        {

                                            Toast
                                                    .makeText(
                                                            getActivity(),
                                                            contentType == null ? R.string.fileWillOpenAutomatically
                                                                    : R.string.willPlayAutomatically, Toast.LENGTH_LONG)
                                                    .show();
                                            // The cid and contentType go with the URL, and the
                                            // toast text says the file will open or play
                                            // automatically when the download is done.
                                            dm.downloadAndSave(url, cid, contentType);
                                        }
                                    }
                                });
                            }
                            else
                            {
                                Log.e(TAG, "Unable to load content item: " + cid);
                            }

                        }
                    });
        }
        catch (Exception ex)
        {
            Log.e(TAG, "init data", ex);
        }
    }

    /**
     * Shows one item on a map. On a phone this starts FragmentTabsPager on the first tab, in
     * order, that holds a "Map" category, with the item as "category" and "isMap" set. On a tablet
     * the map fragment is shown in place. If no tab has a "Map" category, the intent starts
     * without these extras.
     */
    protected void showOnTheMap(final String cid, final int topMargin)
    {
        if (!App.isTablet)
        {
            Intent showCategoryIntent = new Intent(getActivity(), FragmentTabsPager.class);
            showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ArrayList<TabConfiguration> tabs = App.ac.getTabs();
            outside: for (int i = 0; i < tabs.size(); i++)
            {
                TabConfiguration tab = tabs.get(i);

                for (CategoryConfiguration cc : tab.getCategories())
                {
                    if (cc.getType().equals("Map"))
                    {
                        showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
                        showCategoryIntent.putExtra("tag", tabs.get(i).getKey());
                        showCategoryIntent.putExtra("category", cid);
                        showCategoryIntent.putExtra("isMap", true);

                        break outside;
                    }
                }
            }
            startActivity(showCategoryIntent);
        }
        else
        {
            showMapFragment(cid, null);
        }
    }

    /**
     * Builds a map intent by looking up the class by name. It returns null, after logging, when
     * that class is not on the classpath.
     */
    private Intent getShowOnTheMapIntent(String cid, int topMargin)
    {
        try
        {
            Intent intent = new Intent(getActivity(), Class.forName("com.talreria.core.MapViewFragmentActivity$MapFragment"));
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("itemId", cid);
            intent.putExtra("topMargin", topMargin);
            return intent;
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, "Unable to find MapViewFragmentActivity class", e);
        }
        return null;
    }

    /**
     * Switches the tablet layout to the map. The entry view and the fragment tagged
     * "SEARCH_FRAGMENT" are hidden, and the fragment tagged "MAP_FRAGMENT" is shown and set up.
     * Exactly one of itemId and listId is non-null from its two callers, and it decides whether
     * one item or a whole list is mapped.
     */
    private void showMapFragment(String itemId, String listId)
    {
        TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.entry_view_fragment);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.hide(details);
        ft.commit();

        SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
                "SEARCH_FRAGMENT");

        // The tag lookup can return this very fragment, so the search list hides itself as the map
        // opens.
        if (searchFragment != null)
        {
            ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.hide(searchFragment);
            ft.commit();
        }

        TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag("MAP_FRAGMENT");

        // If no map fragment has been added, the list and entry view are hidden anyway and nothing
        // takes their place.
        if (mapFragment != null)
        {
            ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.show(mapFragment);
            ft.commit();

            Bundle bundle = new Bundle();
            bundle.putString("category", itemId);
            bundle.putString("map_list_category", listId);
            mapFragment.initializeMap(bundle);
        }
    }

    /**
     * Like showOnTheMap, but it maps a whole list. The intent carries "map_list_category" and
     * "isMapList" instead of "category" and "isMap", and on a tablet the cid is passed as the list
     * id.
     */
    protected void showListOnTheMap(String tab, final String cid)
    {
        if (!App.isTablet)
        {
            Intent showCategoryIntent = new Intent(getActivity(), FragmentTabsPager.class);
            showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ArrayList<TabConfiguration> tabs = App.ac.getTabs();
            outside: for (int i = 0; i < tabs.size(); i++)
            {
                TabConfiguration tabConfig = tabs.get(i);

                for (CategoryConfiguration cc : tabConfig.getCategories())
                {
                    if (cc.getType().equals("Map"))
                    {
                        showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
                        showCategoryIntent.putExtra("tag", tabs.get(i).getKey());
                        showCategoryIntent.putExtra("map_list_category", cid);
                        showCategoryIntent.putExtra("isMapList", true);

                        break outside;
                    }
                }
            }

            startActivity(showCategoryIntent);
        }
        else
        {
            showMapFragment(null, cid);
        }
    }

    /**
     * Central handler for a tapped or opened header. It first records that a notification item was
     * viewed, then branches on getContentDataType. isNeedNotify stays true only for Phone, Email,
     * GeoPosition, GeoList, QR and SMS; for those, a follow-up fetch of the item is sent at the
     * end.
     */
    public void contentHeaderClick(final ContentHeader cch)
    {
        // Only the first tap on an unviewed header in a notification list changes anything. The
        // flag is set on the header, and the adapter's whole list is saved under the categoryKey
        // field.
        if (!cch.isViewed() && mCategoriesContentListAdapter != null && mCategoriesContentListAdapter.getCategoryContentList().isNotification())
        {
            cch.setViewed(true);
            BaseAppHelper.getResourceManager().saveCategoryContentList(categoryKey, mCategoriesContentListAdapter.getCategoryContentList());
        }

        boolean isNeedNotify = true;

        // A nested list reloads this same fragment, with the header's cid used as the category
        // key.
        if ("List".equals(cch.getContentDataType()))
        {
            initContent(cch.getCid());
            isNeedNotify = false;
        }
        else if ("ListMetro".equals(cch.getContentDataType())
                || "List:Metro".equals(cch.getContentDataType()))
        {
            ((SherlockBaseAppActivity) getActivity()).showHorizontalList(null, cch.getCid());
            isNeedNotify = false;
        }
        else if ("GroupList".equals(cch.getContentDataType()))
        {
            // The fetched item's content detail is taken as a category key. The category is looked
            // up across all tabs, and its type picks grid, horizontal list or a tab switch.
            try
            {
                BaseAppHelper.getResourceManager().getContentItem(
                        ((SherlockBaseAppActivity) getActivity()).getSessionId(false), cch.getCid(),
                        new XmlResourceLoadedCallback<ContentItem>()
                        {
                            // Each click creates a new callback, so oldKey starts null. If the
                            // resource manager calls the same callback again with the same key,
                            // the repeat is ignored and no second navigation happens.
                            private String oldKey;

                            @Override
                            public void xmlResourceLoaded(ContentItem resource)
                            {
                                if (resource != null)
                                {
                                    String key = resource.getContentDetail();
                                    if (oldKey == null)
                                    {
                                        oldKey = key;
                                    }
                                    else
                                    {
                                        if (oldKey.equals(key))
                                        {
                                            return;
                                        }
                                    }
                                    String tabKey = null;
                                    String categoryType = null;
                                    CategoryConfiguration cConfig = null;

                                    // The first category in tab order with this key wins. If none
                                    // matches, tabKey and categoryType stay null, and the
                                    // tab-switch branch is used.
                                    loop: for (TabConfiguration tc : App.ac.getTabs())
                                    {
                                        for (CategoryConfiguration cc : tc.getCategories())
                                        {
                                            if ((key.equals(cc.getKey())))
                                            {
                                                categoryType = cc.getType();
                                                tabKey = tc.getKey();
                                                cConfig = cc;
                                                break loop;
                                            }
                                        }
                                    }
                                    // Both spellings of each layout type are accepted, so
                                    // "ListGrid" and "List:Grid" lead to the same grid.
                                    if ("ListGrid".equals(categoryType) || "List:Grid".equals(categoryType))
                                    {

                                        ((SherlockBaseAppActivity) getActivity()).showGrid(tabKey, key);
                                    }
                                    else if ("ListMetro".equals(categoryType) || "List:Metro".equals(categoryType))
                                    {
                                        ((SherlockBaseAppActivity) getActivity()).showHorizontalList(tabKey, key);
                                    }
                                    else
                                    {
                                        Intent showCategoryIntent = new Intent(getActivity(), FragmentTabsPager.class);
                                        showCategoryIntent.putExtra("tag", key);
                                        showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        ArrayList<TabConfiguration> tabs = App.ac.getTabs();

                                        int position = 0;
                                        // The loop does not break, so when several tabs share
                                        // tabKey the last one sets position. When tabKey is null,
                                        // no tab matches, position stays 0 and the phone intent
                                        // carries no ITEM_POSITION.
                                        for (int i = 0; i < tabs.size(); i++)
                                        {
                                            TabConfiguration tab = tabs.get(i);
                                            if (tab.getKey().equals(tabKey))
                                            {
                                                position = i;
                                                showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
                                            }
                                        }
                                        if (App.isTablet)
                                        {
                                            LoaderCursorSupport.CursorLoaderListFragment fragment = (LoaderCursorSupport.CursorLoaderListFragment) getActivity()
                                                    .getSupportFragmentManager()
                                                    .findFragmentById(R.id.list_fragment);
                                            // The tab is the key from the item detail, which is
                                            // the key of the matched category when one is found.
                                            String tab = key;
                                            Bundle bundle = new Bundle();
                                            bundle.putString("tab", tab);
                                            final int finalPosition = position;
                                            // The tab switch goes through runOnUiThread because
                                            // this callback may be delivered off the UI thread.
                                            // The host must be a TabletFragmentTabsPager.
                                            getActivity().runOnUiThread(new Runnable()
                                            {
                                                public void run()
                                                {
                                                    ((TabletFragmentTabsPager) getActivity()).navigate(finalPosition,
                                                            bundle, false);
                                                }
                                            });
                                        }
                                        else
                                        {
                                            startActivity(showCategoryIntent);
                                        }
                                    }
                                }
                            }
                        });
            }
            catch (Exception ex)
            {
                Log.e(TAG, "init data", ex);
            }
            isNeedNotify = false;
        }
        else if ("HTML".equals(cch.getContentDataType())
                || "SSIDRequired".equals(cch.getContentDataType())
                || "HTMLPushTags".equals(cch.getContentDataType()))
        {
            // On a tablet the entry view is brought forward while the search list and the map are
            // hidden. The HTML is then loaded into the existing entry view, or a new entry view
            // replaces the main container and is added to the back stack. On a phone the host's
            // showEntry opens it.
            if (App.isTablet)
            {
                TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity()
                        .getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                if (details != null)
                {
                    ft.show(details);
                }
                // The transaction is committed even when details is null and it holds no
                // operation.
                ft.commit();

                SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("SEARCH_FRAGMENT");

                if (searchFragment != null)
                {
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.hide(searchFragment);
                    ft.commit();
                }

                TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity()
                        .getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");

                if (mapFragment != null)
                {
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.hide(mapFragment);
                    ft.commit();
                }
                if (details != null)
                {
                    // The last flag is false here and true in the HTMLActiveLocation branch below,
                    // which is otherwise the same.
                    details.updateEntryView(cch.getCid(), getActivity(), false, false, false);
                }
                else
                {
                    details = new TabletEntryViewFragment();
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, details);
                    ft.addToBackStack(null);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                }
            }
            else
            {
                ((SherlockBaseAppActivity) getActivity()).showEntry(false, cch.getCid());
            }
            isNeedNotify = false;
        }
        else if ("HTMLActiveLocation".equals(cch.getContentDataType()))
        {
            // Same steps as the HTML branch above, except that the last updateEntryView flag is
            // true and the phone path passes true to showEntry.
            if (App.isTablet)
            {
                TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity()
                        .getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                if (details != null)
                {
                    ft.show(details);
                }
                ft.commit();

                SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("SEARCH_FRAGMENT");

                if (searchFragment != null)
                {
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.hide(searchFragment);
                    ft.commit();
                }

                TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity()
                        .getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");

                if (mapFragment != null)
                {
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.hide(mapFragment);
                    ft.commit();
                }
                if (details != null)
                {
                    details.updateEntryView(cch.getCid(), getActivity(), false, false, true);
                }
                else
                {
                    details = new TabletEntryViewFragment();
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, details);
                    ft.addToBackStack(null);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                }
            }
            else
            {
                ((SherlockBaseAppActivity) getActivity()).showEntry(true, cch.getCid());
            }
            isNeedNotify = false;
        }
        else if ("Phone".equals(cch.getContentDataType()))
        {
            // Chooses the number to dial. The external reference is preferred when it is non-empty
            // and, after parentheses, spaces, hyphens and "tel:" are removed, every character is
            // dialable. Otherwise the title is used when it passes the same check without the
            // "tel:" step, and failing that the summary. For example, a title of "Front desk"
            // fails on 'F', so the summary is dialled.
            boolean useTitle = false;
            String num = cch.getTitle().replaceAll("[() -]", "");
            boolean useTitleTemp = true;
            // An empty title passes, since no character fails, and then "tel:" alone is dialled.
            for (char c : num.toCharArray())
            {
                if (!PhoneNumberUtils.isDialable(c))
                {
                    useTitleTemp = false;
                    break;
                }
            }
            useTitle = useTitleTemp;
            boolean useExtRef = false;
            if (cch.getExternalReference() != null)
            {
                if (!cch.getExternalReference().equals(""))
                {
                    useExtRef = true;
                    String num2 = cch.getExternalReference().replaceAll("[() -]", "").replaceAll("tel:", "");

                    for (char c : num2.toCharArray())
                    {
                        if (!PhoneNumberUtils.isDialable(c))
                        {
                            useExtRef = false;
                            break;
                        }
                    }
                }
            }
            if (useExtRef)
            {
                // The original strings are dialled, not the stripped ones. "(555) 123-4567" passes
                // the check and goes to callByPhone with its brackets and spaces.
                callByPhone(cch.getExternalReference());
            }
            else
            {
                callByPhone(useTitle ? cch.getTitle() : cch.getSummary());
            }
        }
        else if ("Email".equals(cch.getContentDataType()))
        {
            // The item is fetched on a new thread, and its content detail becomes the body of an
            // HTML email. The header's summary and title are passed as the first two email fields.
            Thread thread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        BaseAppHelper.getResourceManager().getContentItem(
                                ((SherlockBaseAppActivity) getActivity()).getSessionId(false), cch.getCid(),
                                new XmlResourceLoadedCallback<ContentItem>()
                                {

                                    @Override
                                    public void xmlResourceLoaded(ContentItem resource)
                                    {
                                        if (resource != null)
                                        {
                                            Utils.sendEmail(getActivity(), cch.getSummary(), cch.getTitle(), resource
                                                    .getContentDetail(), Utils.EMAIL_CONTENT_TYPE_HTML);
                                        }
                                    }
                                });
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "init data", ex);
                    }
                }
            };
            thread.start();
        }
        else if ("GeoPosition".equals(cch.getContentDataType()))
        {
            // One map point per item; the topMargin of 0 is passed along, but the map call does
            // not read it.
            showOnTheMap(cch.getCid(), 0);
        }
        else if ("GeoList".equals(cch.getContentDataType()))
        {
            showListOnTheMap(null, cch.getCid());
        }
        else if ("QR".equals(cch.getContentDataType()))
        {
            scanQRCode(cch);
        }
        else if ("SMS".equals(cch.getContentDataType()))
        {
            sendSMS(cch.getTitle(), cch.getSummary());
        }
        else if ("Document".equals(cch.getContentDataType()))
        {
            download(cch.getCid(), null);
            isNeedNotify = false;
        }
        else if ("Audio".equals(cch.getContentDataType()))
        {
            download(cch.getCid(), "audio");
            isNeedNotify = false;
        }
        else if ("Video".equals(cch.getContentDataType()))
        {
            download(cch.getCid(), "video");
            isNeedNotify = false;
        }
        else if ("StaticDisplay".equals(cch.getContentDataType()))
        {
            // No action; the viewed marking at the top is the only effect of tapping a static
            // item.
            isNeedNotify = false;
        }
        else if ("VirtualPostcards".equals(cch.getContentDataType()))
        {
            ((SherlockBaseAppActivity) getActivity()).showPostcard(cch.getCid());
            isNeedNotify = false;
        }
        else if ("GameTotalBlast".equals(cch.getContentDataType()))
        {
            ((SherlockBaseAppActivity) getActivity()).openUnityGame();
            isNeedNotify = false;
        }
        else if ("GameEmeraldFalls".equals(cch.getContentDataType()))
        {
            ((SherlockBaseAppActivity) getActivity()).openUnityGame();
            isNeedNotify = false;
        }
        else if ("GameWildHuskies".equals(cch.getContentDataType()))
        {
            ((SherlockBaseAppActivity) getActivity()).openUnityGame();
            isNeedNotify = false;
        }
        else if ("GameRoulette".equals(cch.getContentDataType()) || "GameIAPRoulette".equals(cch.getContentDataType()))
        {
            ((SherlockBaseAppActivity) getActivity()).openRoulette();
            isNeedNotify = false;
        }
        else if ("GameVideoPoker".equals(cch.getContentDataType()) || "GameIAPVideoPoker".equals(cch.getContentDataType()))
        {
            ((SherlockBaseAppActivity) getActivity()).openVideoPoker();
            isNeedNotify = false;
        }
        else if ("GameBlackJack".equals(cch.getContentDataType()))
        {
            ((SherlockBaseAppActivity) getActivity()).openBlackJack();
            isNeedNotify = false;
        }
        else if ("GameAllThatJazz".equals(cch.getContentDataType()))
        {
            ((SherlockBaseAppActivity) getActivity()).openUnityGame();
            isNeedNotify = false;
        }
        else
        {
            ((SherlockBaseAppActivity) getActivity()).showEntry(false, cch.getCid());
            isNeedNotify = false;
        }
        // Sends one more fetch of the tapped item on a new thread, for the six types that kept
        // isNeedNotify. The callback body is empty, so the result is thrown away.
        if (isNeedNotify)
        {
            Thread thread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        BaseAppHelper.getResourceManager().getContentItem(
                                ((SherlockBaseAppActivity) getActivity()).getSessionId(false), cch.getCid(),
                                new XmlResourceLoadedCallback<ContentItem>()
                                {

                                    @Override
                                    public void xmlResourceLoaded(ContentItem resource)
                                    {

                                    }
                                });
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "init data", ex);
                    }
                }
            };
            thread.start();
        }
    }
}
