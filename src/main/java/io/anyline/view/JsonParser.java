package io.anyline.view;

import android.content.Context;

import io.anyline.plugin.document.DocumentScanViewPlugin;
import io.anyline.plugin.licenseplate.LicensePlateScanViewPlugin;
import io.anyline.plugin.ocr.AnylineOcrConfig;
import io.anyline.plugin.ocr.AnylineTINConfig;
import io.anyline.plugin.ocr.OcrScanViewPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the scan view plugin of a scan view config.
 * <p>
 * A single plugin is described by a "plugin" object beside its view settings (inside "viewPlugin"
 * in the nested layout, at the top level otherwise): {"id": ..., "type": "document" |
 * "licensePlate" | "ocr"}, and for OCR an optional "ocr": {"mode": "tin"}. A composite is a
 * top-level "composite" object: {"id": ..., "mode": "parallel" | "serial", "viewPlugins": [...]},
 * each entry a single plugin config in either layout.
 */
public final class JsonParser {

    /**
     * The plugin config parsed last.
     */
    static ScanViewPluginConfig scanViewPluginConfig;

    private JsonParser() {
    }

    /**
     * @param pluginId the id of the plugin or composite; null takes the config's id
     * @return the plugin, or null when the config describes none
     */
    public static AbstractBaseScanViewPlugin init(JSONObject json, String pluginId, Context context) throws JSONException {
        JSONObject composite = json.optJSONObject("composite");
        if (composite == null) {
            return initPlugin(json, pluginId, context);
        }
        String id = pluginId != null ? pluginId : composite.optString("id", "composite");
        String mode = composite.optString("mode", "parallel");
        AbstractScanViewPluginComposite scanViewComposite;
        if ("parallel".equals(mode)) {
            scanViewComposite = new ParallelScanViewComposite(id);
        } else if ("serial".equals(mode)) {
            scanViewComposite = new SerialScanViewComposite(id);
        } else {
            throw new JSONException("Unknown composite mode: " + mode);
        }
        JSONArray viewPlugins = composite.getJSONArray("viewPlugins");
        for (int i = 0; i < viewPlugins.length(); i++) {
            AbstractScanViewPlugin plugin = initPlugin(viewPlugins.getJSONObject(i), null, context);
            if (plugin == null) {
                throw new JSONException("Composite entry " + i + " has no plugin");
            }
            scanViewComposite.add(plugin);
        }
        return scanViewComposite;
    }

    private static AbstractScanViewPlugin initPlugin(JSONObject json, String pluginId, Context context) throws JSONException {
        scanViewPluginConfig = new ScanViewPluginConfig(context, json);
        JSONObject viewPlugin = json.optJSONObject("viewPlugin");
        JSONObject plugin = (viewPlugin != null ? viewPlugin : json).optJSONObject("plugin");
        if (plugin == null) {
            return null;
        }
        String type = plugin.getString("type");
        String id = pluginId != null ? pluginId : plugin.optString("id", type);
        switch (type) {
            case "document":
                return new DocumentScanViewPlugin(id, scanViewPluginConfig);
            case "licensePlate":
                return new LicensePlateScanViewPlugin(id, scanViewPluginConfig);
            case "ocr":
                JSONObject ocr = plugin.optJSONObject("ocr");
                boolean tin = ocr != null && "tin".equals(ocr.optString("mode"));
                return new OcrScanViewPlugin(id, scanViewPluginConfig, tin ? new AnylineTINConfig() : new AnylineOcrConfig());
            default:
                throw new JSONException("Unknown plugin type: " + type);
        }
    }
}
