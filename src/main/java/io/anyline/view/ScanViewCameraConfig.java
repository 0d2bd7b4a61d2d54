/*
 * Reads the camera section of a scan view config once, in the constructor, into fields that start
 * at their defaults, and the getters only hand those values back. Each optional key overrides its
 * own field, so a partial object changes only what it names. Lens names are turned into camera2
 * lens-facing constants by one shared helper, used both for the single default lens and for each
 * entry of the fallback list.
 */
package io.anyline.view;

import android.hardware.camera2.CameraCharacteristics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The camera settings of a scan view config. JSON keys: "previewWidth", "previewHeight",
 * "pictureWidth", "pictureHeight", "zoomGesture", "zoomRatio", "maxZoomRatio", "focalLength",
 * "maxFocalLength" (0 leaves the camera's own), "lensFacing" (back, front or external) and
 * "fallbackLensFacings" (a list of those).
 */
public class ScanViewCameraConfig {

    private int preferredPreviewWidth = 1280;
    private int preferredPreviewHeight = 720;
    private int preferredPictureWidth = 1920;
    private int preferredPictureHeight = 1080;
    private boolean zoomGestureEnabled = false;
    private float zoomRatio = 1;
    private float maxZoomRatio = 1;
    private float focalLength = 0;
    private float maxFocalLength = 0;
    private int defaultLensFacing = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * Filled in the order of the JSON array, so the first fallback listed comes first; it stays
     * empty when the key is absent. The getter returns this same list object, so a caller's
     * changes to it show here.
     */
    private final List<Integer> fallbackLensFacings = new ArrayList<>();

    /**
     * A null JSON object keeps every default.
     */
    public ScanViewCameraConfig(JSONObject json) {
        // Leaving every field at its initializer gives the same result as an empty JSON object,
        // since an absent lensFacing also resolves to back.
        if (json == null) {
            return;
        }
        preferredPreviewWidth = json.optInt("previewWidth", preferredPreviewWidth);
        preferredPreviewHeight = json.optInt("previewHeight", preferredPreviewHeight);
        preferredPictureWidth = json.optInt("pictureWidth", preferredPictureWidth);
        preferredPictureHeight = json.optInt("pictureHeight", preferredPictureHeight);
        zoomGestureEnabled = json.optBoolean("zoomGesture", zoomGestureEnabled);
        // optDouble falls back to the current field value when the key is missing or not numeric,
        // so the default survives; the cast to float may drop precision.
        zoomRatio = (float) json.optDouble("zoomRatio", zoomRatio);
        maxZoomRatio = (float) json.optDouble("maxZoomRatio", maxZoomRatio);
        focalLength = (float) json.optDouble("focalLength", focalLength);
        maxFocalLength = (float) json.optDouble("maxFocalLength", maxFocalLength);
        // An absent key means back; because the helper lowercases the name, "FRONT" and "front"
        // both give LENS_FACING_FRONT.
        defaultLensFacing = lensFacing(json.optString("lensFacing", "back"));
        JSONArray fallbacks = json.optJSONArray("fallbackLensFacings");
        // The null check sits in the loop condition, so a missing array simply runs the loop zero
        // times.
        for (int i = 0; fallbacks != null && i < fallbacks.length(); i++) {
            fallbackLensFacings.add(lensFacing(fallbacks.optString(i)));
        }
    }

    /**
     * Lowercasing with Locale.ROOT keeps the match independent of the device language; any other
     * name throws IllegalArgumentException, which leaves the constructor uncaught and fails
     * construction.
     */
    private static int lensFacing(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "front":
                return CameraCharacteristics.LENS_FACING_FRONT;
            case "external":
                return CameraCharacteristics.LENS_FACING_EXTERNAL;
            case "back":
                return CameraCharacteristics.LENS_FACING_BACK;
            default:
                throw new IllegalArgumentException("Unknown lens facing: " + name);
        }
    }

    public int getPreferredPreviewWidth() {
        return preferredPreviewWidth;
    }

    public int getPreferredPreviewHeight() {
        return preferredPreviewHeight;
    }

    public int getPreferredPictureWidth() {
        return preferredPictureWidth;
    }

    public int getPreferredPictureHeight() {
        return preferredPictureHeight;
    }

    public boolean isZoomGestureEnabled() {
        return zoomGestureEnabled;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    public float getMaxZoomRatio() {
        return maxZoomRatio;
    }

    public float getFocalLength() {
        return focalLength;
    }

    public float getMaxFocalLength() {
        return maxFocalLength;
    }

    public int getDefaultLensFacing() {
        return defaultLensFacing;
    }

    public List<Integer> getFallbackLensFacings() {
        return fallbackLensFacings;
    }
}
