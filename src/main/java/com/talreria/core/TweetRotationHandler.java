/*
 * Rotates one tweet at a time into the Twitter row of the fragment's expandable list each time a
 * message carrying the tweet list arrives. Nothing happens while the fragment's isAnimationRunning
 * flag, set by AnimationStateListener, is true. Each visible child tagged "Animate" is checked:
 * the header text is read from the child above it, and it must contain "twitter" in any case. A
 * matching row gets the current tweet's username and message, anim_2 is restarted on it, and the
 * static tweetNumber advances, wrapping to zero. A failure while walking one row's views is
 * caught, and only that row is skipped.
 */
package com.talreria.core;

import android.os.Handler;
import android.os.Message;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talreria.core.model.Tweet;

import java.util.ArrayList;

	class TweetRotationHandler extends Handler {
		
		final LoaderCursorSupport.CursorLoaderListFragment fragment;
		
		TweetRotationHandler(final LoaderCursorSupport.CursorLoaderListFragment fragment){
            this.fragment=fragment;
        }
		
		@Override
		public void handleMessage(Message msg) {

			if (!fragment.isAnimationRunning) {

				LinearLayout rowLayout = null;
				TextView mTextDescription = null;


                ExpandableListView categoriesListView;
                // If getExpandableListView throws or returns null, the message is dropped.
                try {
                    categoriesListView = fragment.getExpandableListView();
                    if (categoriesListView == null) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }

                // Only children currently laid out are visited, so a Twitter row scrolled off
                // screen is not updated.
                for (int i = 0; i < categoriesListView.getChildCount(); i++) {
                    boolean hasAnimation = false;
                    // A null tag throws here and is caught, leaving hasAnimation false.
                    try {
                        hasAnimation = categoriesListView.getChildAt(i)
                                .getTag().toString().equals("Animate");
                    } catch (Exception e) {
                    }
                    try {
                        if (hasAnimation) {
                            // the group header sits right above the animated row
                            LinearLayout llHeader = (LinearLayout) categoriesListView
                                    .getChildAt(i - 1);
                            // This depends on fixed positions: the header's RelativeLayout at
                            // index 1 and its category TextView at index 2.
                            RelativeLayout rlHeader = (RelativeLayout) llHeader
                                    .getChildAt(1);
                            TextView mTextHeaderCategory = (TextView) rlHeader
                                    .getChildAt(2);
                            String header = (String) mTextHeaderCategory
                                    .getText();
                            if (header != null
                                    && header.toLowerCase().contains(
                                    "twitter")) {


                                // msg.obj is cast without a check and must hold the tweet list.
                                ArrayList<Tweet> tweets = (ArrayList<Tweet>) msg.obj;
                                rowLayout = (LinearLayout) categoriesListView
                                        .getChildAt(i);
                                // The fixed view path is row, then child 0, then child 1. The
                                // title sits at index 0 of the RelativeLayout at index 0, and the
                                // description at index 1.
                                LinearLayout contentLayout = (LinearLayout) rowLayout
                                        .getChildAt(0);
                                LinearLayout textLayout = (LinearLayout) contentLayout
                                        .getChildAt(1);
                                RelativeLayout titleLayout = (RelativeLayout) textLayout.getChildAt(0);
                                TextView titleView = (TextView) titleLayout.getChildAt(0);

                                mTextDescription = (TextView) textLayout.getChildAt(1);

                                // tweetNumber is static, so the position carries across handlers
                                // and fragment instances. It must be below tweets.size();
                                // otherwise get throws, and the catch skips the row without
                                // advancing.
                                if (tweets.get(LoaderCursorSupport.CursorLoaderListFragment.tweetNumber).username
                                        .contains("&")) {
                                    // Keeps only the text before the first "&". For example,
                                    // "bob&amp;co" shows as "bob".
                                    titleView.setText(tweets
                                            .get(LoaderCursorSupport.CursorLoaderListFragment.tweetNumber).username
                                            .substring(
                                                    0,
                                                    tweets.get(LoaderCursorSupport.CursorLoaderListFragment.tweetNumber).username
                                                            .indexOf("&")));
                                } else {
                                    titleView.setText(tweets.get(LoaderCursorSupport.CursorLoaderListFragment.tweetNumber).username);
                                }

                                mTextDescription
                                        .setText(tweets
                                                .get(LoaderCursorSupport.CursorLoaderListFragment.tweetNumber).message);
                                // The description is capped at two lines.
                                mTextDescription.setMaxLines(2);

                                // Clearing first makes anim_2 start again from its beginning.
                                categoriesListView.getChildAt(i).clearAnimation();
                                categoriesListView.getChildAt(i).startAnimation(
                                        fragment.anim_2);

                                categoriesListView.getChildAt(i).setId(100);

                                // If several matching rows are visible, each one gets the next
                                // tweet in turn within the same message.
                                LoaderCursorSupport.CursorLoaderListFragment.tweetNumber++;

                                // Wraps the index: with 3 tweets it goes 0, 1, 2, then back to 0.
                                if (LoaderCursorSupport.CursorLoaderListFragment.tweetNumber >= tweets.size()) {
                                    LoaderCursorSupport.CursorLoaderListFragment.tweetNumber = 0;
                                }


                            }
                        }
                    } catch (Exception ea) {
                    }
                }
			}
		}
	};
