/*
 * Holds per-category settings: a key, a type, a title, several display flags, two opacities and
 * notification settings. It is built from a string-keyed map, from a ContentHeader, or from a key
 * alone. It travels through Java serialization via private writeObject and readObject, which use
 * one fixed field order. Equality and hash code depend only on key, so two configurations with the
 * same key but different settings are interchangeable in sets and maps.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class CategoryConfiguration implements Serializable {

	private static final long		serialVersionUID		= 1131087586169082073L;
	public static final String		TYPE_GRID				= "ListGrid";
	public static final String		TYPE_GRID2				= "List:Grid";
	public static final String		TYPE_METRO_LIST			= "ListMetro";
	public static final String		TYPE_METRO_LIST2		= "List:Metro";
	public static final String		TYPE_LIST				= "List";
	public static final String		TYPE_HTML				= "Html";
	public static final String		TYPE_MULTI_VIEW			= "ListMultiView";
	public static final String		TYPE_MAP				= "Map";
	private static final String		KEY						= "Key";
	private static final String		TITLE					= "Title";
	private static final String		TYPE					= "Type";
	private static final String		DISPLAY_COLLAPSE		= "DisplayCollapse";
	private static final String		DISPLAY_CELL_COUNT		= "DisplayCellCount";
	private static final String		DISPLAY_GROUP_NAVIGATION= "DisplayGroupNav";
	private static final String		DISPLAY_HEADER_BAR		= "DisplayHeaderBar";
	private static final String		DISPLAY_SECTION_NAVIGATION= "DisplaySectionNav";
	private static final String		TABLE_CELL_OPACITY		= "TableCellOpacity";
	private static final String		TABLE_HEADER_OPACITY	= "TableHeaderOpacity";
	private static final String		NOTIFICATION_GROUP		= "NotificationGroup";
	private static final String		NOTIFICATION_CADENCE	= "NotificationCadence";

	private String					key;
	private String					type;
	private String					title;
	private boolean					displayCollapse;
	private boolean					displayCellCount;
	/**
	 * These flags are boxed so that null records that the map lacked the key. The getters pass
	 * null on to callers, and the stream keeps it via a presence flag.
	 */
	private Boolean					displayGroupNav;
	private Boolean					displayHeaderBar;
	private Boolean					displaySectionNav;
	/**
	 * Both opacities stay 0 when the map value is missing or empty.
	 */
	private double					tableCellOpacity = 0;
	private double					tableHeaderOpacity = 0;
	private boolean					notificationGroup = false;
	/**
	 * Stays 0 unless the map gives a non-empty numeric value.
	 */
	private int						notificationCadence = 0;

	public CategoryConfiguration() {
	}

	/**
	 * Copies cid, content data type and title from the header. Every flag, opacity and
	 * notification field keeps its default, and the three Boolean flags stay null.
	 */
	public CategoryConfiguration(ContentHeader ch) {
		this.key = ch.getCid();
		this.type = ch.getContentDataType();
		this.title = ch.getTitle();
	}

	/**
	 * The title stays null; after a serialization round trip, getTitle returns an empty string
	 * rather than null.
	 */
	public CategoryConfiguration(String key) {
		this.key = key;
		this.type = TYPE_LIST;
	}

	/**
	 * Every value is cast to String, so a non-String entry throws ClassCastException.
	 * Boolean.parseBoolean is case-insensitive and yields false for anything but "true"; for
	 * example, "Yes" gives false.
	 */
	public CategoryConfiguration(Map<String, ?> data) {
		this.title = Utils.getDefault((String)data.get(TITLE));
		this.key = Utils.getDefault((String)data.get(KEY));
		this.type = Utils.getDefault((String)data.get(TYPE));

		String dc = (String)data.get(DISPLAY_COLLAPSE);
		// A missing key gives false, the same result as an unparseable value.
		this.displayCollapse = (dc == null) ? Boolean.FALSE : Boolean.parseBoolean(dc);

		String dcc = (String)data.get(DISPLAY_CELL_COUNT);
		this.displayCellCount = (dcc == null) ? Boolean.FALSE : Boolean.parseBoolean(dcc);

		String dgn = (String)data.get(DISPLAY_GROUP_NAVIGATION);
		// Unlike the two flags above, a missing key here leaves the field null instead of false.
		if (dgn != null) {
			this.displayGroupNav = Boolean.parseBoolean(dgn);
		}
		String ddb = (String)data.get(DISPLAY_HEADER_BAR);
		if (ddb != null) {
			this.displayHeaderBar = Boolean.parseBoolean(ddb);
		}
		String dsn = (String)data.get(DISPLAY_SECTION_NAVIGATION);
		if (dsn != null) {
			this.displaySectionNav = Boolean.parseBoolean(dsn);
		}
		String tableCellOpacityString = (String)data.get(TABLE_CELL_OPACITY);
		// The length check skips an empty string, which Double.parseDouble would reject. A
		// non-numeric value such as "abc" still throws NumberFormatException; "0.5" gives 0.5.
		if (tableCellOpacityString != null && tableCellOpacityString.length() != 0) {
			tableCellOpacity = Double.parseDouble(tableCellOpacityString);
		}
		String tableHeaderOpacityString = (String)data.get(TABLE_HEADER_OPACITY);
		if (tableHeaderOpacityString != null && tableHeaderOpacityString.length() != 0) {
			tableHeaderOpacity = Double.parseDouble(tableHeaderOpacityString);
		}
		String nc = (String)data.get(NOTIFICATION_CADENCE);
		// A non-numeric cadence throws NumberFormatException and aborts construction.
		if(!Utils.isEmpty(nc))
			notificationCadence = Integer.parseInt(nc);

		String ng = (String)data.get(NOTIFICATION_GROUP);
		notificationGroup = (ng == null) ? Boolean.FALSE : Boolean.parseBoolean(ng);
		
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

	public boolean isDisplayCellCount() {
		return displayCellCount;
	}

	public boolean isDisplayCollapse() {
		return displayCollapse;
	}

	public Boolean getDisplayGroupNav() {
		return displayGroupNav;
	}

	public Boolean getDisplayHeaderBar() {
		return displayHeaderBar;
	}

	public Boolean getDisplaySectionNav() {
		return displaySectionNav;
	}

	public double getTableCellOpacity() {
		return tableCellOpacity;
	}

	public double getTableHeaderOpacity() {
		return tableHeaderOpacity;
	}

	public boolean isNotificationGroup() {
		return this.notificationGroup;
	}

	public int getNotificationCadence() {
		return this.notificationCadence;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// writeUTF throws on null, so key and type must be set; a null title, as left by the
		// String-key constructor, is written as an empty string.
		oos.writeUTF(title == null ? "" : title);
		oos.writeUTF(key);
		oos.writeUTF(type);
		oos.writeBoolean(displayCollapse);
		oos.writeBoolean(displayCellCount);

		// Each nullable flag is written as a presence boolean followed, only when present, by its
		// value. Null writes false; TRUE writes true then true; FALSE writes true then false.
		if (displayGroupNav == null) {
			oos.writeBoolean(false);
		} else {
			oos.writeBoolean(true);
			oos.writeBoolean(displayGroupNav);
		}
		if (displayHeaderBar == null) {
			oos.writeBoolean(false);
		} else {
			oos.writeBoolean(true);
			oos.writeBoolean(displayHeaderBar);
		}
		if (displaySectionNav == null) {
			oos.writeBoolean(false);
		} else {
			oos.writeBoolean(true);
			oos.writeBoolean(displaySectionNav);
		}

		oos.writeDouble(tableCellOpacity);
		oos.writeDouble(tableHeaderOpacity);
		oos.writeBoolean(notificationGroup);
		oos.writeInt(notificationCadence);

	}

	/**
	 * Must read exactly the sequence writeObject writes. Fields whose presence flag reads false
	 * stay null.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		title = ois.readUTF();
		key = ois.readUTF();
		type = ois.readUTF();
		displayCollapse = ois.readBoolean();
		displayCellCount = ois.readBoolean();

		if (ois.readBoolean()) {
			displayGroupNav = ois.readBoolean();
		}
		if (ois.readBoolean()) {
			displayHeaderBar = ois.readBoolean();
		}
		if (ois.readBoolean()) {
			displaySectionNav = ois.readBoolean();
		}

		tableCellOpacity = ois.readDouble();
		tableHeaderOpacity = ois.readDouble();
		notificationGroup = ois.readBoolean();
		notificationCadence = ois.readInt();

	}

	/**
	 * Hashes only key, matching equals; a null key gives 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		CategoryConfiguration other = (CategoryConfiguration)obj;
		if (key == null) {
			if (other.key != null) return false;
		} else if (!key.equals(other.key)) return false;
		return true;
	}

	
}
