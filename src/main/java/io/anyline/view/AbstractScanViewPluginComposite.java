/*
 * Combines several scan view plugins, keyed by id, into one plugin. Each added plugin gets the
 * composite's three internal listeners, so its results, info and skipped-run events come back
 * through the fire methods to listeners registered on the composite. Results are held per plugin
 * id in resultsById. When isFinalResult holds (by default, once a result is held for every grouped
 * plugin), one ScanResult wrapping all held results is sent to the composite's result listeners
 * and the store is cleared. Start, stop, the image provider and cutout calculation are passed on
 * to each grouped plugin, and stop also drops partial results.
 */
package io.anyline.view;

import android.content.Context;

import at.bravalia.anyline.ImageProvider;

import io.anyline.plugin.ScanInfo;
import io.anyline.plugin.ScanInfoListener;
import io.anyline.plugin.ScanResult;
import io.anyline.plugin.ScanResultListener;
import io.anyline.plugin.ScanRunSkippedListener;
import io.anyline.plugin.ScanRunSkippedReason;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Groups several AbstractScanViewPlugin together and forwards their listeners, UI setup and
 * results. Once every grouped plugin has delivered a result, one composite result is reported.
 *
 * @see ParallelScanViewComposite
 * @see SerialScanViewComposite
 */
public class AbstractScanViewPluginComposite extends AbstractBaseScanViewPlugin {

    private static final String logTag = AbstractScanViewPluginComposite.class.getSimpleName();

    protected String id;
    protected ImageProvider imageProvider;
    /**
     * Keeps plugins in the order they were added, so forwarding loops and getAllScanViewPlugins
     * follow that order; adding a plugin whose id is already present replaces the earlier entry.
     */
    LinkedHashMap<String, AbstractScanViewPlugin> pluginsById = new LinkedHashMap<>();
    /**
     * Holds at most one result per plugin id: a second result from the same plugin overwrites the
     * first, so the size counts distinct plugins that have reported in the current round.
     */
    LinkedHashMap<String, ScanResult> resultsById = new LinkedHashMap<>();

    public AbstractScanViewPluginComposite(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean getCancelOnResult() {
        return false;
    }

    @Override
    public void setCancelOnResult() {
        //nothing to do
    }

    @Override
    public void setCancelOnResult(boolean cancelOnResult) {
        //nothing to do
    }

    @Override
    public void setDelayScanTime() {
        //nothing to do
    }

    @Override
    protected void setupListenersForScanView() {
        // The composite has no scan view listeners of its own; each grouped plugin sets up its
        // own.
        for (AbstractScanViewPlugin p : getAllScanViewPlugins()) {
            p.setupListenersForScanView();
        }
    }

    @Override
    protected CutoutRect getCutoutRect() {
        // The composite has no cutout of its own; AnylineWebView.initConfig reads each grouped
        // plugin's cutoutRect instead when given a composite.
        return null;
    }

    public void add(AbstractScanViewPlugin viewPlugin) {
        synchronized (viewPlugin) {
            // The provider is copied only if the composite already has one; otherwise a later
            // setImageProvider call pushes it to every plugin added by then.
            if (null != this.getImageProvider()) {
                viewPlugin.setImageProvider(this.getImageProvider());
            }
            pluginsById.put(viewPlugin.getId(), viewPlugin);
            // Caches the plugin's config in its field, which calcCutOutAndImageCropBounds later
            // reads to build the cutout, so a plugin must be added before that calculation runs.
            viewPlugin.scanViewPluginConfig = viewPlugin.getScanViewPluginConfig();
            viewPlugin.addScanResultListener(resultListener);
            viewPlugin.addScanInfoListener(infoListener);
            viewPlugin.addScanRunSkippedListener(runSkippedListener);
        }
    }

    public void remove(AbstractScanViewPlugin viewPlugin) {
        AbstractScanViewPlugin plugin = pluginsById.remove(viewPlugin.getId());
        // Dropping any pending result of the removed plugin keeps resultsById from counting a
        // plugin that is no longer grouped, which would throw off the size comparison in
        // isFinalResult.
        resultsById.remove(viewPlugin.getId());
        if (null != plugin) {
            plugin.removeScanResultListener(resultListener);
            plugin.removeScanInfoListener(infoListener);
            plugin.removeScanRunSkippedListener(runSkippedListener);
        }
    }

    @Override
    public ArrayList<AbstractScanViewPlugin> getAllScanViewPlugins() {
        // Builds a new list on each call, so callers may iterate it while plugins are added or
        // removed.
        ArrayList plugins = new ArrayList();
        plugins.addAll(this.pluginsById.values());
        return plugins;
    }

    @Override
    public void setImageProvider(ImageProvider imageProvider) {
        this.imageProvider = imageProvider;
        for (AbstractScanViewPlugin viewPlugin : pluginsById.values()) {
            viewPlugin.setImageProvider(imageProvider);
        }
    }

    public ImageProvider getImageProvider() {
        return imageProvider;
    }

    @Override
    public void start() {
        for (AbstractScanViewPlugin viewPlugin : pluginsById.values()) {
            viewPlugin.start();
        }
    }

    @Override
    public void stop() {
        for (AbstractScanViewPlugin viewPlugin : pluginsById.values()) {
            viewPlugin.stop();
        }
        // Clearing partial results means a round interrupted by stop does not carry stale results
        // into the next start.
        resultsById.clear();
    }

    @Override
    public void addScanResultListener(ScanResultListener listener) {
        // Duplicate check means a listener added twice is still notified only once per composite
        // result.
        if (!resultListeners.contains(listener)) {
            resultListeners.add(listener);
        }
    }

    @Override
    public void calcCutOutAndImageCropBounds(Context context, int previewWidth, int previewHeight, int imageWidth, int imageHeight, float imageScale) {
        for (AbstractScanViewPlugin viewPlugin : pluginsById.values()) {
            // A fresh CutoutRect is built for each grouped plugin from its cached config, sized to
            // the given preview and image dimensions, and handed to its scan plugin as the crop
            // area.
            viewPlugin.cutoutRect = new CutoutRect(context, viewPlugin.scanViewPluginConfig.getCutoutConfig());
            viewPlugin.cutoutRect.calcCutOutAndImageCropBounds(previewWidth, previewHeight,
                    imageWidth, imageHeight, imageScale);
            viewPlugin.scanPlugin.setCropRect(viewPlugin.cutoutRect);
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
    public void addUIConfigChangedListener(UIChangeListener uiChangeListener) {
        ArrayList<AbstractScanViewPlugin> plugins = getAllScanViewPlugins();
        for (AbstractScanViewPlugin viewPlugin : plugins) {
            viewPlugin.addUIConfigChangedListener(uiChangeListener);
        }
        // The listener is passed to every grouped plugin, but the composite's own list keeps it
        // only once.
        if (!this.uiChangeListeners.contains(uiChangeListener)) {
            this.uiChangeListeners.add(uiChangeListener);
        }
    }

    @Override
    public void removeUIConfigChangedListener(UIChangeListener uiChangeListener) {
        for (AbstractScanViewPlugin viewPlugin : getAllScanViewPlugins()) {
            viewPlugin.removeUIConfigChangedListener(uiChangeListener);
        }
        if (this.uiChangeListeners.contains(uiChangeListener)) {
            this.uiChangeListeners.remove(uiChangeListener);
        }
    }

    protected void fireOnPluginInfo(ScanInfo scanInfo) {
        for (ScanInfoListener listener : infoListeners) {
            listener.onInfo(scanInfo);
        }
    }

    protected void fireOnPluginScanRunSkipped(ScanRunSkippedReason skippedReason) {
        for (ScanRunSkippedListener listener : runSkippedListeners) {
            listener.onRunSkipped(skippedReason);
        }
    }

    protected void fireOnPluginResult(ScanResult scanResult) {
        // Example with plugins A and B: A reports, the size is 1 against 2, so nothing is sent; B
        // reports, the size is 2, so one result wrapping A's and B's results is sent. A second
        // result from A before B arrives only replaces A's entry.
        addResult(scanResult);
        if (!isFinalResult(scanResult)) {
            return;
        }

        // construct the full composite scan result
        ArrayList resultList = new ArrayList<>();
        resultList.addAll(resultsById.values());
        // create a composite with the results from all scanners
        ScanResult result = new ScanResult<>(this.getId(), null, null, null, null, resultList);
        for (ScanResultListener listener : resultListeners) {
            listener.onResult(result);
        }

        // Cleared only after every listener has run, so the next round starts with no held
        // results.
        resultsById.clear();
    }

    protected void addResult(ScanResult singleScanResult) {
        resultsById.put(singleScanResult.getPluginId(), singleScanResult);
    }

    protected boolean isFinalResult(ScanResult viewPluginResult) {
        // The argument is not used; only the count of reporting plugins against the count of
        // grouped plugins decides. Subclasses can override this to change when a composite result
        // is sent.
        return resultsById.size() == pluginsById.size();
    }

    /**
     * One shared instance per composite, so remove can unregister exactly the listener that add
     * registered.
     */
    private ScanResultListener resultListener = new ScanResultListener() {
        @Override
        public void onResult(ScanResult result) {
            fireOnPluginResult(result);
        }
    };

    private ScanInfoListener infoListener = new ScanInfoListener() {
        @Override
        public void onInfo(ScanInfo scanInfo) {
            fireOnPluginInfo(scanInfo);
        }
    };

    private ScanRunSkippedListener runSkippedListener = new ScanRunSkippedListener() {
        @Override
        public void onRunSkipped(ScanRunSkippedReason skippedReason) {
            fireOnPluginScanRunSkipped(skippedReason);
        }
    };

    /**
     * The composite's own subscribers; the add methods keep each listener at most once.
     */
    protected final List<ScanResultListener> resultListeners = new ArrayList<>();
    protected final List<ScanInfoListener> infoListeners = new ArrayList<>();
    protected final List<ScanRunSkippedListener> runSkippedListeners = new ArrayList<>();

}
