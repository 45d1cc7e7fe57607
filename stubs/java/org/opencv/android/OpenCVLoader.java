// Stand-in for OpenCV Manager's loader (not served for the OpenCV that Debian ships): only the members the project calls.
package org.opencv.android;

public class OpenCVLoader {
    /** Loads the OpenCV library that ships with the app; false when it cannot be found. */
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java3");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
