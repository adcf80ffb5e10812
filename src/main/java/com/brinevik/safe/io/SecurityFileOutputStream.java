/*
 * Writes a file by path through a native handle kept in filePeer; each write forwards the handle
 * with the caller's byte range, and close releases it once.
 */
package com.brinevik.safe.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class SecurityFileOutputStream extends OutputStream{

	static {
		System.loadLibrary("pnc-crypto");
	}

	private long filePeer = 0;
	private final Object closeLock = new Object();
	private volatile boolean closed = false;

	public SecurityFileOutputStream(String name) throws IOException {
		// Under the class lock, missing parent directories and an empty file are created before
		// the native open, so the path exists when the native code opens it.
		synchronized (SecurityFileOutputStream.class) {
			File file = new File(name);
			if (file.getParentFile() != null 
					&& !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists())
				file.createNewFile();
			filePeer = open(name);
		}
	}

	public void close() throws IOException {
		synchronized (closeLock) {
			// The closed flag, flipped only under closeLock, makes later calls return early, so
			// the native close runs at most once even when finalize() repeats it.
			if (closed) {
				return;
			}
			closed = true;
		}
		close(filePeer);
	}
	
	@Override
	public void write(int b) throws IOException {
		writeByte(filePeer,b);
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		writeBytes(filePeer,b,0,b.length);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		writeBytes(filePeer,b,off,len);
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

	private native void writeByte(long h,int b) throws IOException;
	private native void writeBytes(long h,byte[]b,int off,int len) throws IOException;

	private synchronized native void close(long h) throws IOException;

}
