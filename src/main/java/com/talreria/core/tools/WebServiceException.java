/*
 * Exception whose message joins the map's ErrorCode and Description values with a colon; a missing
 * key prints as null.
 */
package com.talreria.core.tools;

import java.util.HashMap;

public class WebServiceException extends Exception {

	private static final long serialVersionUID = -2916765585734794016L;

	public WebServiceException(HashMap<String, ?> table) {
		super(table.get("ErrorCode") + ":" + table.get("Description")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
}
