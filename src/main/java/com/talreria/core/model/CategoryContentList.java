/*
 * Holds the content categories of one root data map, together with a background image source and a
 * site map title. The map constructor turns each entry under ContentCategories into a
 * CategoryContent, and FACTORY exposes that constructor as a TransferrableObjectFactory. key and
 * notification are set only through their setters. Java serialization writes each category with
 * writeObject, so CategoryContent's own writeObject and readObject handle the nested objects.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CategoryContentList implements Serializable {
	private static final long serialVersionUID = 2282763117098485884L;
	private static final String CONTENT_CATEGORIES = "ContentCategories";
	private static final String BACKGROUND_IMAGE_SRC = "BackgroundImageSrc";
	/**
	 * Public, so callers may change it directly. writeObject and deepCopy both take its size and
	 * walk it, so it must be non-null when they run.
	 */
	public ArrayList<CategoryContent> categoryContent;
	private String key;
	private String backgroundImageSrc;
	private boolean notification;

	public CategoryContentList() {

	}

	/**
	 * ContentCategories must be present as a list of maps. SiteMapTitle is stored as given,
	 * without Utils.getDefault, so a missing key leaves it null.
	 */
	public CategoryContentList(HashMap<String, ?> rootNodeData) {
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, ?>> categoryContentData = (ArrayList<HashMap<String, ?>>)rootNodeData
				.get(CONTENT_CATEGORIES);
		this.categoryContent = new ArrayList<CategoryContent>(categoryContentData.size());
		for (HashMap<String, ?> configurationDataMap : categoryContentData) {
			categoryContent.add(new CategoryContent(configurationDataMap));
		}
		this.backgroundImageSrc = Utils.getDefault((String)rootNodeData.get(BACKGROUND_IMAGE_SRC));
		this.siteMapTitle = (String)rootNodeData.get("SiteMapTitle");
	}

	public ArrayList<CategoryContent> getCategoryContent() {
		return categoryContent;
	}

	public String getBackgroundImageSrc() {
		return backgroundImageSrc;
	}
	
	public boolean isNotification() {
		return this.notification;
	}
	
	public void setNotification(boolean notification) {
		this.notification = notification;
	}

	public static final TransferrableObjectFactory<CategoryContentList> FACTORY = new TransferrableObjectFactory<CategoryContentList>() {
		@Override
		public CategoryContentList createObject(HashMap<String, ?> data) {
			return new CategoryContentList(data);
		}
	};

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Only the background image, the categories and the site map title are written; key and
	 * notification are lost on a round trip.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// backgroundImageSrc must be non-null, since writeUTF throws on null. siteMapTitle goes
		// through writeObject, which accepts null.
		oos.writeUTF(backgroundImageSrc);
		oos.writeInt(categoryContent.size());
		for (CategoryContent h : categoryContent) {
			oos.writeObject(h);
		}
		oos.writeObject(siteMapTitle);
	}

	/**
	 * Copies the background image, the site map title and each category through
	 * CategoryContent.deepCopy. key and notification keep their defaults, null and false.
	 */
	public CategoryContentList deepCopy() {
		CategoryContentList copy = new CategoryContentList();
		copy.backgroundImageSrc = backgroundImageSrc;
		copy.siteMapTitle = siteMapTitle;
		ArrayList<CategoryContent> categoryContent = new ArrayList<CategoryContent>(this.categoryContent.size());
		for (CategoryContent cc : this.categoryContent) {
			categoryContent.add(cc.deepCopy());
		}
		copy.categoryContent = categoryContent;
		return copy;
	}

	/**
	 * Same layout as writeObject: background image, count, that many categories, then the site map
	 * title.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		backgroundImageSrc = ois.readUTF();
		int s = ois.readInt();
		categoryContent = new ArrayList<CategoryContent>(s);
		for (int i = 0; i < s; i++) {
			categoryContent.add((CategoryContent)ois.readObject());
		}
		// Read with readObject to match the writeObject used for it, so a null title survives the
		// round trip.
		siteMapTitle = (String)ois.readObject();
	}

	private String siteMapTitle;

	public String getSiteMapTitle() {
		return siteMapTitle;
	}
}
