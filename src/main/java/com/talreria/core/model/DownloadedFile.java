/*
 * Describes a stored download and derives its file name and MIME type from the URL path.
 */
package com.talreria.core.model;

import android.webkit.MimeTypeMap;

/**
 * A downloaded document: its URL (path), where it is stored (localPath), the content type given
 * at download (null, audio or video) and the server's eTag.
 */
public class DownloadedFile {

	private String path;
	private String localPath;
	private String contentType;
	private String eTag;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

	/**
	 * The last segment of the path, e.g. "guide.pdf" for "http://host/docs/guide.pdf".
	 */
	public String getFileName() {
		// path must be set; a path without a slash is returned whole.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The MIME type for the file name's extension, null when the extension is unknown.
	 */
	public String getMimeType() {
		String name = getFileName();
		// Takes the text after the last dot, lowercased, so GUIDE.PDF gives pdf; a name without a
		// dot passes the whole name as the extension.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase());
	}
}
