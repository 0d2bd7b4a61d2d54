package io.anyline.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * The view-wide part of a scan view config: the "camera" and "flash" objects. Either may be
 * absent, and its defaults apply.
 */
public class BaseScanViewConfig implements IAnylineViewConfig {

    private ScanViewCameraConfig scanViewCameraConfig;
    private FlashViewConfig flashViewConfig;

    public BaseScanViewConfig(Context context, JSONObject jsonConfig) {
        init(context, jsonConfig);
    }

    @Override
    public void init(Context context, JSONObject jsonConfig) {
        if (jsonConfig == null) {
            jsonConfig = new JSONObject();
        }
        scanViewCameraConfig = new ScanViewCameraConfig(jsonConfig.optJSONObject("camera"));
        flashViewConfig = new FlashViewConfig(jsonConfig.optJSONObject("flash"));
    }

    public ScanViewCameraConfig getScanViewCameraConfig() {
        return scanViewCameraConfig;
    }

    public FlashViewConfig getFlashViewConfig() {
        return flashViewConfig;
    }
}
