// Stand-in for the recognition core's asset-update callback base class: not the real class.
// The native asset service calls these methods; here they do nothing unless overridden.
package at.bravalia.anyline.core;

public class AssetDelegate {

    public AssetDelegate() {
    }

    public void onAssetDownloadProgress(String fileName, float progress) {
    }

    public void onAssetUpdateAvailable(boolean available) {
    }

    public void onAssetUpdateError(String errorMessage) {
    }

    public void onAssetUpdateFinished(boolean fileChanged) {
    }
}
