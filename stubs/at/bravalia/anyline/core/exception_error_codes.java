// Stand-in for the recognition core's error code table: not the real table.
package at.bravalia.anyline.core;

public enum exception_error_codes {
    LicenseNotInitialized(1);

    private final int swigValue;

    exception_error_codes(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swigValue() {
        return swigValue;
    }
}
