/*
 * Picks a camera by lens facing, opens it, shows its preview in the texture view and takes cropped
 * JPEG pictures. openCamera starts a single handler thread, and every camera step runs there in
 * order. open runs first; once the device opens, the main thread waits for the texture surface.
 * startPreview then builds a session, whose configuration applies the settings and reports the
 * frame size back on the main thread. Torch and exposure are stored in volatile fields from any
 * thread and applied by applySettings on the camera thread. closeCamera queues its teardown behind
 * earlier tasks, and a later open starts again from a null device.
 */
package at.bravalia.anyline.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A camera controller over the Camera2 API that shows the preview in a TextureView. All camera
 * calls run on one background thread.
 */
public class CameraController2 extends CameraController {

    private static final String TAG = CameraController2.class.getSimpleName();

    private final Context context;
    private final TextureView textureView;
    private final CameraView cameraView;
    /**
     * Carries results to the main thread: the wait for the surface, the frame size, the listener
     * call and each JPEG.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first openCamera and kept afterwards. While it is null, takePicture drops its
     * request, and setFlashOn and setExposureCompensation only store their value.
     */
    private Handler cameraHandler;
    private CameraConfig config;
    private CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private CaptureRequest.Builder requestBuilder;
    /**
     * Device preview size chosen in open; the texture buffer, the reported frame size and the crop
     * region are all derived from it.
     */
    private Size previewSize;
    /**
     * JPEG target, created only when the camera lists JPEG sizes; while it is null, capturePicture
     * refuses.
     */
    private ImageReader pictureReader;
    /**
     * How far the sensor image is turned clockwise to stand as the view sees it.
     */
    private int rotation;
    /**
     * Written on caller threads and read on the camera thread, hence volatile. The value is kept
     * across sessions and applied once a session is configured.
     */
    private volatile boolean flashOn;
    private volatile float exposureFraction;

    public CameraController2(Context context, TextureView textureView, CameraView cameraView) {
        this.context = context;
        this.textureView = textureView;
        this.cameraView = cameraView;
    }

    @Override
    public synchronized void openCamera(CameraConfig config) {
        this.config = config;
        // The thread is made once and reused, so open, preview, capture and close tasks share one
        // queue and run in the order they were posted.
        if (cameraHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            cameraHandler = new Handler(thread.getLooper());
        }
        cameraHandler.post(this::open);
    }

    private void open() {
        // A device is already open: it is left as it is.
        if (cameraDevice != null) {
            return;
        }
        CameraManager manager = context.getSystemService(CameraManager.class);
        try {
            String cameraId = findCamera(manager);
            if (cameraId == null) {
                Log.w(TAG, "No camera with the configured lens facing");
                return;
            }
            characteristics = manager.getCameraCharacteristics(cameraId);
            // SurfaceTexture output sizes are the ones a texture preview can take; the one nearest
            // the configured preview size is kept.
            previewSize = chooseSize(config.getPreviewSize(), streams().getOutputSizes(SurfaceTexture.class));
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    // Hands over to the main thread to wait for the texture view's surface before
                    // building the session.
                    mainHandler.post(() -> startPreviewWhenSurfaceReady());
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Clearing the device lets a later open start over, and makes startPreview
                    // stop early.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "Camera error " + error);
                    camera.close();
                    cameraDevice = null;
                }
            }, cameraHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "Cannot open the camera", e);
        }
    }

    /**
     * Tries the preferred facing first, then the fallbacks in list order. For each facing it scans
     * every camera id and returns the first match, or null when no facing matches. Example:
     * preferred back with fallback front, on a device whose only camera faces front, finds no back
     * camera and then returns the front id.
     */
    private String findCamera(CameraManager manager) throws CameraAccessException {
        List<Integer> lensFacings = new ArrayList<>();
        lensFacings.add(config.getLensFacing());
        lensFacings.addAll(config.getFallbackLensFacings());
        for (int lensFacing : lensFacings) {
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // LENS_FACING can be missing, so null is skipped rather than unboxed.
                if (facing != null && facing == lensFacing) {
                    return id;
                }
            }
        }
        return null;
    }

    private StreamConfigurationMap streams() {
        return characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    /**
     * Chooses the nearest size by summed width and height difference. Ties keep the earlier size,
     * and an empty array gives null. Example for a wanted 1280x720: 1920x1080 scores 1000,
     * 1280x960 scores 240 and 1024x768 scores 304, so 1280x960 is chosen.
     */
    private Size chooseSize(CameraSize wanted, Size[] sizes) {
        Size best = null;
        for (Size size : sizes) {
            if (best == null || distance(size, wanted) < distance(best, wanted)) {
                best = size;
            }
        }
        return best;
    }

    private static int distance(Size size, CameraSize wanted) {
        return Math.abs(size.getWidth() - wanted.getWidth()) + Math.abs(size.getHeight() - wanted.getHeight());
    }

    /**
     * Runs on the main thread, where the texture view's surface appears.
     */
    private void startPreviewWhenSurfaceReady() {
        // The surface is already there: startPreview is posted straight to the camera thread.
        if (textureView.isAvailable()) {
            cameraHandler.post(this::startPreview);
            return;
        }
        // Otherwise the code waits for the surface; this listener replaces any listener set on the
        // view before.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                cameraHandler.post(CameraController2.this::startPreview);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the texture view release the surface texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void startPreview() {
        // There is no device yet, or a session already exists: a second surface event must not
        // build a second session.
        if (cameraDevice == null || session != null) {
            return;
        }
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The camera streams at the surface texture's default buffer size, so it is set to the
            // supported size chosen in open.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            List<Surface> surfaces = new ArrayList<>(Arrays.asList(surface));
            // A camera without JPEG sizes gets no picture reader and can only show the preview.
            Size[] pictureSizes = streams().getOutputSizes(ImageFormat.JPEG);
            if (pictureSizes != null && pictureSizes.length > 0) {
                Size pictureSize = chooseSize(config.getHighResolutionPictureSize(), pictureSizes);
                // The reader holds at most two images at once; deliverPicture closes each one
                // after copying it, which frees its slot.
                pictureReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 2);
                pictureReader.setOnImageAvailableListener(this::deliverPicture, cameraHandler);
                surfaces.add(pictureReader.getSurface());
            }
            // The repeating preview request targets only the preview surface; the reader is filled
            // only by still captures.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
            // Both surfaces are declared here, because a capture can only target surfaces that the
            // session was built with.
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    session = captureSession;
                    // Settings go first, so the preview starts with the stored torch and exposure;
                    // then the frame size is reported.
                    applySettings();
                    onPreviewStarted();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    Log.e(TAG, "The preview session could not be configured");
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot start the preview", e);
        }
    }

    /**
     * The frame size is given as the view sees it: turned when the sensor stands across the
     * display.
     */
    private void onPreviewStarted() {
        Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Display display = textureView.getDisplay();
        int displayDegrees = display == null ? 0 : display.getRotation() * 90;
        // Display rotation constants 0 to 3 are turned into degrees. Example: a sensor at 90 on an
        // upright display gives 90, a turned frame, so a 1920x1080 preview is reported as
        // 1080x1920. With the display at 270, it gives (90 - 270 + 360) % 360 = 180, which is not
        // turned.
        rotation = ((sensorOrientation == null ? 0 : sensorOrientation) - displayDegrees + 360) % 360;
        boolean turned = rotation % 180 != 0;
        final int frameWidth = turned ? previewSize.getHeight() : previewSize.getWidth();
        final int frameHeight = turned ? previewSize.getWidth() : previewSize.getHeight();
        // The view and the listener belong to the main thread, so the result is posted there.
        mainHandler.post(() -> {
            cameraView.setFrameSize(frameWidth, frameHeight);
            if (cameraControllerListener != null) {
                cameraControllerListener.onCameraOpened();
            }
        });
    }

    /**
     * Runs on the camera thread.
     */
    private void applySettings() {
        // Nothing is sent before the session is configured; onConfigured calls this again, so
        // stored values are not lost.
        if (session == null) {
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        requestBuilder.set(CaptureRequest.FLASH_MODE, flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (range != null) {
            // Negative fractions scale the lower bound and positive ones the upper bound. Example
            // with a range of -12 to 12: -0.5 gives round(-6.0) = -6 steps, 0.25 gives 3, and 0
            // gives 0.
            int steps = Math.round(exposureFraction < 0 ? -exposureFraction * range.getLower() : exposureFraction * range.getUpper());
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, steps);
        }
        // CONTROL_ZOOM_RATIO exists only from API level R, so older devices keep their own zoom.
        if (config.getZoomRatio() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, config.getZoomRatio());
        }
        if (config.getFocalLength() > 0) {
            requestBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH, config.getFocalLength());
        }
        try {
            // Replaces the running repeating request, so each call resends every setting, not only
            // the one that changed.
            session.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            // Setting the request on a session that was closed meanwhile throws
            // IllegalStateException; it is logged and the preview stays as it was.
            Log.e(TAG, "Cannot apply the camera settings", e);
        }
    }

    @Override
    public synchronized void takePicture(final RectF region) {
        // Without the thread, no camera was ever asked to open, and the request is dropped.
        if (cameraHandler != null) {
            cameraHandler.post(() -> capturePicture(region));
        }
    }

    /**
     * Runs on the camera thread. The camera keeps the picture's aspect ratio, so a region of
     * another shape is cut further about its centre.
     */
    private void capturePicture(RectF region) {
        // Session and reader must both exist, so requests made before the preview is configured
        // end here.
        if (session == null || pictureReader == null) {
            Log.w(TAG, "No picture without an open camera");
            return;
        }
        try {
            // A separate still-capture request aimed only at the reader; the preview's repeating
            // request keeps running.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(pictureReader.getSurface());
            // Keeps the preview's torch state, so the picture is lit the same way.
            builder.set(CaptureRequest.FLASH_MODE, flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            // The JPEG is turned by the same rotation as the view, so it stands as the user sees
            // it.
            builder.set(CaptureRequest.JPEG_ORIENTATION, rotation);
            if (region != null) {
                builder.set(CaptureRequest.SCALER_CROP_REGION, sensorRegion(region));
            }
            session.capture(builder.build(), null, cameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot take a picture", e);
        }
    }

    /**
     * The preview shows the largest centred part of the sensor that has the preview's aspect
     * ratio. The region, given as the view sees the frame, is turned back to the sensor.
     */
    private Rect sensorRegion(RectF region) {
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        float aspect = (float) previewSize.getWidth() / previewSize.getHeight();
        int width = Math.min(active.width(), Math.round(active.height() * aspect));
        int height = Math.min(active.height(), Math.round(active.width() / aspect));
        int left = (active.width() - width) / 2;
        // The visible part is centred on the sensor. Example: an active array of 4000x3000 with a
        // 1920x1080 preview (aspect 1.78) gives width min(4000, 5333) = 4000 and height min(3000,
        // 2250) = 2250, starting at left 0, top 375.
        int top = (active.height() - height) / 2;
        RectF turned;
        switch (rotation) {
            case 90:
                // At 90 the view's left edge is the sensor's bottom edge. Example: the view's left
                // half, (0, 0, 0.5, 1), becomes (0, 0.5, 1, 1), the sensor's lower half.
                turned = new RectF(region.top, 1 - region.right, region.bottom, 1 - region.left);
                break;
            case 180:
                turned = new RectF(1 - region.right, 1 - region.bottom, 1 - region.left, 1 - region.top);
                break;
            case 270:
                turned = new RectF(1 - region.bottom, region.left, 1 - region.top, region.right);
                break;
            default:
                turned = region;
                break;
        }
        // Fractions become pixels of the visible part, shifted by its offset. Continuing the
        // example, (0, 0.5, 1, 1) gives Rect(0, 1500, 4000, 2625).
        return new Rect(left + Math.round(turned.left * width), top + Math.round(turned.top * height),
                left + Math.round(turned.right * width), top + Math.round(turned.bottom * height));
    }

    private void deliverPicture(ImageReader reader) {
        Image image = reader.acquireNextImage();
        // No image is waiting, so there is nothing to deliver.
        if (image == null) {
            return;
        }
        // A JPEG image has a single plane that holds the whole compressed file.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        final byte[] jpeg = new byte[buffer.remaining()];
        buffer.get(jpeg);
        // The image is closed right after copying, which frees the reader's slot for the next
        // picture.
        image.close();
        mainHandler.post(() -> cameraView.onHighResolutionImage(jpeg));
    }

    @Override
    public synchronized void closeCamera() {
        if (cameraHandler == null) {
            return;
        }
        // Queued behind any pending open or start task on the same thread. It closes the session
        // first, then the device, then the reader whose surface the session used.
        cameraHandler.post(() -> {
            if (session != null) {
                session.close();
                session = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                // Clearing the device lets the next openCamera open again.
                cameraDevice = null;
            }
            if (pictureReader != null) {
                pictureReader.close();
                pictureReader = null;
            }
        });
    }

    @Override
    public JSONObject getCameraFeatures() {
        // Built from the characteristics that open loaded last; the result is empty before any
        // camera has been found.
        return characteristics == null ? new JSONObject() : CameraFeatures2.describe(characteristics);
    }

    @Override
    public boolean isFlashAvailable() {
        // FLASH_INFO_AVAILABLE may be missing; only an explicit true counts.
        return characteristics != null && Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    @Override
    public synchronized void setFlashOn(boolean on) {
        // The value is stored first, so a value set before a session exists is applied once the
        // session is configured.
        flashOn = on;
        if (cameraHandler != null) {
            cameraHandler.post(this::applySettings);
        }
    }

    @Override
    public synchronized void setExposureCompensation(float fraction) {
        // Kept as given and turned into steps in applySettings, against the range of the current
        // camera.
        exposureFraction = fraction;
        if (cameraHandler != null) {
            cameraHandler.post(this::applySettings);
        }
    }
}
