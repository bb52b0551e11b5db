package com.talreria.core.ui;

/**
 * Supplies an icon resource per page, for indicators that draw icons instead of titles.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    // From PagerAdapter
    int getCount();
}
