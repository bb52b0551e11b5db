/*
 * Plain holder for a bookmark's content id, title and summary, with getters and setters and no
 * checks.
 */
package com.talreria.core.model;

/**
 * A bookmarked content item: its content id, title and summary.
 */
public class Bookmark {

	private String id;
	private String title;
	private String summary;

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
}
