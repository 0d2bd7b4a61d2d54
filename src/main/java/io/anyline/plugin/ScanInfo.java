package io.anyline.plugin;

/**
 * A named value that a running plugin reports about its scan, besides results.
 */
public class ScanInfo {

    private final String name;
    private final Object value;

    public ScanInfo(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
