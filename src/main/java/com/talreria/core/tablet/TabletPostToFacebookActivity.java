package com.talreria.core.tablet;

import com.talreria.core.PostToFacebookActivity;

/**
 * Activity for post to facebook functionality.
 */
public class TabletPostToFacebookActivity extends PostToFacebookActivity
{


}
