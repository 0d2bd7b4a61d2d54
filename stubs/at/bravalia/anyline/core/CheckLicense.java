// Stand-in for the native licence check of the recognition core: not the real check.
// It has no licence server and no key format, so it refuses every key: wasChecked() stays false.
package at.bravalia.anyline.core;

public final class CheckLicense {

    private static final CheckLicense INSTANCE = new CheckLicense();

    private CheckLicense() {
    }

    public static CheckLicense getInstance() {
        return INSTANCE;
    }

    public void checkLicense(String key) throws ArgumentException {
        throw new ArgumentException("license refused: no license check is available");
    }

    public boolean wasChecked() {
        return false;
    }

    public boolean showPopUp() {
        return false;
    }

    public boolean showWatermark() {
        return true;
    }
}
