/*
 * Callback type: onLoad gets a stream, local file, date and two flags and may throw; inaccessible
 * and finish take nothing.
 */
package com.talreria.core.resources;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

public interface DataLoadCallback {
    public void onLoad(InputStream is, File localFile, Date lastModified, boolean isOfflineData, boolean expectedFile) throws Exception;
    public void inaccessible();
    public void finish();
}
