/*
 * Given four corner points in any order, sorts them, builds an output rectangle sized by the
 * longer of each pair of opposite edges, and warps the picture so the corners land on that
 * rectangle's corners.
 */
package com.talvoria.cordova.invoicecamera;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/** Cuts the quadrilateral inside four corners out of a picture and straightens it to an upright rectangle. */
public class PerspectiveTransformation {

    public Mat transform(Mat src, MatOfPoint2f corners) {
        Point[] sorted = order(corners.toArray());
        // Takes the longer of the top and bottom edges as the width and the longer of the left and
        // right edges as the height, so no side is shrunk.
        double width = Math.max(distance(sorted[0], sorted[1]), distance(sorted[3], sorted[2]));
        double height = Math.max(distance(sorted[0], sorted[3]), distance(sorted[1], sorted[2]));
        MatOfPoint2f target = new MatOfPoint2f(new Point(0, 0), new Point(width - 1, 0),
                new Point(width - 1, height - 1), new Point(0, height - 1));
        Mat transform = Imgproc.getPerspectiveTransform(new MatOfPoint2f(sorted), target);
        Mat dst = new Mat();
        Imgproc.warpPerspective(src, dst, transform, new Size(width, height));
        return dst;
    }

    /** Top-left, top-right, bottom-right, bottom-left. */
    private static Point[] order(Point[] points) {
        Point[] sorted = new Point[4];
        for (Point p : points) {
            // Top-left has the smallest x+y, bottom-right the largest x+y, top-right the largest
            // x−y and bottom-left the largest y−x. For example, (10,10),(110,20),(100,220),(0,200)
            // sort to TL (10,10), TR (110,20), BR (100,220), BL (0,200).
            if (sorted[0] == null || p.x + p.y < sorted[0].x + sorted[0].y) sorted[0] = p;
            if (sorted[2] == null || p.x + p.y > sorted[2].x + sorted[2].y) sorted[2] = p;
            if (sorted[1] == null || p.x - p.y > sorted[1].x - sorted[1].y) sorted[1] = p;
            if (sorted[3] == null || p.y - p.x > sorted[3].y - sorted[3].x) sorted[3] = p;
        }
        return sorted;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
