package com.zalrebex.wispapp.util;

import com.zalrebex.wispapp.screens.phone.PlanePoint;

/**
 * Plane geometry helpers.
 */
public class GeometryUtils {

    // Value at x = height of the line through the points (b, a) and (c, c)
    public static float solveIntersectionX(float a, float b, float c, float height) {
        // Requires b != c. For example, a=0, b=0, c=2, height=1 gives (0 - 0 + 2 - 0) / 2 = 1.
        return (a * c - a * height + c * height - c * b) / (c - b);
    }

    /**
     * Keeps the span from pos to pos + rectSize within 0..containerSize, and touching the far edge
     * also snaps. For example, pos 90, size 20, container 100 gives 80. A rect larger than the
     * container gives a negative result.
     */
    public static float clampPosition(float pos, int rectSize, int containerSize) {

        if (pos < 0) {
            pos = 0;
        } else if (pos + rectSize >= containerSize) {
            pos = containerSize - rectSize;
        }

        return pos;
    }

    public static double distance(PlanePoint p1, PlanePoint p2) {
        double x = p1.x - p2.x;
        double y = p1.y - p2.y;

        return Math.sqrt(x*x + y*y);
    }

    // Returns the half chord cut on a circle of radius circleRadius centred at externalPoint
    // by the line through position1 and position2, and the distance between position1 and position2
    public static Double[] computeTangent(PlanePoint externalPoint, PlanePoint position1, PlanePoint position2, double circleRadius) {
        double lineLength = distance(position1, position2);
        // This is the numerator of the point-to-line distance |(y1-y2)x0 + (x2-x1)y0 + (x1y2 -
        // x2y1)|; dividing it by the length of the direction vector gives the distance.
        double lineDistance = (position1.y.doubleValue() - position2.y.doubleValue()) * externalPoint.x.doubleValue() + (position2.x.doubleValue() - position1.x.doubleValue()) * externalPoint.y + (position1.x.doubleValue() * position2.y - position2.x.doubleValue() * position1.y);
        lineDistance = Math.abs(lineDistance);
        lineDistance = lineDistance / Math.sqrt(Math.pow(position1.y - position2.y, 2) + Math.pow(position2.x - position1.x, 2));
        // Half chord by Pythagoras. For example, r=5 and distance 3 give 4. The result is NaN when
        // the line lies farther than the radius.
        double halfChord = Math.sqrt((Math.pow(circleRadius, 2) - Math.pow(lineDistance, 2)));
        return new Double[]{halfChord, lineLength};
    }
}
