/*
 * Shows or hides a progress dialog in response to messages. A message whose obj has the string
 * form "show" shows it; any other non-null obj dismisses it if it is showing.
 */
package com.talreria.core;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

class ProgressMessageHandler extends Handler {
    final LoaderCursorSupport.CursorLoaderListFragment fragment;

    private final ProgressDialog progressDialog;

    ProgressMessageHandler(
            final LoaderCursorSupport.CursorLoaderListFragment fragment,
            final ProgressDialog progressDialog) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
    }

    @Override
    public void handleMessage(final Message msg) {
        // msg.obj must not be null, since toString is called on it.
        if (msg.obj.toString().equals("show")) {
            progressDialog.show();
        } else {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }
}
