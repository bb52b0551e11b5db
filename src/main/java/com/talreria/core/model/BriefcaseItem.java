/*
 * Holds one briefcase entry's group, title and background image source, filled from a string-keyed
 * map under the keys Group, Title and BackgroundImageSrc. serialize and deserialize write and read
 * the three strings as UTF in that order. They are not Java's writeObject and readObject hooks, so
 * callers must invoke them explicitly and pair them in the same order.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class BriefcaseItem implements Serializable {

	public static final String	BRIEFCASE_GROUP_DOCUMENTS			= "Documents";
	public static final String	BRIEFCASE_GROUP_PASSKEYS			= "Passkeys";
	public static final String	BRIEFCASE_GROUP_BOOKMARKS			= "Bookmarks";
	public static final String	BRIEFCASE_GROUP_NOTES				= "Notes";
	public static final String	BRIEFCASE_GROUP_PHOTOSHARE			= "Photos";
	public static final String	BRIEFCASE_GROUP_NOTIFICATION		= "NotificationCenter";
	public static final String	BRIEFCASE_GROUP_APP_INFO			= "AppInfo";

	private static final long	serialVersionUID					= 5154771761278428396L;

	private static final String	GROUP								= "Group";
	private static final String	TITLE								= "Title";
	private static final String	BACKGROUND_IMAGE_SRC				= "BackgroundImageSrc";
	private String				group;
	private String				title;

	private String				backgroundImageSrc;

	public BriefcaseItem() {
	}

	/**
	 * Each value is cast to String, so a non-String entry throws ClassCastException, and is then
	 * passed through Utils.getDefault.
	 */
	public BriefcaseItem(Map<String, ?> data) {
		this.group = Utils.getDefault((String)data.get(GROUP));
		this.title = Utils.getDefault((String)data.get(TITLE));
		this.backgroundImageSrc = Utils.getDefault((String)data.get(BACKGROUND_IMAGE_SRC));
	}

	public String getGroup() {
		return group;
	}

	public String getTitle() {
		return title;
	}

	public String getBackgroundImageSrc() {
		return backgroundImageSrc;
	}

	/**
	 * All three fields must be non-null, since writeUTF throws on null. Each string's encoded form
	 * is limited to 65535 bytes.
	 */
	public void serialize(ObjectOutputStream oos) throws IOException {
		oos.writeUTF(group);
		oos.writeUTF(title);
		oos.writeUTF(backgroundImageSrc);
	}

	/**
	 * Reads back in the write order group, title, background image; reading in a different order
	 * would swap the fields.
	 */
	public static BriefcaseItem deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		BriefcaseItem res = new BriefcaseItem();
		res.group = ois.readUTF();
		res.title = ois.readUTF();
		res.backgroundImageSrc = ois.readUTF();
		return res;
	}
}
