package com.talvoria.cordova.invoicecamera;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/** Finds the outline of a document in a picture. */
public class RectFinder {
    private final double minAreaRatio;
    private final double maxAreaRatio;

    /** Outlines smaller than minAreaRatio or larger than maxAreaRatio of the picture's area are not taken. */
    public RectFinder(double minAreaRatio, double maxAreaRatio) {
        this.minAreaRatio = minAreaRatio;
        this.maxAreaRatio = maxAreaRatio;
    }

    /** The corners of the largest four-cornered outline within the area bounds, or null when there is none. */
    public MatOfPoint2f findRectangle(Mat src) {
        Mat gray = new Mat();
        // 4-channel input is read as RGBA, anything else as RGB.
        Imgproc.cvtColor(src, gray, src.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_RGB2GRAY);
        // Blurring first keeps fine texture from becoming edges. Dilating afterwards closes small
        // gaps so the border forms one contour.
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        Mat edges = new Mat();
        Imgproc.Canny(gray, edges, 50, 150);
        Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        // RETR_LIST returns every contour, inner ones too, so the border need not be the
        // outermost.
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        // The double is applied before multiplying, so large pictures do not overflow int.
        double pictureArea = src.rows() * (double) src.cols();
        MatOfPoint2f best = null;
        double bestArea = 0;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f outline = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f corners = new MatOfPoint2f();
            // The tolerance is 2% of the perimeter; e.g. a perimeter of 2000 px allows 40 px.
            Imgproc.approxPolyDP(outline, corners, 0.02 * Imgproc.arcLength(outline, true), true);
            if (corners.rows() != 4 || !Imgproc.isContourConvex(new MatOfPoint(corners.toArray()))) {
                continue;
            }
            double area = Math.abs(Imgproc.contourArea(corners));
            // Strictly larger replaces, so of equal areas the first one found is kept.
            if (area > bestArea && area >= minAreaRatio * pictureArea && area <= maxAreaRatio * pictureArea) {
                best = corners;
                bestArea = area;
            }
        }
        return best;
    }
}
