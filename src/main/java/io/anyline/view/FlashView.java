package io.anyline.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import at.bravalia.anyline.camera.CameraController;
import at.bravalia.anyline.util.DimensUtil;

/**
 * The flash button: a round button in the top right corner of the scan view that switches the
 * camera torch. It shows once a camera with a flash is set. In auto mode the scene brightness
 * switches the torch, and a tap on the button leaves auto mode.
 */
public class FlashView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int diameter;
    private final int margin;
    private CameraController cameraController;
    private boolean autoModeEnabled;
    private boolean flashOn;
    private float exposureFraction;

    public FlashView(Context context, FlashViewConfig flashViewConfig) {
        super(context);
        diameter = DimensUtil.getPixFromDp(context, 48);
        margin = DimensUtil.getPixFromDp(context, 16);
        autoModeEnabled = flashViewConfig.getMode() == FlashViewConfig.FlashMode.AUTO;
    }

    public void setCameraController(final CameraController cameraController) {
        this.cameraController = cameraController;
        cameraController.setExposureCompensation(exposureFraction);
        cameraController.setFlashOn(flashOn);
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(cameraController.isFlashAvailable() ? VISIBLE : INVISIBLE);
            }
        });
    }

    public void setAutoModeEnabled(boolean autoModeEnabled) {
        this.autoModeEnabled = autoModeEnabled;
    }

    public void setFlashOnIfAuto(boolean on) {
        if (autoModeEnabled && on != flashOn) {
            setFlashOn(on);
        }
    }

    private void setFlashOn(boolean on) {
        flashOn = on;
        if (cameraController != null) {
            cameraController.setFlashOn(on);
        }
        postInvalidate();
    }

    /**
     * The lowest exposure, so bright surfaces such as reflecting plates do not wash out.
     */
    public void setExposureToMinimum() {
        setExposure(-1);
    }

    /**
     * Half the lowest exposure, so dark characters on a dark surface keep their contrast.
     */
    public void setExposureForBlackOnBlack() {
        setExposure(-0.5f);
    }

    private void setExposure(float fraction) {
        exposureFraction = fraction;
        if (cameraController != null) {
            cameraController.setExposureCompensation(fraction);
        }
    }

    private boolean onButton(float x, float y) {
        float radius = diameter / 2f;
        float dx = x - (getWidth() - margin - radius);
        float dy = y - (margin + radius);
        return dx * dx + dy * dy <= radius * radius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!onButton(event.getX(), event.getY())) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            autoModeEnabled = false;
            setFlashOn(!flashOn);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = diameter / 2f;
        paint.setColor(flashOn ? Color.YELLOW : Color.argb(160, 128, 128, 128));
        canvas.drawCircle(getWidth() - margin - radius, margin + radius, radius, paint);
    }
}
