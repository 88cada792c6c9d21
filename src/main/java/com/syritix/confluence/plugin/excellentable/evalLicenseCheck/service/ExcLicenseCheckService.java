package com.syritix.confluence.plugin.excellentable.evalLicenseCheck.service;

import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.model.ExcLicenseCheckDao;
import com.google.gson.JsonObject;

public interface ExcLicenseCheckService {

    /** Stores a licence change. */
    void addExcLicenseCheckEntry(ExcLicenseCheckDao excLicenseCheckDao);

    /** Whether the latest stored licence is an evaluation licence (false when none is stored). */
    boolean isEvaluation();

    /** The licence status ({@code ExcLicenseEvalModel}) as JSON. */
    JsonObject getLicenceStatus();
}
