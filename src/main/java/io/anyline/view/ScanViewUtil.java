/*
 * Turns OpenCV geometry into forms Android graphics code can use: objectToOutline gives the corner
 * points of a detected rect or square, and openCvPointListToPointFList converts such points to
 * PointF.
 */
package io.anyline.view;

import android.graphics.PointF;

import at.bravalia.anyline.core.Square;

import io.anyline.opencv.core.Point;
import io.anyline.opencv.core.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ScanViewUtil {

    private ScanViewUtil() {
    }

    /**
     * Keeps the input order and narrows each double coordinate to float.
     */
    public static List<PointF> openCvPointListToPointFList(List<Point> points) {
        List<PointF> pointFs = new ArrayList<>(points.size());
        for (Point point : points) {
            pointFs.add(new PointF((float) point.x, (float) point.y));
        }
        return pointFs;
    }

    /**
     * The four corners of a rect or square, clockwise from the top left; any other object gives
     * an empty list.
     */
    public static List<Point> objectToOutline(Object object) {
        if (object instanceof Rect) {
            Rect rect = (Rect) object;
            // For x 10, y 20, width 30, height 40 the corners are (10,20), (40,20), (40,60),
            // (10,60); Arrays.asList gives a fixed-size list.
            return Arrays.asList(new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y),
                    new Point(rect.x + rect.width, rect.y + rect.height), new Point(rect.x, rect.y + rect.height));
        }
        if (object instanceof Square) {
            Square square = (Square) object;
            return Arrays.asList(square.getUpLeft(), square.getUpRight(), square.getDownRight(), square.getDownLeft());
        }
        return new ArrayList<>();
    }
}
