/*
 * Receives a parsed category content list and chooses how the fragment shows it. If the first
 * category's view type is "Collection:List", it builds a fresh list adapter, wires the expandable
 * list for child clicks and asks the fragment to load the category. Otherwise it walks every
 * header of every category in order and acts on its content data type. "List" headers go to
 * showList, and "HTML" headers replace the list with a page. "SSIDRequired" headers open the entry
 * view on tablets; on phones they show wagering or an HTML page and then finish the activity.
 * While the fragment's ignoreSecondCall flag is true, the HTML and phone branches do nothing.
 */
package com.talreria.core;

import android.content.res.Configuration;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;

class CategoryContentLoadCallback implements
			XmlResourceLoadedCallback<CategoryContentList> {
		
		/**
		 * Holds the shared state this callback changes: the adapter, hasGrid, ignoreSecondCall and
		 * the expandable list view.
		 */
		final LoaderCursorSupport.CursorLoaderListFragment fragment;
      private final boolean isSubGroup;
		/**
		 * Passed unchanged to loadData. The HTML and phone branches declare a local of the same
		 * name holding the header's cid, and that local shadows this field.
		 */
		private final String categoryKey;

        CategoryContentLoadCallback(LoaderCursorSupport.CursorLoaderListFragment fragment, String categoryKey, boolean subGroup) {
            this.fragment = fragment;
            this.categoryKey = categoryKey;
            this.isSubGroup = subGroup;
        }
		
		@Override
		public void xmlResourceLoaded(final CategoryContentList resource) {

			// get(0) requires at least one CategoryContent. The first entry's view type alone
			// decides the mode for the whole list.
			if (resource.getCategoryContent().get(0).getViewType()
					.equals("Collection:List")) {
				// The new adapter is built from the activity's application configuration, the
				// fragment's cConfig and its listener, and it replaces any adapter the fragment
				// held.
				fragment.mCategoriesContentListAdapter = new CategoriesContentListAdapter(
						fragment.getActivity(), ((SherlockBaseAppActivity)fragment.getActivity())
								.getApplicationConfiguration(), fragment.cConfig,
						fragment.listener);

                fragment.hasGrid = false;
				fragment.mCategoriesContentListAdapter.setSearch(false);
				fragment.mCategoriesContentListAdapter.notifyDataSetChanged();
				
				// contentHeaderClickListener must implement OnChildClickListener, or this cast
				// throws.
				fragment.getExpandableListView().setClickable(true);
				fragment.getExpandableListView().setOnChildClickListener(
						(ExpandableListView.OnChildClickListener) fragment.contentHeaderClickListener);
				// A null group indicator removes the expand/collapse arrow from group rows.
				fragment.getExpandableListView().setGroupIndicator(null);
				
				fragment.loadData(categoryKey, isSubGroup);

			} else {
				// Headers are handled in list order. The type checks are case-sensitive, and any
				// other content data type is ignored.
				for (CategoryContent cc : resource.getCategoryContent()) {

					for (final ContentHeader ch : cc.getHeaders()) {

						if (ch.getContentDataType().equals("List")) {

							// Each "List" header calls showList on its own, so several such
							// headers mean several calls.
							fragment.showList(ch, "ListMultiView");
						} else if (ch.getContentDataType().equals("HTML")) {

                            // The flag is shared with the phone "SSIDRequired" branch. Once either
                            // branch has run, later HTML headers are skipped for as long as the
                            // flag stays true.
                            if (!fragment.ignoreSecondCall){
                                fragment.mCategoriesContentListAdapter = new CategoriesContentListAdapter(
                                        fragment.getActivity(), ((SherlockBaseAppActivity)fragment.getActivity())
                                        .getApplicationConfiguration(), fragment.cConfig,
                                        fragment.listener);

                                fragment.hasGrid = false;

                                // The list is hidden so the HTML page loaded into its parent takes
                                // its place.
                                fragment.getExpandableListView().setVisibility(
                                        View.GONE);

                                final ViewGroup parent = (ViewGroup) fragment
                                        .getExpandableListView().getParent();

                                final String categoryKey = ch.getCid();

                                // The page is loaded on the UI thread, using the parent and cid
                                // captured as finals above.
                                fragment.getActivity()
                                        .runOnUiThread(
                                                new Runnable() {
                                                    public void run() {
                                                        ((SherlockBaseAppActivity) fragment.getActivity())
                                                                .loadHTMLPage(categoryKey, parent,
                                                                        fragment.getActivity());

                                                    }
                                                });

                                fragment.ignoreSecondCall = true;
                            }

						} else if (ch.getContentDataType().equals(
								"SSIDRequired")) {
							if (App.isTablet) {
								// Tablet View
								
								
								if (((TabletFragmentTabsPager)fragment.getActivity()).orientation==Configuration.ORIENTATION_PORTRAIT){
									
									((TabletFragmentTabsPager)fragment.getActivity()).closeDrawer();
								} 
								
								// details can be null here. It is shown only when present.
								final TabletEntryViewFragment details =  (TabletEntryViewFragment) fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
								// This transaction is committed only when details exists. Each
								// later show, hide or replace begins and commits a transaction of
								// its own.
								FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
								if (details != null) {
									ft.show(details);
									ft.commit();
								}
								
								// The search and map fragments are hidden by tag so they do not
								// cover the entry view. A tag not found means there is nothing to
								// hide.
								SearchFragment searchFragment = (SearchFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
	                            if (searchFragment!=null){
	                               ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
	                               ft.hide(searchFragment);
	                               ft.commit(); 
	                            }
	                            
								TabletMapViewFragment mapFragment = (TabletMapViewFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
								 if (mapFragment!=null){
		                               ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
		                               ft.hide(mapFragment);
		                               ft.commit(); 
		                            }
							
								
								// An existing entry view is refreshed in place with this header's
								// cid. The three false arguments pass straight through to
								// updateEntryView.
								if (details !=null){
									
									 fragment.getActivity().runOnUiThread(
											new Runnable() {

												@Override
												public void run() {
													details.updateEntryView(ch.getCid(), fragment.getActivity(), false, false, false);
												}
												 
											 });
									
									
								} else {
									// With no entry view present, a new one replaces the
									// container's fragment with a fade. It is added to the back
									// stack, so Back restores the previous fragment.
									TabletEntryViewFragment details2 = new TabletEntryViewFragment();
									ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
									ft.replace(R.id.fragment_container, details2);
									ft.addToBackStack(null);
									ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
									ft.commit();
								}
							} else {
								// Phone View
                                Log.i("SherlockBaseAppActivity","ignoreSecondCall = "+fragment.ignoreSecondCall);
								// Runs only while the flag is false; it is set at the end of this
								// block.
								if (!fragment.ignoreSecondCall){
									fragment.getExpandableListView().setVisibility(
											View.GONE);

									final ViewGroup parent = (ViewGroup) fragment
											.getExpandableListView().getParent();

									final String categoryKey = ch.getCid();

                                    Log.i("SherlockBaseAppActivity","VIEWTYPE Ext Ref="+ch.getExternalReference());

                                    // A non-empty external reference opens wagering with it. An
                                    // empty one loads the header's HTML page instead.
                                    if (!ch.getExternalReference().equals("")) {
                                        ((SherlockBaseAppActivity)fragment. getActivity()).showWagering(ch.getExternalReference());

                                    } else {

                                        fragment.getActivity().runOnUiThread(
                                                new Runnable() {
                                                    public void run() {
                                                        ((SherlockBaseAppActivity) fragment.getActivity())
                                                                .loadHTMLPage(categoryKey,
                                                                        parent, fragment.getActivity());

                                                    }
                                                });



                                    }


									

									// The activity is finished after either branch has been
									// requested.
									fragment.getActivity().finish();
									
								
									
									// Setting the flag makes later "SSIDRequired" and "HTML"
									// headers skip their work.
									fragment.ignoreSecondCall = true;
									
								}
								
							}

						}
					}

				}
			}
		

		}
	}
