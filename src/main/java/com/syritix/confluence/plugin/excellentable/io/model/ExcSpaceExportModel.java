/*
 * Adds to the shared space export header the list of ExcellentableModel objects exported for that
 * space.
 */
package com.syritix.confluence.plugin.excellentable.io.model;

import java.util.List;

public class ExcSpaceExportModel extends SpaceExportModel {
    private List<ExcellentableModel> excObjects;

    public List<ExcellentableModel> getExcObjects() {
        return excObjects;
    }

    public void setExcObjects(List<ExcellentableModel> excObjects) {
        this.excObjects = excObjects;
    }
}
