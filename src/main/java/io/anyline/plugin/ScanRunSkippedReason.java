package io.anyline.plugin;

/**
 * Why a plugin skipped a scan run on a frame.
 */
public class ScanRunSkippedReason {

    private final String text;

    public ScanRunSkippedReason(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
