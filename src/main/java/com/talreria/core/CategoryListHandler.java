/*
 * Handles the message that carries a loaded category content list. It binds the list to the
 * fragment's existing adapter and sets up the expandable list. Groups are expanded according to
 * the current category configuration, and a lone group is locked open. It then ends the activity's
 * loading state, styles the list, starts the Twitter thread and opens content if the launching
 * intent asked for it. Any exception is logged and the remaining steps are skipped.
 */
package com.talreria.core;

import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContentList;

class CategoryListHandler extends Handler {
    final LoaderCursorSupport.CursorLoaderListFragment fragment;
	
	CategoryListHandler(final LoaderCursorSupport.CursorLoaderListFragment fragment){
        this.fragment=fragment;
    }

	public void handleMessage(Message msg) {
        try {


            // msg.obj must be a CategoryContentList. Any other type throws ClassCastException,
            // which is caught and logged below.
            final CategoryContentList resource = (CategoryContentList) msg.obj;

            // This uses the adapter the fragment already holds, such as the one built by
            // CategoryContentLoadCallback.
            fragment.mCategoriesContentListAdapter
                    .setCategoryContentList(resource);

            fragment.setListAdapter(fragment.mCategoriesContentListAdapter);

            Log.i("SherlockBaseAppActivity", "setAdapter 2");

            ExpandableListView categoriesListView = fragment
                    .getExpandableListView();

            CategoryConfiguration cc = App.baseHelper
                    .getCurrentCategoryConfiguration();
            // Every group is expanded unless a configuration asks for collapsed display and there
            // is more than one group. For example, collapse on with 3 groups leaves all 3 closed,
            // while collapse on with 1 group expands it.
            if (cc == null
                    || !cc.isDisplayCollapse()
                    || fragment.mCategoriesContentListAdapter
                    .getGroupCount() == 1) {
                for (int i1 = 0; i1 < fragment.mCategoriesContentListAdapter
                        .getGroupCount(); i1++) {
                    categoriesListView.expandGroup(i1);
                }
            }

            if (fragment.mCategoriesContentListAdapter.getGroupCount() == 1) {
                // a single group stays expanded
                categoriesListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {


                    public boolean onGroupClick(ExpandableListView parent,
                                                View v, int groupPosition, long id) {
                        // Returning true consumes the group click, so ExpandableListView does not
                        // collapse the group.
                        return true;
                    }
                });
            }

            ((SherlockBaseAppActivity) fragment.getActivity()).finishLoading();

            fragment.initListBackground(resource, categoriesListView);

            // 0xFF444444 is an opaque dark grey (alpha FF) used as a 4-pixel divider between rows.
            ColorDrawable cd = new ColorDrawable(0xFF444444);

            categoriesListView.setDividerHeight(4);
            categoriesListView.setDivider(cd);

            boolean isContent = fragment.getActivity().getIntent()
                    .getBooleanExtra("isContent", false);

            boolean isMapList = fragment.getActivity().getIntent()
                    .getBooleanExtra("isMapList", false);

            if (fragment.mCategoriesContentListAdapter != null) {
                fragment.startTwitterThread();
            }

            // The extra is reset to false in the intent, so a later message for the same activity
            // does not open the content again.
            if (isContent) {
                fragment.getActivity().getIntent()
                        .putExtra("isContent", false);
                fragment.showContent(fragment.categoryKey, isMapList);

            }

            // Clears any "empty" message once data is shown; a search (what 1) that finds nothing shows no_results.
            fragment.setEmptyText(msg.what == 1 ? fragment.getString(R.string.no_results) : "");
        } catch (Exception e) {
            Log.e("SherlockBaseAppActivity", "" + e);
        }
	}
}
