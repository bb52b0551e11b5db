/*
 * Supplies the cells of a grid that shows one category's content headers, one cell per header,
 * with the position used as the item id. Each cell is a single TextView. A new view gets its text
 * color, font and size from the ApplicationConfiguration once, when it is inflated. On every bind
 * the cell gets its title, unless the category has no title rows. It also gets a top image: either
 * loaded through Utils.setDrawable from the header's image value, or chosen from bundled icons by
 * the header's content data type.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;

import java.util.ArrayList;

public class CategoriesGridAdapter extends BaseAdapter {

    private static String TAG = "CategoriesGridAdapter";
    private Activity activity;
    private ApplicationConfiguration ac;
    /**
     * Headers as returned by getHeaders when the adapter is built; this class never reloads them,
     * so getCount and getItem read this list.
     */
    private ArrayList<ContentHeader> categories;
    private LayoutInflater inflater;
    /**
     * Width and height of each item, used as the bounds of loaded images and, when titles are
     * hidden, as the cell height.
     */
    private int itemWidth;
    private int itemHeight;
    private boolean showTitles = true;

    public CategoriesGridAdapter(Activity activity, LayoutInflater inflater, ApplicationConfiguration ac,
            CategoryContent categoryContent, int itemWidth, int itemHeight) {
        this.activity = activity;
        this.ac = ac;
        this.inflater = inflater;
        this.categories = categoryContent.getHeaders();
        this.itemHeight = itemHeight;
        this.itemWidth = itemWidth;
        // Titles show only when the category asks for at least one title text row; 0 or a negative
        // count hides them.
        showTitles = categoryContent.getTitleTextRows() > 0;
    }

    public int getCount() {
        return categories.size();
    }

    public ContentHeader getItem(int position) {
        return categories.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ContentHeader next = getItem(position);
        final TextView view;
        // A reused view already carries the styling applied when it was inflated, so styling runs
        // only for new views.
        if (convertView != null) {
            view = (TextView)convertView;
        } else {
            view = (TextView)inflater.inflate(R.layout.category_item_grid_item, parent, false);
            // Init style
            view.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
            Typeface tf = Utils.getTypeface(activity, ac.getTableCellPrimaryFontName());
            if (tf != null) {
                view.setTypeface(tf);
            }
            // A size of 0 points keeps the layout's own text size; setTextSize(float) reads the
            // value in scaled pixels.
            if (ac.getTableCellPrimaryFontPoints() != 0) {
                view.setTextSize((float) ac.getTableCellPrimaryFontPoints());
            }
        }
        if (showTitles) {
            view.setText(next.getTitle());
        } else {
            // With no title the text is cleared and the height is fixed to itemHeight, so
            // image-only cells keep one size.
            view.setText("");
            view.setHeight(itemHeight);
        }
        final String imageValue = next.getImage();
        // A null or empty image value falls through to the default icon for the content type.
        if ((imageValue != null) && (imageValue.length() > 0)) {
            // Both callbacks end in the same UI-thread step, which sizes the drawable to itemWidth
            // by itemHeight and puts it above the text.
            Utils.setDrawable(imageValue, itemWidth, itemHeight, new Utils.Action() {
                
                @Override
                public void fastAction(final Drawable d) {
                    // The drawable may arrive off the UI thread, so the view change is posted to
                    // the activity's UI thread.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // setCompoundDrawables draws a drawable at its set bounds, so the
                            // bounds are given here; the bundled icons below use the
                            // intrinsic-bounds variant instead.
                            d.setBounds(0, 0, itemWidth, itemHeight);
                            view.setCompoundDrawables(null, d, null, null);                            
                        }                        
                    });
                }
                
                @Override
                public void action(final Drawable d) {
                    // This path disables the thread policy first and then hands the drawable to
                    // fastAction through the UI thread.
                    Utils.disableThreadPolicy();
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            fastAction(d);
                        }
                    });
                }
            });
        } else {// Set default image for content type
            // Exact, case-sensitive string match on the type. For example "GeoList" gets the globe
            // icon, while "List" and any type not listed here get no icon.
            String contentDataType = next.getContentDataType();
            if ("List".equals(contentDataType)) {
                // Lists get no default image
            } else if ("HTML".equals(contentDataType)
                    || "SSIDRequired".equals(contentDataType)
                    || "HTMLPushTags".equals(contentDataType)) {
                // Bundled icons keep their intrinsic size rather than the item dimensions.
                view.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.item), null, null);
            } else if ("Email".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.mail), null, null);
            } else if ("Phone".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.phone), null, null);
            } else if ("Document".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.document), null, null);
            } else if ("Audio".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.audio), null, null);
            } else if ("Video".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.video), null, null);
            } else if ("GeoPosition".equals(contentDataType)
                    || "GeoList".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.globe), null, null);
            } else if ("QR".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.qr_code), null, null);
            } else if ("SMS".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.sms), null, null);
            } 
        }
        return view;
    }

}
