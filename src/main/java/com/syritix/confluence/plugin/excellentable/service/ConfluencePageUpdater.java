/*
 * Contract for editing a Confluence page's stored body around one Excellentable macro, found by
 * its id.
 */
package com.syritix.confluence.plugin.excellentable.service;

public interface ConfluencePageUpdater {

    public void updateExcMacroWithVersionId(long pageId, String versionId, String excId);

    public void replaceConfluenceTableWithExcMacro(String excId, long pageId);

}
