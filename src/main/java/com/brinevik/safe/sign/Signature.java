/*
 * Declares native methods returning signing digests as strings, or a boolean check; the pnc-crypto
 * library supplies their bodies.
 */
package com.brinevik.safe.sign;

import android.content.Context;

public class Signature {
    public native String getSignMd5(Context context);
    public native String getSignMd5(Context context,String hashValue);
    public native String getSignSha1(Context context);
    public native String getSignSha1(Context context,String hashValue);
    public native boolean checkApp(Context context);

    static {
        // Runs once at class initialization, so the library is loaded before any native method
        // here is called.
        System.loadLibrary("pnc-crypto");
    }
}
