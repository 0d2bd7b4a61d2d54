/*
 * Drives a ScanView under Robolectric against a faked back camera and checks what reaches the
 * camera session and the web view: cutout layout, UI scripts, feedback coordinates, flash and
 * exposure requests, crop regions and the camera report. setUp clears the shared lists, runs
 * AsyncTask work inline and registers camera "0". The Session and Web shadows then append
 * repeating requests, captures and loaded URLs to static lists that the tests read back. Each test
 * builds a view with scanView, starts it through startScanning or notifyCamera, and polls with
 * await, which keeps idling the main looper. idle tolerates exceptions thrown from
 * LogoOverlayView's constructor and counts them in watermarkStops, so the watermark never stops a
 * test.
 */
package io.anyline.view;

import static io.anyline.view.ScanViewConfigTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import at.bravalia.anyline.core.Contour;
import at.bravalia.anyline.core.SevenSegmentContour;
import at.bravalia.anyline.core.Square;
import at.bravalia.anyline.core.Vector_Contour;
import at.bravalia.anyline.core.Vector_SevenSegmentContour;

import io.anyline.opencv.core.Point;
import io.anyline.plugin.ScanPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The scan view behind the licence check: each test starts from the call start() would make, or
 * from the camera-open callback. Robolectric's camera is the device: one back camera whose
 * 1920x1080 preview stands as 1080x1920 in the 1620x2400 view (scale 1.5).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScanViewCameraTest.Session.class, ScanViewCameraTest.Web.class})
public class ScanViewCameraTest {

    /** The camera device's side: the requests the camera session is given. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * Static so the shadow instances Robolectric creates and the test read one list;
         * copy-on-write so the test can read while another thread appends, without
         * ConcurrentModificationException.
         */
        static final List<CaptureRequest> repeated = new CopyOnWriteArrayList<>();
        static final List<CaptureRequest> captured = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            repeated.add(request);
            // Records the request and returns a sequence id without invoking the callback, so no
            // capture-completed path runs.
            return 1;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Still-picture requests land here, separate from the repeating preview requests, so
            // tests can count them on their own.
            captured.add(request);
            return 1;
        }
    }

    /** The pages and scripts the web view is given, in order. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static final List<String> urls = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Delegates to ShadowWebView after recording, so its usual handling of the URL still
            // runs.
            super.loadUrl(url);
        }
    }

    // Written with single quotes, which json() turns into double quotes; offsetX 1 moves the
    // cutout one pixel right at Robolectric's default density.
    private static final String CUTOUT = "'cutoutConfig':{'alignment':'top','offsetX':1}";
    // The 1500 ms delay reaches the web view in seconds, as setupDelayTime(1.5,'p').
    private static final String PLUGIN = "{'plugin':{'id':'p','type':'ocr'}," + CUTOUT + ",'scanFeedback':{'style':'contour'},'delayStartScanTime':1500}";
    // A new test instance starts at 0, so the count covers only the current test.
    private int watermarkStops;

    @Before
    public void setUp() {
        // The lists are static and outlive each test, so they are emptied before the next one
        // records.
        Session.repeated.clear();
        Session.captured.clear();
        Web.urls.clear();
        // AsyncTask background work runs on the thread that starts it instead of a pool, so it
        // completes inside the looper idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics device = shadowOf(camera);
        device.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Orientation 90 turns the 1920x1080 output into a 1080x1920 portrait frame, the size
        // openedCameraLaysOutTheCutout expects.
        device.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        device.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The licence plate test expects the lowest value of this range, -12, and the tin test
        // half of it, -6.
        device.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        // Crop regions are in this array's coordinates, which the document test's expected
        // SCALER_CROP_REGION relies on.
        device.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        device.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(0x21 /* JPEG, as the device lists it */, new Size(1920, 1080)).build());
        // Registered as id "0", the key the camera report in openedCameraReportsItsFeatures is
        // expected to use.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", camera);
    }

    /**
     * A scan view in a window, at (10, 20) in its parent unless it has no size, its preview
     * surface ready.
     */
    private ScanView scanView(String config, int width, int height) throws Exception {
        // setup() drives the activity through create and resume so the view is attached to a
        // window once set as content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScanView view = new ScanView(activity);
        // A null id keeps the plugin ids the JSON gives, such as 'p' in PLUGIN.
        view.init(json(config), null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // A zero-size view gets no margins; otherwise the offset lets the flash test show that the
        // flash view is placed within the scan view, not at the scan view's place in its parent.
        params.setMargins(width == 0 ? 0 : 10, width == 0 ? 0 : 20, 0, 0);
        activity.setContentView(view, params);
        ((TextureView) view.getChildAt(0)).setSurfaceTexture(new SurfaceTexture(0));
        // Flushes work posted during init and attachment before the caller starts the camera.
        idle();
        return view;
    }

    private ScanView scanView(String config) throws Exception {
        return scanView(config, 1620, 2400);
    }

    /** What start() would call once the licence check has passed. */
    private static void startScanning(ScanView view) throws Exception {
        // startScanning is private, so it is reached by reflection, bypassing start() and its
        // licence check.
        Method startScanning = ScanView.class.getDeclaredMethod("startScanning");
        startScanning.setAccessible(true);
        startScanning.invoke(view);
    }

    /**
     * Runs the main looper. Placing the watermark stops at LogoOverlayView's digest check of the
     * placeholder image (job 5), which ends only the task that places it.
     */
    private void idle() {
        // Each caught exception ends only the task that threw, so the loop idles again until the
        // queue drains without one.
        while (true) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            } catch (RuntimeException e) {
                // Any other exception fails the test here rather than being swallowed; only a
                // throw whose top frame is LogoOverlayView's constructor is counted.
                assertEquals(LogoOverlayView.class.getName() + ".<init>",
                        e.getStackTrace()[0].getClassName() + "." + e.getStackTrace()[0].getMethodName());
                watermarkStops++;
            }
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of idle plus a 10 ms sleep give work on other threads at least five seconds
        // to post back before the test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private void awaitCutout(ScanView view) throws InterruptedException {
        // getCutoutRect() is checked for null first because rectOnVisibleView is read from it.
        await(() -> view.getScanViewPlugin().getCutoutRect() != null && view.getScanViewPlugin().getCutoutRect().rectOnVisibleView != null);
    }

    private static ScanPlugin scan(ScanView view, int index) {
        // Indexes follow getAllScanViewPlugins; for a single plugin, index 0 is the one used
        // throughout.
        return view.getScanViewPlugin().getAllScanViewPlugins().get(index).getScanPlugin();
    }

    /** The scripts sent since the given count of pages and scripts. */
    private static List<String> scripts(int from) {
        List<String> scripts = new ArrayList<>();
        // from counts entries already in Web.urls, so scripts(1) skips the index.html page loaded
        // at init.
        for (String url : Web.urls.subList(from, Web.urls.size())) {
            // Drops the javascript: prefix and swaps double quotes for single, so
            // javascript:updateCutout("a",false); compares as updateCutout('a',false);.
            scripts.add(url.replace("javascript:", "").replace('"', '\''));
        }
        return scripts;
    }

    private static List<String> names(List<String> scripts) {
        List<String> names = new ArrayList<>();
        for (String script : scripts) {
            // Everything before the first '(' is the function name; a URL without '(' makes
            // indexOf return -1 and substring throw.
            names.add(script.substring(0, script.indexOf('(')));
        }
        return names;
    }

    @Test
    public void openedCameraLaysOutTheCutout() throws Exception {
        ScanView view = scanView(PLUGIN);
        startScanning(view);
        awaitCutout(view);

        // Frame width and height are the 1920x1080 output turned by the sensor's 90 degree
        // orientation.
        assertEquals(1080, view.getFrameWidth());
        assertEquals(1920, view.getFrameHeight());
        CutoutRect cutout = view.getScanViewPlugin().getCutoutRect();
        // 80 % of the width, ratio 1.5, at the top, 1 dp right
        assertEquals(new Rect(163, 0, 1459, 864), cutout.rectOnVisibleView);
        // Worked example: the cutout is 1296 wide (80 % of 1620) and 864 high (1296 / 1.5);
        // centred it would start at (1620 - 1296) / 2 = 162, and offsetX adds 1 for 163.
        assertEquals(new RectF(163, 0, 1459, 864), cutout.rectOnSurface);
        // the crop starts on a whole frame pixel: 108 * 1.5 = 162
        assertEquals(-1, cutout.getCutoutCropOffsetOnViewX());
        // Top-aligned, the cutout and the frame crop both start at row 0, so there is no vertical
        // offset.
        assertEquals(0, cutout.getCutoutCropOffsetOnViewY());
        // a top cutout keeps the top of the 2880 px high preview, not its centre (-240)
        assertEquals(0, view.getChildAt(0).getTop());
    }

    @Test
    public void webViewGetsPageConfigsDelaysAndCutouts() throws Exception {
        String child = "{'plugin':{'id':'%s','type':'ocr'}," + CUTOUT + ",'delayStartScanTime':2000}";
        ScanView view = scanView("{'composite':{'mode':'serial','viewPlugins':[" + String.format(child, "a") + "," + String.format(child, "b") + "]}}");
        // Only the UI page is loaded at init; every later entry is a javascript: URL.
        assertEquals(List.of("file:///android_asset/anyline/ui/index.html"), Web.urls);

        // the serial composite moves from a to b before the camera opens
        startScanning(view);
        // A result from a moves the serial composite to b before the camera is open, hiding a's
        // cutout (false) and showing b's (true).
        scan(view, 0).deliverResult("A");
        assertEquals(List.of("updateCutout('a',false);", "updateCutout('b',true);"), scripts(1));
        awaitCutout(view);
        // each delay is shown for the plugin that runs when it is shown
        assertEquals(List.of("updateCutout", "updateCutout", "setupDelayTime", "setupDelayTime", "setupMask", "setupMask",
                "setupSerialConfig", "setupDelayTime"), names(scripts(1)));
        // b's 2000 ms delay is sent as 2 seconds under b's id, since b is running when the delay
        // is shown.
        assertEquals("setupDelayTime(2,'b');", scripts(1).get(2));
        // a listener taken off the composite is taken off its children too
        view.getScanViewPlugin().removeUIConfigChangedListener(view);
        // Child index 1 is b; its listener list is empty once the listener is taken off the
        // composite.
        assertTrue(view.getScanViewPlugin().getAllScanViewPlugins().get(1).uiChangeListeners.isEmpty());

        // Marks where the parallel config's scripts begin, so the serial config's scripts are left
        // out of the next check.
        int sent = Web.urls.size();
        view.init(json("{'composite':{'mode':'parallel','viewPlugins':[" + String.format(child, "a") + "," + String.format(child, "b") + "]}}"), null);
        startScanning(view);
        // Waits for at least four new scripts, the count the next assertion expects.
        await(() -> Web.urls.size() > sent + 3);
        assertEquals(List.of("setupMask", "setupMask", "setupParallelConfig", "setupDelayTime"), names(scripts(sent)));

        int single = Web.urls.size();
        view.init(json(PLUGIN), null);
        startScanning(view);
        // Waits for at least three new scripts, matching the three expected below.
        await(() -> Web.urls.size() > single + 2);
        // The rect is the view cutout, 163 to 1459 by 0 to 864; mask and feedback colours, widths
        // and radii are not in PLUGIN, so they come from the plugin's own defaults.
        assertEquals(List.of("setupMask({'cornerRadius':4,'strokeWidth':2,'strokeColor':'#FFFFFF','outerColor':'#000000','outerAlpha':0.3});",
                "setupConfig({'id':'p','rect':{'left':163,'top':0,'width':1296,'height':864},"
                        + "'mask':{'cornerRadius':4,'strokeWidth':2,'strokeColor':'#FFFFFF','outerColor':'#000000','outerAlpha':0.3},"
                        + "'feedback':{'style':'contour','strokeColor':'#0099FF','fillColor':'#330099FF','strokeWidth':2,'cornerRadius':4}});",
                "setupDelayTime(1.5,'p');"), scripts(single));
    }

    @Test
    public void feedbackIsDrawnInViewCoordinates() throws Exception {
        ScanView view = scanView(PLUGIN);
        startScanning(view);
        awaitCutout(view);
        // An OpenCV Rect at x 10, y 20, 30 wide and 40 high, sent as a contour, as a seven-segment
        // contour and on its own.
        io.anyline.opencv.core.Rect found = new io.anyline.opencv.core.Rect(10, 20, 30, 40);
        Vector_Contour contours = new Vector_Contour();
        contours.add(new Contour(found));
        Vector_SevenSegmentContour segments = new Vector_SevenSegmentContour();
        segments.add(new SevenSegmentContour(found));

        int sent = Web.urls.size();
        // Document points are already in view pixels and pass through without scaling or offsets.
        view.notifyDrawDocumentFeedback(List.of(new PointF(1, 2), new PointF(3, 4)));
        scan(view, 0).deliverFeedback(contours);
        scan(view, 0).deliverFeedback(segments);
        scan(view, 0).deliverFeedback(found);
        scan(view, 0).deliverFeedback(new Square(new Point(0, 0), new Point(20, 0), new Point(20, 20), new Point(0, 20)));
        idle();
        // a document shape is in view pixels already; the rest is scaled by 1.5, moved by the cutout
        // (163, 0) and its crop offset (-1, 0), rects 1 px larger on each side
        String rect = "updateFeedback('p',[{'left':176,'top':29,'width':47,'height':62}]);";
        // Worked example for the rect: x 10 * 1.5 + 163 - 1 - 1 = 176, y 20 * 1.5 - 1 = 29, width
        // 30 * 1.5 + 2 = 47, height 40 * 1.5 + 2 = 62; the bare Rect instead becomes four corners
        // from (177, 30) to (222, 90) without the 1 px margin, and the square 0 to 20 becomes 162
        // to 192 by 0 to 30.
        assertEquals(List.of("updateFeedbackShape('p',[[1,2],[3,4]]);", rect, rect,
                "updateFeedbackShape('p',[[177,30],[222,30],[222,90],[177,90]]);",
                "updateFeedbackShape('p',[[162,0],[192,0],[192,30],[162,30]]);"), scripts(sent));

        // a plugin without "scanFeedback" still draws rects
        view.init(json("{'plugin':{'id':'q','type':'ocr'}}"), null);
        // The cutout still has to be laid out before q can draw feedback.
        startScanning(view);
        awaitCutout(view);
        scan(view, 0).deliverFeedback(found);
        idle();
        // Web.urls keeps the raw URL here, so the plugin id appears in double quotes.
        assertTrue(Web.urls.get(Web.urls.size() - 1).startsWith("javascript:updateFeedbackShape(\"q\""));

        // contours that come before the web view exists are dropped
        ScanView bare = scanView(PLUGIN, 0, 0);
        // With no size, the view never lays out, so the cutout is computed directly from the same
        // sizes: 1080x1920 frame, 1620x2400 view, scale 1.5.
        bare.getScanViewPlugin().calcCutOutAndImageCropBounds(bare.getContext(), 1080, 1920, 1620, 2400, 1.5f);
        // Started directly, since the bare view is not started through startScanning.
        bare.getScanViewPlugin().start();
        int before = Web.urls.size();
        scan(bare, 0).deliverFeedback(contours);
        idle();
        // No page or script was loaded for the dropped contours.
        assertEquals(before, Web.urls.size());
    }

    /** The torch or exposure setting the camera runs with. */
    private static <T> T last(CaptureRequest.Key<T> key) {
        // Reads the most recent repeating request; with none recorded yet, get(-1) throws
        // IndexOutOfBoundsException.
        return Session.repeated.get(Session.repeated.size() - 1).get(key);
    }

    @Test
    public void autoFlashFollowsBrightnessAndPresetsSetExposure() throws Exception {
        ScanView view = scanView("{'flash':{'mode':'auto'},'plugin':{'type':'licensePlate'}," + CUTOUT + "}");
        FlashView flash = view.getFlashView();
        // Invisible before scanning starts, visible once auto flash is running.
        assertEquals(View.INVISIBLE, flash.getVisibility());
        startScanning(view);
        await(() -> flash.getVisibility() == View.VISIBLE);
        // laid out over the whole scan view, not at the scan view's place in its parent
        assertEquals(new Rect(0, 0, 1620, 2400), new Rect(flash.getLeft(), flash.getTop(), flash.getRight(), flash.getBottom()));
        // licence plates: lowest exposure
        await(() -> Integer.valueOf(-12).equals(last(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)));

        for (int i = 0; i < 3; i++) {
            // Three readings of 10 are enough to switch the torch on in auto mode.
            view.calculateBrightnessCount(10);
        }
        await(() -> Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH).equals(last(CaptureRequest.FLASH_MODE)));
        // Three bright readings of 250 switch the torch back off.
        for (int i = 0; i < 3; i++) {
            view.calculateBrightnessCount(250);
        }
        await(() -> Integer.valueOf(CaptureRequest.FLASH_MODE_OFF).equals(last(CaptureRequest.FLASH_MODE)));

        // tyre numbers: half the lowest exposure; manual mode ignores the brightness
        view.init(json("{'flash':{'mode':'manual'},'plugin':{'type':'ocr','ocr':{'mode':'tin'}}}"), null);
        // Re-init alone moves exposure to -6, with no new startScanning call.
        await(() -> Integer.valueOf(-6).equals(last(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)));
        for (int i = 0; i < 3; i++) {
            view.calculateBrightnessCount(10);
        }
        // Gives background work 100 ms and drains the looper, so a torch switch, had one been
        // queued, would show in the last request.
        Thread.sleep(100);
        idle();
        assertEquals(Integer.valueOf(CaptureRequest.FLASH_MODE_OFF), last(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void watermarkIsPlacedOnceTheCutoutIsKnownAndStopsAtItsDigestCheck() throws Exception {
        ScanView view = scanView(PLUGIN);
        view.setLicenseKey("any key"); // refused, so the watermark is due, but there is no cutout yet
        // No watermark attempt yet, since it waits for a cutout.
        assertEquals(0, watermarkStops);
        startScanning(view);
        awaitCutout(view);
        // At least one LogoOverlayView construction threw and was counted by idle().
        await(() -> watermarkStops > 0);
        // The constructor threw, so no watermark view was added to the scan view.
        for (int i = 0; i < view.getChildCount(); i++) {
            assertTrue(!(view.getChildAt(i) instanceof LogoOverlayView));
        }
    }

    @Test
    public void documentCallsOpenTheCameraAndTakeCroppedOrFullPictures() throws Exception {
        ScanView view = scanView("{'plugin':{'id':'d','type':'document'}," + CUTOUT + "}");
        // notifyCamera alone is enough for the camera to run and the cutout to be laid out.
        view.notifyCamera();
        awaitCutout(view);

        view.notifyTakeHighPictureResolution(view);
        // The high resolution picture goes through capture(), not the repeating request; its crop
        // maps the frame's width span to sensor rows and the top 576 of 1920 rows (30 %) to sensor
        // columns 0 to 576.
        await(() -> Session.captured.size() == 1);
        // the cutout is 10 % to 90 % of the frame's width and its top 30 %; the sensor stands turned
        assertEquals(new Rect(0, 107, 576, 971), Session.captured.get(0).get(CaptureRequest.SCALER_CROP_REGION));

        // Without a cutoutConfig, the capture carries no crop region and takes the full picture.
        view.init(json("{'plugin':{'id':'e','type':'document'}}"), null);
        view.notifyTakeHighPictureResolution(view);
        await(() -> Session.captured.size() == 2);
        assertNull(Session.captured.get(1).get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void openedCameraReportsItsFeatures() throws Exception {
        ScanView view = scanView(PLUGIN);
        startScanning(view);
        awaitCutout(view);
        // ShadowLog keeps the log calls, so the report can be read back by its tag.
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("ReportingService");
        assertEquals(1, reports.size());
        // lensFacing 1 is LENS_FACING_BACK; the values come from the characteristics set in setUp,
        // keyed by camera id "0".
        assertTrue(reports.get(0).msg, reports.get(0).msg.contains("{\"0\":{\"lensFacing\":1,\"sensorOrientation\":90,\"flashAvailable\":true"));
    }
}
