/*
 * Uses the same selection model as BaseToolsAdapter but is bound to a SherlockBaseAppActivity.
 * Subclasses supply the data and removeItem, and build rows through getView(viewId, ...), which
 * wires each checkbox to onClick and restores its state from checkedItems. onItemClick clears the
 * selection, selectAll toggles it, and removeSelectedEntries deletes the checked positions through
 * removeItem. parent stays null until getView runs, so selectAll does nothing before then.
 */
package com.talreria.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.talreria.core.R;
import com.talreria.core.SherlockBaseAppActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseToolsFragmentAdapter extends BaseAdapter implements ToolsAdapter, View.OnClickListener {
	
	private SherlockBaseAppActivity toolsActivity;
	private LayoutInflater inflater;

	private List<Integer> checkedItems;

	private boolean isSelectAllChecked = false;

	private ViewGroup parent; 

	private Context context;

    public BaseToolsFragmentAdapter(SherlockBaseAppActivity a) {
		super();
		toolsActivity = a;

		// The activity supplies both the inflater and the context that getContext returns.
		inflater = (LayoutInflater) toolsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		checkedItems = new ArrayList<Integer>();
		context = a;
	}

	public SherlockBaseAppActivity getToolsActivity() {
		return toolsActivity;
	}
	public List<Integer> getCheckedItems() {
		return checkedItems;
	}
	public Context getContext() {
		return context;
	}
	
	public View getView(int viewId, int position, View convertView, ViewGroup parent) {
		this.parent = parent;
		View v;
		if (convertView != null) {
			v = convertView;
		} else {
			v = inflater.inflate(viewId, parent, false);
			v.findViewById(R.id.check).setOnClickListener(this);
		}
		CheckBox selectionCheckbox = (CheckBox) v.findViewById(R.id.check);
		selectionCheckbox.setTag(position);
		// A recycled row still shows its previous position's state, so the checked state is
		// re-read from checkedItems.
		selectionCheckbox.setChecked(checkedItems.contains(position));
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Only attached rows are unchecked here; rows scrolled off screen pick up the empty
		// selection when getView rebinds them.
		checkedItems.clear();
		//Снимаем отметку со всех записей
		for (int i=0; i<parent.getChildCount(); i++) {
			CheckBox cb = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
			if (cb != null) {
				cb.setChecked(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The checkbox has already toggled when onClick runs, so isChecked is the new state; the
		// tag holds the position set in getView.
		CheckBox cb = (CheckBox) v;
		if (cb.isChecked()) {
			checkedItems.add((Integer) cb.getTag());
		} else {
			checkedItems.remove((Integer) cb.getTag());
		}
	}
	
	@Override
	public void removeSelectedEntries() {
		// Descending order keeps pending positions valid while removeItem deletes: [3, 1] removes
		// 3, then 1.
		Collections.sort(checkedItems, Collections.reverseOrder());
		for (Integer entryPos : checkedItems) {
			removeItem(entryPos);
		}
		checkedItems.clear();
		notifyDataSetChanged();
	}

	abstract public void removeItem(Integer entryPos);
	
	@Override
	public int getSelectedCount() {
		return checkedItems.size();
	}

	@Override
	public void selectAll() {
		// Only attached rows are toggled, and setChecked does not call onClick, so checkedItems
		// is set below to all positions or none. The flag alternates on each call with a parent.
		if (parent != null) {
			for (int i=0; i<parent.getChildCount(); i++) {
				CheckBox cb = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
				if (isSelectAllChecked) {
					cb.setChecked(false);
				} else {
					cb.setChecked(true);
				}
			}
			checkedItems.clear();
			for (int i = 0; !isSelectAllChecked && i < getCount(); i++) checkedItems.add(i);
			
			if (isSelectAllChecked) {
				isSelectAllChecked = false;
			} else {
				isSelectAllChecked = true;
			}
		}
		
	}
}
