// Stand-in for UPM's PluginLicenseEventRegistry, written for this project (not the real Atlassian API).
package com.atlassian.upm.api.license;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;

/** Registered objects get licence events in their @EventListener methods; publish is how a test changes the licence. */
public class PluginLicenseEventRegistry {
    private final EventPublisher listeners = new EventPublisher();

    public void register(Object listener) {
        listeners.register(listener);
    }

    public void unregister(Object listener) {
        listeners.unregister(listener);
    }

    public void publish(PluginLicenseChangeEvent event) {
        listeners.publish(event);
    }
}
