// Stand-in for the recognition core's contour: not the real type. It holds only its bounding rect.
package at.bravalia.anyline.core;

import io.anyline.opencv.core.Rect;

public class Contour {

    private final Rect boundingRect;

    public Contour(Rect boundingRect) {
        this.boundingRect = boundingRect;
    }

    public Rect boundingRect() {
        return boundingRect;
    }
}
