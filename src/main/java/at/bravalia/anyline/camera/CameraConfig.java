/*
 * Plain settings holder that the camera controller reads at fixed points. Lens facings and preview
 * size are read when a camera is opened, the picture size when the preview starts, and zoom ratio
 * and focal length each time settings are applied. The setters only assign fields, so a change
 * takes effect from the next of those points.
 */
package at.bravalia.anyline.camera;

import android.hardware.camera2.CameraCharacteristics;

import java.util.ArrayList;
import java.util.List;

/**
 * What a camera view asks of the camera it opens. A zoom ratio or focal length of 0 leaves the
 * camera's own.
 */
public class CameraConfig {

    /**
     * A wish, not a guarantee: the controller uses the device preview size nearest to it, counting
     * the width and height differences together.
     */
    private CameraSize previewSize = new CameraSize(1280, 720);
    /**
     * Matched the same way against the camera's JPEG sizes.
     */
    private CameraSize highResolutionPictureSize = new CameraSize(1920, 1080);
    private boolean zoomGestureEnabled;
    private float zoomRatio;
    private float maxZoomRatio;
    private float focalLength;
    private float maxFocalLength;
    /**
     * Searched first; the first camera id with this facing is taken.
     */
    private int lensFacing = CameraCharacteristics.LENS_FACING_BACK;
    private List<Integer> fallbackLensFacings = new ArrayList<>();

    public CameraSize getPreviewSize() {
        return previewSize;
    }

    public void setPreviewSize(CameraSize previewSize) {
        this.previewSize = previewSize;
    }

    public CameraSize getHighResolutionPictureSize() {
        return highResolutionPictureSize;
    }

    public void setHighResolutionPictureSize(CameraSize highResolutionPictureSize) {
        this.highResolutionPictureSize = highResolutionPictureSize;
    }

    public boolean isZoomGestureEnabled() {
        return zoomGestureEnabled;
    }

    public void setZoomGestureEnabled(boolean zoomGestureEnabled) {
        this.zoomGestureEnabled = zoomGestureEnabled;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    /**
     * Sent only when above 0 and only on Build.VERSION_CODES.R or later.
     */
    public void setZoomRatio(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public float getMaxZoomRatio() {
        return maxZoomRatio;
    }

    public void setMaxZoomRatio(float maxZoomRatio) {
        this.maxZoomRatio = maxZoomRatio;
    }

    public float getFocalLength() {
        return focalLength;
    }

    public void setFocalLength(float focalLength) {
        this.focalLength = focalLength;
    }

    public float getMaxFocalLength() {
        return maxFocalLength;
    }

    public void setMaxFocalLength(float maxFocalLength) {
        this.maxFocalLength = maxFocalLength;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    public void setLensFacing(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    /**
     * Tried in order when no camera has the preferred lens facing.
     */
    public List<Integer> getFallbackLensFacings() {
        return fallbackLensFacings;
    }

    /**
     * Must not be null, because the controller appends all of its entries after the preferred
     * facing.
     */
    public void setFallbackLensFacings(List<Integer> fallbackLensFacings) {
        this.fallbackLensFacings = fallbackLensFacings;
    }
}
