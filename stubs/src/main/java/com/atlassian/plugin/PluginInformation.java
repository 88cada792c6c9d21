// Stand-in for the Atlassian Plugins PluginInformation, written for this project (not the real Atlassian API).
package com.atlassian.plugin;

public class PluginInformation {
    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
