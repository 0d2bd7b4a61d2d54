// Stand-in for the recognition core's asset download service: not the real service.
// There is no asset server: the folder named by the system property "assets.source" plays it, and a
// project's assets for a stage are the files under <assets.source>/<projectID>/<stage>/, named by the
// context's "projectID" and "stage". A check reports whether any of them is missing from, or differs
// in, the asset folder given here; an update copies those files in, reporting each as a download,
// then reports whether any file changed.
// Without a source folder, or on a read or write failure, the delegate gets an error instead.
package at.bravalia.anyline.core;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AssetService {

    private final String contextJson;
    private final String path;
    private final AssetDelegate delegate;

    public AssetService(String contextJson, String path, AssetDelegate delegate) {
        this.contextJson = contextJson;
        this.path = path;
        this.delegate = delegate;
    }

    public void checkForUpdates() {
        try {
            delegate.onAssetUpdateAvailable(!changedFiles(source()).isEmpty());
        } catch (Exception e) {
            delegate.onAssetUpdateError(e.toString());
        }
    }

    public void update() {
        try {
            Path source = source();
            List<Path> changed = changedFiles(source);
            for (int i = 0; i < changed.size(); i++) {
                Path target = Paths.get(path).resolve(changed.get(i).toString());
                Files.createDirectories(target.getParent());
                Files.copy(source.resolve(changed.get(i)), target, StandardCopyOption.REPLACE_EXISTING);
                delegate.onAssetDownloadProgress(changed.get(i).toString(), (i + 1f) / changed.size());
            }
            delegate.onAssetUpdateFinished(!changed.isEmpty());
        } catch (Exception e) {
            delegate.onAssetUpdateError(e.toString());
        }
    }

    private Path source() throws Exception {
        String root = System.getProperty("assets.source");
        if (root == null) {
            throw new IOException("no asset source: set the system property assets.source");
        }
        JSONObject context = new JSONObject(contextJson);
        Path source = Paths.get(root, context.getString("projectID"), context.getString("stage"));
        if (!Files.isDirectory(source)) {
            throw new IOException("no assets for this project and stage at " + source);
        }
        return source;
    }

    /** The source files, relative to the source folder, that the asset folder lacks or holds otherwise. */
    private List<Path> changedFiles(Path source) throws IOException {
        try (Stream<Path> files = Files.walk(source)) {
            return files.filter(Files::isRegularFile).map(source::relativize).sorted()
                    .filter(file -> !same(source.resolve(file), Paths.get(path).resolve(file.toString())))
                    .collect(Collectors.toList());
        }
    }

    private static boolean same(Path a, Path b) {
        try {
            return Files.isRegularFile(b) && Arrays.equals(Files.readAllBytes(a), Files.readAllBytes(b));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
