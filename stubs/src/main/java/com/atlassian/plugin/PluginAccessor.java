// Stand-in for the Atlassian Plugins PluginAccessor, written for this project (not the real Atlassian API).
package com.atlassian.plugin;

import java.util.Arrays;
import java.util.List;

public class PluginAccessor {
    private final List<Plugin> plugins;

    public PluginAccessor(Plugin... plugins) {
        this.plugins = Arrays.asList(plugins);
    }

    /** The installed plug-in with that key, or null. */
    public Plugin getPlugin(String key) {
        return plugins.stream().filter(p -> p.getKey().equals(key)).findFirst().orElse(null);
    }
}
