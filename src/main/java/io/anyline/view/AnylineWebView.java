/*
 * A WebView that loads a bundled HTML page and drives it only by running JavaScript strings built
 * by JSUtil. initConfig sends the cutout masks and feedback setup for a single plugin or for each
 * plugin of a parallel or serial composite. Later calls push cutout states, delays, contour
 * rectangles and shape outlines. Contour and shape coordinates arrive relative to a cutout on a
 * downscaled image and are mapped to view coordinates in three steps: add the cutout offset,
 * multiply by the correction and out-of-bounds factors, then add the on-screen cutout position and
 * patch offsets. updateShape skips sending when no point moved more than 10 units since the last
 * shape it sent.
 */
package io.anyline.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import at.bravalia.anyline.camera.CameraView;
import at.bravalia.anyline.camera.VisualFeedbackConfig;
import at.bravalia.anyline.core.Vector_Contour;
import at.bravalia.anyline.core.Vector_SevenSegmentContour;

import io.anyline.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

public class AnylineWebView extends WebView {

    private CameraView cameraView;

    public AnylineWebView(Context context) {
        super(context);
        // A transparent background lets whatever lies beneath the view show through where the page
        // draws nothing.
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        // JavaScript must be enabled because every update reaches the page as a javascript: URL
        // through loadJavascript.
        this.getSettings().setJavaScriptEnabled(true);
        this.loadUrl("file:///android_asset/anyline/ui/index.html");
    }

    public void initConfig(AbstractBaseScanViewPlugin pluginOrComposite) {
        // For a composite, each grouped plugin's cutoutRect is read directly, so
        // calcCutOutAndImageCropBounds must already have set those rects.
        if (pluginOrComposite instanceof AbstractScanViewPluginComposite) {
            ArrayList<AbstractScanViewPlugin> viewPlugins = pluginOrComposite.getAllScanViewPlugins();
            ArrayList<Rect> cutoutRects = new ArrayList<>();
            ArrayList<CutoutConfig> cutoutConfigs = new ArrayList<>();
            ArrayList<String> scanViewPluginIds = new ArrayList<>();
            for (int i = 0; i < viewPlugins.size(); i++) {
                AbstractScanViewPlugin viewPlugin = viewPlugins.get(i);
                scanViewPluginIds.add(viewPlugin.getId());
                cutoutConfigs.add(viewPlugin.cutoutRect.getCutoutConfig());
                cutoutRects.add(viewPlugin.cutoutRect.rectOnVisibleView);
                // A mask is sent for each plugin inside the loop, before the single combined
                // config call below.
                loadJavascript(JSUtil.setupMask(viewPlugin.cutoutRect.getCutoutConfig()).toString());
            }

            ArrayList<VisualFeedbackConfig> feedbackConfigs = new ArrayList<>();
            for (AbstractScanViewPlugin viewPlugin : viewPlugins) {
                feedbackConfigs.add(viewPlugin.getScanViewPluginConfig().getVisualFeedbackConfig());
            }
            // A composite that is neither parallel nor serial gets only the masks and no feedback
            // config.
            if (pluginOrComposite instanceof ParallelScanViewComposite) {
                this.loadJavascript(JSUtil.setupParallelConfig(getContext(), scanViewPluginIds, cutoutConfigs, feedbackConfigs, cutoutRects).toString());
            } else if (pluginOrComposite instanceof SerialScanViewComposite) {
                this.loadJavascript(JSUtil.setupSerialConfig(getContext(), scanViewPluginIds, cutoutConfigs, feedbackConfigs, cutoutRects).toString());
            }

        } else {
            // A single plugin always gets its mask; its config is sent only once its cutout has a
            // rectangle on the visible view.
            this.loadJavascript(JSUtil.setupMask(pluginOrComposite.getCutoutRect().getCutoutConfig()).toString());
            if (pluginOrComposite.getCutoutRect().rectOnVisibleView != null) {
                this.loadJavascript(JSUtil.setupConfig(getContext(), pluginOrComposite.getId(), pluginOrComposite.getCutoutRect().getCutoutConfig(), pluginOrComposite.getScanViewPluginConfig().getVisualFeedbackConfig(), pluginOrComposite.getCutoutRect().rectOnVisibleView).toString());
            }
        }
    }

    public void updateCutouts(String viewPluginId, boolean isDelayed) {
        loadJavascript(JSUtil.updateCutout(viewPluginId, isDelayed).toString());
    }

    public void setScanDelayTime(final double delayTime, final String pluginId) {
        // A NaN or zero delay sends nothing, so the page keeps whatever delay it had.
        if (!Double.isNaN(delayTime) && delayTime != 0)
            loadJavascript(JSUtil.setupDelayTime(delayTime, pluginId).toString());
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public void setRectRelativeToCutout(AnimatableRectF animatableRectF, final float cutoutCorrectionScaleFactor,
                                        final io.anyline.opencv.core.Rect rect, final float outOfBoundsImageScaleFactor,
                                        final String pluginId, final io.anyline.opencv.core.Rect cutoutRect,
                                        final int patchOffsetLeft, final int patchOffsetTop, final Rect cutoutRectOnVisibleView) {
        // Example: rect x=10, y=20, w=30, h=40, cutout at (5,5), factors 2 and 1.5 (product 3):
        // left becomes (10+5)*3=45 and right (40+5)*3=135. With a visible cutout left of 100 and
        // patch offset 0, left becomes 144 and right 236, since the final step widens the rect by
        // one unit on each side.
        animatableRectF.left = rect.x;
        animatableRectF.top = rect.y;
        animatableRectF.right = rect.x + rect.width;
        animatableRectF.bottom = rect.y + rect.height;

        if (cutoutRect != null) {
            animatableRectF.left += cutoutRect.x;
            animatableRectF.top += cutoutRect.y;
            animatableRectF.right += cutoutRect.x;
            animatableRectF.bottom += cutoutRect.y;
        }
        //unscale the rect to actually overlay original preview view bounds
        animatableRectF.left *= cutoutCorrectionScaleFactor * outOfBoundsImageScaleFactor;
        animatableRectF.top *= cutoutCorrectionScaleFactor * outOfBoundsImageScaleFactor;
        animatableRectF.right *= cutoutCorrectionScaleFactor * outOfBoundsImageScaleFactor;
        animatableRectF.bottom *= cutoutCorrectionScaleFactor * outOfBoundsImageScaleFactor;
        //move the offsets back to the original layout (anyline view on the user screen)
        if (cutoutRectOnVisibleView != null) {
            animatableRectF.left += cutoutRectOnVisibleView.left + patchOffsetLeft - 1;
            animatableRectF.top += cutoutRectOnVisibleView.top + patchOffsetTop - 1;
            animatableRectF.right += cutoutRectOnVisibleView.left + patchOffsetLeft + 1;
            animatableRectF.bottom += cutoutRectOnVisibleView.top + patchOffsetTop + 1;
        }
    }

    public void setCameraView(CameraView view) {
        this.cameraView = view;
    }

    public void updateContours(Object contoursObject, final float cutoutCorrectionScaleFactor,
                               final float outOfBoundsImageScaleFactor, final String pluginId,
                               final io.anyline.opencv.core.Rect cutoutRect,
                               final int patchOffsetLeft, final int patchOffsetTop,
                               final Rect cutoutRectOnVisibleView) {
        try {
            // Stays 0 for any other object type, which leaves the list empty so nothing is sent.
            long size = 0;
            if (contoursObject instanceof Vector_Contour) {
                size = ((Vector_Contour) contoursObject).size();
            } else if (contoursObject instanceof Vector_SevenSegmentContour) {
                size = ((Vector_SevenSegmentContour) contoursObject).size();
            }
            ArrayList<RectF> rectFList = new ArrayList<>((int) size);
            for (int i = 0; i < size; i++) {
                io.anyline.opencv.core.Rect rect = null;
                if (contoursObject instanceof Vector_Contour) {
                    rect = (((Vector_Contour) contoursObject).get(i)).boundingRect();
                } else if (contoursObject instanceof Vector_SevenSegmentContour) {
                    rect = (((Vector_SevenSegmentContour) contoursObject).get(i)).boundingRect();
                }

                AnimatableRectF animatableRectF = new AnimatableRectF();
                setRectRelativeToCutout(animatableRectF, cutoutCorrectionScaleFactor, rect,
                        outOfBoundsImageScaleFactor, pluginId, cutoutRect, patchOffsetLeft,
                        patchOffsetTop, cutoutRectOnVisibleView);
                rectFList.add(animatableRectF);
            }
            // An empty contour set sends no update, so the page keeps showing the previous
            // feedback.
            if (rectFList.size() != 0) {
                this.loadJavascript(JSUtil.updateFeedback(rectFList, getContext(), pluginId).toString());
            }
        } catch (Exception e) {
            // Any exception while reading or mapping contours is printed and not passed to the
            // caller.
            e.printStackTrace();
        }
    }

    /**
     * Fills the caller's list with mapped copies rather than returning one, leaving the source
     * PointF objects unchanged. Example: point (4,6), downscaled cutout at (10,20), factors 2 and
     * 1.5: (14,26) times 3 gives (42,78). With a preview cutout at left 100, top 200 and patch
     * offsets 5 and 7, the result is (147,285).
     */
    @SuppressWarnings("SuspiciousNameCombination")
    protected void setAnimatableShapeRelativeToCutout(List<AnimatablePointF> animatablePointFList, List<PointF> pointFList,
                                                      final String pluginId,
                                                      final io.anyline.opencv.core.Rect cutoutRectOnDownscaledImage,
                                                      final int patchOffsetLeft,
                                                      final int patchOffsetTop,
                                                      final float cutoutCorrectionScaleFactor,
                                                      final Rect cutoutRectOnPreviewView,
                                                      final float outOfBoundsImageScaleFactor) {
        List<AnimatablePointF> pointsRelativeToPreviewView = new ArrayList<>();

        // Clearing first means the list holds only this call's points, whatever it held before.
        animatablePointFList.clear();

        for (int i = 0; i < pointFList.size(); i++) {
            animatablePointFList.add(new AnimatablePointF(pointFList.get(i)));
        }

        //x,y relative downscaled image data -> add offset to cutout
        if (cutoutRectOnDownscaledImage != null) {

            for (int i = 0; i < animatablePointFList.size(); i++) {
                animatablePointFList.get(i).setX(animatablePointFList.get(i).x + cutoutRectOnDownscaledImage.x);
                animatablePointFList.get(i).setY(animatablePointFList.get(i).y + cutoutRectOnDownscaledImage.y);
            }
        }

        //x,y relative cutout on downscaled image -> scale up
        for (int i = 0; i < animatablePointFList.size(); i++) {
            // Scaling runs even when either cutout is null; the two offset steps are simply
            // skipped in that case.
            animatablePointFList.get(i).setX(animatablePointFList.get(i).x * cutoutCorrectionScaleFactor * outOfBoundsImageScaleFactor);
            animatablePointFList.get(i).setY(animatablePointFList.get(i).y * cutoutCorrectionScaleFactor * outOfBoundsImageScaleFactor);
        }
        //x,y relative cutout on preview image data (non-shaded image bounds) -> add offset
        if (cutoutRectOnPreviewView != null) {
            for (int i = 0; i < animatablePointFList.size(); i++) {
                animatablePointFList.get(i).setX(animatablePointFList.get(i).x + cutoutRectOnPreviewView.left + patchOffsetLeft);
                animatablePointFList.get(i).setY(animatablePointFList.get(i).y + cutoutRectOnPreviewView.top + patchOffsetTop);
            }
        }
    }


    /**
     * Sends the points unchanged, without the cutout mapping or the change check used by
     * updateShape.
     */
    public void drawDocument(List<PointF> documentFList, final String pluginId) {
        this.loadJavascript(JSUtil.updateFeedbackShape(documentFList, getContext(), pluginId).toString());
    }

    /**
     * The last point list that was sent; it is stored as the list given to updateShape, not as a
     * copy.
     */
    private List<PointF> previousShape;

    /**
     * Ignores all-zero or degenerate point data and otherwise passes the points on to
     * {@link #updateShape}, which only transfers them if they differ from the last set.
     */
    public void drawFeedback(List<PointF> pointFList,
                             final io.anyline.opencv.core.Rect cutoutRect,
                             final float cutoutCorrectionScaleFactor,
                             final float outOfBoundsImageScaleFactor,
                             final String pluginId,
                             final String scanMode,
                             final int patchOffsetLeft,
                             final int patchOffsetTop,
                             VisualFeedbackConfig.FeedbackStyle feedbackStyle,
                             final Rect cutoutRectOnVisibleView) {

        // Reads points 0 to 3, so the list must hold at least four points.
        if (pointFList.get(1).x == 0 &&
                pointFList.get(0).x == 0 &&
                pointFList.get(2).x == 0 &&
                pointFList.get(3).x == 0 &&
                pointFList.get(3).y == 0 &&
                pointFList.get(0).y == 0 &&
                pointFList.get(2).y == 0 &&
                pointFList.get(1).y == 0) {
            return; //ignore all-zero point data
        }

        // This early return applies only when a feedback style is set and is not RECT; with RECT
        // or no style, such point data still goes on to updateShape.
        if (pointFList.get(1).x - pointFList.get(0).x == 2 && pointFList.get(2).x - pointFList.get(3).x == 0 && pointFList.get(3).y - pointFList.get(0).y == 0 && pointFList.get(2).y - pointFList.get(1).y == 0
                && feedbackStyle != null
                && feedbackStyle != VisualFeedbackConfig.FeedbackStyle.RECT) {
            return; //ignore degenerate point data
        }

        updateShape(pointFList, cutoutRect, cutoutCorrectionScaleFactor, pluginId, patchOffsetLeft, patchOffsetTop, cutoutRectOnVisibleView, outOfBoundsImageScaleFactor);
    }

    private List<AnimatablePointF> shapePoints = new ArrayList<>();

    public void updateShape(List<PointF> pointFList,
                            final io.anyline.opencv.core.Rect cutoutRect,
                            final float cutoutCorrectionScaleFactor,
                            final String pluginId,
                            final int patchOffsetLeft,
                            final int patchOffsetTop,
                            final Rect cutoutRectOnVisibleView,
                            final float outOfBoundsImageScaleFactor) {

        // Decides whether to send: both lists null means no; one of them null or a size change
        // means yes; otherwise any coordinate differing by more than 10 means yes. Example:
        // previous (0,0), new (8,11) sends, because the y difference of 11 exceeds 10.
        boolean refresh = false;

        if (previousShape == null && pointFList == null) {
            refresh = false;
        } else if (previousShape == null || pointFList == null) {
            refresh = true;
        } else if (previousShape.size() != pointFList.size()) {
            refresh = true;

        } else {
            for (int i = 0; i < previousShape.size(); i++) {
                if (Math.abs(previousShape.get(i).x - pointFList.get(i).x) > 10 || Math.abs(previousShape.get(i).y - pointFList.get(i).y) > 10) {
                    refresh = true;
                    break;
                }
            }
        }

        if (!refresh) {
            return;
        }
        // Stored only when a shape is sent, so small moves add up against the last sent shape
        // until one exceeds 10.
        previousShape = pointFList;

        setAnimatableShapeRelativeToCutout(shapePoints, pointFList, pluginId, cutoutRect, patchOffsetLeft, patchOffsetTop, cutoutCorrectionScaleFactor, cutoutRectOnVisibleView, outOfBoundsImageScaleFactor);

        // Maps the same points again into plain PointF copies, which are the ones passed to
        // JSUtil.
        List<PointF> updatedPointF = getViewRelativePointListFromCutoutRelativeShape(pointFList, pluginId, cutoutRect, patchOffsetLeft, patchOffsetTop, cutoutCorrectionScaleFactor, cutoutRectOnVisibleView, outOfBoundsImageScaleFactor);

        this.loadJavascript(JSUtil.updateFeedbackShape(updatedPointF, getContext(), pluginId).toString());
    }

    /**
     * A scratch list refilled on each call of getViewRelativePointListFromCutoutRelativeShape; the
     * returned list is always a new list of new PointF objects, so later calls do not change it.
     */
    private List<AnimatablePointF> viewRelativePoints = new ArrayList<>();

    public List<PointF> getViewRelativePointListFromCutoutRelativeShape(
            List<PointF> pointFList,
            final String pluginId,
            final io.anyline.opencv.core.Rect cutoutRectOnDownscaledImage,
            final int patchOffsetLeft,
            final int patchOffsetTop,
            final float cutoutCorrectionScaleFactor,
            final Rect cutoutRectOnPreviewView,
            final float outOfBoundsImageScaleFactor) {
        setAnimatableShapeRelativeToCutout(viewRelativePoints, pointFList, pluginId, cutoutRectOnDownscaledImage, patchOffsetLeft, patchOffsetTop, cutoutCorrectionScaleFactor,
                cutoutRectOnPreviewView, outOfBoundsImageScaleFactor);

        List<PointF> output = new ArrayList<>(viewRelativePoints.size());
        for (int i = 0; i < viewRelativePoints.size(); i++) {
            output.add(new PointF(viewRelativePoints.get(i).x, viewRelativePoints.get(i).y));

        }
        return output;
    }

    /**
     * PointF subclass whose setters let the mapping code update coordinates in place.
     */
    private class AnimatablePointF extends PointF {


        AnimatablePointF() {
            super();
        }

        AnimatablePointF(float x, float y) {
            super(x, y);
        }

        AnimatablePointF(Point p) {
            super(p.x, p.y);
        }

        AnimatablePointF(PointF p) {
            // Copies the coordinates, so later edits leave the source point untouched.
            this.x = p.x;
            this.y = p.y;
        }


        void setX(float x) {
            this.x = x;
        }

        void setY(float y) {
            this.y = y;
        }

        float getX() {
            return this.x;
        }

        float getY(float y) {
            return y;
        }

    }

    /**
     * RectF subclass with setters for each edge, used to build contour rectangles in place.
     */
    private class AnimatableRectF extends RectF {

        AnimatableRectF() {
            super();
        }

        AnimatableRectF(float left, float top, float right, float bottom) {
            super(left, top, right, bottom);
        }

        AnimatableRectF(RectF r) {
            super(r);
        }

        AnimatableRectF(Rect r) {
            super(r);
        }

        void setTop(float top) {
            this.top = top;
        }

        void setBottom(float bottom) {
            this.bottom = bottom;
        }

        void setRight(float right) {
            this.right = right;
        }

        void setLeft(float left) {
            this.left = left;
        }

        void setMargin(int margin) {
            // Grows the rect outward on every side: margin 2 on (10,10,20,20) gives (8,8,22,22).
            this.left -= margin;
            this.top -= margin;
            this.right += margin;
            this.bottom += margin;
        }
    }

    public int getScaleWebView(WebView webView) {
        Point displaySize = new Point();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);
        // Display width divided by the view's current height, times 10, truncated: a width of 1080
        // and a height of 540 gives 20. A zero height makes the Double division infinite, which
        // intValue turns into Integer.MAX_VALUE.
        Double a = new Double(displaySize.x);
        Double b = new Double(webView.getBottom() - webView.getTop());
        Double result = (a / b) * 10;
        return result.intValue();
    }

    protected void loadJavascript(final String js) {
        // Runs the string in the loaded page by loading it as a javascript: URL; every page update
        // in this class goes through here.
        this.loadUrl("javascript:" + js);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The WebView still handles the touch, but returning false reports the event as not
        // consumed to the view that dispatched it.
        super.onTouchEvent(event);
        return false;
    }

}
