/*
 * Shows stored notifications as rows whose title is a relative age computed from a date text and
 * whose summary is the notification body, with a marker image for unread items. Data comes from
 * the shared NotificationManager and is reloaded only by update(). Tapping a row marks it read in
 * the manager and then opens either a list or a single entry for that notification id. Adding is
 * disabled, so addNew does nothing.
 */
package com.talreria.core.ui.adapter;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Notification;
import com.talreria.core.resources.NotificationManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NotificationsListFragmentAdapter extends BaseToolsFragmentAdapter {

	/**
	 * Parses the date text kept in a notification's title; the English locale keeps day and month
	 * names parseable whatever the device language.
	 */
	private static final SimpleDateFormat Received_DATE = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZ yyyy", Locale.ENGLISH);

	/**
	 * Loaded as a field initializer, after super(activity) returns and before ac is set.
	 */
	private ArrayList<Notification> notifications = getNotificationManager().getAllNotifications();
	private ApplicationConfiguration ac;

	public NotificationManager getNotificationManager() {
		return NotificationManager.getInstance(getToolsActivity());
	}

	public NotificationsListFragmentAdapter(ToolsFragmentActivity activity) {
		super (activity);
		ac = activity.getApplicationConfiguration();
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Notification getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout v = (LinearLayout) super.getView(R.layout.tools_notification_item, position, convertView, parent);

		Notification item = getItem(position);

		TextView title = (TextView)v.findViewById(R.id.title);

		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		// When the configured title font is found it is forced bold; otherwise the layout's font
		// is left unchanged.
		if (tf != null) title.setTypeface(tf, Typeface.BOLD);
		if (ac.getTableCellPrimaryFontPoints() != 0)
			title.setTextSize((float)ac.getTableCellPrimaryFontPoints());
		title.setText(convertToDays(item.getTitle()));

		TextView summary = (TextView)v.findViewById(R.id.summary);

		summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		Typeface stf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
		if (stf != null) summary.setTypeface(stf);
		if (ac.getTableCellSecondaryFontPoints() != 0)
			summary.setTextSize((float)ac.getTableCellSecondaryFontPoints());
		summary.setText(item.getSummary());
		ImageView newItem = (ImageView) v.findViewById(R.id.newItem);
		// Both branches are needed because row views are recycled and would otherwise keep the
		// marker state of an earlier notification.
		if (item.isRead()) newItem.setVisibility(View.GONE);
		else newItem.setVisibility(View.VISIBLE);
		return v;
	}

	// The title holds the received date; turns it into a relative age text.
	public String convertToDays(String title)  {
		// Default when parsing fails, so an unparseable title reads "Received 1 day ago".
		long diffDays = 1;
		try {
			Date ReceivedDate = Received_DATE.parse(title);    
			Date currentDate = new Date();
			long diff = currentDate.getTime() - ReceivedDate.getTime();
			// Whole days elapsed, truncated by integer division; e.g. 100 days and 5 hours gives
			// 100.
			diffDays = diff / (24 * 60 * 60 * 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String s;
		// Bands: below 2, including negative values for future dates, is one day; 2 to 7 fall to
		// the final else as N days; 8 to 13 is one week; 14 to 29 is days/7 weeks, e.g. 20 gives
		// 2; 30 to 59 is one month; 60 to 364 is days/30 months, e.g. 100 gives 3; 365 to 729 is
		// one year; from 730 on it is days/365 years.
		if (diffDays < 2){
			s = "Received 1 day ago";
		}
		else if ((diffDays > 7) && (diffDays < 14)){
			s = "Received 1 week ago";
		}
		else if ((diffDays >= 14) && (diffDays < 30)){
			int numberOfWeeks = (int) diffDays / 7;
			s ="Received " + numberOfWeeks + " weeks ago";
		}
		else if ((diffDays >= 30) && (diffDays < 60)){
			s = "Received 1 month ago";
		}
		else if ((diffDays >= 60 ) && (diffDays < 365)){
			int numberOfMonths = (int) diffDays / 30;
			s = "Received " + numberOfMonths + " months ago";
		}
		else if ((diffDays >= 365) && (diffDays < 730)){
			s = "Received 1 year ago";
		}
		else if (diffDays >= 730){
			int numberOfYears = (int) diffDays / 365;
			s = "Received " + numberOfYears + " years ago";
		}
		else {
			s ="Received " + diffDays + " days ago";
		}
		return s;	
	}
	@Override
	public void addNew() {}

	@Override
	public boolean isAddingPossible() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		super.onItemClick(parent, v, position, id);
		Notification notification = getItem(position);
		// The read flag is stored through the manager before navigating away.
		getNotificationManager().updateReadMessage(notification.getId());
		Log.i("TAG", "notification.isContentList() = " + notification.isContentList());
		if (notification.isContentList()) {
			getToolsActivity().showList(null, notification.getId());
		} else {
			getToolsActivity().showEntry(false, notification.getId());
		}		
	}



	@Override
	public void update() {
		notifications = getNotificationManager().getAllNotifications();
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(Integer entryPos) {
		Notification notification = getItem(entryPos);
		getNotificationManager().removeNotification(notification.getId());
		notifications.remove(notification);
	}

	@Override
	public String getSelectedEntryName(){
		return getItem(getCheckedItems().get(0)).getTitle();
	}
}
