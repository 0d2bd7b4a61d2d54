/*
 * Returns the library version string, held in one constant.
 */
package at.bravalia.anyline.util;

public final class VersionUtil {

    private static final String VERSION = "1.0-SNAPSHOT";

    private VersionUtil() {
    }

    public static String getAnylineVersion() {
        return VERSION;
    }
}
