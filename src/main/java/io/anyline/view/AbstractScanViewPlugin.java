/*
 * AbstractScanViewPlugin is the base of a single scan view plugin. The constructor connects the
 * ScanPlugin's callbacks to three listener lists, and each raw result is wrapped in a ScanResult
 * tagged with this plugin's id. calcCutOutAndImageCropBounds builds a CutoutRect from the config's
 * cutout and passes it to the scan plugin as the crop area; until that call, getCutoutRect returns
 * null. setupListenersForScanView forwards frame feedback to the UI change listeners kept in the
 * base class, and start and stop pass straight to the scan plugin.
 */
package io.anyline.view;

import android.content.Context;

import at.bravalia.anyline.ImageProvider;

import io.anyline.plugin.ScanInfo;
import io.anyline.plugin.ScanInfoListener;
import io.anyline.plugin.ScanPlugin;
import io.anyline.plugin.ScanResult;
import io.anyline.plugin.ScanResultListener;
import io.anyline.plugin.ScanRunSkippedListener;
import io.anyline.plugin.ScanRunSkippedReason;

import java.util.ArrayList;
import java.util.List;

/**
 * A single scan view plugin: it runs one scan plugin and reports its results, infos and skipped
 * runs, each result as a ScanResult carrying this plugin's id.
 */
public abstract class AbstractScanViewPlugin extends AbstractBaseScanViewPlugin {

    private final String id;
    protected final ScanPlugin scanPlugin;
    protected CutoutRect cutoutRect;
    protected ImageProvider imageProvider;
    /**
     * Copied from the config at construction. A later change to the config takes effect only after
     * setCancelOnResult() is called.
     */
    private boolean cancelOnResult;

    /**
     * Each list holds a listener at most once, because the add methods check contains (equals)
     * first.
     */
    private final List<ScanResultListener> resultListeners = new ArrayList<>();
    private final List<ScanInfoListener> infoListeners = new ArrayList<>();
    private final List<ScanRunSkippedListener> runSkippedListeners = new ArrayList<>();

    protected AbstractScanViewPlugin(String id, ScanPlugin scanPlugin, ScanViewPluginConfig scanViewPluginConfig) {
        this.id = id;
        this.scanPlugin = scanPlugin;
        this.scanViewPluginConfig = scanViewPluginConfig;
        this.cancelOnResult = scanViewPluginConfig.isCancelOnResult();
        // The listener is registered in the constructor, so the scan plugin can report to this
        // object before a subclass constructor finishes.
        scanPlugin.setListener(new ScanPlugin.Listener() {
            @Override
            public void onResult(Object result) {
                fireOnResult(result);
            }

            @Override
            public void onInfo(ScanInfo info) {
                // The loop runs over a copy of the list, so a listener may add or remove listeners
                // during the callback without a ConcurrentModificationException. Listeners added
                // during a callback are not called until the next event.
                for (ScanInfoListener listener : new ArrayList<>(infoListeners)) {
                    listener.onInfo(info);
                }
            }

            @Override
            public void onRunSkipped(ScanRunSkippedReason reason) {
                for (ScanRunSkippedListener listener : new ArrayList<>(runSkippedListeners)) {
                    listener.onRunSkipped(reason);
                }
            }
        });
    }

    /**
     * With cancelOnResult the scan stops before the listeners hear of the result, so a listener
     * may start it again.
     */
    @SuppressWarnings("unchecked")
    protected void fireOnResult(Object result) {
        if (cancelOnResult) {
            stop();
        }
        // Only the id and the raw result are filled in; both images, the confidence and the
        // outline stay null. One ScanResult object is shared by all result listeners.
        ScanResult<Object> scanResult = new ScanResult<>(id, null, null, null, null, result);
        for (ScanResultListener listener : new ArrayList<>(resultListeners)) {
            listener.onResult(scanResult);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public ScanPlugin getScanPlugin() {
        return scanPlugin;
    }

    @Override
    public boolean getCancelOnResult() {
        return cancelOnResult;
    }

    @Override
    public void setCancelOnResult() {
        setCancelOnResult(scanViewPluginConfig.isCancelOnResult());
    }

    @Override
    public void setCancelOnResult(boolean cancelOnResult) {
        this.cancelOnResult = cancelOnResult;
    }

    @Override
    public void setDelayScanTime() {
        // The delay is read from the config on each call, so a changed config value takes effect
        // when this is called again.
        scanPlugin.setDelayScanTime(scanViewPluginConfig.getDelayStartScanTime());
    }

    /**
     * What the scan plugin finds on a frame is handed to the UI change listeners for drawing.
     */
    @Override
    protected void setupListenersForScanView() {
        // Setting a new feedback listener replaces any earlier one, so calling this twice does not
        // send each feedback twice.
        scanPlugin.setFeedbackListener(new ScanPlugin.FeedbackListener() {
            @Override
            public void onFeedback(Object drawObject) {
                notifyScanFeedback(drawObject);
            }
        });
    }

    @Override
    protected CutoutRect getCutoutRect() {
        return cutoutRect;
    }

    @Override
    public ArrayList<AbstractScanViewPlugin> getAllScanViewPlugins() {
        // A fresh list holding only this plugin, which lets callers treat single plugins and
        // composites in the same way.
        ArrayList<AbstractScanViewPlugin> plugins = new ArrayList<>();
        plugins.add(this);
        return plugins;
    }

    @Override
    public void setImageProvider(ImageProvider imageProvider) {
        this.imageProvider = imageProvider;
    }

    @Override
    public void start() {
        scanPlugin.start();
    }

    @Override
    public void stop() {
        scanPlugin.stop();
    }

    @Override
    public void addScanResultListener(ScanResultListener listener) {
        // A duplicate add is ignored, and remove takes out one occurrence, so a single remove
        // fully unregisters a listener.
        if (!resultListeners.contains(listener)) {
            resultListeners.add(listener);
        }
    }

    @Override
    public void removeScanResultListener(ScanResultListener listener) {
        resultListeners.remove(listener);
    }

    @Override
    public void addScanInfoListener(ScanInfoListener listener) {
        if (!infoListeners.contains(listener)) {
            infoListeners.add(listener);
        }
    }

    @Override
    public void removeScanInfoListener(ScanInfoListener listener) {
        infoListeners.remove(listener);
    }

    @Override
    public void addScanRunSkippedListener(ScanRunSkippedListener listener) {
        if (!runSkippedListeners.contains(listener)) {
            runSkippedListeners.add(listener);
        }
    }

    @Override
    public void removeScanRunSkippedListener(ScanRunSkippedListener listener) {
        runSkippedListeners.remove(listener);
    }

    @Override
    public void calcCutOutAndImageCropBounds(Context context, int previewWidth, int previewHeight,
                                             int imageWidth, int imageHeight, float imageScale) {
        // A new CutoutRect is built on each call from the config's current cutout, so a changed
        // cutout config shows up on the next layout. The old rect is simply replaced.
        cutoutRect = new CutoutRect(context, scanViewPluginConfig.getCutoutConfig());
        cutoutRect.calcCutOutAndImageCropBounds(previewWidth, previewHeight, imageWidth, imageHeight, imageScale);
        // The crop rect is passed on only after its bounds are computed, so the scan plugin never
        // sees an uncomputed rect.
        scanPlugin.setCropRect(cutoutRect);
    }

    @Override
    public void addUIConfigChangedListener(UIChangeListener uiChangeListener) {
        if (!uiChangeListeners.contains(uiChangeListener)) {
            uiChangeListeners.add(uiChangeListener);
        }
    }

    @Override
    public void removeUIConfigChangedListener(UIChangeListener uiChangeListener) {
        uiChangeListeners.remove(uiChangeListener);
    }
}
