/*
 * Stores and reads migration-export records in an Active Objects table, converting between the
 * table entity and the plain model. Entries are created with a creation time, key, file name and
 * status. Later calls look them up by export key to change the status or test existence, or sort
 * them by creation time to fetch the newest. Lookups by key act only when exactly one row matches.
 */
package com.syritix.confluence.plugin.excellentable.io.service;

import com.syritix.confluence.plugin.excellentable.io.ao.ExcMigrationExport;
import com.syritix.confluence.plugin.excellentable.io.model.ExcMigrationExportModel;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import java.util.Date;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExcMigrationExportServiceImpl implements ExcMigrationExportService {

    private final ActiveObjects ao;

    @Autowired
    public ExcMigrationExportServiceImpl(@ComponentImport ActiveObjects ao){
        // Construction fails with a NullPointerException if no ActiveObjects instance is injected.
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public void addExportEntry(ExcMigrationExportModel excMigrationExportModel) {
        // The model carries its creation time as epoch milliseconds, which becomes a Date for the
        // CREATED column. The lambda returns null because the transaction callback must yield a
        // value but this method returns nothing.
        ao.executeInTransaction(() -> {

            ExcMigrationExport excMigrationExport = ao.create(ExcMigrationExport.class,
                    new DBParam("CREATED", new Date(excMigrationExportModel.getCreated())),
                    new DBParam("EXPORT_KEY", excMigrationExportModel.getExportKey()),
                    new DBParam("EXPORT_FILE_NAME", excMigrationExportModel.getExportFileName()),
                    new DBParam("STATUS", excMigrationExportModel.getStatus()));
            excMigrationExport.save();
            return null;
        });
    }

    @Override
    public void updateExportEntryStatus(String exportKey, String exportStatus) {
        ExcMigrationExport[] excMigrationExports = ao.find(ExcMigrationExport.class,
                Query.select().where("EXPORT_KEY = ?", exportKey));

        // When no row or more than one row has this key, nothing is updated and no error is
        // raised.
        if (excMigrationExports.length == 1){
            excMigrationExports[0].setStatus(exportStatus);
            excMigrationExports[0].save();
        }
    }

    @Override
    public ExcMigrationExportModel getLatestExportEntry() {
        // Loads every row sorted newest first, so index 0 is the latest. An empty table gives null
        // below.
        ExcMigrationExport[] excMigrationExports = ao.find(ExcMigrationExport.class,
                Query.select().order("CREATED DESC"));

        if (excMigrationExports.length >= 1){

            // latest one will be the first one
            return new ExcMigrationExportModel(excMigrationExports[0].getCreated().getTime(),
                    excMigrationExports[0].getExportKey(),
                    excMigrationExports[0].getExportFileName(),
                    excMigrationExports[0].getStatus());
        }

        return null;
    }

    @Override
    public boolean doesExportKeyExist(String exportKey){
        ExcMigrationExport[] excMigrationExports = ao.find(ExcMigrationExport.class,
                Query.select().where("EXPORT_KEY = ?", exportKey));

        // False is returned both when no row has the key and when two or more rows share it.
        if (excMigrationExports.length == 1){
            return true;
        }

        return false;
    }
}
