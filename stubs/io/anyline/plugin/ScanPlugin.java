// Stand-in for the native recognition that a scan view plugin runs: not the real recognition.
// It reads no images and recognises nothing. It keeps the crop rect and start delay it is given,
// and while it runs, the deliver methods hand a result, info, skipped run or drawing feedback to its
// listeners, as the engine would when it reports one.
package io.anyline.plugin;

import io.anyline.view.CutoutRect;

public class ScanPlugin {

    /**
     * What the engine reports back to the plugin that runs it.
     */
    public interface Listener {
        void onResult(Object result);

        void onInfo(ScanInfo info);

        void onRunSkipped(ScanRunSkippedReason reason);
    }

    /**
     * Told what the engine found on a frame (contours, a rect or a square), for drawing.
     */
    public interface FeedbackListener {
        void onFeedback(Object drawObject);
    }

    private volatile boolean running;
    private Listener listener;
    private FeedbackListener feedbackListener;
    private CutoutRect cropRect;
    private double delayScanTime;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setFeedbackListener(FeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setCropRect(CutoutRect cropRect) {
        this.cropRect = cropRect;
    }

    /**
     * @param seconds the start delay; NaN or 0 means none
     */
    public void setDelayScanTime(double seconds) {
        this.delayScanTime = seconds;
    }

    public void deliverResult(Object result) {
        if (running && listener != null) {
            listener.onResult(result);
        }
    }

    public void deliverInfo(ScanInfo info) {
        if (running && listener != null) {
            listener.onInfo(info);
        }
    }

    public void deliverRunSkipped(ScanRunSkippedReason reason) {
        if (running && listener != null) {
            listener.onRunSkipped(reason);
        }
    }

    public void deliverFeedback(Object drawObject) {
        if (running && feedbackListener != null) {
            feedbackListener.onFeedback(drawObject);
        }
    }
}
