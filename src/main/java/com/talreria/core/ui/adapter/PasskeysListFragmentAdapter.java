/*
 * Adapts the visible passkeys from PasskeysManager for a fragment-based tools screen, rendering
 * each key as a styled title next to a selection checkbox. Adding and tapping both launch
 * EditPasskeyActivity, with null for a new passkey. update() re-queries the manager and notifies
 * the view. removeItem deletes through the manager before removing the item from the cached list.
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
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import java.util.List;

public class PasskeysListFragmentAdapter extends BaseToolsFragmentAdapter {

	/**
	 * Evaluated once super(activity) has returned; ac is still unset at this point.
	 */
	private List<Passkey> passkeys = getPasskeysManager().getVisiblePasskeys();
	private ApplicationConfiguration ac;

	public PasskeysManager getPasskeysManager() {
		return PasskeysManager.getInstance(getToolsActivity());
	}

	public PasskeysListFragmentAdapter(ToolsFragmentActivity activity) {
		super (activity);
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
		// Positions double as ids, so an id is only valid until the next reload or removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);
		((TextView)v.findViewById(R.id.summary)).setVisibility(View.GONE);
		Passkey item = getItem(position);

		TextView title = (TextView)v.findViewById(R.id.title);
		
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		if (tf != null) title.setTypeface(tf);
		// Zero points means no configured size, so the layout default is kept.
		if (ac.getTableCellPrimaryFontPoints() != 0)
			title.setTextSize((float)ac.getTableCellPrimaryFontPoints());
		CheckBox selectionCheckbox = (CheckBox)v.findViewById(R.id.check);
		title.setText(item.getKey());
		selectionCheckbox.setVisibility(View.VISIBLE);
		return v;
	}

	@Override
	public void addNew() {
		// Null is sent as the "passkey" extra, so the editor gets no existing passkey.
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
		getPasskeysManager().removePasskey(passkey);
		// Removes the first element equal to this passkey from the cached list.
		passkeys.remove(passkey);
	}
	@Override
	public String getSelectedEntryName() {
		// Requires at least one checked row and returns the key of the first one.
		return getItem(getCheckedItems().get(0)).getKey();
	}
	
}
