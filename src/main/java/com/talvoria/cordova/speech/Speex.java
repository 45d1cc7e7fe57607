/*
 * Java binding to a native Speex codec. The library is loaded once when the class loads, init
 * opens the codec at compression 8, and the other methods call straight into native code.
 */
package com.talvoria.cordova.speech;

import android.util.Log;

public class Speex {
    private static String TAG;

    static {
        try {
            // A load failure is only logged, so the class still loads, and the native methods then
            // throw UnsatisfiedLinkError when they are called.
            System.loadLibrary("speex");
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private static final int DEFAULT_COMPRESSION = 8;

    // call Open function
    public void init() {
        open(DEFAULT_COMPRESSION);
    }

    /**
     * Open a Speex band encoding/decoding
     */
    public native int open(int compression);

    /**
     * get frame size
     */
    public native int getFrameSize();

    /**
     * Speex Encode
     */
    public native int encode(short lin[], int offset, byte encoded[], int size);

    /**
     * Speex Decode
     */
    public native int decode(byte encoded[], short lin[], int size);

    /**
     * Close
     */
    public native void close();
}
