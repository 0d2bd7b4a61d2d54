package at.bravalia.anyline.camera;

import android.graphics.RectF;

import org.json.JSONObject;

/**
 * Opens a camera for a camera view and controls its torch and exposure.
 */
public abstract class CameraController {

    public interface CameraControllerListener {
        /**
         * Called on the main thread once the preview runs and the frame size is known.
         */
        void onCameraOpened();
    }

    protected CameraControllerListener cameraControllerListener;

    public void setCameraControllerListener(CameraControllerListener cameraControllerListener) {
        this.cameraControllerListener = cameraControllerListener;
    }

    /**
     * Opens the camera on a background thread; a camera already open stays as it is.
     */
    public abstract void openCamera(CameraConfig config);

    public abstract void closeCamera();

    /**
     * Takes one picture at the high-resolution size of the config the camera was opened with.
     *
     * @param region the part of the frame to keep, in fractions (0 to 1) of the frame as the view
     *               sees it; null keeps the whole frame
     */
    public abstract void takePicture(RectF region);

    /**
     * @return the features of the open camera, empty while none is open
     */
    public abstract JSONObject getCameraFeatures();

    public abstract boolean isFlashAvailable();

    public abstract void setFlashOn(boolean on);

    /**
     * @param fraction of the camera's exposure compensation range: -1 is the lowest, 0 none and 1
     *                 the highest
     */
    public abstract void setExposureCompensation(float fraction);
}
