/*
 * A scan view plugin for documents: it runs a new ScanPlugin under the given id and config and can
 * hold a listener for camera and drawing requests.
 */
package io.anyline.plugin.document;

import io.anyline.plugin.ScanPlugin;
import io.anyline.view.AbstractScanViewPlugin;
import io.anyline.view.ScanViewPluginConfig;

public class DocumentScanViewPlugin extends AbstractScanViewPlugin {

    /**
     * Stays null until setDocumentNotifierListener is called.
     */
    protected DocumentNotifierListener documentNotifierListener;

    public DocumentScanViewPlugin(String id, ScanViewPluginConfig scanViewPluginConfig) {
        super(id, new ScanPlugin(), scanViewPluginConfig);
    }

    public void setDocumentNotifierListener(DocumentNotifierListener documentNotifierListener) {
        this.documentNotifierListener = documentNotifierListener;
    }
}
