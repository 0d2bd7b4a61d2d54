package io.anyline.view;

import io.anyline.plugin.ScanResult;

import java.util.Iterator;

/**
 * <b>DO NOT USE - THIS IS <u>NOT</u> THE PUBLIC API</b><br>
 * This composite runs multiple {@link AbstractScanViewPlugin} in parallel. When a plugin in the
 * composite returns a result, that plugin is stopped.
 */
public class ParallelScanViewComposite extends AbstractScanViewPluginComposite {

    public ParallelScanViewComposite(String name) {
        super(name);
    }

    @Override
    protected boolean isFinalResult(ScanResult result) {
        return super.isFinalResult(result);
    }

    @Override
    public void start() {
        // Every plugin is started together; none waits for another to finish.
        for (AbstractScanViewPlugin plugin : pluginsById.values()) {
            plugin.start();
        }
    }

    @Override
    protected void fireOnPluginResult(ScanResult result) {
        super.fireOnPluginResult(result);
        String pluginId = result.getPluginId();
        // Only the plugin that produced this result is stopped; the others keep scanning. The
        // result's plugin id must be a key of pluginsById. Listeners are notified after the stop,
        // with that plugin's cutout.
        pluginsById.get(pluginId).stop();
        notifyUIChangeListener(pluginsById.get(pluginId).getCutoutRect(), pluginId);
    }

    @Override
    public CutoutRect getCutoutRect() {
        Iterator<AbstractScanViewPlugin> iterator = pluginsById.values().iterator();
        if (iterator.hasNext()) {
            // the cutout rect of the first plugin is used
            return iterator.next().getCutoutRect();
        }
        return null;
    }

    @Override
    public ScanViewPluginConfig getScanViewPluginConfig() {
        return !pluginsById.isEmpty() ? ((AbstractScanViewPlugin) pluginsById.values().toArray()[0])
                .getScanViewPluginConfig() : null;
    }

    @Override
    public String getId() {
        // Uses the first plugin's id in pluginsById iteration order, or null when the composite
        // holds none.
        Iterator<AbstractScanViewPlugin> iterator = pluginsById.values().iterator();
        if (iterator.hasNext()) {
            return iterator.next().getId();
        }
        return null;
    }

}
