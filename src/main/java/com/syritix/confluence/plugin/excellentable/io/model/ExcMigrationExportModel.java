/*
 * Value object carrying one export run's record between the REST layer and
 * ExcMigrationExportService: IOJsonRest builds one with status running when an export starts, and
 * reads one back from getLatestExportEntry to report status.
 */
package com.syritix.confluence.plugin.excellentable.io.model;

public class ExcMigrationExportModel {
    /**
     * Milliseconds since the epoch; IOJsonRest passes new Date().getTime(), the same number it
     * embeds in the zip file name.
     */
    private long created;
    /**
     * Base64 of the zip file name, for example the encoding of excellentableExportData<ms>.zip;
     * the download endpoint decodes it back to find the file.
     */
    private String exportKey;
    private String exportFileName;
    /**
     * Free text; IOJsonRest uses running, completed and failed.
     */
    private String status;

    public ExcMigrationExportModel(long created, String exportKey, String exportFileName, String status) {
        this.created = created;
        this.exportKey = exportKey;
        this.exportFileName = exportFileName;
        this.status = status;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getExportKey() {
        return exportKey;
    }

    public void setExportKey(String exportKey) {
        this.exportKey = exportKey;
    }

    public String getExportFileName() {
        return exportFileName;
    }

    public void setExportFileName(String exportFileName) {
        this.exportFileName = exportFileName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
