/*
 * A scan view plugin for OCR that runs a new ScanPlugin and keeps the OCR settings it was built
 * with, so callers can read them back.
 */
package io.anyline.plugin.ocr;

import io.anyline.plugin.ScanPlugin;
import io.anyline.view.AbstractScanViewPlugin;
import io.anyline.view.ScanViewPluginConfig;

public class OcrScanViewPlugin extends AbstractScanViewPlugin {

    private final AnylineOcrConfig anylineOcrConfig;

    public OcrScanViewPlugin(String id, ScanViewPluginConfig scanViewPluginConfig, AnylineOcrConfig anylineOcrConfig) {
        super(id, new ScanPlugin(), scanViewPluginConfig);
        // Stored as passed; the constructor does not check it for null.
        this.anylineOcrConfig = anylineOcrConfig;
    }

    public AnylineOcrConfig getAnylineOcrConfig() {
        return anylineOcrConfig;
    }
}
