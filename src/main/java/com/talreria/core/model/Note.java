/*
 * Serializable note text with its modification time; the title is derived from the text.
 */
package com.talreria.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A user note; lastModified is null until the note is saved.
 */
public class Note implements Serializable {

	/**
	 * A fixed version id keeps stored notes readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private String note;
	private Date lastModified;

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * The first line of the note text, "" for a note without text.
	 */
	public String getTitle() {
		if (note == null) {
			return "";
		}
		// Trimming first skips leading blank lines: a blank line, then Shopping, then milk gives
		// the title Shopping.
		String text = note.trim();
		int end = text.indexOf('\n');
		return end < 0 ? text : text.substring(0, end).trim();
	}
}
