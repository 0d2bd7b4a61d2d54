// Stand-in for the recognition core's seven-segment contour list: not the real native vector.
package at.bravalia.anyline.core;

import java.util.ArrayList;
import java.util.List;

public class Vector_SevenSegmentContour {

    private final List<SevenSegmentContour> contours = new ArrayList<>();

    public void add(SevenSegmentContour contour) {
        contours.add(contour);
    }

    public long size() {
        return contours.size();
    }

    public SevenSegmentContour get(int index) {
        return contours.get(index);
    }
}
