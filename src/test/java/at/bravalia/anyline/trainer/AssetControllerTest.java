/*
 * Robolectric tests that drive AssetController against a temporary folder serving as the asset
 * source, whose path is passed in the system property assets.source. The source holds files under
 * project/stage folders, and the tests expect copies under the app's files directory in
 * b/assets_project_stage. Every AssetDelegate callback is recorded as a string in a queue, and
 * next() takes them one at a time, so each assertion checks both what was reported and in what
 * order.
 */
package at.bravalia.anyline.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AssetControllerTest {

    /**
     * Gives each test a fresh folder, removed afterwards, as the root of the asset source.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    /**
     * Unbounded and thread-safe, so callbacks may arrive from any thread; next() waits up to five
     * seconds for each one.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final AssetDelegate callback = new AssetDelegate() {
        public void onAssetDownloadProgress(String fileName, float progress) {
            events.add("progress " + fileName + " " + progress);
        }

        public void onAssetUpdateAvailable(boolean available) {
            events.add("available " + available);
        }

        public void onAssetUpdateError(String errorMessage) {
            events.add("error");
        }

        public void onAssetUpdateFinished(boolean fileChanged) {
            events.add("finished " + fileChanged);
        }
    };

    /**
     * Clears the property so one test's source path cannot reach a later test in the same JVM.
     */
    @After
    public void clearSource() {
        System.clearProperty("assets.source");
    }

    @Test
    public void checksAndUpdatesTheProjectsAssetFolderThroughTheCallback() throws Exception {
        // Only release is created and no stage is set, and the expected target path
        // assets_p1_release shows release is the stage used.
        File assets = server.newFolder("p1", "release", "sub");
        write(new File(assets.getParentFile(), "a.txt"), "one");
        write(new File(assets, "b.txt"), "two");
        System.setProperty("assets.source", server.getRoot().getPath());

        Context app = RuntimeEnvironment.getApplication();
        AssetController controller = new AssetController(app, "b");
        AssetContext context = new AssetContext();
        context.setProjectId("p1");
        controller.setupAssetUpdate(context, callback);
        assertTrue(controller.isActive());
        assertEquals("p1", controller.getProjectID());

        controller.checkForUpdates();
        // Nothing has been downloaded yet, so an update counts as available and local assets are
        // absent.
        assertEquals("available true", next());
        assertFalse(controller.areLocalAssetsAvailable());
        controller.updateAssets();
        // Progress reads as files done over file count: 1 of 2 gives 0.5, then 2 of 2 gives 1.0,
        // with names relative to the stage folder.
        assertEquals("progress a.txt 0.5", next());
        assertEquals("progress sub/b.txt 1.0", next());
        assertEquals("finished true", next());
        assertTrue(controller.areLocalAssetsAvailable());
        assertEquals(List.of("a.txt", "sub/b.txt"), controller.getAssetFiles());
        File target = new File(app.getFilesDir(), "b/assets_p1_release/sub/b.txt");
        assertEquals("two", new String(Files.readAllBytes(target.toPath())));
        // Right after the download the local copy matches the source, so no update is reported.
        controller.checkForUpdates();
        assertEquals("available false", next());

        write(new File(assets, "b.txt"), "three");
        controller.updateAssets();
        // Only the changed file is fetched again, so its single event reads 1.0 (1 of 1) and a.txt
        // reports nothing.
        assertEquals("progress sub/b.txt 1.0", next());
        assertEquals("finished true", next());

        // a project the asset source has nothing for
        context.setProjectId("p2");
        controller.setupAssetUpdate(context, callback);
        controller.updateAssets();
        // p2 has no folder in the source, so the update ends in the error callback instead of
        // finished.
        assertEquals("error", next());

        // Resetting leaves the controller inactive with its project id reported as unknown.
        controller.resetAssetUpdate();
        assertFalse(controller.isActive());
        assertEquals("unknown", controller.getProjectID());
    }

    @Test
    public void eachStageOfAProjectGetsItsOwnFiles() throws Exception {
        write(new File(server.newFolder("p1", "beta"), "a.txt"), "beta");
        write(new File(server.newFolder("p1", "release"), "a.txt"), "release");
        System.setProperty("assets.source", server.getRoot().getPath());

        Context app = RuntimeEnvironment.getApplication();
        AssetController controller = new AssetController(app, "b");
        AssetContext context = new AssetContext();
        context.setProjectId("p1");
        // Same controller and project for both stages in turn; each stage must land in its own
        // folder with its own contents, not overwrite the other.
        for (String stage : new String[] {"beta", "release"}) {
            context.setStage(stage);
            controller.setupAssetUpdate(context, callback);
            controller.updateAssets();
            assertEquals("progress a.txt 1.0", next());
            assertEquals("finished true", next());
            File target = new File(app.getFilesDir(), "b/assets_p1_" + stage + "/a.txt");
            assertEquals(stage, new String(Files.readAllBytes(target.toPath())));
        }
    }

    private String next() throws InterruptedException {
        // Gives null on timeout, which makes the caller's assertEquals fail instead of waiting
        // forever.
        return events.poll(5, TimeUnit.SECONDS);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }
}
