package com.talreria.core.tablet;

import com.talreria.core.QRItemsHistory;

/**
 * Activity for showing scan history.
 */
public class TabletQRItemsHistory extends QRItemsHistory
{

}
