/*
 * Declares recording a theme as recently used for a space.
 */
package com.syritix.confluence.plugin.excellentable.service;

public interface RecentTemplateService {

    void saveToRecentTemplates(String themeName, String spaceKey);
}
