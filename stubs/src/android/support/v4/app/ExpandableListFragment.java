// Stand-in for an ExpandableListFragment (never part of the support library): a SherlockFragment whose
// view is an ExpandableListView (android.R.id.list) with an empty-text view (android.R.id.empty).
package android.support.v4.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class ExpandableListFragment extends SherlockFragment implements ExpandableListView.OnChildClickListener {
	private ExpandableListView list;
	private TextView empty;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		empty = new TextView(getActivity());
		empty.setId(android.R.id.empty);
		empty.setGravity(Gravity.CENTER);
		list = new ExpandableListView(getActivity());
		list.setId(android.R.id.list);
		list.setOnChildClickListener(this);
		root.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		list.setEmptyView(empty);
		return root;
	}

	public ExpandableListView getExpandableListView() {
		return list;
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		list.setAdapter(adapter);
	}

	public void setEmptyText(CharSequence text) {
		empty.setText(text);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}
}
