/*
 * Holds the settings of one scan view: start delay, cancel-on-result flag, scale, a reported crop
 * rectangle, and the cutout and visual feedback configurations. It is built with defaults, from a
 * JSON asset loaded through AssetUtil, or from a JSONObject, and init reads the keys either from a
 * nested "viewPlugin" object or from the top level. The getters return the stored CutoutConfig and
 * VisualFeedbackConfig objects themselves, so callers change them in place.
 */
package io.anyline.view;

import android.content.Context;

import at.bravalia.anyline.camera.VisualFeedbackConfig;
import at.bravalia.anyline.util.AssetUtil;

import io.anyline.opencv.core.Rect;

import java.io.IOException;

import org.json.JSONObject;

/**
 * This Class holds the configuration of a scanView
 *
 */
@SuppressWarnings("WeakerAccess")
public class ScanViewPluginConfig implements IAnylineViewConfig {

    private static final String TAG = ScanViewPluginConfig.class.getSimpleName();

    private double delayStartScanTime =0;
    private boolean cancelOnResult = true;
    private float scale = 1;
    private Rect reportedCropRect = null;
    private CutoutConfig cutoutConfig;
    private VisualFeedbackConfig visualFeedbackConfig;

    public ScanViewPluginConfig(){
        cutoutConfig = new CutoutConfig();
        visualFeedbackConfig = new VisualFeedbackConfig();
    }

    /**
     * An unreadable asset surfaces as a RuntimeException wrapping the IOException.
     */
    public ScanViewPluginConfig(Context context, String assetName) {
        try {
            init(context, AssetUtil.getAnylineAssetsJson(context, assetName));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public ScanViewPluginConfig(Context context, JSONObject jsonConfig){
        init(context,jsonConfig);
    }

    @Override
    public void init(Context context, JSONObject jsonConfig) {
        // A null config is treated as empty, which takes the top-level branch and builds a
        // CutoutConfig from a null object.
        if (jsonConfig == null) {
            jsonConfig = new JSONObject();
        }

        JSONObject viewPluginConfig = jsonConfig.optJSONObject("viewPlugin");
        if (viewPluginConfig != null) {
            // new design
            double startScanTime = viewPluginConfig.optLong("delayStartScanTime");
            JSONObject cutoutObj = viewPluginConfig.optJSONObject("cutoutConfig");
            cutoutConfig = new CutoutConfig(context, cutoutObj);
            JSONObject visualFeedbackObj = viewPluginConfig.optJSONObject("scanFeedback");
            if (visualFeedbackObj != null) {
                // The corner radius is taken from the cutout built just above, so the cutout must
                // be created first.
                visualFeedbackConfig = new VisualFeedbackConfig(visualFeedbackObj, cutoutConfig.getCornerRadiusInDp());
            }

            setCancelOnResult(jsonConfig.optBoolean("cancelOnResult", cancelOnResult));
            setDelayStartScanTime(startScanTime);
        } else {
            // old design
            double startScanTime = jsonConfig.optDouble("delayStartScanTime");
            JSONObject cutoutObj = jsonConfig.optJSONObject("cutoutConfig");
            cutoutConfig = new CutoutConfig(context, cutoutObj);

            JSONObject visualFeedbackObj = jsonConfig.optJSONObject("scanFeedback");
            if (visualFeedbackObj != null) {
                visualFeedbackConfig = new VisualFeedbackConfig(visualFeedbackObj, cutoutConfig.getCornerRadiusInDp());
            }

            setCancelOnResult(jsonConfig.optBoolean("cancelOnResult", cancelOnResult));
            setDelayStartScanTime(startScanTime);
        }
    }

    public void setCancelOnResult(boolean cancelOnResult) {
        this.cancelOnResult = cancelOnResult;
    }

    public void setDelayStartScanTime(double scanTimeInMillis) {
        this.delayStartScanTime = scanTimeInMillis;
    }

    /**
     * The delay is stored in milliseconds and returned in seconds: a stored 1500 gives 1.5.
     */
    public double getDelayStartScanTime() {
        return delayStartScanTime / 1000;
    }

    /**
     * @return the state of the flag
     */
    public boolean isCancelOnResult() {
        return cancelOnResult;
    }
    /**
     * @return cutout configuration which can be modified
     */
    public CutoutConfig getCutoutConfig() {
        return cutoutConfig;
    }

    /**
     * @return visual feedback configuration which can be modified
     */
    public VisualFeedbackConfig getVisualFeedbackConfig() {
        // Null for a config built from JSON without a scanFeedback object, because only the
        // no-argument constructor creates a default one.
        return visualFeedbackConfig;
    }

    /**
     * @return the scale that is applied for this image dimensions
     */
    public float getScale() {
        return scale;
    }

    protected Rect getReportedCropRect() {
        // Null until setReportedCropRect is called.
        return reportedCropRect;
    }

    protected void setReportedCropRect(Rect reportedCropRect) {
        this.reportedCropRect = reportedCropRect;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setVisualFeedbackConfig(final VisualFeedbackConfig visualFeedbackConfig) {
        this.visualFeedbackConfig = visualFeedbackConfig;
    }
}
