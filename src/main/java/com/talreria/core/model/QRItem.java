/*
 * Serializable record of one scan that holds a type name, the decoded text and the scan time, all
 * set through setters with no validation.
 */
package com.talreria.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A scanned QR code: its zxing ParsedResultType name, its text and when it was scanned.
 */
public class QRItem implements Serializable {

	/**
	 * A fixed serial version, so serialized instances stay readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String type;
	private String content;
	/**
	 * The getter and setter pass the same Date instance in and out without copying it.
	 */
	private Date created;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
