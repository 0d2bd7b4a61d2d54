// Stand-in for the recognition core's contour list: not the real native vector.
package at.bravalia.anyline.core;

import java.util.ArrayList;
import java.util.List;

public class Vector_Contour {

    private final List<Contour> contours = new ArrayList<>();

    public void add(Contour contour) {
        contours.add(contour);
    }

    public long size() {
        return contours.size();
    }

    public Contour get(int index) {
        return contours.get(index);
    }
}
