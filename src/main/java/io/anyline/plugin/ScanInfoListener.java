/*
 * A callback that receives each ScanInfo a plugin reports during a scan.
 */
package io.anyline.plugin;

public interface ScanInfoListener {

    void onInfo(ScanInfo scanInfo);
}
