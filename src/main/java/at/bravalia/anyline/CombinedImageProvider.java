package at.bravalia.anyline;

/**
 * An image provider that can also take a single high-resolution picture.
 */
public interface CombinedImageProvider extends ImageProvider {

    void takeHighResolutionImage();

    /**
     * Takes a picture cropped to the given rect, in pixels of a view of the given size.
     */
    void takeHighResolutionImage(int top, int left, int right, int bottom, int viewWidth, int viewHeight);
}
