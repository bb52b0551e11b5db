package com.talreria.core.tablet;

import com.talreria.core.EditNotesActivity;

/**
 * Screen for editing notes for the selected item .
 */
public class TabletEditNotesActivity extends EditNotesActivity
{

}
