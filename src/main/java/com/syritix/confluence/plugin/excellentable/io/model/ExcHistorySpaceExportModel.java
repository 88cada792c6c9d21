/*
 * Adds to the shared space export header a list of EditHistoryModel entries, each holding one
 * table id and its history.
 */
package com.syritix.confluence.plugin.excellentable.io.model;

import java.util.List;

public class ExcHistorySpaceExportModel extends SpaceExportModel {
    private List<EditHistoryModel> excVersions;

    public List<EditHistoryModel> getExcVersions() {
        return excVersions;
    }

    public void setExcVersions(List<EditHistoryModel> excVersions) {
        this.excVersions = excVersions;
    }
}
