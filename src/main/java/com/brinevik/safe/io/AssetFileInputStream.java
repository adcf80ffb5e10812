/*
 * Reads a named asset through a native handle opened with an Android Context. The handle stored in
 * filePeer is passed to every native read and to the native close. closeLock and the closed flag
 * let that close run only once, whether it is reached from close() or from finalize().
 */
package com.brinevik.safe.io;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AssetFileInputStream extends InputStream{
	
	static {
		System.loadLibrary("pnc-crypto");
	}
	
	private long filePeer = 0;
    private final Object closeLock = new Object();
    private volatile boolean closed = false;
	
	public AssetFileInputStream(Context context,String name) throws IOException{
		// Holding the class lock serializes native opens across all instances.
		synchronized(AssetFileInputStream.class){
			filePeer = open(context,name);
		}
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
	public int read(byte[] buffer, int off, int length) throws IOException {
        return readBytes(filePeer,buffer,off,length);
	}
	
    public void close() throws IOException {
        synchronized (closeLock) {
            if (closed) {
                return;
            }
            closed = true;
        }
        close(filePeer);
    }
	
    /**
     * As a fallback for streams never closed, finalization closes the handle, then runs the
     * superclass finalizer, rethrowing any Throwable from it as an AssertionError.
     */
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
	
	
	private synchronized native long open(Context context,String name) throws FileNotFoundException;
	private native int readByte(long h) throws IOException;
	private native int readBytes(long h,byte[] data,int start,int len) throws IOException;
	private synchronized native void close(long h) throws IOException;
}
