/*
 * Mutable bean pairing a table identifier string with its list of History entries; both fields
 * start null and the setter stores the given list itself.
 */
package com.syritix.confluence.plugin.excellentable.io.model;

import java.util.List;

public class EditHistoryModel {
    private String tableUuid;
    private List<History> versionInfo;

    public String getTableUuid() {
        return tableUuid;
    }

    public void setTableUuid(String tableUuid) {
        this.tableUuid = tableUuid;
    }

    public List<History> getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(List<History> versionInfo) {
        this.versionInfo = versionInfo;
    }
}
