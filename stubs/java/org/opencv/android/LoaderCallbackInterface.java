// Stand-in for OpenCV Manager's loader (not served for the OpenCV that Debian ships): only the members the project calls.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
