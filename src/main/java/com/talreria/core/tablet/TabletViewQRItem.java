package com.talreria.core.tablet;

import com.talreria.core.ViewQRItem;

/**
 * Activity for showing qr id info.
 */
public class TabletViewQRItem extends ViewQRItem
{
}
