// Stand-in for UPM's HostLicenseInformation, written for this project (not the real Atlassian API).
package com.atlassian.upm.api.license;

public class HostLicenseInformation {
    private final boolean dataCenter;

    public HostLicenseInformation(boolean dataCenter) {
        this.dataCenter = dataCenter;
    }

    public boolean isDataCenter() {
        return dataCenter;
    }
}
