// Stand-in for Atlassian's ActiveObjects ModelVersion, written for this project (not the real Atlassian API).
package com.atlassian.activeobjects.external;

public final class ModelVersion {

    private final int version;

    private ModelVersion(int version) {
        this.version = version;
    }

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(Integer.parseInt(version));
    }

    public boolean isOlderThan(ModelVersion other) {
        return version < other.version;
    }

    public boolean isNewerThan(ModelVersion other) {
        return version > other.version;
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
