// Stand-in for Confluence's SettingsManager, written for this project (not the real Atlassian API).
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.launcher.HostWorld;

public class SettingsManager {
    private final HostWorld world;

    public SettingsManager(HostWorld world) {
        this.world = world;
    }

    public Settings getGlobalSettings() {
        return new Settings(world.getBaseUrl());
    }
}
