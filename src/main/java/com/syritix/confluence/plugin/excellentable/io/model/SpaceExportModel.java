/*
 * Base bean holding the header common to a space export: Confluence version and id, creator,
 * creation time, export type, excVersion and space key. ExcSpaceExportModel and
 * ExcHistorySpaceExportModel extend it, adding table objects or version history, so both payload
 * kinds carry the same header fields. No field is validated; values are stored exactly as set.
 */
package com.syritix.confluence.plugin.excellentable.io.model;

public class SpaceExportModel {
    private String confluenceVersion;
    private String exportCreator;
    /**
     * A primitive long, so an unset creation time reads as 0 rather than null, unlike every other
     * field here, which defaults to null.
     */
    private long exportCreated;
    private String exportType;
    private String excVersion;
    /**
     * Identifies the exported space; both subclasses group their lists under this one key.
     */
    private String spaceKey;
    private String confluenceId;

    public String getConfluenceVersion() {
        return confluenceVersion;
    }

    public void setConfluenceVersion(String confluenceVersion) {
        this.confluenceVersion = confluenceVersion;
    }

    public String getExportCreator() {
        return exportCreator;
    }

    public void setExportCreator(String exportCreator) {
        this.exportCreator = exportCreator;
    }

    public long getExportCreated() {
        return exportCreated;
    }

    public void setExportCreated(long exportCreated) {
        this.exportCreated = exportCreated;
    }

    public String getExportType() {
        return exportType;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public String getExcVersion() {
        return excVersion;
    }

    public void setExcVersion(String excVersion) {
        this.excVersion = excVersion;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getConfluenceId() {
        return confluenceId;
    }

    public void setConfluenceId(String confluenceId) {
        this.confluenceId = confluenceId;
    }
}
