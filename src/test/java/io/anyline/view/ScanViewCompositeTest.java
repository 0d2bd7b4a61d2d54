/*
 * Builds parallel and serial composites of OCR children from JSON and checks which children run,
 * when the composite reports and how child results are grouped. composite() joins the children
 * with cancelOnResult false, loads them into a fresh ScanView with id c, and adds results::add as
 * a listener, so each test reads the composite's reports from results. Children are reached by
 * index through scan(). ids() flattens a combined result into pluginId=result strings in child
 * order.
 */
package io.anyline.view;

import static io.anyline.view.ScanViewConfigTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.anyline.plugin.ScanPlugin;
import io.anyline.plugin.ScanResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanViewCompositeTest {

    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private final List<ScanResult> results = new ArrayList<>();

    /**
     * A composite of children a, b, ... joined to a scan view as the config loader joins it.
     */
    private AbstractScanViewPluginComposite composite(String mode, String... ids) throws Exception {
        StringBuilder children = new StringBuilder();
        for (String id : ids) {
            // A comma goes before every child but the first.
            children.append(children.length() == 0 ? "" : ",")
                    .append("{'cancelOnResult':false,'plugin':{'type':'ocr','id':'").append(id).append("'}}");
        }
        ScanView view = new ScanView(RuntimeEnvironment.getApplication());
        view.init(json("{'composite':{'mode':'" + mode + "','viewPlugins':[" + children + "]}}"), "c");
        AbstractScanViewPluginComposite composite = (AbstractScanViewPluginComposite) view.getScanViewPlugin();
        composite.addScanResultListener(results::add);
        return composite;
    }

    private static ScanPlugin scan(AbstractScanViewPluginComposite composite, int index) {
        return composite.getAllScanViewPlugins().get(index).getScanPlugin();
    }

    private static List<String> ids(ScanResult result) {
        List<String> ids = new ArrayList<>();
        // A combined result holds the child ScanResults as a List; the casts fail if it does not.
        for (Object child : (List<?>) result.getResult()) {
            ids.add(((ScanResult) child).getPluginId() + "=" + ((ScanResult) child).getResult());
        }
        return ids;
    }

    @Test
    public void parallelStartsAllAndReportsOnceEveryChildDelivered() throws Exception {
        AbstractScanViewPluginComposite parallel = composite("parallel", "a", "b");
        parallel.start();
        assertTrue(scan(parallel, 0).isRunning() && scan(parallel, 1).isRunning());

        scan(parallel, 0).deliverResult("A");
        // A child that delivered stops; nothing is reported until b also delivers.
        assertFalse(scan(parallel, 0).isRunning());
        assertTrue(scan(parallel, 1).isRunning());
        assertTrue(results.isEmpty());

        scan(parallel, 1).deliverResult("B");
        assertEquals(1, results.size());
        // The combined report carries the first child's id, a.
        assertEquals("a", results.get(0).getPluginId());
        assertEquals(List.of("a=A", "b=B"), ids(results.get(0)));
    }

    @Test
    public void serialRunsChildrenInTurn() throws Exception {
        SerialScanViewComposite serial = (SerialScanViewComposite) composite("serial", "a", "b");
        serial.start();
        assertTrue(scan(serial, 0).isRunning());
        assertFalse(scan(serial, 1).isRunning());

        scan(serial, 0).deliverResult("A");
        assertFalse(scan(serial, 0).isRunning());
        assertTrue(scan(serial, 1).isRunning());
        assertTrue(results.isEmpty());

        scan(serial, 1).deliverResult("B");
        assertFalse(scan(serial, 1).isRunning());
        assertEquals(List.of("a=A", "b=B"), ids(results.get(0)));

        // startWithId runs only the named child, here b.
        serial.startWithId("b");
        assertFalse(scan(serial, 0).isRunning());
        assertTrue(scan(serial, 1).isRunning());
        serial.startWithId("x"); // an id the composite doesn't hold starts nothing
        assertFalse(scan(serial, 0).isRunning());
    }

    @Test
    public void serialMovesOnFromTheDeliveringChildAfterRemove() throws Exception {
        AbstractScanViewPluginComposite serial = composite("serial", "p", "q", "r");
        serial.start();
        scan(serial, 0).deliverResult("P");
        // Removing p after it delivered leaves q at index 0; q's result still moves the composite
        // on to r.
        serial.remove(serial.getAllScanViewPlugins().get(0));
        scan(serial, 0).deliverResult("Q"); // children are now q, r
        assertTrue(scan(serial, 1).isRunning());
        scan(serial, 1).deliverResult("R");
        // p's result left with p, so the report holds only q and r.
        assertEquals(List.of("q=Q", "r=R"), ids(results.get(0)));
    }

    @Test
    public void emptyOrShrunkCompositeKeepsItsRounds() throws Exception {
        // A composite built with no children has no plugin config.
        assertNull(new ParallelScanViewComposite("empty").getScanViewPluginConfig());

        AbstractScanViewPluginComposite parallel = composite("parallel", "a", "b", "c");
        parallel.start();
        scan(parallel, 0).deliverResult("A");
        // a's result goes with a, so the report now waits for both b and c.
        parallel.remove(parallel.getAllScanViewPlugins().get(0));
        scan(parallel, 0).deliverResult("B"); // children are now b, c
        assertTrue(results.isEmpty());
        scan(parallel, 1).deliverResult("C");
        assertEquals(List.of("b=B", "c=C"), ids(results.get(0)));
    }
}
