/*
 * Parses one bundles.info line into its id, version, location and remaining start settings, lets
 * the version and location be replaced, and joins the fields back with commas in toString.
 */
package org.talend.jobbuilder.model;

/**
 * One line of a bundles.info file: id,version,location,startLevel,autoStart.
 */
public class BundleInfo {

    private final String bundleId;

    private String bundleVersion;

    private String bundleLocation;

    private final String startSettings;

    public BundleInfo(String line) {
        // The limit of 4 keeps every comma after the third field inside the last one, so
        // "a,1,plugins/a.jar,4,false" gives startSettings "4,false" and toString writes the line
        // back unchanged.
        String[] fields = line.split(",", 4);
        // A line with fewer than three commas has no start settings and is rejected.
        if (fields.length < 4) {
            throw new IllegalArgumentException("Not a bundles.info line: " + line);
        }
        bundleId = fields[0];
        bundleVersion = fields[1];
        bundleLocation = fields[2];
        startSettings = fields[3];
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    public String getBundleLocation() {
        return bundleLocation;
    }

    public void setBundleLocation(String bundleLocation) {
        this.bundleLocation = bundleLocation;
    }

    @Override
    public String toString() {
        return String.join(",", bundleId, bundleVersion, bundleLocation, startSettings);
    }
}
