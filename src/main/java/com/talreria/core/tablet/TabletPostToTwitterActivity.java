/*
 * Tablet version of the Twitter posting screen, inheriting all behaviour unchanged.
 */
package com.talreria.core.tablet;

import com.talreria.core.PostToTwitterActivity;

public class TabletPostToTwitterActivity extends PostToTwitterActivity
{

}
