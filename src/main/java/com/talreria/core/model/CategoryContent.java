/*
 * Holds one content category: display strings, row counts, a list of ContentHeader entries, an
 * optional tweet list and a last-modified date. The map constructor reads these from string keys
 * and builds one ContentHeader per entry under ContentHeaders. It also blanks out a non-Twitter
 * category that has no headers. Java serialization goes through private writeObject and
 * readObject, which use one fixed field order followed by a header count and each header. deepCopy
 * gives an independent header list, and equality and hash code use only name.
 */
package com.talreria.core.model;

import android.util.Log;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CategoryContent implements Serializable {
	private static final long		serialVersionUID	= 5511000978223361086L;
	public static final String		CONTENT_TYPE_TWITTER= "TwitterFeed";
	public static final String		VIEW_TYPE			= "ViewType";
	public static final String		VIEW_TYPE_LIST		= "Collection:List";
	public static final String		VIEW_TYPE_GRID		= "Collection:Grid";
	public static final String		VIEW_TYPE_MAP		= "Collection:Map";
	public static final String		VIEW_TYPE_CALENDER	= "Collection:Calendar";
	public static final String		VIEW_TYPE_CONTENT	= "Collection:ContentDetail";
	private static final String		NAME				= "Name";
	private static final String		TYPE				= "Type";
	private static final String		HEADER_IMAGE		= "HeaderImageSrc";
	private static final String		HEADER_IMAGE_HEIGHT	= "HeaderImgHeight";
	private static final String		IMAGE				= "ImageSrc";
	private static final String		AUX_TEXT_1			= "AuxiliaryText1";
	private static final String		AUX_TEXT_2			= "AuxiliaryText2";
	private static final String		FEED_URL			= "FeedURL";
	private static final String		TITLE_TEXT_ROWS		= "TitleTextRows";
	private static final String		SUMMARY_TEXT_ROWS	= "SummaryTextRows";
	private static final String		CONTENT_HEADERS		= "ContentHeaders";
	private static final String		LAST_MODIFIED		= "LastModified";
	private static final String		DISPLAY_HEADER		= "DisplayHeader";

	private String					name;
	private String					type;
	private String					headerImage;
	private int						headerImageHeight;
	private String					image;
	private String					auxText1;
	private String					auxText2;
	private String					feedURL;
	private String					viewType;
	private int						titleTextRows;
	private int						summaryTextRows;
	private ArrayList<ContentHeader> headers;
	private boolean					displayHeader		= true;
	/**
	 * Public and set only by the map constructor. It is neither written by writeObject nor copied
	 * by deepCopy, so it reads false on a deserialized or copied object.
	 */
	public boolean					noHeaders			= false;
	private Date					lastModified;

	/**
	 * Set only through setTweets. It is neither serialized nor copied, so it is null after
	 * readObject or deepCopy.
	 */
	private ArrayList<Tweet>		tweets;

	public CategoryContent() {

	}

	/**
	 * Values other than ContentHeaders are cast to String, so a value of another type throws
	 * ClassCastException. ContentHeaders must be present as a list of maps, because its size is
	 * taken without a null check.
	 */
	public CategoryContent(HashMap<String, ?> data) {
		this.name = Utils.getDefault((String)data.get(NAME));
		this.type = Utils.getDefault((String)data.get(TYPE));
		this.headerImage = Utils.getDefault((String)data.get(HEADER_IMAGE));
		// A missing HeaderImgHeight keeps the field default, while a non-numeric one throws.
		String hih = (String)data.get(HEADER_IMAGE_HEIGHT);
		if (hih != null) this.headerImageHeight = Integer.parseInt(hih);
		this.image = Utils.getDefault((String)data.get(IMAGE));
		this.auxText1 = Utils.getDefault((String)data.get(AUX_TEXT_1));
		this.auxText2 = Utils.getDefault((String)data.get(AUX_TEXT_2));
		this.feedURL = Utils.getDefault((String)data.get(FEED_URL));
		this.viewType = Utils.getDefault((String)data.get(VIEW_TYPE));
		String ttr = (String)data.get(TITLE_TEXT_ROWS);
		// A missing row count defaults to 1: no TitleTextRows gives 1, and "3" gives 3. The junk
		// case below resets both row counts to 0.
		this.titleTextRows = (ttr == null) ? 1 : Integer.parseInt(ttr);
		String summaryTextRowsString = (String)data.get(SUMMARY_TEXT_ROWS);
		this.summaryTextRows = (summaryTextRowsString == null) ? 1 : Integer.parseInt(summaryTextRowsString);
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, ?>> categoryContentData = (ArrayList<HashMap<String, ?>>)data.get(CONTENT_HEADERS);
		this.headers = new ArrayList<ContentHeader>(categoryContentData.size());
		for (HashMap<String, ?> configurationDataMap : categoryContentData) {
			headers.add(new ContentHeader(configurationDataMap));
		}

		// Example: an empty ContentHeaders list with Type "TwitterFeed" keeps its fields. The same
		// list with Type "List" ends with name "", type "JUNK" and both row counts 0. headerImage,
		// headerImageHeight, feedURL and viewType are left as read.
		if ((headers.size() < 1) && (!type.equals(CONTENT_TYPE_TWITTER))) {
			// a non-Twitter category without headers is blanked out and marked as junk
			noHeaders = true;
			image = "";
			titleTextRows = 0;
			summaryTextRows = 0;
			name = "";
			type = "JUNK";
			auxText1 = "";
			auxText2 = "";
		} else {
			noHeaders = false;

		}

		String displayHeaderString = (String)data.get(DISPLAY_HEADER);

		// Boolean.valueOf gives true only for "true" in any letter case, so "no" turns the header
		// off. A missing or empty value keeps the default, true.
		if (displayHeaderString != null && displayHeaderString.length() > 0) this.displayHeader = Boolean.valueOf(displayHeaderString);

		// A malformed date is logged and taken as the epoch, as a missing one is.
		try {
			this.lastModified = Utils.getDefault(Utils.parseDate((String)data.get(LAST_MODIFIED)));
		} catch (ParseException e) {
			Log.e("CategoryContent", "date parsing", e);
			this.lastModified = new Date(0);
		}
	}

	public String getName() {
		return name;
	}

	public String getHeaderImage() {
		return headerImage;
	}

	public int getHeaderImageHeight() {
		return headerImageHeight;
	}

	public int getTitleTextRows() {
		return titleTextRows;
	}

	public int getSummaryTextRows() {
		return summaryTextRows;
	}

	public String getImage() {
		return image;
	}

	public String getAuxText1() {
		return auxText1;
	}

	public String getAuxText2() {
		return auxText2;
	}

	public ArrayList<ContentHeader> getHeaders() {
		return headers;
	}

	public boolean isDisplayHeader() {
		return displayHeader;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public String getType() {
		return type;
	}

	public String getFeedURL() {
		return feedURL;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public void setFeedURL(String feedURL) {
		this.feedURL = feedURL;
	}

	public void setHeaders(ArrayList<ContentHeader> headers) {
		this.headers = headers;
	}

	public ArrayList<Tweet> getTweets() {
		return tweets;
	}

	public void setTweets(ArrayList<Tweet> tweets) {
		this.tweets = tweets;
	}

	@Override
	public int hashCode() {
		// Hashes only name, matching equals. Since every junk category gets name "", all junk
		// categories hash and compare equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		CategoryContent other = (CategoryContent)obj;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		return true;
	}

	/**
	 * Any exception, including a null field or null lastModified, is logged and rethrown as an
	 * IOException, so a partly written stream is not taken as complete.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// readObject relies on the order written here: strings and ints first, then the date as
		// epoch milliseconds, then the header count and each header through
		// ContentHeader.serialize. tweets and noHeaders are not written.
		try {
			oos.writeUTF(name);
			oos.writeUTF(type);
			oos.writeUTF(headerImage);
			oos.writeInt(headerImageHeight);
			oos.writeUTF(image);
			oos.writeUTF(auxText1);
			oos.writeUTF(auxText2);
			oos.writeUTF(feedURL);
			oos.writeUTF(viewType);
			oos.writeInt(titleTextRows);
			oos.writeInt(summaryTextRows);
			oos.writeBoolean(displayHeader);
			oos.writeLong(lastModified.getTime());
			oos.writeInt(headers.size());
			for (ContentHeader h : headers) {
				h.serialize(oos);
			}
		} catch (Exception e) {
			Log.e("TAG", " ", e);
			throw new IOException(e);
		}
	}

	/**
	 * Strings and numbers are assigned as they are, and the lastModified Date object is shared
	 * rather than cloned. Each header is copied through ContentHeader.deepCopy, so adding to or
	 * removing from the copy's list leaves this one unchanged.
	 */
	public CategoryContent deepCopy() {
		CategoryContent copy = new CategoryContent();
		copy.name = name;
		copy.type = type;
		copy.headerImage = headerImage;
		copy.headerImageHeight = headerImageHeight;
		copy.image = image;
		copy.auxText1 = auxText1;
		copy.auxText2 = auxText2;
		copy.feedURL = feedURL;
		copy.viewType = viewType;
		copy.titleTextRows = titleTextRows;
		copy.summaryTextRows = summaryTextRows;
		copy.displayHeader = displayHeader;
		copy.lastModified = lastModified;
		// This local list shadows the field; this.headers is the source being copied.
		ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>(this.headers.size());
		for (ContentHeader ch : this.headers) {
			headers.add(ch.deepCopy());
		}
		copy.headers = headers;
		return copy;
	}

	/**
	 * Reads fields in the exact order writeObject writes them; reading out of order would assign
	 * values to the wrong fields or fail on the wrong data type. The count s sizes the list and
	 * bounds the loop, so a count of 0 yields an empty, non-null list.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		name = ois.readUTF();
		type = ois.readUTF();
		headerImage = ois.readUTF();
		headerImageHeight = ois.readInt();
		image = ois.readUTF();
		auxText1 = ois.readUTF();
		auxText2 = ois.readUTF();
		feedURL = ois.readUTF();
		viewType = ois.readUTF();
		titleTextRows = ois.readInt();
		summaryTextRows = ois.readInt();
		displayHeader = ois.readBoolean();
		// Restores the date from epoch milliseconds; for example, 0 becomes the epoch date.
		lastModified = new Date(ois.readLong());
		int s = ois.readInt();
		headers = new ArrayList<ContentHeader>(s);
		for (int i = 0; i < s; i++) {
			headers.add(ContentHeader.deserialize(ois));
		}
	}

}
