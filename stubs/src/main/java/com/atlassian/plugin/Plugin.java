// Stand-in for the Atlassian Plugins Plugin, written for this project (not the real Atlassian API).
package com.atlassian.plugin;

public class Plugin {
    private final String key;
    private final String name;
    private final PluginInformation pluginInformation;

    public Plugin(String key, String name, PluginInformation pluginInformation) {
        this.key = key;
        this.name = name;
        this.pluginInformation = pluginInformation;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }
}
