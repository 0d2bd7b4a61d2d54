/*
 * A scan view plugin that runs a new ScanPlugin under the given id and config, adding nothing to
 * the base behaviour.
 */
package io.anyline.plugin.licenseplate;

import io.anyline.plugin.ScanPlugin;
import io.anyline.view.AbstractScanViewPlugin;
import io.anyline.view.ScanViewPluginConfig;

public class LicensePlateScanViewPlugin extends AbstractScanViewPlugin {

    public LicensePlateScanViewPlugin(String id, ScanViewPluginConfig scanViewPluginConfig) {
        super(id, new ScanPlugin(), scanViewPluginConfig);
    }
}
