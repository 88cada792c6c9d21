/*
 * Holds two settings flags, rowColHeaders and addAnalytics, as Boolean values that are set through
 * the constructor and can be changed through the setters.
 */
package com.syritix.confluence.plugin.excellentable.settings.model;

/**
 * Settings meta data
 *
 */
public class SettingsMetadataModel {

    /**
     * Boxed Boolean rather than boolean, so either flag can be null.
     */
    private Boolean rowColHeaders;
    private Boolean addAnalytics;

    public SettingsMetadataModel(Boolean rowColHeaders, Boolean addAnalytics) {
        this.rowColHeaders = rowColHeaders;
        this.addAnalytics = addAnalytics;
    }

    public Boolean getRowColHeaders() {
        return rowColHeaders;
    }

    public void setRowColHeaders(Boolean rowColHeaders) {
        this.rowColHeaders = rowColHeaders;
    }

    public Boolean getAddAnalytics() {
        return addAnalytics;
    }

    public void setAddAnalytics(Boolean addAnalytics) {
        this.addAnalytics = addAnalytics;
    }
}
