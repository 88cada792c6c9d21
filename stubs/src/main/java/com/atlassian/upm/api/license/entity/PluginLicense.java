// Stand-in for UPM's PluginLicense, written for this project (not the real Atlassian API).
package com.atlassian.upm.api.license.entity;

/** A licence as its creator describes it; the stand-in host itself never creates one. */
public class PluginLicense {
    private final boolean valid;
    private final boolean evaluation;

    public PluginLicense(boolean valid, boolean evaluation) {
        this.valid = valid;
        this.evaluation = evaluation;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isEvaluation() {
        return evaluation;
    }
}
