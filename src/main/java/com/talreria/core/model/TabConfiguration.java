/*
 * Configuration for one tab: title, key, icon and highlight icon, title colours, a group
 * navigation flag, the categories it controls and a default content key, all built from a map.
 * equals and hashCode use only key and categories. Custom writeObject and readObject write the
 * category count and each category, then the strings and the flag in a fixed order. Null colours
 * and a null default key are written as empty strings, so after a round trip they come back as ""
 * rather than null.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TabConfiguration implements Serializable{

	private static final long serialVersionUID = -437531482269042192L;
	
	private static final String TITLE = "Title";
	private static final String KEY = "Key";
	private static final String ICON = "Icon";
	private static final String CATEGORIES = "Categories";
	private static final String DISPLAY_GROUP_NAVIGATION = "DisplayGroupNav";
	private static final String ICON_HIGHLIGHT = "IconHighlight";
	private static final String TITLE_COLOR = "TitleColor";
	private static final String TITLE_HIGHLIGHT_COLOR = "TitleHighlightColor";
	private static final String DEFAULT_CONTENT_KEY = "DefaultContentKey";

	private String title;
	private String key;
	private String icon;
	private String iconHighlight;
	private String titleColor;
	private String titleHighlightColor;
	private boolean displayGroupNavigation;
	private ArrayList<CategoryConfiguration> categories;
	private String defaultContentKey;

	public TabConfiguration() {}
	
	public TabConfiguration(Map<String, ?> data) {
		title = Utils.getDefault((String) data.get(TITLE));
		key = Utils.getDefault((String) data.get(KEY));
		icon = Utils.getDefault((String) data.get(ICON));
		
		// The Categories entry is required. If it is absent, catData is null and size() throws
		// NullPointerException. Each element must be a map for one CategoryConfiguration.
		List<Map<String, ?>> catData = (List<Map<String, ?>>) data.get(CATEGORIES);
		this.categories = new ArrayList<CategoryConfiguration>(catData.size());
		
		for (Map<String, ?> configurationDataMap : catData) {
			categories.add(new CategoryConfiguration(configurationDataMap));
		}

		final String dgn = (String) data.get(DISPLAY_GROUP_NAVIGATION);
		// An absent value gives false. parseBoolean returns true only for "true" in any letter
		// case, so "yes" or "1" also give false.
		displayGroupNavigation = dgn == null ? Boolean.FALSE : Boolean.parseBoolean(dgn);

		iconHighlight = Utils.getDefault((String) data.get(ICON_HIGHLIGHT));
		// When the lookup yields null, the highlight icon falls back to the plain icon.
		if (iconHighlight == null) {
			iconHighlight = icon;
		}
		
		titleColor = Utils.getDefault((String) data.get(TITLE_COLOR));
		titleHighlightColor = Utils.getDefault((String) data.get(TITLE_HIGHLIGHT_COLOR));
		
		// Read raw, without Utils.getDefault, so it stays null when the key is absent.
		defaultContentKey = (String)data.get(DEFAULT_CONTENT_KEY);
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return key;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * Whether group navigation should be displayed.
	 */
	public boolean isDisplayGroupNavigation() {
		return displayGroupNavigation;
	}

	/**
	 * Collection of category configurations controlled by this tab
	 */
	public ArrayList<CategoryConfiguration> getCategories() {
		return categories;
	}

	public String getIconHighlight() {
		return iconHighlight;
	}

	public String getTitleColor() {
		// Returns white, "#ffffff", whenever Utils.isEmpty reports the stored colour empty, for
		// example after clearSpecificStyles or a round trip that stored "".
		return Utils.isEmpty(titleColor) ? "#ffffff" : titleColor;
	}

	public String getTitleHighlightColor() {
		return Utils.isEmpty(titleHighlightColor) ? "#ffffff" : titleHighlightColor;
	}
	
	public String getDefaultContentKey() {
		return defaultContentKey;
	}

	/**
	 * Clears only the two colour overrides. Title, icons, key and categories are left as they are.
	 */
	public void clearSpecificStyles() {
		titleColor = null;
		titleHighlightColor = null;
		
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((categories == null) ? 0 : categories.hashCode());
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TabConfiguration other = (TabConfiguration) obj;
		if (categories == null) {
			if (other.categories != null)
				return false;
		} else if (!categories.equals(other.categories))
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}
	

	/**
	 * title, key, icon and iconHighlight are written without a null guard, so each must be
	 * non-null. The three nullable fields are written as "" when null.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException{
		oos.writeInt(categories.size());
		for(CategoryConfiguration cc:categories){
			oos.writeObject(cc);
		}
		oos.writeUTF(title);
		oos.writeUTF(key);
		oos.writeUTF(icon);
		oos.writeUTF(iconHighlight);
		oos.writeUTF(titleColor==null?"":titleColor);
		oos.writeUTF(titleHighlightColor==null?"":titleHighlightColor);
		oos.writeBoolean(displayGroupNavigation);
		oos.writeUTF(defaultContentKey==null?"":defaultContentKey);
	}

	/**
	 * Mirrors writeObject step by step: the count, then that many categories, then the strings in
	 * the same order. Any change to either method must be made to both.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException{
		int l = ois.readInt();
		categories = new ArrayList<CategoryConfiguration>(l);
		for(int i=0;i<l;i++){
			categories.add((CategoryConfiguration)ois.readObject());
		}
		title = ois.readUTF();
		key = ois.readUTF();
		icon = ois.readUTF();
		iconHighlight = ois.readUTF();
		// These come back as "" where the original held null.
		titleColor = ois.readUTF();
		titleHighlightColor = ois.readUTF();
		displayGroupNavigation = ois.readBoolean();
		defaultContentKey = ois.readUTF();
	}
}
