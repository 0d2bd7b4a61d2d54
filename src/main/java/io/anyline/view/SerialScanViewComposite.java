/*
 * Runs its child scan view plugins one after another in the iteration order of pluginsById: start
 * begins the first, and each result stops the plugin that produced it and starts the next.
 * currentIndex is the shared position that getId, getCutoutRect, getScanViewPluginConfig and
 * setDelayScanTime read to find the active plugin, and results collect in resultsById until the
 * next start.
 */
package io.anyline.view;

import io.anyline.plugin.ScanResult;

import java.util.ArrayList;

public class SerialScanViewComposite extends AbstractScanViewPluginComposite {

    private boolean cancelOnResult=true;
    private int currentIndex = 0;

    public SerialScanViewComposite(String pluginId) {
        super(pluginId);
    }


    @Override
    public void setCancelOnResult(boolean cancelOnResult) {
        this.cancelOnResult = cancelOnResult;
    }

    @Override
    public boolean getCancelOnResult() {
        return cancelOnResult;
    }

    private AbstractScanViewPlugin getPluginAt(int index){
        if ((index >= 0) && (index < pluginsById.size())) {
            // Copies the values to an array on each call; any index out of range, including -1,
            // gives null.
            return (AbstractScanViewPlugin) pluginsById.values().toArray()[index];
        }
        return null;
    }

    /**
     * The position comes from keySet order, which matches the values order used by getPluginAt;
     * an id not in the composite gives -1.
     */
    private int positionOf(String pluginId){
        return pluginsById.containsKey(pluginId) ? new ArrayList<>(pluginsById.keySet()).indexOf(pluginId) : -1;
    }

    @Override
    public String getId() {
        return getPluginAt(currentIndex).getId();
    }

    @Override
    protected void fireOnPluginResult(final ScanResult result) {
        super.fireOnPluginResult(result);

        // The position comes from the result's plugin id, so it is the plugin that produced the
        // result even after remove() has shifted the positions.
        currentIndex = positionOf(result.getPluginId());
        // An id not in the composite gives -1 and a null plugin, so the result is stored but
        // nothing is stopped or started.
        AbstractScanViewPlugin plugin = getPluginAt(currentIndex);
        resultsById.put(result.getPluginId(), result);

        if(plugin !=null){
            plugin.stop();
            notifyUIChangeListener(false,plugin.getId());
            // With plugins A, B, C, a result from A moves to index 1 and starts B; a result from C
            // moves to 3, equal to the size, so nothing starts and getPluginAt(currentIndex)
            // returns null from then on.
            currentIndex++;
            if(currentIndex < pluginsById.size()){
                plugin = getPluginAt(currentIndex);
                if(plugin !=null){
                    plugin.start();
                    notifyDelayListener();
                    notifyUIChangeListener(true,plugin.getId());
                }
            }
        }
    }

    @Override
    public void start() {
        resultsById.clear();
        currentIndex = 0;
        AbstractScanViewPlugin plugin = getPluginAt(currentIndex);

        if(plugin !=null){
            notifyDelayListener();
            notifyUIChangeListener(getScanViewPluginConfig(),plugin.getId());
            plugin.start();
        }
    }

    public void startWithId(String pluginId){
        resultsById.clear();

        // Unlike start, this notifies no listeners; an unknown id leaves currentIndex at -1 and
        // starts nothing.
        currentIndex = positionOf(pluginId);
        AbstractScanViewPlugin plugin = getPluginAt(currentIndex);
        if(plugin !=null){
            plugin.start();
        }

    }

    @Override
    public CutoutRect getCutoutRect() {
        return (getPluginAt(currentIndex) != null)&&(getPluginAt(currentIndex).getId())!=null?pluginsById.get(getPluginAt(currentIndex).getId()).getCutoutRect():null;
    }

    @Override
    public ScanViewPluginConfig getScanViewPluginConfig() {
        return (getPluginAt(currentIndex).getId() != null)?pluginsById.get(getPluginAt(currentIndex).getId()).getScanViewPluginConfig():null;
    }

    @Override
    public void setDelayScanTime() {
        // The active plugin's start delay reaches its scan plugin in seconds, as converted by
        // getDelayStartScanTime.
        pluginsById.get(getPluginAt(currentIndex).getId()).getScanPlugin().setDelayScanTime(getScanViewPluginConfig().getDelayStartScanTime());
    }


}
