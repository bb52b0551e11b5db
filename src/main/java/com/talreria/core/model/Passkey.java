/*
 * Serializable holder for a passkey string and its hidden and swappable flags, both false until
 * set.
 */
package com.talreria.core.model;

import java.io.Serializable;

/**
 * A passkey that unlocks content; hidden keys are not listed, a swappable key replaces the
 * previous swappable one.
 */
public class Passkey implements Serializable {

	/**
	 * A fixed version id keeps stored passkeys readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private String key;
	private boolean hidden;
	private boolean swappable;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isSwappable() {
		return swappable;
	}

	public void setSwappable(boolean swappable) {
		this.swappable = swappable;
	}
}
