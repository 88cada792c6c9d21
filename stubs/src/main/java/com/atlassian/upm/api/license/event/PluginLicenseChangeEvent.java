// Stand-in for UPM's PluginLicenseChangeEvent, written for this project (not the real Atlassian API).
package com.atlassian.upm.api.license.event;

import com.atlassian.upm.api.license.entity.PluginLicense;

public class PluginLicenseChangeEvent {
    private final PluginLicense license;

    public PluginLicenseChangeEvent(PluginLicense license) {
        this.license = license;
    }

    public PluginLicense getLicense() {
        return license;
    }
}
