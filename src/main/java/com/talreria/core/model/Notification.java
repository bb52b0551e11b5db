/*
 * Plain holder for one notification center entry and its read state.
 */
package com.talreria.core.model;

/**
 * An entry of the notification center; id is the content id (or category key when contentList
 * is set) that the entry opens.
 */
public class Notification {

	private String id;
	private String title;
	private String summary;
	/**
	 * The timestamp is kept as text and never parsed here.
	 */
	private String timestamp;
	/**
	 * Both flags start false until set.
	 */
	private boolean read;
	private boolean contentList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isContentList() {
		return contentList;
	}

	public void setContentList(boolean contentList) {
		this.contentList = contentList;
	}
}
