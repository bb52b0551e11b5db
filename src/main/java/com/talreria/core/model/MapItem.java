/*
 * Pairs a ContentHeader with a ContentLocation. Both are built from a nested map whose two entries
 * are maps themselves. FACTORY lets generic code build a MapItem from such data. The custom
 * writeObject and readObject replace default field serialization and hand each part to its own
 * serialize and deserialize, header first.
 */
package com.talreria.core.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MapItem implements Serializable  {

	private static final long serialVersionUID = -4579824062374209880L;
	
	private ContentHeader header;
	private ContentLocation contentLocation;
	
	private static final String CONTENT_HEADER = "ContentHeader";
	private static final String CONTENT_LOCATION = "ContentLocation";
	
	public static final TransferrableObjectFactory<MapItem> FACTORY = new TransferrableObjectFactory<MapItem>() {
		
		@Override
		public MapItem createObject(HashMap<String, ?> data) {
			return new MapItem(data);
		}
	};

	public MapItem(Map<String, ?> data) {
		// Raw casts. If CONTENT_LOCATION is absent, ContentLocation receives a null map and throws
		// NullPointerException on its first lookup.
		header = new ContentHeader((Map)data.get(CONTENT_HEADER));
		contentLocation = new ContentLocation((Map)data.get(CONTENT_LOCATION));
	}
	

	public ContentHeader getContentHeader() {
		return header;
	}

	public ContentLocation getContentLocation() {
		return contentLocation;
	}
	
	/**
	 * No defaultWriteObject call, so the stream holds only what the two parts write. readObject
	 * must read them back in this same order.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException{
		header.serialize(oos);
		contentLocation.serialize(oos);
	}
	
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException{
		header = ContentHeader.deserialize(ois);
		contentLocation = ContentLocation.deserialize(ois);
	}
}
