/*
 * Copies the UUIDs recorded in IdToUuidMapping rows onto the matching legacy entity rows, then
 * records the outcome in a MigrationStatus entity and in the UuidUpgradeTask thread status. run
 * first collects every mapping ID in one transaction and then makes two passes over them, handling
 * each mapping in its own transaction. The first pass fills in UUIDs for nine entity types. The
 * second pass handles collaborator rows and points each collaborator's Excellentable reference at
 * the UUID written in the first pass. A row is updated only while its UUID is still null, so a
 * rerun skips finished rows. Per-type update counts are saved as JSON statistics whether the run
 * succeeds or fails.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.task;

import com.syritix.confluence.plugin.excellentable.ao.ETShareDetails_V0;
import com.syritix.confluence.plugin.excellentable.ao.ETShare_V0;
import com.syritix.confluence.plugin.excellentable.ao.EditHistoryDB_V0;
import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB_V0;
import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.ao.ExcLicenseCheck_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.CollaboratorDB;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.CollaboratorDB_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditConfigDB_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditRegisterDB_V0;
import com.syritix.confluence.plugin.excellentable.upgrade.UuidUpgradeTask;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.IdToUuidMapping;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.MigrationStatus;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.PluginVersion_V0;
import com.syritix.confluence.plugin.excellentable.upgrade.util.MigrationState;
import com.syritix.confluence.plugin.excellentable.whatsNew.ao.WhatsNewDB_V0;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Phase1Migration implements Runnable {

    // <editor-fold defaultstate="collapsed" desc="Variables" >
    private static final Logger LOGGER = LoggerFactory.getLogger(Phase1Migration.class);
    private final ActiveObjects ao;
    /**
     * The status row this run updates, supplied by the caller; its in-memory status decides the
     * final outcome in the finally block.
     */
    private final MigrationStatus migrationStatus;
    // </editor-fold>

    /**
     * Phase1Migration is Runnable.
     */
    public Phase1Migration(ActiveObjects ao, MigrationStatus migrationStatus) {
        this.ao = ao;
        this.migrationStatus = migrationStatus;
    }

    @Override
    public void run() {

        LOGGER.info("Phase 1 migration Started");

        // Each slot counts updates for one type, in the order they are written to the statistics
        // JSON; slot 4 belongs to collaborators and is filled only in the second pass. An array is
        // used because the lambdas below cannot reassign a captured local int.
        int[] counts = new int[10];

        try {

            // The IDs are gathered up front, so each mapping can then be loaded and processed in a
            // separate transaction instead of inside the row stream.
            List<String> ids = ao.executeInTransaction(this::getIdToUuidMappingIds);

            ids.stream().forEach(id ->
                    ao.executeInTransaction(() -> {
                        IdToUuidMapping mapping = ao.get(IdToUuidMapping.class, id);
                        final String logFormat = "Processing %s "
                                + " of type %s.";
                        // Collaborator mappings are logged only in the second pass, where they are
                        // actually processed.
                        if(!"CollaboratorDB".equals(mapping.getType())){
                           LOGGER.debug(String.format(logFormat, mapping.getLegacyId(), mapping.getType()));

                        }
                        // A type with no case here, CollaboratorDB included, passes through the
                        // switch untouched during this pass.
                        switch (mapping.getType()) {
                            case "ExcellentableDB":
                                ExcellentableDB_V0 excellentableDB =
                                        ao.get(ExcellentableDB_V0.class, mapping.getLegacyId());
                                // The null-UUID check makes the copy happen once: a row that
                                // already has a UUID is neither overwritten nor counted, and a
                                // mapping whose legacy row no longer exists is skipped. The other
                                // cases follow the same rule.
                                if (excellentableDB != null && excellentableDB.getUUID() == null) {
                                    excellentableDB.setUUID(mapping.getUuid());
                                    excellentableDB.save();
                                    counts[0]++;
                                }
                                break;
                            case "EditHistoryDB":
                                EditHistoryDB_V0 editHistoryDb =
                                        ao.get(EditHistoryDB_V0.class, mapping.getLegacyId());

                                if (editHistoryDb != null && editHistoryDb.getUUID() == null) {
                                    editHistoryDb.setUUID(mapping.getUuid());
                                    editHistoryDb.save();
                                    counts[1]++;
                                }
                                break;
                            case "ETShare":
                                ETShare_V0 etShare =
                                        ao.get(ETShare_V0.class, mapping.getLegacyId());
                                if (etShare != null && etShare.getUUID() == null) {
                                    etShare.setUUID(mapping.getUuid());
                                    etShare.save();
                                    counts[2]++;
                                }
                                break;
                            case "ETShareDetails":
                                ETShareDetails_V0 etShareDetails =
                                        ao.get(ETShareDetails_V0.class, mapping.getLegacyId());
                                if (etShareDetails != null && etShareDetails.getUUID() == null) {
                                    etShareDetails.setUUID(mapping.getUuid());
                                    etShareDetails.save();
                                    counts[3]++;
                                }
                                break;

                            case "WhatsNewDB":
                                WhatsNewDB_V0 whatsNewDB =
                                        ao.get(WhatsNewDB_V0.class, mapping.getLegacyId());
                                if (whatsNewDB != null && whatsNewDB.getUUID() == null) {
                                    whatsNewDB.setUUID(mapping.getUuid());
                                    whatsNewDB.save();
                                    counts[5]++;
                                }
                                break;

                            case "LiveEditConfigDB":
                                LiveEditConfigDB_V0 liveEditConfigDB =
                                        ao.get(LiveEditConfigDB_V0.class, mapping.getLegacyId());
                                if (liveEditConfigDB != null && liveEditConfigDB.getUUID() == null) {
                                    liveEditConfigDB.setUUID(mapping.getUuid());
                                    liveEditConfigDB.save();
                                    counts[6]++;
                                }
                                break;

                            case "PluginVersion":
                                PluginVersion_V0 pluginVersion =
                                        ao.get(PluginVersion_V0.class, mapping.getLegacyId());
                                if (pluginVersion != null && pluginVersion.getUUID() == null) {
                                    pluginVersion.setUUID(mapping.getUuid());
                                    pluginVersion.save();
                                    counts[7]++;
                                }
                                break;

                            case "ExcLicenseCheck":
                                ExcLicenseCheck_V0 excLicenseCheck =
                                        ao.get(ExcLicenseCheck_V0.class, mapping.getLegacyId());
                                if (excLicenseCheck != null && excLicenseCheck.getUUID() == null) {
                                    excLicenseCheck.setUUID(mapping.getUuid());
                                    excLicenseCheck.save();
                                    counts[8]++;
                                }
                                break;

                            case "LiveEditRegisterDB":
                                LiveEditRegisterDB_V0 liveEditRegisterDB =
                                        ao.get(LiveEditRegisterDB_V0.class, mapping.getLegacyId());

                                if (liveEditRegisterDB != null && liveEditRegisterDB.getUUID() == null) {
                                    liveEditRegisterDB.setUUID(mapping.getUuid());
                                    liveEditRegisterDB.save();
                                    counts[9]++;
                                }
                                break;
                        }
                        return null;
                    })
            );

            // Collaborators are handled in a second pass, once the Excellentable rows have their UUIDs
            ids.stream().forEach(id ->
                    ao.executeInTransaction(() -> {
                        IdToUuidMapping mapping = ao.get(IdToUuidMapping.class, id);
                        // Only collaborator mappings are acted on here; every other type was
                        // handled in the first pass.
                        switch (mapping.getType()) {
                            case "CollaboratorDB":
                                final String logFormat = "Processing %s "
                                        + " of type %s.";
                                LOGGER.debug(String.format(logFormat, mapping.getLegacyId(), mapping.getType()));

                                CollaboratorDB_V0 collaborator =
                                        ao.get(CollaboratorDB_V0.class, mapping.getLegacyId());
                                if (collaborator != null && collaborator.getUUID() == null) {
                                    collaborator.setUUID(mapping.getUuid());
                                    collaborator.save();
                                    // After its UUID is saved, the row is reloaded as
                                    // CollaboratorDB by that UUID. Its Excellentable reference is
                                    // then switched from the legacy numeric ID to the UUID that
                                    // the first pass gave that Excellentable. The count rises only
                                    // when both rows are found.
                                    CollaboratorDB collaboratorDB =
                                            ao.get(CollaboratorDB.class, mapping.getUuid());
                                    ExcellentableDB_V0 excDb = ao.get(ExcellentableDB_V0.class, collaborator.getExcID());
                                    if (collaboratorDB != null && excDb != null) {
                                        collaboratorDB.setExcID(excDb.getUUID());
                                        collaboratorDB.save();
                                        counts[4]++;
                                    }
                                }
                                break;
                        }
                        return null;
                    })
            );

        } catch (Exception e) {
            // Any exception ends both passes, leaves the remaining mappings unprocessed and sets
            // both the thread status and the stored status to Failure. This block does not revert
            // updates made before the exception.
            LOGGER.error(e.getMessage());
            UuidUpgradeTask.setThreadStatus(MigrationState.Failure.toString());

            LOGGER.info("Phase 1 migration Failed");
            ao.executeInTransaction(() -> {
                migrationStatus.setStatus(MigrationState.Failure);
                migrationStatus.save();
                return null;
            });

        } finally {

            // Runs on success and on failure alike, so the completion time and the counts are
            // always stored; after a failure, the counts show how far the passes got before
            // stopping.
            ao.executeInTransaction(() -> {
                //If there is any failure then status will not update
                if (MigrationState.Failure != migrationStatus.getStatus()) {
                    migrationStatus.setStatus(MigrationState.Success);
                }
                migrationStatus.setMigrationCompleted(new Date());

                JsonObject stats = new JsonObject();

                stats.addProperty("ExcellentableDB", counts[0]);
                stats.addProperty("EditHistoryDB", counts[1]);
                stats.addProperty("ETShare", counts[2]);
                stats.addProperty("ETShareDetails", counts[3]);
                stats.addProperty("CollaboratorDB", counts[4]);
                stats.addProperty("WhatsNewDB", counts[5]);
                stats.addProperty("LiveEditConfigDB", counts[6]);
                stats.addProperty("PluginVersion", counts[7]);
                stats.addProperty("ExcLicenseCheck", counts[8]);
                stats.addProperty("LiveEditRegisterDB", counts[9]);


                // The counts are nested under migrationCount, so the stored string looks like
                // {"migrationCount":{"ExcellentableDB":3,"EditHistoryDB":0,...}}.
                JsonObject migCount = new JsonObject();
                migCount.add("migrationCount", stats);

                migrationStatus.setStatistics(migCount.toString());
                migrationStatus.save();

                return null;
            });

            // Success reaches the thread status only here, after the statistics are saved; on the
            // failure path the catch block has already set Failure.
            if (MigrationState.Failure != migrationStatus.getStatus()) {
                UuidUpgradeTask.setThreadStatus(MigrationState.Success.toString());
                LOGGER.info("Phase 1 migration Completed Successfully");
            }
        }
    }

    /**
     * Reads every IdToUuidMapping row through ao.stream, which hands each row to the callback, and
     * keeps only the string primary keys; run looks each row up again by its key later.
     */
    private List<String> getIdToUuidMappingIds() {

        List<String> ids = new ArrayList<>();

        ao.stream(IdToUuidMapping.class, mapping -> ids.add(mapping.getID()));
        return ids;
    }
}
