/*
 * Pairs a detail string with a ContentHeader, built either from a nested map (directly or through
 * FACTORY) or by Java serialization. writeObject stores the detail as a count followed by writeUTF
 * chunks, then appends the header in its own fixed layout. readObject reads the count and chunks
 * back, joins them and hands the rest of the stream to ContentHeader.deserialize.
 */
package com.talreria.core.model;

import android.util.Log;

import com.talreria.core.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class ContentItem implements Serializable {

	/**
	 * DataOutput.writeUTF rejects strings whose encoded form exceeds 65535 bytes and encodes each
	 * character in at most 3 bytes, so long details are written in chunks of at most 21845
	 * characters.
	 */
	static final int BLOCK_SIZE = 65535 / 3;
	public static final TransferrableObjectFactory<ContentItem> FACTORY = new TransferrableObjectFactory<ContentItem>() {

		@Override
		public ContentItem createObject(HashMap<String, ?> data) {
			return new ContentItem(data);
		}
	};

	private static final String DETAIL = "Detail";
	private static final String CONTENT_DETAIL = "ContentDetail";
	private static final String CONTENT_HEADER = "ContentHeader";
	private static final long serialVersionUID = 269481976454190154L;
	private String contentItemDetails;
	private ContentHeader contentHeader;

	public ContentItem() {
	}

	@SuppressWarnings("unchecked")
	public ContentItem(Map<String, ?> data) {
		// Both ContentDetail and ContentHeader must be present as maps; a missing ContentDetail
		// throws NullPointerException before Detail is read.
		contentItemDetails = Utils.getDefault((String) ((Map<String, ?>) data.get(CONTENT_DETAIL)).get(DETAIL));

		Log.i("TAG", "contentItemDetails = " + contentItemDetails);
		contentHeader = new ContentHeader((Map<String, ?>) data.get(CONTENT_HEADER));
	}

	public String getContentDetail() {
		return contentItemDetails;
	}

	public ContentHeader getContentHeader() {
		return contentHeader;
	}

	private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		// The DataInputStream reads through ois, so the header read below continues where the last
		// chunk ended.
		contentItemDetails = readString(new DataInputStream(ois));
		try {
			contentHeader = ContentHeader.deserialize(ois);
		} catch (Exception e) {
			throw new IOException("Failed to read content header", e);
		}
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		// contentItemDetails must not be null here, or length() throws NullPointerException.
		int len = contentItemDetails.length();
		// Rounds up to whole blocks. For example, 50000 characters gives 3 parts of 21845, 21845
		// and 6310; an empty string gives 0 parts.
		int number = len / BLOCK_SIZE;
		if (len % (BLOCK_SIZE) > 0) {
			number++;
		}
		String[] parts = new String[number];
		for (int i = 0; i < number; i++) {
			int beginIndex = i*BLOCK_SIZE;
			int lastInd = beginIndex + BLOCK_SIZE;
			if( lastInd > len) {
				parts[i] = contentItemDetails.substring(beginIndex, len);
			} else {
				parts[i] = contentItemDetails.substring(beginIndex, lastInd);
			}
		}
		stream.writeInt(number);
		for (int i = 0; i < number; i++) {
			stream.writeUTF(parts[i]);
		}
		contentHeader.serialize(stream);
	}

	private String readString(DataInputStream stream) throws IOException {
		int len = stream.readInt();
		// Capacity is sized for full chunks, so a count of 3 reserves 65535 characters; a count of
		// 0 yields an empty string.
		StringBuilder sb = new StringBuilder(BLOCK_SIZE * len);
		for (int i = 0; i < len; i++) {
			sb.append(stream.readUTF());
		}
		return sb.toString();
	}
}
