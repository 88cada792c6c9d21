/*
 * Declares lookups for the hide-headers setting and the analytics setting.
 */
package com.syritix.confluence.plugin.excellentable.settings.service;

public interface CustomSettingsService {

    boolean isHideHeadersOn(String key);

    boolean getAddAnalytics();
}
