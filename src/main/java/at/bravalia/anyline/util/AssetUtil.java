package at.bravalia.anyline.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AssetUtil {

    private AssetUtil() {
    }

    /**
     * Reads a JSON object from the app's assets.
     *
     * @throws IOException              when the asset cannot be read
     * @throws IllegalArgumentException when it does not hold a JSON object
     */
    public static JSONObject getAnylineAssetsJson(Context context, String name) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(name)) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
        }
        try {
            return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Asset " + name + " is no JSON object", e);
        }
    }
}
