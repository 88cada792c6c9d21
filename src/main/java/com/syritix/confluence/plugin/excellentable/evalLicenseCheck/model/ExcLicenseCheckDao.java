package com.syritix.confluence.plugin.excellentable.evalLicenseCheck.model;

import java.util.Date;

/**
 * One licence change: whether the new licence is an evaluation, and when it was applied.
 */
public class ExcLicenseCheckDao {

    private final boolean evaluation;
    private final Date applied;

    public ExcLicenseCheckDao(boolean evaluation, Date applied) {
        this.evaluation = evaluation;
        this.applied = applied;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public Date getApplied() {
        return applied;
    }
}
