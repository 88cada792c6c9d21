/*
 * Declares the persistence operations for migration-export records. The @Transactional annotation
 * on the interface asks Active Objects to run each call in a transaction.
 */
package com.syritix.confluence.plugin.excellentable.io.service;

import com.syritix.confluence.plugin.excellentable.io.model.ExcMigrationExportModel;
import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface ExcMigrationExportService {

    void addExportEntry(ExcMigrationExportModel excMigrationExportModel);

    void updateExportEntryStatus(String exportKey, String exportStatus);

    ExcMigrationExportModel getLatestExportEntry();

    boolean doesExportKeyExist(String exportKey);
}
