/*
 * A callback handed each ScanResult that a scan view plugin produces.
 */
package io.anyline.plugin;

public interface ScanResultListener<T extends ScanResult> {

    void onResult(T result);
}
