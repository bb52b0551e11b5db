/*
 * Tablet tools screen that wires the add and delete buttons and returns the chosen entry's id to
 * whoever started it.
 */
package com.talreria.core.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talreria.core.R;
import com.talreria.core.ToolsActivity;
import com.talreria.core.model.ApplicationConfiguration;

/**
 * Activity for showing tools in search dialog.
 */
public class TabletToolsActivity extends ToolsActivity
{
    /**
     * Parameter name for CID.
     */
    public static final String CID = "CID";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both buttons report their clicks to this activity, which serves as their listener.
        findViewById(R.id.add_action).setOnClickListener(this);
        findViewById(R.id.delete_action).setOnClickListener(this);
    }

    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration)
    {
        super.initUI(applicationConfiguration);
        // The add button is shown only when the adapter allows adding; GONE also frees its layout
        // space.
        findViewById(R.id.add_action).setVisibility(adapter.isAddingPossible() ? View.VISIBLE : View.GONE);
    }

    public void showEntry(String cid)
    {
        Intent i = new Intent();
        i.putExtra(CID, cid);
        // The caller receives the cid under the CID extra with RESULT_OK, and finish() then closes
        // this screen.
        setResult(RESULT_OK, i);
        finish();
    }
}
