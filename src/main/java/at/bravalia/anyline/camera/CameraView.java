package at.bravalia.anyline.camera;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import at.bravalia.anyline.CombinedImageProvider;

/**
 * Shows the camera preview filling the view. The preview keeps the frame's aspect ratio, so it is
 * cropped on two sides; the crop gravity says which part of it stays visible.
 */
public class CameraView extends FrameLayout implements CombinedImageProvider {

    /**
     * Receives each high-resolution picture taken, as JPEG data, on the main thread.
     */
    public interface HighResolutionImageListener {
        void onHighResolutionImage(byte[] jpeg);
    }

    protected CameraController cameraController;
    /**
     * Where the preview surface is laid out, in view pixels; it can reach beyond the view.
     */
    protected int layoutLeft;
    protected int layoutTop;
    protected int layoutRight;
    protected int layoutBottom;

    private final TextureView previewView;
    private final CameraConfig preferredCameraConfig = new CameraConfig();
    private int frameWidth;
    private int frameHeight;
    private int previewCropGravity;
    private HighResolutionImageListener highResolutionImageListener;

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        previewView = new TextureView(context);
        addView(previewView);
        cameraController = new CameraController2(context, previewView, this);
    }

    public CameraConfig getPreferredCameraConfig() {
        return preferredCameraConfig;
    }

    public void openCameraInBackground() {
        cameraController.openCamera(preferredCameraConfig);
    }

    public void setHighResolutionImageListener(HighResolutionImageListener highResolutionImageListener) {
        this.highResolutionImageListener = highResolutionImageListener;
    }

    @Override
    public void takeHighResolutionImage() {
        cameraController.takePicture(null);
    }

    /**
     * The rect is scaled to this view and then taken relative to the preview surface, which shows
     * the whole frame and can reach beyond the view.
     */
    @Override
    public void takeHighResolutionImage(int top, int left, int right, int bottom, int viewWidth, int viewHeight) {
        float scaleX = (float) getWidth() / viewWidth;
        float scaleY = (float) getHeight() / viewHeight;
        float surfaceWidth = layoutRight - layoutLeft;
        float surfaceHeight = layoutBottom - layoutTop;
        cameraController.takePicture(new RectF((left * scaleX - layoutLeft) / surfaceWidth, (top * scaleY - layoutTop) / surfaceHeight,
                (right * scaleX - layoutLeft) / surfaceWidth, (bottom * scaleY - layoutTop) / surfaceHeight));
    }

    void onHighResolutionImage(byte[] jpeg) {
        if (highResolutionImageListener != null) {
            highResolutionImageListener.onHighResolutionImage(jpeg);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cameraController.closeCamera();
        super.onDetachedFromWindow();
    }

    /**
     * @return the camera frame width as the view sees it, 0 until the camera is open
     */
    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    void setFrameSize(int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        requestLayout();
    }

    /**
     * @return how many view pixels one frame pixel takes, 1 until frame and view sizes are known
     */
    public float getScale() {
        if (frameWidth == 0 || frameHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return 1;
        }
        return Math.max((float) getWidth() / frameWidth, (float) getHeight() / frameHeight);
    }

    /**
     * @param gravity 0 keeps the centre of the preview visible, 1 its top and 2 its bottom
     */
    public void setPreviewCropGravity(int gravity) {
        if (previewCropGravity != gravity) {
            previewCropGravity = gravity;
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        float scale = getScale();
        int surfaceWidth = frameWidth == 0 ? width : Math.round(frameWidth * scale);
        int surfaceHeight = frameHeight == 0 ? height : Math.round(frameHeight * scale);
        layoutLeft = (width - surfaceWidth) / 2;
        layoutTop = previewCropGravity == 1 ? 0 : previewCropGravity == 2 ? height - surfaceHeight : (height - surfaceHeight) / 2;
        layoutRight = layoutLeft + surfaceWidth;
        layoutBottom = layoutTop + surfaceHeight;
        previewView.layout(layoutLeft, layoutTop, layoutRight, layoutBottom);
    }
}
