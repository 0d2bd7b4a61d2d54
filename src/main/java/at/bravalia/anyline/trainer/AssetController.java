package at.bravalia.anyline.trainer;

import android.content.Context;

import at.bravalia.anyline.core.AssetService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Controller Class which handles asset updates.
 */
public class AssetController extends at.bravalia.anyline.core.AssetDelegate {

    private AssetContext assetContext;
    private AssetDelegate callback;
    private Context appContext;
    private final String basePath;

    private AssetService assetService;
    public String path;

    public AssetController(Context context, String basePath) {
        appContext = context;
        this.basePath = basePath;

    }

    /**
     * Setup the AssetController.
     * @param context - {@link AssetContext} project and stage information
     * @param callback - {@link AssetDelegate} callback for receiving updates about the download process
     */
    public void setupAssetUpdate(AssetContext context, AssetDelegate callback) {
        // A null callback throws after assetContext has already been replaced; assetService keeps
        // its earlier value.
        if(context == null) {
            throw new NullPointerException("context");
        }
        this.assetContext = context;

        if(callback == null) {
            throw new NullPointerException("callback");
        }
        this.callback = callback;

        String contextJson = context.toJSON().toString();
        // getPath reads assetContext, so it must be assigned above.
        this.assetService = new AssetService(contextJson, assetFolder(), this);
    }

    /**
     * Clears state only when all three are set; a partly set up controller is left unchanged.
     */
    public void resetAssetUpdate(){
        if(assetService != null && assetContext != null && callback != null){
            assetService = null;
            assetContext = null;
            callback = null;
        }
    }

    /**
     * Calculated target path according to project id and selected stage.
     *
     * @return - String path to asset files
     */
    public String getPath() {
        // Overwrites the public path field on every call, so a value from setPath lasts only until
        // the next getPath.
        path = basePath;
        if(assetContext != null){
            path = basePath + "/assets_"+ assetContext.getProjectId()+"_"+ assetContext.getStage()+"/";
        }
        return path;
    }

    /**
     * The folder the asset files go to. With basePath b, project p1 and stage release this gives
     * filesDir + "/b/assets_p1_release/".
     */
    private String assetFolder() {
        return appContext.getFilesDir().getPath() + "/" + getPath();
    }

    /**
     * Set the new path for the asset files
     */
    public void setPath(String path){
        this.path = path;
    }

    /**
     * List of asset files: those in the asset folder that setupAssetUpdate hands to AssetService,
     * relative to it; empty while that folder does not exist yet.
     */
    public List<String> getAssetFiles(){
        if(assetContext != null) {
            Path folder = Paths.get(assetFolder());
            try (Stream<Path> files = Files.walk(folder)) {
                return files.filter(Files::isRegularFile).map(file -> folder.relativize(file).toString())
                        .sorted().collect(Collectors.toList());
            } catch (IOException e) {
                return new ArrayList<String>();
            }
        }
        return new ArrayList<String>();
    }


    public String getProjectID(){
        if(assetContext != null) {
            return assetContext.getProjectId();
        }
        // This is the same placeholder that TrainerContext uses for an unset id, so the two cases
        // look alike to callers.
        return "unknown";
    }

    /**
     * Check if any asset files are listed.
     */
    public boolean areLocalAssetsAvailable(){
        List<String> filenames = getAssetFiles();
        if(filenames.size() > 0){
            return true;
        }
        return false;
    }

    /**
     * Check is the AssetController ready for use.
     *
     * @return boolean
     */
    public boolean isActive(){
        // setupAssetUpdate assigns callback before assetService, so an active controller always
        // has a callback to forward to.
        return assetContext != null && assetService != null;
    }

    /**
     * Check if there are new asset files available for download.
     */
    public void checkForUpdates(){
        // A new single-thread executor is made per call, and this returns before the check runs.
        // Results arrive through the delegate methods below. Any exception, including one from a
        // null assetService after a reset, is only printed.
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    assetService.checkForUpdates();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Update the asset files on a background thread.
     */
    public void updateAssets(){
        Executors.newSingleThreadExecutor().execute(() -> performUpdate());
    }
    private void performUpdate(){
        try {
            assetService.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These forward without a null check, so they depend on setupAssetUpdate having run and no
     * reset having happened since.
     */
    @Override
    public void onAssetDownloadProgress(String filename, float progress) {
        callback.onAssetDownloadProgress(filename, progress);
    }

    @Override
    public void onAssetUpdateAvailable(boolean available) {
        callback.onAssetUpdateAvailable(available);
    }

    @Override
    public void onAssetUpdateError(String errorMessage) {
        callback.onAssetUpdateError(errorMessage);
    }

    @Override
    public void onAssetUpdateFinished(boolean fileChanged) {
        callback.onAssetUpdateFinished(fileChanged);
    }
}
