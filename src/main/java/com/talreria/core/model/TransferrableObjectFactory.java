package com.talreria.core.model;

import java.util.HashMap;

/**
 * Interface for creation of an appropriate object.
 */
public interface TransferrableObjectFactory<T> {
	
	/**
	 * Create an object using the given data.
	 * @param data HashMap from input json data
	 */
	public T createObject(HashMap<String, ?> data);
}
