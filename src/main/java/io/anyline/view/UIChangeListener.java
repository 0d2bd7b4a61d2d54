package io.anyline.view;

/**
 * Told by scan view plugins when what the view shows for them changes.
 */
public interface UIChangeListener {

    void onScanFeedbackConfigChanged(Object drawObject, String anylineResultID);

    void onCutoutChanged(CutoutRect cutoutRect);

    void delayScanTime();

    void onCutoutVisibility(String anylineResultID, boolean showCutout);
}
