package com.talreria.core.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Tweet;

import java.util.ArrayList;

/**
 * Defines the view pager's pages.
 */
public class ViewPagerAdapter extends PagerAdapter {
    /**
     * The page count belongs to this adapter and is set when it is constructed.
     */
    private int NUM_VIEWS = 0;

    private Context context;
    private ArrayList<Tweet> tweets;
    private ApplicationConfiguration ac;

    public ViewPagerAdapter(Context context, ApplicationConfiguration ac,
            ArrayList<Tweet> tweets) {
        super();

        this.context = context;
        this.ac = ac;
        this.tweets = tweets;
        // The count is fixed here, so adding to or removing from the tweets list later does not
        // change the number of pages. A new adapter is needed for that.
        NUM_VIEWS = tweets.size();

    }

    @Override
    public void startUpdate(View container) {
    }

    /**
     * Builds each page in code as a vertical, centred layout holding two text views: the tweet's
     * username in bold and its message. Both are 220dp wide and wrap onto several lines.
     */
    @Override
    public Object instantiateItem(View collection, int position) {

        // Both fonts are looked up again for every page, not cached.
        Typeface tf = Utils.getTypeface(context, ac.getTableCellPrimaryFontName());
        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);

        TextView title = new TextView(context);
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        // As in the list adapters, a font size of zero leaves the default size.
        if (ac.getTableCellPrimaryFontPoints() != 0)
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        // With a null typeface, Android uses its default font family in the requested bold style,
        // so the username stays bold even without a configured font.
        title.setTypeface(tf, Typeface.BOLD);
        title.setText(tweets.get(position).username);
        // 220dp is converted to pixels for this device's density before it is used as the fixed
        // width.
        title.setLayoutParams(new LayoutParams(Utils.fromDipToPixels(context, 220),
                LayoutParams.WRAP_CONTENT));
        title.setSingleLine(false);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, Utils.fromDipToPixels(context, 2), 0, 0);
        ll.addView(title);

        tf = Utils.getTypeface(context, ac.getTableCellSecondaryFontName());
        TextView summary = new TextView(context);
        // The summary gets its own font lookup and the normal style, so the message is never bold.
        summary.setTypeface(tf, Typeface.NORMAL);
                summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
        // As with the title, a size of zero keeps the default size.
        if (ac.getTableCellSecondaryFontPoints() != 0)
            summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
                summary.setText(tweets.get(position).message);
        summary.setLayoutParams(new LayoutParams(Utils.fromDipToPixels(context, 220), LayoutParams.WRAP_CONTENT));
        summary.setSingleLine(false);
                summary.setGravity(Gravity.CENTER);
        summary.setPadding(0, (Utils.fromDipToPixels(context, 1)), 0, 0);
        ll.addView(summary);

        ((ViewPager) collection).addView(ll, 0);

        // The returned layout is the key for this page. isViewFromObject compares against it, and
        // destroyItem receives it back.
        return ll;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((LinearLayout) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compares by reference, which works because each page's key is the view itself.
        return view == ((LinearLayout) object);
    }

    @Override
    public int getCount() {
        // Always the size that the tweets list had when the adapter was built.
        return NUM_VIEWS;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved, so after the view pager's state is restored, the pages are built again
        // from the tweets list.
        return null;
    }

    @Override
    public void finishUpdate(View container) {
    }
}
