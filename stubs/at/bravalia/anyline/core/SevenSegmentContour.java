// Stand-in for the recognition core's seven-segment contour: not the real type. It holds only its bounding rect.
package at.bravalia.anyline.core;

import io.anyline.opencv.core.Rect;

public class SevenSegmentContour {

    private final Rect boundingRect;

    public SevenSegmentContour(Rect boundingRect) {
        this.boundingRect = boundingRect;
    }

    public Rect boundingRect() {
        return boundingRect;
    }
}
