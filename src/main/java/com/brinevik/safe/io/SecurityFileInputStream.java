/*
 * Reads a file by path through a native handle kept in filePeer; reads forward that handle with
 * the caller's buffer range, and read(byte[]) covers the whole buffer.
 */
package com.brinevik.safe.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SecurityFileInputStream extends InputStream {

	static {
		System.loadLibrary("pnc-crypto");
	}

	private long filePeer = 0;
	private final Object closeLock = new Object();
	private volatile boolean closed = false;

	public SecurityFileInputStream(String fileName) throws IOException {
		// The class lock serializes native opens across instances.
		synchronized (SecurityFileInputStream.class) {
			filePeer = open(fileName);
		}
	}

	public void close() throws IOException {
		// Only the first caller flips closed under closeLock, so the native close runs once even
		// if close() and finalize() both reach it; the lock is released before that native call.
		synchronized (closeLock) {
			if (closed) {
				return;
			}
			closed = true;
		}
		close(filePeer);
	}

	@Override
	public int read() throws IOException {
		return readByte(filePeer);
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return readBytes(filePeer, buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return readBytes(filePeer, buffer, offset, length);
	}

	protected void finalize() throws IOException {
		try {
			close();
		} finally {
			try {
				super.finalize();
			} catch (Throwable t) {
				throw new AssertionError(t);
			}
		}
	}

	private synchronized native long open(String name)
			throws FileNotFoundException;

	private native int readByte(long h) throws IOException;

	private native int readBytes(long h, byte[] data, int start, int len)
			throws IOException;

	private synchronized native void close(long h) throws IOException;
}
