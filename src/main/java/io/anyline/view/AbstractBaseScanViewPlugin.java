package io.anyline.view;

import android.content.Context;

import at.bravalia.anyline.ImageProvider;

import io.anyline.plugin.ScanInfoListener;
import io.anyline.plugin.ScanResultListener;
import io.anyline.plugin.ScanRunSkippedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * What a ScanView runs: a single scan view plugin or a composite of them.
 */
public abstract class AbstractBaseScanViewPlugin {

    protected final List<UIChangeListener> uiChangeListeners = new ArrayList<>();
    protected ScanViewPluginConfig scanViewPluginConfig;

    public abstract String getId();

    public abstract boolean getCancelOnResult();

    /**
     * Takes cancelOnResult from the plugin config.
     */
    public abstract void setCancelOnResult();

    public abstract void setCancelOnResult(boolean cancelOnResult);

    /**
     * Hands the start delay of the plugin config to the running scan.
     */
    public abstract void setDelayScanTime();

    protected abstract void setupListenersForScanView();

    protected abstract CutoutRect getCutoutRect();

    public abstract ArrayList<AbstractScanViewPlugin> getAllScanViewPlugins();

    public abstract void setImageProvider(ImageProvider imageProvider);

    public abstract void start();

    public abstract void stop();

    public abstract void addScanResultListener(ScanResultListener listener);

    public abstract void removeScanResultListener(ScanResultListener listener);

    public abstract void addScanInfoListener(ScanInfoListener listener);

    public abstract void removeScanInfoListener(ScanInfoListener listener);

    public abstract void addScanRunSkippedListener(ScanRunSkippedListener listener);

    public abstract void removeScanRunSkippedListener(ScanRunSkippedListener listener);

    /**
     * The preview size is the camera frame size and the image size is the view size, in the order
     * ScanView passes them.
     */
    public abstract void calcCutOutAndImageCropBounds(Context context, int previewWidth, int previewHeight,
                                                      int imageWidth, int imageHeight, float imageScale);

    public abstract void addUIConfigChangedListener(UIChangeListener uiChangeListener);

    public abstract void removeUIConfigChangedListener(UIChangeListener uiChangeListener);

    public ScanViewPluginConfig getScanViewPluginConfig() {
        return scanViewPluginConfig;
    }

    protected void notifyUIChangeListener(CutoutRect cutoutRect, String id) {
        for (UIChangeListener listener : new ArrayList<>(uiChangeListeners)) {
            listener.onCutoutChanged(cutoutRect);
        }
    }

    protected void notifyUIChangeListener(boolean showCutout, String id) {
        for (UIChangeListener listener : new ArrayList<>(uiChangeListeners)) {
            listener.onCutoutVisibility(id, showCutout);
        }
    }

    /**
     * The given config is now the active one, so its cutout is laid out again.
     */
    protected void notifyUIChangeListener(ScanViewPluginConfig config, String id) {
        for (UIChangeListener listener : new ArrayList<>(uiChangeListeners)) {
            listener.onCutoutChanged(getCutoutRect());
        }
    }

    protected void notifyDelayListener() {
        for (UIChangeListener listener : new ArrayList<>(uiChangeListeners)) {
            listener.delayScanTime();
        }
    }

    protected void notifyScanFeedback(Object drawObject) {
        for (UIChangeListener listener : new ArrayList<>(uiChangeListeners)) {
            listener.onScanFeedbackConfigChanged(drawObject, getId());
        }
    }
}
