/*
 * Hosts one scan view plugin on top of a camera preview and layers a web view for cutouts and
 * feedback, an optional flash button, a watermark overlay and a white blink view over it. Setup
 * runs from JSON through init or setScanConfig into initComposite, which applies camera and flash
 * settings with setScanViewConfig and then builds and attaches the plugin with setScanViewPlugin.
 * start() reads the cached license result, may show an expiration dialog once, then starts the
 * brightness helper, opens the camera and starts the plugin under lock. The plugin calls back
 * through the UI and document listener methods, and those calls redraw cutouts, contours and
 * document shapes on the UI thread. A plugin must be set before start() or stop(), or they throw.
 */
package io.anyline.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import at.bravalia.anyline.CombinedImageProvider;
import at.bravalia.anyline.ImageProvider;
import at.bravalia.anyline.camera.CameraConfig;
import at.bravalia.anyline.camera.CameraController;
import at.bravalia.anyline.camera.CameraController2;
import at.bravalia.anyline.camera.CameraFeatures2;
import at.bravalia.anyline.camera.CameraSize;
import at.bravalia.anyline.camera.CameraView;
import at.bravalia.anyline.camera.VisualFeedbackConfig;
import at.bravalia.anyline.core.ArgumentException;
import at.bravalia.anyline.core.CheckLicense;
import at.bravalia.anyline.core.LicenseException;
import at.bravalia.anyline.core.Square;
import at.bravalia.anyline.core.Vector_Contour;
import at.bravalia.anyline.core.Vector_SevenSegmentContour;
import at.bravalia.anyline.core.exception_error_codes;
import at.bravalia.anyline.modules.LicenseExpirationHelper;
import at.bravalia.anyline.reporter.ReportingService;
import at.bravalia.anyline.util.AssetUtil;

import io.anyline.opencv.core.Point;
import io.anyline.opencv.core.Rect;
import io.anyline.plugin.document.DocumentNotifierListener;
import io.anyline.plugin.document.DocumentScanViewPlugin;
import io.anyline.plugin.licenseplate.LicensePlateScanViewPlugin;
import io.anyline.plugin.ocr.AnylineTINConfig;
import io.anyline.plugin.ocr.OcrScanViewPlugin;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class ScanView extends CameraView implements DocumentNotifierListener, UIChangeListener {

    /**
     * Created lazily on the first changed layout in onLayout, so it is null before the view has
     * been laid out once.
     */
    private AnylineWebView webView;
    /**
     * A full-size white view kept invisible except during startBlinkAnimation.
     */
    private final View blinkView;
    protected final Object lock = new Object(); // synchronizes starting the scan view plugin
    private FlashView flashView;
    private BrightnessHelper brightnessHelper;
    private Handler mainHandler;
    /**
     * Public and reset to null whenever a new plugin is attached; otherwise only setCropRect
     * changes it.
     */
    public io.anyline.opencv.core.Rect cropRect = null;

    /**
     * Set by setScanViewConfig and by initComposite.
     */
    private BaseScanViewConfig scanViewConfig;
    /**
     * Taken from the attached plugin, or from the JSON parser's static config when the parser
     * returns no plugin.
     */
    private ScanViewPluginConfig scanViewPluginConfig;
    private AbstractBaseScanViewPlugin scanViewPlugin;

    // License handling
    private boolean expirationDialogShown = true;

    public ScanView(Context context) {
        this(context, null, 0);
    }

    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The blink view is added before the edit-mode check, so it also exists in the layout editor.
     * The handler, camera listener and brightness helper are created only at runtime and stay null
     * in edit mode.
     */
    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        blinkView = new View(getContext());
        blinkView.setVisibility(INVISIBLE);
        blinkView.setBackgroundColor(Color.WHITE);
        this.addView(blinkView);

        // we are currently in the android GUI editor mode, do nothing...
        if (isInEditMode()) {
            return;
        }

        // Handler bound to the main looper, used by delayScanTime to update the web view from any
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
        setupCameraController(context);
        setupBrightnessHelper();
    }

    // =============================== Layout ===========================================================================

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The flash view and the watermark overlay get the parent's own measure specs, so each may
        // size itself to the whole view.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (flashView != null) {
            flashView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        // The watermark overlay is appended by updateCutoutOverlay and is looked for only as the
        // last child; any other last child is left alone here.
        View overlayView = this.getChildAt(this.getChildCount() - 1);
        if (overlayView instanceof LogoOverlayView) {
            overlayView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The web view is created and resized only when the bounds actually changed, which saves a
        // relayout of it on every layout pass.
        if (changed) {
            int width = right - left;
            int height = bottom - top;
            Context context = getContext();

            if (webView == null) {
                // The web view is transparent so the camera preview behind it stays visible. It is
                // drawn with a software layer.
                webView = new AnylineWebView(context);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                this.addView(webView);
            }
            // The web view always covers the full view, at coordinates relative to this view.
            webView.layout(0, 0, width, height);
        }

        View overlayView = super.getChildAt(super.getChildCount() - 1);
        if (overlayView instanceof LogoOverlayView) {
            // The overlay uses the layout bounds held by CameraView rather than the full view
            // size.
            overlayView.layout(this.layoutLeft, this.layoutTop, this.layoutRight, this.layoutBottom);
        }

        if (flashView != null) {
            flashView.layout(0, 0, right - left, bottom - top);
        }
    }

    /**
     * Registers a callback that runs each time the camera opens. Cutouts can only be computed once
     * the camera frame size is known, so the callback recalculates them here.
     */
    protected void setupCameraController(final Context context) {
        cameraController.setCameraControllerListener(new CameraController.CameraControllerListener() {
            @Override
            public void onCameraOpened() {
                // Camera features are reported only when the reporting service asks for them. For
                // the newer controller, the code first tries features for all cameras and, on any
                // exception, falls back to the current controller's features.
                if (ReportingService.getInstance(context).isCameraFeatureReportingRequired()) {
                    if (cameraController instanceof CameraController2) {
                        try {
                            ReportingService.getInstance(context).reportCameraFeatures(CameraFeatures2.getForAllCameras(context));
                        } catch (Exception e) {
                            ReportingService.getInstance(context).reportCameraFeatures(cameraController.getCameraFeatures());
                        }
                    } else {
                        ReportingService reportingService = ReportingService.getInstance(context);
                        if (reportingService != null) {
                            reportingService.reportCameraFeatures(cameraController.getCameraFeatures());
                        }
                    }
                }

                if (flashView != null) {
                    // The flash view can switch the torch only after it receives the controller,
                    // which exists once the camera is open.
                    flashView.setCameraController(cameraController);
                }

                // calculate cutouts for the current plugin
                if (scanViewPlugin != null) {
                    // Recomputes the cutout from the now-known frame size, which also
                    // reinitialises the web view through onCutoutChanged.
                    onCutoutChanged(scanViewPlugin.getCutoutRect());
                }
            }
        });
    }

    // ============================ Brightness Helper  ===================================================================

    protected void setupBrightnessHelper() {
        // Brightness feedback only switches the flash through setFlashOnIfAuto, so manual flash
        // modes are not overridden. Feedback values other than TOO_DARK and TOO_BRIGHT change
        // nothing.
        this.brightnessHelper = new BrightnessHelper(new BrightnessHelper.BrightnessFeedbackListener() {
            @Override
            public void onBrightnessFeedback(BrightnessHelper.BrightnessFeedback feedback) {
                // if no flash view is set, don't do anything
                if (flashView == null) {
                    return;
                }

                switch (feedback) {
                    case TOO_DARK:
                        flashView.setFlashOnIfAuto(true);
                        break;
                    case TOO_BRIGHT:
                        flashView.setFlashOnIfAuto(false);
                        break;
                }
            }
        });
    }

    FlashView getFlashView() {
        return flashView;
    }

    /**
     * Copies the preferred preview and picture sizes, zoom, focal length and lens facings into the
     * preferred camera config. It then creates, updates or removes the flash view according to the
     * flash mode.
     */
    public void setScanViewConfig(final BaseScanViewConfig base) {
        this.scanViewConfig = base;

        final ScanViewCameraConfig cameraConfig = base.getScanViewCameraConfig();

        CameraConfig config = this.getPreferredCameraConfig();
        config.setPreviewSize(new CameraSize(cameraConfig.getPreferredPreviewWidth(), cameraConfig.getPreferredPreviewHeight()));
        config.setHighResolutionPictureSize(new CameraSize(cameraConfig.getPreferredPictureWidth(), cameraConfig.getPreferredPictureHeight()));
        config.setZoomGestureEnabled(cameraConfig.isZoomGestureEnabled());
        config.setZoomRatio(cameraConfig.getZoomRatio());
        config.setMaxZoomRatio(cameraConfig.getMaxZoomRatio());
        config.setFocalLength(cameraConfig.getFocalLength());
        config.setMaxFocalLength(cameraConfig.getMaxFocalLength());
        config.setLensFacing(cameraConfig.getDefaultLensFacing());
        config.setFallbackLensFacings(cameraConfig.getFallbackLensFacings());

        FlashViewConfig flashConfig = base.getFlashViewConfig();

        // Mode NONE removes and drops any flash view. Any other mode reuses an existing flash view
        // and only refreshes its auto flag, so repeated calls do not stack flash buttons.
        if (flashConfig.getMode() != FlashViewConfig.FlashMode.NONE) {
            if (this.flashView == null) {
                flashView = new FlashView(this.getContext(), flashConfig);
                flashView.setVisibility(INVISIBLE);
                // It is inserted at index 2, and bringToFront then moves it to the end of the
                // child list, above the web view and blink view.
                addView(flashView, 2);
                flashView.bringToFront();
            }
            flashView.setAutoModeEnabled((flashConfig.getMode() == FlashViewConfig.FlashMode.AUTO));
        } else {
            if (flashView != null) {
                removeView(flashView);
                flashView = null;
            }
        }
    }

    /**
     * Attaches a plugin. The order matters: the crop rect is cleared, the plugin and its config
     * are stored, cancel-on-result is copied from the config, this view is registered as the UI
     * listener and image provider, and only then does the plugin wire up its own listeners. A null
     * plugin fails when its config is read.
     */
    public void setScanViewPlugin(AbstractBaseScanViewPlugin scanViewPlugin) {
        try {
            cropRect = null;
            this.scanViewPlugin = scanViewPlugin;
            scanViewPluginConfig = this.scanViewPlugin.getScanViewPluginConfig();

            this.scanViewPlugin.setCancelOnResult(scanViewPluginConfig.isCancelOnResult());

            this.scanViewPlugin.addUIConfigChangedListener(this);

            this.scanViewPlugin.setImageProvider(this);

            this.scanViewPlugin.setupListenersForScanView();

            if (this.scanViewPlugin != null) {
                // Exposure presets are applied only when a flash view exists: minimum exposure for
                // license plates, and the black-on-black setting for OCR with a TIN config.
                if (this.scanViewPlugin instanceof LicensePlateScanViewPlugin && flashView != null) {
                    flashView.setExposureToMinimum();
                } else if (this.scanViewPlugin instanceof OcrScanViewPlugin) {
                    OcrScanViewPlugin ocrPlugin = (OcrScanViewPlugin) this.scanViewPlugin;

                    if (ocrPlugin.getAnylineOcrConfig() instanceof AnylineTINConfig && flashView != null) {
                        flashView.setExposureForBlackOnBlack();
                    }
                }
            }

            // Document plugins report shapes and high-resolution picture requests back through
            // this view's notifier methods.
            if (this.scanViewPlugin instanceof DocumentScanViewPlugin) {
                ((DocumentScanViewPlugin) this.scanViewPlugin).setDocumentNotifierListener(this);
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public AbstractBaseScanViewPlugin getScanViewPlugin() {
        return scanViewPlugin;
    }

    /**
     * Starts the brightness helper, opens the camera in the background, then starts the plugin
     * while holding the lock. The cutout is recalculated last. If the frame size is still zero at
     * that point, the recalculation returns early, and the camera-opened callback repeats it
     * later.
     */
    private void startScanning() {
        if (brightnessHelper != null) {
            brightnessHelper.start(getContext());
        }

        openCameraInBackground();
        synchronized (lock) {
            if (this.scanViewPlugin != null) {
                try {
                    this.scanViewPlugin.start();
                } catch (RuntimeException e) {
                    // Runtime failures from the plugin are rethrown wrapped in a new
                    // RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        }

        onCutoutChanged(scanViewPlugin.getCutoutRect());
    }

    public BrightnessHelper.BrightnessFeedback getBrightnessFeedBack() {
        return brightnessHelper.getBrightnessFeedback();
    }

    /**
     * Scanning starts only if the license check has already run, for example through
     * setLicenseKey. If it has not run, this call starts nothing. When the license asks for a
     * popup that has not been shown, the dialog is shown instead and scanning begins only from its
     * first button; the second button opens the pricing page without starting.
     */
    public void start() {
        if (this.scanViewPlugin != null) {
            // if the license test was run before, use the result value
            if (CheckLicense.getInstance().wasChecked()) {
                if (CheckLicense.getInstance().showPopUp() && expirationDialogShown) {
                    expirationDialogShown = false;
                    LicenseExpirationHelper.showExpirationDialog(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startScanning();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LicenseExpirationHelper.showPricingPage(getContext());
                        }
                    });
                    return;
                }
                startScanning();
            }
        } else if (this.scanViewPlugin == null) {
            // Calling start without a plugin is reported as a RuntimeException.
            throw new RuntimeException("Plugin was not initialized");
        } else {
            LicenseException exception = new LicenseException(exception_error_codes.LicenseNotInitialized.swigValue(), exception_error_codes.LicenseNotInitialized.toString());
            throw new RuntimeException(exception.reason());
        }

    }

    /**
     * Stops the plugin before the brightness helper and throws if no plugin has been attached.
     */
    public void stop() {
        if (this.scanViewPlugin == null) {
            throw new RuntimeException("Plugin was not initialized");
        }

        this.scanViewPlugin.stop();

        if (brightnessHelper != null) {
            brightnessHelper.stop();
        }
    }

    /**
     * The image provider is this view itself, through getCameraView.
     */
    public ImageProvider getImageProvider() {
        return getCameraView();
    }

    /**
     * Holds the constructor's context.
     */
    private Context context;

    /**
     * This returns early until the camera frame size is known and a plugin is set. The post to
     * the UI thread still runs when the bounds could not be recalculated.
     */
    public void updateCutoutView() {

        // don't update if view is not yet measured
        if (getFrameWidth() == 0 || getFrameHeight() == 0 || scanViewPlugin == null) {
            return;
        }

        // The view size may still be zero even when the frame size is known, for example before
        // the first layout. In that case the bounds are not recalculated.
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // check if we can update the crop rect. Might be empty if we do not have camera frame data
        if (viewWidth != 0 && viewHeight != 0 && getFrameWidth() != 0 && getFrameHeight() != 0) {
            // The plugin computes its cutout and image crop from the camera frame size, the view
            // size and the preview scale, and keeps the result in its cutout rect.
            scanViewPlugin.calcCutOutAndImageCropBounds(getContext(), getFrameWidth(), getFrameHeight(), viewWidth, viewHeight, getScale());

            // Only the top and bottom alignments pin the preview crop to an edge. TOP_HALF, CENTER
            // and BOTTOM_HALF all crop centered, so a BOTTOM_HALF cutout uses gravity 0.
            switch (scanViewPlugin.getCutoutRect().getCutoutConfig().getAlignment()) {
                case TOP:
                    setPreviewCropGravity(1); // top
                    break;
                case TOP_HALF:
                case CENTER:
                case BOTTOM_HALF:
                    setPreviewCropGravity(0); // center
                    break;
                case BOTTOM:
                    setPreviewCropGravity(2); // bottom
                    break;
                default:
                    break;
            }
        }

        // update the cutouts on the UI thread
        post(new Runnable() {
            @Override
            public void run() {
                updateCutoutViewToPreCalculatedRect();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Applies the bounds already computed by updateCutoutView and does not recalculate them.
     */
    protected void updateCutoutViewToPreCalculatedRect() {
        if (scanViewPlugin == null) {
            return;
        }

        updateCutoutOverlay();
    }

    /**
     * Draws a document outline in the web view under the plugin's id. It needs the web view to
     * exist, which happens after the first layout.
     */
    public void drawShape(List<PointF> shape) {
        webView.drawDocument(shape, scanViewPlugin.getId());
    }

    /**
     * The watermark overlay is shown while the license is unchecked or when the license asks for a
     * watermark. It is positioned around the cutout's surface rect and is reused if it is already
     * the last child. Once the license is checked and no watermark is required, the overlay is
     * removed.
     */
    private void updateCutoutOverlay() {
        if (scanViewPlugin == null) {
            return;
        }
        if (!CheckLicense.getInstance().wasChecked() || CheckLicense.getInstance().showWatermark()) {
            CutoutRect rect = scanViewPlugin.getCutoutRect();
            // Without a computed cutout on the surface there is nowhere to place the watermark
            // yet, so it waits for a later call.
            if (rect == null || rect.rectOnSurface == null)
                return;

            View overlayView = this.getChildAt(this.getChildCount() - 1);
            if (!(overlayView instanceof LogoOverlayView)) {
                overlayView = new LogoOverlayView(getContext());
                this.addView(overlayView);
            }
            ((LogoOverlayView) overlayView).positionAroundCutout(rect.rectOnSurface);
        } else {
            if (CheckLicense.getInstance().wasChecked() && !CheckLicense.getInstance().showWatermark()) {
                View overlay = this.getChildAt(this.getChildCount() - 1);
                if (overlay instanceof LogoOverlayView) {
                    super.removeView(overlay);
                }
            }
        }
    }

    /**
     * Makes the white view visible, then hides it again from a runnable queued on the same view,
     * which produces a brief flash.
     */
    public void startBlinkAnimation() {
        blinkView.setVisibility(VISIBLE);

        blinkView.post(new Runnable() {
            @Override
            public void run() {
                blinkView.setVisibility(INVISIBLE);
            }
        });
    }

    /**
     * Forwards a frame's gray value to the brightness helper, whose feedback may then switch the
     * auto flash. The helper is absent in edit mode.
     */
    public void calculateBrightnessCount(double grayValue) {
        brightnessHelper.calculateBrightnessCount(grayValue);
    }

    protected void setLevelsForAutoFlash(int firstFlashOff, int secondFlashOff, int firstFlashOn, int secondFlashOn) {
        brightnessHelper.setLevelsForAutoFlash(firstFlashOff, secondFlashOff, firstFlashOn, secondFlashOn);
    }

    protected void setCountsForAutoFlash(int min1, int max1, int min2, int max2) {
        brightnessHelper.setCountsForAutoFlash(min1, max1, min2, max2);
    }

    /**
     * An ArgumentException from the license check is printed and swallowed, so the watermark
     * overlay is still refreshed from whatever state the check left.
     */
    public void setLicenseKey(String key) {
        // run the license check
        try {
            CheckLicense.getInstance().checkLicense(key);
        } catch (ArgumentException e) {
            e.printStackTrace();
        }
        updateCutoutOverlay();
    }

    public void setCropRect(Rect rect) {
        cropRect = rect;
    }

    /**
     * Parses the view config from JSON and applies camera and flash settings first. Then the
     * parser builds the plugin for the given id. When it returns no plugin, the parser's static
     * plugin config is kept so getScanViewPluginConfig still has a value.
     */
    public void initComposite(JSONObject configJson, String pluginId) throws Exception {

        scanViewConfig = new BaseScanViewConfig(this.getContext(), configJson);

        setScanViewConfig(scanViewConfig);

        scanViewPlugin = JsonParser.init(configJson, pluginId, this.getContext());

        if (scanViewPlugin != null) {
            if (scanViewPlugin instanceof LicensePlateScanViewPlugin) {

            } else if (scanViewPlugin instanceof OcrScanViewPlugin) {
                OcrScanViewPlugin ocrScanViewPlugin = (OcrScanViewPlugin) scanViewPlugin;
                ocrScanViewPlugin.getAnylineOcrConfig();
            }
            // Attaching goes through setScanViewPlugin so listeners, image provider and exposure
            // presets are set up the same way as for a plugin passed in directly.
            setScanViewPlugin(scanViewPlugin);
        } else
            scanViewPluginConfig = JsonParser.scanViewPluginConfig;
    }

    public ScanViewPluginConfig getScanViewPluginConfig() {
        return scanViewPluginConfig;
    }

    /**
     * Reads the JSON config from the named asset. Runtime errors are logged and rethrown wrapped,
     * and IO errors are rethrown wrapped. Any other checked exception is only printed, and the
     * method returns normally.
     */
    public void init(String assetName, String pluginId) {
        try {
            JSONObject configJson = AssetUtil.getAnylineAssetsJson(getContext(), assetName);
            initComposite(configJson, pluginId);
        } catch (RuntimeException e) {
            Log.d(ScanView.class.getName(), "Invalid JSON File" + e.getMessage());
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same error handling as the asset variant, with the JSON already in hand.
     */
    public void init(JSONObject json, String pluginId) {
        try {
            initComposite(json, pluginId);
        } catch (RuntimeException e) {
            Log.d(ScanView.class.getName(), "Invalid JSON File" + e.getMessage());
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An AsyncTask whose background step only posts a runnable to this view, so all drawing
     * happens on the UI thread. It carries the draw object, result id, optional outline and the
     * plugin that produced them.
     */
    private class DrawFeedbackTask extends AsyncTask<Void, Void, Void> {

        protected String id = null;
        protected Object drawObject;
        protected List<Point> outline = null;
        protected AbstractScanViewPlugin plugin = null;

        public DrawFeedbackTask(Object drawObject, String anylineResultID, List<Point> outline, final AbstractScanViewPlugin scanViewPlugin) {
            super();
            id = anylineResultID;
            this.drawObject = drawObject;
            this.outline = outline;
            this.plugin = scanViewPlugin;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Draw the feedback on the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    // Contour types go to updateContours together with the plugin's config scale,
                    // this view's scale, the cutout crop offsets and the visible cutout rect.
                    if (drawObject instanceof Vector_Contour) {
                        // The web view may not exist yet if feedback arrives before the first
                        // layout, so the drawing is skipped then.
                        if (webView != null) {
                            webView.updateContours((Vector_Contour) drawObject, plugin.getScanViewPluginConfig().getScale(), getScale(), id, null, plugin.getCutoutRect().getCutoutCropOffsetOnViewX(),
                                    plugin.getCutoutRect().getCutoutCropOffsetOnViewY(), plugin.getCutoutRect().rectOnVisibleView);
                        }
                    } else if (drawObject instanceof Vector_SevenSegmentContour) {
                        if (webView != null) {
                            webView.updateContours((Vector_SevenSegmentContour) drawObject, plugin.getScanViewPluginConfig().getScale(), getScale(), id, null, plugin.getCutoutRect().getCutoutCropOffsetOnViewX(),
                                    plugin.getCutoutRect().getCutoutCropOffsetOnViewY(), plugin.getCutoutRect().rectOnVisibleView);
                        }
                    } else if(drawObject instanceof  io.anyline.opencv.core.Rect || drawObject instanceof  Square){
                        // Rects and squares are drawn from the outline computed earlier, converted
                        // to PointF. The drawing uses the reported crop rect, and a missing
                        // feedback config gives a null style.
                        VisualFeedbackConfig feedbackConfig = plugin.getScanViewPluginConfig().getVisualFeedbackConfig();
                        webView.drawFeedback( ScanViewUtil.openCvPointListToPointFList(outline), plugin.getScanViewPluginConfig().getReportedCropRect(), getScale(), plugin.getScanViewPluginConfig().getScale(), id, null, plugin.getCutoutRect().getCutoutCropOffsetOnViewX(),
                                plugin.getCutoutRect().getCutoutCropOffsetOnViewY(), feedbackConfig == null ? null : feedbackConfig.getFeedbackStyle(),plugin.getCutoutRect().rectOnVisibleView);
                    }
                }
            });
            return null;
        }
    }

    /**
     * Finds the plugin whose id matches the result id among all of the attached plugin's scan view
     * plugins. Plugins without a cutout rect are skipped.
     */
    @Override
    public void onScanFeedbackConfigChanged(Object drawObject, String anylineResultID) {

        for(AbstractScanViewPlugin plugin : scanViewPlugin.getAllScanViewPlugins()) {
            if (plugin.getId().equals(anylineResultID)) {
                if (plugin.getCutoutRect() == null){
                    continue;
                }
                if (drawObject instanceof Vector_Contour) {
                    // Contours are drawn only when a feedback config exists and its style is not
                    // RECT. Otherwise the whole method returns, so a Vector_Contour under style
                    // RECT draws nothing.
                    if (!(plugin.getScanViewPluginConfig().getVisualFeedbackConfig() != null && plugin.getScanViewPluginConfig().getVisualFeedbackConfig().getFeedbackStyle() != VisualFeedbackConfig.FeedbackStyle.RECT))
                        return;
                    new DrawFeedbackTask(drawObject, anylineResultID, null, plugin).execute();
                } else if (drawObject instanceof Vector_SevenSegmentContour) {
                    if (!(plugin.getScanViewPluginConfig().getVisualFeedbackConfig() != null && plugin.getScanViewPluginConfig().getVisualFeedbackConfig().getFeedbackStyle() != VisualFeedbackConfig.FeedbackStyle.RECT))
                        return;
                    new DrawFeedbackTask(drawObject, anylineResultID, null, plugin).execute();
                }else if (drawObject instanceof io.anyline.opencv.core.Rect || drawObject instanceof Square) {
                    // For rects and squares the outline is built on the calling thread before the
                    // task runs, and these are drawn whatever the feedback style is.
                    List<io.anyline.opencv.core.Point> outline = ScanViewUtil.objectToOutline(drawObject);
                    new DrawFeedbackTask(drawObject, anylineResultID, outline, plugin).execute();
                }
            }
        }
    }

    /**
     * Loads a config asset without a plugin id. The IO error is rethrown wrapped twice, and other
     * checked exceptions are printed and swallowed.
     */
    public void setScanConfig(String assetName) {
        try {
            JSONObject configJson = AssetUtil.getAnylineAssetsJson(getContext(), assetName);
            initComposite(configJson,null);
        } catch (RuntimeException e) {
            Log.d(ScanView.class.getName(), "Invalid JSON File" + e.getMessage());
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(new RuntimeException(e));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The scan mode is used as the plugin id. Every exception, including the RuntimeExceptions
     * that init rethrows, is printed here and not propagated.
     */
    public void setScanConfig(JSONObject json, String scanMode) {
        try {
            init(json, scanMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The passed rect is not used; the cutout is recomputed from the attached plugin. Once the
     * frame size is known and the plugin has a cutout, the web view is reinitialised for the
     * plugin on the UI thread and given the plugin's start delay.
     */
    @Override
    public void onCutoutChanged(final CutoutRect cutoutRect) {
        updateCutoutView();
        if (getFrameWidth() != 0 && getFrameHeight() != 0 && scanViewPlugin.getCutoutRect() != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    webView.initConfig(scanViewPlugin);
                    webView.setScanDelayTime(scanViewPlugin.getScanViewPluginConfig().getDelayStartScanTime(), scanViewPlugin.getId());
                }
            });
        }
    }

    @Override
    public void delayScanTime() {
        // A NaN or zero delay means no delayed start, and nothing happens in that case.
        final double delayTime = scanViewPlugin.getScanViewPluginConfig().getDelayStartScanTime();
        if (!(Double.isNaN(delayTime)) && delayTime != 0) {
            // The web view update is queued on the main thread, while setDelayScanTime runs at
            // once on the calling thread. When this is called on the main thread, the plugin is
            // told first.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.setScanDelayTime(scanViewPlugin.getScanViewPluginConfig().getDelayStartScanTime(), scanViewPlugin.getId());
                    }
                }
            });

            scanViewPlugin.setDelayScanTime();
        }
    }

    /**
     * Refreshes the watermark, then shows or hides the cutout for the given result id in the web
     * view, if the web view exists yet.
     */
    @Override
    public void onCutoutVisibility(String anylineResultID, boolean showCutout) {
        updateCutoutOverlay();

        if (webView != null) {
            webView.updateCutouts(anylineResultID, showCutout);
        }
    }

    @Override
    public void notifyCamera() {
        // Reopens the camera in the background on the plugin's request.
        getCameraView().openCameraInBackground();
    }

    @Override
    public void notifyDrawDocumentFeedback(List<PointF> shape) {
        drawShape(shape);
    }

    /**
     * Passes the visible cutout's edges, in the order top, left, right, bottom, together with the
     * view size. For a cutout at top 100, left 50, right 550, bottom 400 in a 600x1000 view, those
     * six values go as they are. Without a visible cutout, the full high-resolution image is
     * requested.
     */
    @Override
    public void notifyTakeHighPictureResolution(CombinedImageProvider imageProvider) {
        CutoutRect cutoutRect = scanViewPlugin.getCutoutRect();
        if (cutoutRect != null && cutoutRect.rectOnVisibleView != null) {
            imageProvider.takeHighResolutionImage(cutoutRect.rectOnVisibleView.top, cutoutRect.rectOnVisibleView.left, cutoutRect.rectOnVisibleView.right, cutoutRect.rectOnVisibleView.bottom, getWidth(), getHeight());
        } else {
            imageProvider.takeHighResolutionImage();
        }
    }

    /**
     * This view itself acts as the camera view and the image provider.
     */
    public CameraView getCameraView() {
        return this;
    }
}
