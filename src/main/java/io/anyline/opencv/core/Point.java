/*
 * A plain pair of double coordinates in public, mutable fields.
 */
package io.anyline.opencv.core;

public class Point {

    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
