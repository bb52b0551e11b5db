/*
 * Declares one generic callback, xmlResourceLoaded, which receives a value of type T.
 */
package com.talreria.core.resources;

public interface XmlResourceLoadedCallback<T> {
	public void xmlResourceLoaded(T retValue);
}
