/*
 * Checks how a ScanView and a ScanViewPluginConfig read configuration from an asset name or a
 * JSONObject. The checks cover which plugin or composite class is built, which ids, cutout, camera
 * and flash settings it gets, and how bad input fails. json() is shared with the other view tests
 * so they can write configs inline. Each check reads back through the view's getters after init or
 * setScanConfig.
 */
package io.anyline.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import at.bravalia.anyline.camera.VisualFeedbackConfig;

import io.anyline.plugin.document.DocumentScanViewPlugin;
import io.anyline.plugin.licenseplate.LicensePlateScanViewPlugin;
import io.anyline.plugin.ocr.AnylineTINConfig;
import io.anyline.plugin.ocr.OcrScanViewPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanViewConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static JSONObject json(String text) throws Exception {
        // Every single quote becomes a double quote, so values written this way cannot contain an
        // apostrophe.
        return new JSONObject(text.replace('\'', '"'));
    }

    @Test
    public void configuresScanViewFromAssetAndFromJson() throws Exception {
        ScanView view = new ScanView(context);

        // asset: a single OCR plugin, named by the caller, with camera and flash settings
        view.init("scan_view_config.json", "meter");
        // The second init argument, meter, becomes the plugin id.
        OcrScanViewPlugin ocr = (OcrScanViewPlugin) view.getScanViewPlugin();
        assertEquals("meter", ocr.getId());
        // assertSame: the view hands out the plugin's own config object, not an equal copy.
        assertSame(ocr.getScanViewPluginConfig(), view.getScanViewPluginConfig());
        assertEquals(CutoutConfig.Alignment.TOP_HALF, view.getScanViewPluginConfig().getCutoutConfig().getAlignment());
        assertEquals(1920, view.getPreferredCameraConfig().getHighResolutionPictureSize().getWidth());
        assertNotNull(view.getFlashView());
        // Loaded without an id argument, the plugin's id is ocr rather than meter.
        view.setScanConfig("scan_view_config.json");
        assertEquals("ocr", view.getScanViewPlugin().getId());

        // objects: each plugin kind; flash mode none removes the flash view
        view.init(json("{'flash':{'mode':'none'},'camera':{'previewWidth':640,'previewHeight':480},"
                + "'plugin':{'id':'doc','type':'document'}}"), null);
        assertTrue(view.getScanViewPlugin() instanceof DocumentScanViewPlugin);
        // Preview width 640 comes from the camera section of this JSON.
        assertEquals(640, view.getPreferredCameraConfig().getPreviewSize().getWidth());
        assertNull(view.getFlashView());
        // The id argument names the license plate plugin plate.
        view.setScanConfig(json("{'plugin':{'type':'licensePlate'}}"), "plate");
        assertTrue(view.getScanViewPlugin() instanceof LicensePlateScanViewPlugin);
        assertEquals("plate", view.getScanViewPlugin().getId());
        // A plugin wrapped in viewPlugin is read too; ocr mode tin selects the TIN config class.
        view.init(json("{'viewPlugin':{'plugin':{'type':'ocr','ocr':{'mode':'tin'}}}}"), "tin");
        assertTrue(((OcrScanViewPlugin) view.getScanViewPlugin()).getAnylineOcrConfig() instanceof AnylineTINConfig);

        // composites from the config, children in their order
        String children = "'viewPlugins':[{'plugin':{'id':'a','type':'ocr'}},{'viewPlugin':{'plugin':{'id':'b','type':'document'}}}]";
        // Child a uses the flat layout and child b the nested viewPlugin one; both are read, in
        // order.
        view.setScanConfig(json("{'composite':{'mode':'parallel'," + children + "}}"), "both");
        ParallelScanViewComposite parallel = (ParallelScanViewComposite) view.getScanViewPlugin();
        assertEquals("a", parallel.getAllScanViewPlugins().get(0).getId());
        assertEquals("b", parallel.getAllScanViewPlugins().get(1).getId());
        // For a composite, the view's plugin config is the first child's.
        assertSame(parallel.getAllScanViewPlugins().get(0).getScanViewPluginConfig(), view.getScanViewPluginConfig());
        view.init(json("{'composite':{'mode':'serial'," + children + "}}"), "steps");
        // init builds a serial composite from the same two children.
        assertEquals(2, ((SerialScanViewComposite) view.getScanViewPlugin()).getAllScanViewPlugins().size());

        // a config without a plugin keeps only its plugin config
        view.init(json("{'cancelOnResult':false}"), null);
        assertNull(view.getScanViewPlugin());
        // No plugin is built, yet cancelOnResult false is still read into the view's plugin
        // config.
        assertFalse(view.getScanViewPluginConfig().isCancelOnResult());
    }

    @Test
    public void readsPluginConfigInBothLayouts() throws Exception {
        ScanViewPluginConfig nested = new ScanViewPluginConfig(context, json("{'cancelOnResult':false,'viewPlugin':{"
                + "'delayStartScanTime':1500,'cutoutConfig':{'alignment':'bottom'},'scanFeedback':{'style':'contour'}}}"));
        // 1500 ms reads back as 1.5 seconds; the nested block also carries cutout and feedback
        // settings.
        assertEquals(1.5, nested.getDelayStartScanTime(), 0);
        assertFalse(nested.isCancelOnResult());
        assertEquals(CutoutConfig.Alignment.BOTTOM, nested.getCutoutConfig().getAlignment());
        assertEquals(VisualFeedbackConfig.FeedbackStyle.CONTOUR, nested.getVisualFeedbackConfig().getFeedbackStyle());

        ScanViewPluginConfig top = new ScanViewPluginConfig(context, json("{'delayStartScanTime':250,"
                + "'cutoutConfig':{'alignment':'top','cornerRadius':9},'scanFeedback':{}}"));
        // 250 ms becomes 0.25 seconds; cancelOnResult is true when the key is absent.
        assertEquals(0.25, top.getDelayStartScanTime(), 0);
        assertTrue(top.isCancelOnResult());
        assertEquals(CutoutConfig.Alignment.TOP, top.getCutoutConfig().getAlignment());
        // cornerRadius 9 from cutoutConfig shows in the feedback config even though scanFeedback
        // is empty.
        assertEquals(9, top.getVisualFeedbackConfig().getCornerRadiusInDp());

        // no delay: 0 in the nested layout, NaN at the top level; no feedback without "scanFeedback"
        assertEquals(0, new ScanViewPluginConfig(context, json("{'viewPlugin':{}}")).getDelayStartScanTime(), 0);
        ScanViewPluginConfig empty = new ScanViewPluginConfig(context, new JSONObject());
        assertTrue(Double.isNaN(empty.getDelayStartScanTime()));
        assertNull(empty.getVisualFeedbackConfig());

        // The asset's delay reads back as 1.0 second.
        assertEquals(1.0, new ScanViewPluginConfig(context, "scan_view_config.json").getDelayStartScanTime(), 0);
    }

    @Test
    public void badConfigsFailAsDocumented() throws Exception {
        ScanView view = new ScanView(context);
        try {
            view.init("missing.json", null);
            fail();
        } catch (RuntimeException expected) {
            // A missing asset throws a RuntimeException and leaves the view without a plugin.
            assertNull(view.getScanViewPlugin());
        }
        // setScanConfig(json, mode) swallows every error, here an unknown plugin type
        view.setScanConfig(json("{'plugin':{'type':'barcode'}}"), "x");
        // No exception reaches the caller, and the view is left without a plugin.
        assertNull(view.getScanViewPlugin());
    }
}
