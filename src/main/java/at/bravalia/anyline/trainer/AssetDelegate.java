package at.bravalia.anyline.trainer;

/**
 * Receives the progress of an asset update started through an AssetController.
 */
public interface AssetDelegate {

    void onAssetDownloadProgress(String fileName, float progress);

    void onAssetUpdateAvailable(boolean available);

    void onAssetUpdateError(String errorMessage);

    void onAssetUpdateFinished(boolean fileChanged);
}
