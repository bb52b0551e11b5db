/*
 * Common interface for the tools list adapters: each one supplies list rows, handles item clicks,
 * and supports adding, refreshing, selecting and deleting entries.
 */
package com.talreria.core.ui.adapter;

import android.widget.AdapterView;
import android.widget.ListAdapter;

public interface ToolsAdapter extends AdapterView.OnItemClickListener, ListAdapter {

    void addNew();

    boolean isAddingPossible();

    void update();
    
    int getSelectedCount();

    void removeSelectedEntries();

    void selectAll();

    String getSelectedEntryName();

}
