/*
 * Declares a lookup of the stored plugin version record, wrapped in a ServiceResponse marked
 * success or failure.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.PluginVersion;

/**
 * Access to the stored plugin version.
 */
public interface PluginVersionService {

    public ServiceResponse<PluginVersion> getPluginVersion();
}
