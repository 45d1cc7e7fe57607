// Stand-in for OpenCV Manager's loader (not served for the OpenCV that Debian ships): only the members the project calls.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

/** Receives whether OpenCV could be loaded; anything but SUCCESS is logged. */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    public BaseLoaderCallback(Context context) {
    }

    @Override
    public void onManagerConnected(int status) {
        // Unlike OpenCV's, this only logs; no dialog.
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV could not be loaded: status " + status);
        }
    }
}
