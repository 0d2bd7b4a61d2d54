package io.anyline.view;

import android.content.Context;

/**
 * Judges the scene brightness from the mean gray value (0 to 255) of successive camera frames.
 * Frames darker than firstFlashOn count as dark, and frames darker than secondFlashOn as very
 * dark; the scene is too dark after max1 dark or min1 very dark frames in a row. Likewise it is
 * too bright after max2 frames brighter than firstFlashOff or min2 frames brighter than
 * secondFlashOff.
 */
public class BrightnessHelper {

    public enum BrightnessFeedback {
        TOO_DARK, OK, TOO_BRIGHT
    }

    public interface BrightnessFeedbackListener {
        void onBrightnessFeedback(BrightnessFeedback feedback);
    }

    private final BrightnessFeedbackListener listener;
    private volatile boolean running;
    private BrightnessFeedback brightnessFeedback = BrightnessFeedback.OK;

    private int firstFlashOff = 160;
    private int secondFlashOff = 200;
    private int firstFlashOn = 60;
    private int secondFlashOn = 30;
    private int min1 = 3;
    private int max1 = 10;
    private int min2 = 3;
    private int max2 = 10;

    private int darkCount;
    private int veryDarkCount;
    private int brightCount;
    private int veryBrightCount;

    public BrightnessHelper(BrightnessFeedbackListener listener) {
        this.listener = listener;
    }

    public void start(Context context) {
        synchronized (this) {
            darkCount = veryDarkCount = brightCount = veryBrightCount = 0;
        }
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void calculateBrightnessCount(double grayValue) {
        if (!running) {
            return;
        }
        BrightnessFeedback feedback;
        synchronized (this) {
            darkCount = grayValue < firstFlashOn ? darkCount + 1 : 0;
            veryDarkCount = grayValue < secondFlashOn ? veryDarkCount + 1 : 0;
            brightCount = grayValue > firstFlashOff ? brightCount + 1 : 0;
            veryBrightCount = grayValue > secondFlashOff ? veryBrightCount + 1 : 0;
            if (darkCount >= max1 || veryDarkCount >= min1) {
                feedback = BrightnessFeedback.TOO_DARK;
            } else if (brightCount >= max2 || veryBrightCount >= min2) {
                feedback = BrightnessFeedback.TOO_BRIGHT;
            } else {
                feedback = BrightnessFeedback.OK;
            }
            brightnessFeedback = feedback;
        }
        listener.onBrightnessFeedback(feedback);
    }

    public synchronized void setLevelsForAutoFlash(int firstFlashOff, int secondFlashOff, int firstFlashOn, int secondFlashOn) {
        this.firstFlashOff = firstFlashOff;
        this.secondFlashOff = secondFlashOff;
        this.firstFlashOn = firstFlashOn;
        this.secondFlashOn = secondFlashOn;
    }

    public synchronized void setCountsForAutoFlash(int min1, int max1, int min2, int max2) {
        this.min1 = min1;
        this.max1 = max1;
        this.min2 = min2;
        this.max2 = max2;
    }

    public synchronized BrightnessFeedback getBrightnessFeedback() {
        return brightnessFeedback;
    }
}
