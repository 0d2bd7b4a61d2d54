/*
 * Checks that a refused licence key keeps a ScanView from scanning. Before init, start and stop
 * both throw; after init, start returns but the plugin does not run.
 */
package io.anyline.view;

import static io.anyline.view.ScanViewConfigTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import at.bravalia.anyline.core.CheckLicense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanViewLicenseTest {

    @Test
    public void refusedLicenseKeepsStartFromScanning() throws Exception {
        ScanView view = new ScanView(RuntimeEnvironment.getApplication());
        // a key set before any plugin exists
        view.setLicenseKey("any key");
        assertNotInitialized(view, true);
        assertNotInitialized(view, false);

        view.init(json("{'plugin':{'id':'p','type':'ocr'}}"), null);
        view.setLicenseKey("any key");
        // Setting the key does not mark the shared CheckLicense instance as checked.
        assertFalse(CheckLicense.getInstance().wasChecked());
        view.start();
        AbstractScanViewPlugin plugin = (AbstractScanViewPlugin) view.getScanViewPlugin();
        // start() returned without running the plugin.
        assertFalse(plugin.getScanPlugin().isRunning());
        view.stop();
    }

    private static void assertNotInitialized(ScanView view, boolean start) {
        try {
            if (start) {
                view.start();
            } else {
                view.stop();
            }
            fail();
        } catch (RuntimeException e) {
            // start and stop both fail with this exact message while no plugin exists.
            assertEquals("Plugin was not initialized", e.getMessage());
        }
    }
}
