/*
 * Exposes static entry points into the pnc-crypto native library, which is loaded when the class
 * initializes: init with an Android Context and an optional memory-check flag, plus native queries
 * for signatures, a device check, an APK MD5 string and a property by key.
 */
package com.brinevik.safe;

import android.content.Context;

public class YTSafe {
	
	static{
		System.loadLibrary("pnc-crypto");
	}
	
	public static void init(Context context){
		native_init(context);
	}
	
	public static void init(Context context,boolean checkMemory){
		native_init(context,checkMemory);
	}
	private static native void native_init(Context context);
	private static native void native_init(Context context,boolean checkMemory);
	
	public static native String[] getSignatures();
	
	public static native boolean checkDevice(Context context);
	
	public static native String getApkMd5(Context context);
	
	public static native String getProperty(String key);
	
}
