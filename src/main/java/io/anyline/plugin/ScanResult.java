/*
 * ScanResult carries one scan outcome: the id of the plugin that produced it, optional cutout and
 * full images, a confidence, outline points and the typed result. AbstractScanViewPlugin builds it
 * with only the id and the result, leaving both images, the confidence and the outline null, so
 * readers must allow for null there.
 */
package io.anyline.plugin;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.List;

/**
 * One result of a scan view plugin, keyed by the id of the plugin that produced it.
 */
public class ScanResult<T> {

    private final String pluginId;
    private final Bitmap cutoutImage;
    private final Bitmap fullImage;
    /**
     * The confidence is a boxed Float so that it can be absent (null) rather than a made-up
     * number.
     */
    private final Float confidence;
    private final List<PointF> outline;
    private final T result;

    public ScanResult(String pluginId, Bitmap cutoutImage, Bitmap fullImage, Float confidence,
                      List<PointF> outline, T result) {
        this.pluginId = pluginId;
        this.cutoutImage = cutoutImage;
        this.fullImage = fullImage;
        this.confidence = confidence;
        this.outline = outline;
        this.result = result;
    }

    public String getPluginId() {
        return pluginId;
    }

    public Bitmap getCutoutImage() {
        return cutoutImage;
    }

    public Bitmap getFullImage() {
        return fullImage;
    }

    public Float getConfidence() {
        return confidence;
    }

    public List<PointF> getOutline() {
        return outline;
    }

    public T getResult() {
        return result;
    }
}
