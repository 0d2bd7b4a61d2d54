// Stand-in for the recognition core's asset download service: not the real service.
// There is no asset server behind it, so every check or update reports an error to the delegate.
package at.bravalia.anyline.core;

public class AssetService {

    private final String path;
    private final AssetDelegate delegate;

    public AssetService(String contextJson, String path, AssetDelegate delegate) {
        this.path = path;
        this.delegate = delegate;
    }

    public void checkForUpdates() {
        delegate.onAssetUpdateError("no asset server available for " + path);
    }

    public void update() {
        delegate.onAssetUpdateError("no asset server available for " + path);
    }
}
