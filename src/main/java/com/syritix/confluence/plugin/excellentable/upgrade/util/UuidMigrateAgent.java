/*
 * Moves legacy integer-keyed V0 rows into V1 entities whose IDs are strings, using one migrate
 * overload per legacy type. A table migration creates the new table, then streams its edit history
 * and shares, and each share's details, into new rows linked to it. Each row copied on that path
 * gets an IdToUuidMapping row tying the old ID to the new one. The single-row types skip any
 * legacy row whose UUID is already set, and store the new ID back into it otherwise. This lets a
 * rerun avoid creating duplicates for those types. The version field is the per-instance counter
 * that numbers edit history, so migrations on one agent number history correctly only when they
 * run one after another.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.util;

import com.syritix.confluence.plugin.excellentable.ao.ETShare;
import com.syritix.confluence.plugin.excellentable.ao.ETShareDetails;
import com.syritix.confluence.plugin.excellentable.ao.ETShareDetails_V0;
import com.syritix.confluence.plugin.excellentable.ao.ETShare_V0;
import com.syritix.confluence.plugin.excellentable.ao.EditHistoryDB;
import com.syritix.confluence.plugin.excellentable.ao.EditHistoryDB_V0;
import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB;
import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB_V0;
import com.syritix.confluence.plugin.excellentable.ao.entity.EntityUuidKey;
import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.ao.ExcLicenseCheck;
import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.ao.ExcLicenseCheck_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.CollaboratorDB;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.CollaboratorDB_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditConfigDB;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditConfigDB_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditRegisterDB;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditRegisterDB_V0;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.IdToUuidMapping;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.PluginVersion;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.PluginVersion_V0;
import com.syritix.confluence.plugin.excellentable.whatsNew.ao.WhatsNewDB;
import com.syritix.confluence.plugin.excellentable.whatsNew.ao.WhatsNewDB_V0;
import com.syritix.service.excellentable.exc_io.utils.ETDateUtils;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UuidMigrateAgent {

    private final static Logger LOGGER =
            LoggerFactory.getLogger(UuidMigrateAgent.class);
    
    private ActiveObjects ao;
    /**
     * Next history version number; migrateEditHistory resets it to 1 for each table and its stream
     * callback increments it.
     */
    private int version;

    public UuidMigrateAgent(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * The table is saved and its mapping recorded before its children are streamed, because every
     * child row is linked to migratedExcTable. No UUID check is made here, so each call creates
     * another table row and mapping. The result pairs the legacy int ID with the new string ID.
     */
    public IdMapping migrate(ExcellentableDB_V0 excTable) {
        ExcellentableDB migratedExcTable = ao.create(ExcellentableDB.class);
        MigrateUtils.copyV0toV1(excTable, migratedExcTable);

        migratedExcTable.save();
        ao.flush(migratedExcTable);
        recordUuidMapping(ao, excTable, migratedExcTable,
                ExcellentableDB.class.getSimpleName());

        int excId = excTable.getID();

        migrateEditHistory(excId, migratedExcTable);
        migrateEtShare(excId, migratedExcTable);

        return new IdMapping(excId, migratedExcTable.getID());
    }

    /**
     * Loads the legacy table by ID and migrates it, discarding the returned IdMapping.
     */
    public void migrate(int excId) {
        ExcellentableDB_V0 excTable = ao.get(ExcellentableDB_V0.class, excId);
        migrate(excTable);
    }

    /**
     * Finds a new record with the same location in SQL, then filters in Java for the same user,
     * ignoring case, and the same version, taking the first match. The branches merge into that
     * match, create a new copy, or leave things alone, depending on whether the legacy row already
     * has a UUID.
     */
    public void migrate(WhatsNewDB_V0 whatsNew){
        int MAX_ATTEMPTS = 5;
        Boolean subscription = true;
        WhatsNewDB[] migratedWhatsNewArr =  ao.find(WhatsNewDB.class, Query.select()
            .where("LOCATION = ?", whatsNew.getLocation()));

        Optional<WhatsNewDB> whatsNewOpt = Arrays.stream(migratedWhatsNewArr)
                                                        .filter(each -> whatsNew.getUser().equalsIgnoreCase(each.getUser()))
                                                        .filter(each -> whatsNew.getVersion() == each.getVersion())
                                                        .findFirst();
        if(whatsNew.getUUID() == null) {
            WhatsNewDB migratedWhatsNew = null;
            // Merged counts are capped: legacy 3 plus new 4 gives 7, which is at least 5, so
            // attempts becomes 5 and subscription false. Legacy 1 plus new 2 gives 3, keeping
            // subscription only if both records had it.
            if (whatsNewOpt.isPresent()) { // Not Migrated but corresponding mapped record is present
                migratedWhatsNew = whatsNewOpt.get();
                LOGGER.info("For WhatsNewDB entity " + whatsNew.getID() + " entity was not migrated but a corresponding new record was found");
                int attempts = migratedWhatsNew.getAttempts() + whatsNew.getAttempts();
                subscription = migratedWhatsNew.getSubscription() && whatsNew.getSubscription();
                if(attempts >= MAX_ATTEMPTS) {
                    attempts = MAX_ATTEMPTS;
                    subscription = false;
                }
                migratedWhatsNew.setSubscription(subscription);
                migratedWhatsNew.setAttempts(attempts);
            } else { // Not Migrated and corresponding mapped record is not found
                migratedWhatsNew = ao.create(WhatsNewDB.class);
                MigrateUtils.copyV0toV1(whatsNew, migratedWhatsNew);
                LOGGER.info("For WhatsNewDB entity " + whatsNew.getID() + " entity was not migrated and no corresponding record was found");
            }
            migratedWhatsNew.save();
            ao.flush(migratedWhatsNew);
            // Writing the new ID back marks the legacy row as migrated, so the next run takes the
            // else branch instead of merging or copying again.
            whatsNew.setUUID(migratedWhatsNew.getID());
            whatsNew.save();
        }else {// Migrated and corresponding mapped record is found
            if(whatsNewOpt.isPresent()) {
                WhatsNewDB migratedWhatsNew = whatsNewOpt.get();
                LOGGER.info("For WhatsNewDB entity " + whatsNew.getID() + " entity was migrated and a corresponding new record was found");
                // For example, new 1 and legacy 2 give 3. Afterwards the new count is no longer
                // below the legacy one, for non-negative counts not above the cap, so a rerun
                // skips this block.
                if(migratedWhatsNew.getAttempts() < whatsNew.getAttempts()) {  //Modify attempts for migrated record.
                    int attempts = migratedWhatsNew.getAttempts() + whatsNew.getAttempts();
                    subscription = migratedWhatsNew.getSubscription() && whatsNew.getSubscription();
                    if(attempts >= MAX_ATTEMPTS) {
                        attempts = MAX_ATTEMPTS;
                        subscription = false;
                    }
                    migratedWhatsNew.setSubscription(subscription);
                    migratedWhatsNew.setAttempts(attempts);
                    migratedWhatsNew.save();
                    ao.flush(migratedWhatsNew);
                }
            }
        }
    }

    /**
     * Only one V1 config is created: if any exists, the legacy row is linked to the first one
     * found and nothing is copied.
     */
    public void migrate(LiveEditConfigDB_V0 config) {
        if (config.getUUID() == null) {
            LiveEditConfigDB[] liveEditConfigDB = ao.find(LiveEditConfigDB.class);
            if (liveEditConfigDB == null || liveEditConfigDB.length == 0) {
                LiveEditConfigDB migratedConfig = ao.create(LiveEditConfigDB.class);
                MigrateUtils.copyV0toV1(config, migratedConfig);

                migratedConfig.save();
                ao.flush(migratedConfig);
                config.setUUID(migratedConfig.getID());
                config.save();
            } else {
                config.setUUID(liveEditConfigDB[0].getID());
                config.save();
            }
        }
    }

    /**
     * Copied only when the legacy row has no UUID yet; the new ID is then stored back on the
     * legacy row.
     */
    public void migrate(PluginVersion_V0 version) {
        if (version.getUUID() == null) {
            PluginVersion migratedVersion = ao.create(PluginVersion.class);
            MigrateUtils.copyV0toV1(version, migratedVersion);

            migratedVersion.save();
            ao.flush(migratedVersion);
            version.setUUID(migratedVersion.getID());
            version.save();
        }
    }

    public void migrate(ExcLicenseCheck_V0 version) {
        if (version.getUUID() == null) {
            // Column values go straight into create as DBParam pairs, so the row is inserted with
            // them rather than set after creation.
            ExcLicenseCheck migratedVersion = ao.create(ExcLicenseCheck.class,
                    new DBParam("EVAL_LICENSE", version.isEvalLicense()),
                    new DBParam("LICENSE_APPL_DATE", version.getLicenseApplDate()));

            migratedVersion.save();
            ao.flush(migratedVersion);
            version.setUUID(migratedVersion.getID());
            version.save();
        }
    }

    /**
     * The uuid argument is stored as the new row's ExcID, tying the collaborator to a migrated
     * table's string ID.
     */
    public void migrate(CollaboratorDB_V0 version, String uuid) {
        if (version.getUUID() == null) {
            CollaboratorDB migratedVersion = ao.create(CollaboratorDB.class);
            MigrateUtils.copyV0toV1(version, migratedVersion);
            migratedVersion.setExcID(uuid);
            migratedVersion.save();
            ao.flush(migratedVersion);
            version.setUUID(migratedVersion.getID());
            version.save();
        }
    }

    /**
     * Same single-record rule as the config: if any V1 register exists, the legacy row points at
     * the first one instead of being copied.
     */
    public void migrate(LiveEditRegisterDB_V0 version) {
        if (version.getUUID() == null) {
            LiveEditRegisterDB[] liveEditRegisterDB = ao.find(LiveEditRegisterDB.class);
            if (liveEditRegisterDB == null || liveEditRegisterDB.length == 0) {
                LiveEditRegisterDB migratedVersion = ao.create(LiveEditRegisterDB.class);
                MigrateUtils.copyV0toV1(version, migratedVersion);
                migratedVersion.save();
                ao.flush(migratedVersion);
                version.setUUID(migratedVersion.getID());
                version.save();
            } else {
                version.setUUID(liveEditRegisterDB[0].getID());
                version.save();
            }
        }
    }

    private void migrateEditHistory(int excId, ExcellentableDB migratedExcTable) {
        // Restarting at 1 per table and ordering by CREATED ascending numbers a table's history in
        // creation order: the oldest entry gets 1, the next 2, and so on.
        version = 1; //start with version 1
        ao.stream(EditHistoryDB_V0.class,
                Query.select("ID, ACTION, COMMENT, BODY, CREATED, CREATOR, TABLE_DBID")
                        .where("TABLE_DBID = ?", excId)
                        .order("CREATED ASC"),
                history -> {
                    EditHistoryDB migratedHistory = ao.create(EditHistoryDB.class);
                    MigrateUtils.copyV0toV1(history, migratedHistory);
                    migratedHistory.setTableDB(migratedExcTable);
                    // Post-increment assigns the current number, then advances it, so three
                    // entries get 1, 2 and 3, leaving the field at 4.
                    migratedHistory.setVersion(version++);
                    migratedHistory.save();
                    recordUuidMapping(ao, history, migratedHistory, EditHistoryDB.class.getSimpleName());
                }
        );

    }

    /**
     * Each legacy share is copied, linked to the new table and mapped before its details are
     * migrated, since the details link to the new share.
     */
    private void migrateEtShare(int excId, ExcellentableDB migratedExcTable) {
        ao.stream(ETShare_V0.class,
                Query.select("ID, EXCELLENTABLE_ID, FILTER_STRING, REPORTER, SECRET_KEY")
                        .where("EXCELLENTABLE_ID = ?", excId),
                etShare -> {
                    ETShare migratedShare = ao.create(ETShare.class);
                    MigrateUtils.copyV0toV1(etShare, migratedShare);
                    migratedShare.setExcellentable(migratedExcTable);
                    migratedShare.save();
                    recordUuidMapping(ao, etShare, migratedShare, ETShare.class.getSimpleName());
                    // Details are looked up by the legacy share ID but linked to the migrated
                    // share.
                    migrateEtShareDetails(etShare.getID(), migratedShare);
                }
        );
    }

    private void migrateEtShareDetails(int shareId, ETShare migratedShare) {
        ao.stream(ETShareDetails_V0.class,
                Query.select("ID, ETSHARE_ID, NOTE, SHARED_DATE, WATCHER, WATCHER_TYPE")
                        .where("ETSHARE_ID = ?", shareId)
                , details -> {
                    ETShareDetails migratedDetails = ao.create(ETShareDetails.class);
                    MigrateUtils.copyV0toV1(details, migratedDetails);
                    migratedDetails.setETShare(migratedShare);
                    migratedDetails.save();
                    recordUuidMapping(ao, details, migratedDetails, ETShareDetails.class.getSimpleName());
                });
    }

    /**
     * The type column holds the simple class name of the V1 entity, such as ExcellentableDB. Table
     * mappings also record the legacy table's updated time.
     */
    private <T1 extends Entity, T2 extends EntityUuidKey> void recordUuidMapping(ActiveObjects ao, T1 legacy, T2 migrated, String _class) {
        IdToUuidMapping mapping = ao.create(IdToUuidMapping.class);
        mapping.setCreated(ETDateUtils.currentTime());
        mapping.setLegacyId(legacy.getID());
        mapping.setUuid(migrated.getID());
        mapping.setType(_class);
        if (legacy instanceof ExcellentableDB_V0) {
            mapping.setExcTableLastUpdated(((ExcellentableDB_V0) legacy).getUpdated());
        }
        mapping.save();
    }

    /**
     * Pairs a legacy integer ID with the string ID of the entity that replaced it.
     */
    public static class IdMapping {
        public int legacyId;
        public String uuid;

        public IdMapping(int legacyId, String uuid) {
            this.legacyId = legacyId;
            this.uuid = uuid;
        }

    }

}
