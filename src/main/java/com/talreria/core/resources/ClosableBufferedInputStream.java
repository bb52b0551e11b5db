/*
 * Buffered stream that remembers it was closed, so another thread can poll isClosed.
 */
package com.talreria.core.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BufferedInputStream that records close(), so a loader thread can wait until the consumer is
 * done with a cached file before overwriting it.
 */
public class ClosableBufferedInputStream extends BufferedInputStream {

	/**
	 * Volatile so that a close on the consumer thread is seen by a polling thread without locking.
	 */
	private volatile boolean closed;

	public ClosableBufferedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public void close() throws IOException {
		// Set before super.close, so the flag is true even if closing the wrapped stream throws.
		closed = true;
		super.close();
	}

	public boolean isClosed() {
		return closed;
	}
}
