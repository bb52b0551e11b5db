/*
 * Shows passkeys as a list of single-line rows, each displaying only the key. The list is a
 * snapshot of the store's visible passkeys, taken when the adapter is built and again on each
 * update(). Clicking a row opens the passkey editor with that passkey in the intent, and adding
 * opens the same editor with a null passkey. Deleting removes the passkey from the store and from
 * the snapshot.
 */
package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.EditPasskeyActivity;
import com.talreria.core.R;
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import java.util.List;

public class TabletPasskeysListFragmentAdapter extends TabletBaseToolsFragmentAdapter {

    /**
     * Holds only what the store returns as visible, so a passkey that is not visible cannot be
     * reached by position here.
     */
    private List<Passkey> passkeys;
    private ApplicationConfiguration ac;

    public PasskeysManager getPasskeysManager() {
        return PasskeysManager.getInstance(getToolsActivity());
    }

    public TabletPasskeysListFragmentAdapter(TabletToolsFragmentActivity activity) {
        super(activity);
        this.passkeys = getPasskeysManager().getVisiblePasskeys();
        ac = activity.getApplicationConfiguration();
    }

    @Override
    public int getCount() {
        return passkeys.size();
    }

    @Override
    public Passkey getItem(int position) {
        return passkeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across removals.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position,
                convertView, parent);
        TextView summary = (TextView) v.findViewById(R.id.summary);
        // Passkey rows have no summary. The view is hidden on every call, because a recycled row
        // may have shown it before.
        summary.setVisibility(View.GONE);
        Passkey item = getItem(position);
        TextView title = (TextView) v.findViewById(R.id.title);

        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        // A null typeface means none could be resolved for the configured name, and the layout
        // font is kept.
        if (tf != null) {
            title.setTypeface(tf);
        }
        // Zero keeps the default size; other values are in sp, so 20 gives 20sp.
        if (ac.getTableCellPrimaryFontPoints() != 0)
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());

        CheckBox selectionCheckbox = (CheckBox) v.findViewById(R.id.check);
        title.setText(item.getKey());
        // The checkbox is made visible on every call, so a recycled row that another state had
        // hidden still shows it.
        selectionCheckbox.setVisibility(View.VISIBLE);
                
        return v;
    }

    @Override
    public void addNew() {
        // Sends a null passkey extra, unlike notes, which send a new object. Telling a new entry
        // from an edit is left to the editor.
        editKey(null);
    }

    public void editKey(Passkey passkey) {
        Intent editIntent = new Intent(getToolsActivity(), EditPasskeyActivity.class);
        editIntent.putExtra("passkey", passkey);
        getToolsActivity().startActivity(editIntent);
    }

    @Override
    public boolean isAddingPossible() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
        Passkey passkey = getItem(position);
        editKey(passkey);
    }

    @Override
    public void update() {
        passkeys = getPasskeysManager().getVisiblePasskeys();
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(Integer entryPos) {
        Passkey passkey = getItem(entryPos);
        // The passkey is deleted in the store, then the same object is dropped from the snapshot
        // so that getCount and getItem stay in step with the store.
        getPasskeysManager().removePasskey(passkey);
        passkeys.remove(passkey);
    }

    @Override
    public String getSelectedEntryName() {
        // Needs at least one checked row and names it by its key.
        return getItem(getCheckedItems().get(0)).getKey();
    }

}
