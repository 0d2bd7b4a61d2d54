/*
 * A callback told the reason each time a plugin skips a scan run.
 */
package io.anyline.plugin;

public interface ScanRunSkippedListener {

    void onRunSkipped(ScanRunSkippedReason skippedReason);
}
