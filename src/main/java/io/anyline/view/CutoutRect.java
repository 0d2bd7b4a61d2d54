package io.anyline.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The cutout of one plugin, laid out from its CutoutConfig once the camera frame size is known.
 */
public class CutoutRect {

    private final CutoutConfig cutoutConfig;
    private final float density;
    /**
     * The cutout in view pixels.
     */
    public Rect rectOnVisibleView;
    /**
     * The cutout relative to the preview surface, which the camera view centres on the view, or
     * aligns to its top or bottom for TOP and BOTTOM cutouts.
     */
    public RectF rectOnSurface;
    private int cutoutCropOffsetOnViewX;
    private int cutoutCropOffsetOnViewY;

    public CutoutRect(Context context, CutoutConfig cutoutConfig) {
        this.cutoutConfig = cutoutConfig;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Takes the camera frame size first and the view size second, as ScanView passes them.
     * imageScale is the camera-frame-to-view scale of the preview.
     */
    public void calcCutOutAndImageCropBounds(int previewWidth, int previewHeight, int viewWidth, int viewHeight, float imageScale) {
        int width = (int) Math.round(viewWidth * cutoutConfig.getMaxWidthPercent() / 100);
        int height = (int) Math.round(width / cutoutConfig.getRatio());
        if (height > viewHeight) {
            height = viewHeight;
            width = (int) Math.round(height * cutoutConfig.getRatio());
        }
        int left = (viewWidth - width) / 2 + Math.round(cutoutConfig.getOffsetXInDp() * density);
        int top;
        switch (cutoutConfig.getAlignment()) {
            case TOP:
                top = 0;
                break;
            case TOP_HALF:
                top = Math.max(0, (viewHeight / 2 - height) / 2);
                break;
            case BOTTOM_HALF:
                top = Math.min(viewHeight - height, viewHeight / 2 + (viewHeight / 2 - height) / 2);
                break;
            case BOTTOM:
                top = viewHeight - height;
                break;
            default:
                top = (viewHeight - height) / 2;
                break;
        }
        top += Math.round(cutoutConfig.getOffsetYInDp() * density);
        rectOnVisibleView = new Rect(left, top, left + width, top + height);

        float surfaceWidth = previewWidth * imageScale;
        float surfaceHeight = previewHeight * imageScale;
        float surfaceLeft = (viewWidth - surfaceWidth) / 2;
        float surfaceTop;
        switch (cutoutConfig.getAlignment()) {
            case TOP:
                surfaceTop = 0;
                break;
            case BOTTOM:
                surfaceTop = viewHeight - surfaceHeight;
                break;
            default:
                surfaceTop = (viewHeight - surfaceHeight) / 2;
                break;
        }
        rectOnSurface = new RectF(left - surfaceLeft, top - surfaceTop, left + width - surfaceLeft, top + height - surfaceTop);

        // The patch cut from the camera frame has whole frame pixels, so it can start slightly
        // beside the visible cutout.
        int cropLeft = (int) Math.floor(rectOnSurface.left / imageScale);
        int cropTop = (int) Math.floor(rectOnSurface.top / imageScale);
        cutoutCropOffsetOnViewX = Math.round(cropLeft * imageScale + surfaceLeft) - left;
        cutoutCropOffsetOnViewY = Math.round(cropTop * imageScale + surfaceTop) - top;
    }

    public CutoutConfig getCutoutConfig() {
        return cutoutConfig;
    }

    public int getCutoutCropOffsetOnViewX() {
        return cutoutCropOffsetOnViewX;
    }

    public int getCutoutCropOffsetOnViewY() {
        return cutoutCropOffsetOnViewY;
    }
}
