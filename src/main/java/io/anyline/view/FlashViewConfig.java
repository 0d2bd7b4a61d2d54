package io.anyline.view;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The flash button of a scan view config. JSON key "mode": none (no button), manual (the user
 * switches the torch) or auto (the scene brightness switches it). Without a config the mode is
 * none.
 */
public class FlashViewConfig {

    public enum FlashMode {
        NONE, MANUAL, AUTO
    }

    private FlashMode mode = FlashMode.NONE;

    public FlashViewConfig(JSONObject json) {
        if (json != null) {
            mode = FlashMode.valueOf(json.optString("mode", "none").toUpperCase(Locale.ROOT));
        }
    }

    public FlashMode getMode() {
        return mode;
    }
}
