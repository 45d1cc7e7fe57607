/*
 * Copies pixels between Android's packed ARGB ints and OpenCV byte matrices in RGBA channel order.
 */
package com.talvoria.cordova.invoicecamera;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/** Converts between Android bitmaps and OpenCV RGBA matrices. */
public class ImageUtils {

    public static Mat bitmapToMat(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            // Unpacks each ARGB int into R, G, B, A bytes; the byte cast keeps the low 8 bits of
            // each shift. For example, 0x80FF4020 becomes R=0xFF, G=0x40, B=0x20, A=0x80.
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        // Rows are the height and columns the width, matching the row-major order of the pixel
        // array.
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
        return mat;
    }

    /** A Mat of 1, 3 (RGB) or 4 (RGBA) channels as an ARGB bitmap. */
    public static Bitmap matToBitmap(Mat mat) {
        // A 4-channel Mat is used as it is; 1- and 3-channel ones are converted to RGBA first.
        Mat rgba = mat;
        if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        }
        int width = rgba.cols();
        int height = rgba.rows();
        byte[] bytes = new byte[width * height * 4];
        rgba.get(0, 0, bytes);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Masking with 0xFF stops a byte of 0x80 or more from sign-extending over the higher
            // channels.
            pixels[i] = (bytes[i * 4 + 3] & 0xFF) << 24 | (bytes[i * 4] & 0xFF) << 16
                    | (bytes[i * 4 + 1] & 0xFF) << 8 | (bytes[i * 4 + 2] & 0xFF);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
