package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.ao.ETShare;
import com.syritix.confluence.plugin.excellentable.ao.ETShareDetails;
import com.syritix.confluence.plugin.excellentable.ao.ETShareDetails_V0;
import com.syritix.confluence.plugin.excellentable.ao.ETShare_V0;
import com.syritix.confluence.plugin.excellentable.ao.EditHistoryDB;
import com.syritix.confluence.plugin.excellentable.ao.EditHistoryDB_V0;
import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB;
import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB_V0;
import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.CollaboratorDB;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.CollaboratorDB_V0;
import com.syritix.confluence.plugin.excellentable.upgrade.model.IdToUuidMappingResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.util.MigrateUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Moves V0 records (tables, edit history, shares, share details, collaborators) into their V1
 * entities. Each V0 row is linked to its copy by storing the new ID in its UUID field. A row with
 * a UUID counts as migrated.
 */
@Component
public class ExcellentableMigrationServiceImpl implements ExcellentableMigrationService {

    private ActiveObjects ao;

    private I18nResolver i18nResolver;

    /**
     * Number of tables fully migrated in the current migrateAllExcellentables run. It is reset at
     * the start of the run and is only read to size the placeholder list when the run fails.
     */
    private Integer count = 0;

    private final ServiceListResponse standardFailure
            = new ServiceListResponse<IdToUuidMappingResponse>(new ArrayList<>(), "Failure", "Failure");

    private final static Logger LOGGER = LoggerFactory.getLogger(ExcellentableMigrationServiceImpl.class);

    @Autowired
    public ExcellentableMigrationServiceImpl(@ComponentImport ActiveObjects ao, @ComponentImport I18nResolver i18nResolver) {
        this.ao = ao;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public ServiceListResponse<Integer> getAllUnmigratedExcellentables() {
        ServiceListResponse<Integer> response = standardFailure;
        List<Integer> actionItems = getAllUnmigratedExcellentableIds();
        if (!CollectionUtils.isEmpty(actionItems)) {
            response = new ServiceListResponse<>(actionItems, "", "Success");
        } else {
            String msg = i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.excllentables.not.found");
            response = new ServiceListResponse<>(new ArrayList<>(), msg, "Success");
        }
        return response;
    }

    @Override
    public synchronized ServiceResponse<IdToUuidMappingResponse> getIdToUuidMapping(Integer id) {
        ServiceResponse<IdToUuidMappingResponse> response
                = new ServiceResponse<IdToUuidMappingResponse>(null, "Failure", "Failure");
        final ExcellentableDB_V0 excellentable = ao.get(ExcellentableDB_V0.class, id);

        if (excellentable == null) {
            response = new ServiceResponse<IdToUuidMappingResponse>(null,
                    i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.excllentables.not.found"), "Success");
        } else {
            IdToUuidMappingResponse mapping;

            if (StringUtils.hasText(excellentable.getUUID())) {
                mapping = new IdToUuidMappingResponse(excellentable.getID(), excellentable.getUUID());
            } else {
                ExcellentableDB_V0 excTable = ao.get(ExcellentableDB_V0.class, id);
                mapping = migrateExcellentableInternal(excTable);
            }

            response = new ServiceResponse<IdToUuidMappingResponse>(mapping, "", "Success");
        }

        return response;
    }

    @Override
    public synchronized ServiceListResponse<IdToUuidMappingResponse> migrateAllExcellentables() {
        ServiceListResponse<IdToUuidMappingResponse> response = standardFailure;
        count = 0;
        List<IdToUuidMappingResponse> mappings = new ArrayList<>();
        try {
            // The id list is fixed here, before any table is migrated.
            List<Integer> actionItems = ao.executeInTransaction(() ->
                    getAllUnmigratedExcellentableIds());
            LOGGER.info("Excellentable Migration started for all tables");

            // Convert the ids to mapping and add to mappings list
            mappings = actionItems.stream()
                    // Fetch the dataset v0 for each table
                    .map(id -> ao.executeInTransaction(() ->
                            ao.get(ExcellentableDB_V0.class, id)))

                    // Get the mapping for the migrated excellentable
                    .map(each -> ao.executeInTransaction(() ->
                            migrateExcellentableInternal(each)))

                    .collect(Collectors.toList());

            // Attach all Collaborator v0 with correct migrated excellentable v1
            ao.executeInTransaction(() -> {
                // Runs after all tables, so excDb.getUUID() already holds the new table's ID. A
                // collaborator whose table row is missing gets a null excID.
                CollaboratorDB_V0[] versions = ao.find(CollaboratorDB_V0.class);

                // Take the versions that are not migrated
                Arrays.stream(versions).filter(each -> !StringUtils.hasText(each.getUUID()))
                        // Migrate each version
                        .forEach(version -> {
                            // Create migrated version, copy the data from v0 and save it.
                            CollaboratorDB migratedVersion = ao.create(CollaboratorDB.class);
                            // Get the original excellentable table to map it to the migrated one
                            ExcellentableDB_V0 excDb = ao.get(ExcellentableDB_V0.class, version.getExcID());

                            // Copy the v0 data to v1
                            MigrateUtils.copyV0toV1(version, migratedVersion);

                            // Attach the excellentable to the current version by getting the correct mapping
                            migratedVersion.setExcID(excDb != null ? excDb.getUUID() : null);

                            // Save the migrated version
                            migratedVersion.save();
                            ao.flush(migratedVersion);

                            // Attach the migrated version to the old record
                            version.setUUID(migratedVersion.getID());
                            version.save();
                        });
                return null;
            });

            if (mappings.size() == 0) {
                // No action items found
                response = new ServiceListResponse<>(mappings,
                        i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.excllentables.not.found"), "Success");
            } else {
                response = new ServiceListResponse<>(mappings, "", "Success");
            }
        } catch (Exception e) {
            // If the failure happened inside the stream, mappings was never assigned, so
            // placeholders are built from count. Their ids are positions, not table ids. For
            // example, if three tables finished and the fourth threw, the list is (0,""), (1,""),
            // (2,""). A failure in the collaborator step keeps the real mappings.
            List<IdToUuidMappingResponse> temp = IntStream.range(0, count)
                    .mapToObj(i -> new IdToUuidMappingResponse(i, ""))
                    .collect(Collectors.toList());

            mappings = CollectionUtils.isEmpty(mappings) ? temp : mappings;
            response = new ServiceListResponse<>(mappings,  e.getMessage(),  "Failure");
        }

        return response;
    }

    /**
     * Copies one table with its edit history and shares, then links every V0 row to its copy. The
     * caller supplies the transaction. excTable must not be null.
     */
    private IdToUuidMappingResponse migrateExcellentableInternal(ExcellentableDB_V0 excTable) {
        IdToUuidMappingResponse mappings = new IdToUuidMappingResponse(0, "");
        int excId = excTable.getID();

        LOGGER.info("Excellentable Migration started for " + excId);
        // Create a new migrated table and fill it with the data
        ExcellentableDB migratedExcTable = ao.create(ExcellentableDB.class);
        MigrateUtils.copyV0toV1(excTable, migratedExcTable);
        migratedExcTable.save();
        ao.flush(migratedExcTable);

        // Attach the uuid to the old table
        excTable.setUUID(migratedExcTable.getID());
        excTable.save();

        // Update the id to uuid mapping
        mappings = new IdToUuidMappingResponse(excId, migratedExcTable.getID());

        // Start migrating the edit history
        LOGGER.info("Edit History Migration started for " + excId);
        // Ordered by creation so versions follow history: the oldest entry gets version 1, and
        // three entries become 1, 2, 3.
        EditHistoryDB_V0[] excHistory = ao.find(EditHistoryDB_V0.class, Query.select()
                .where("TABLE_DBID = ?", excId)
                .order("CREATED ASC"));

        // Loop through the history and attach a version and the migrated exc table
        IntStream.range(0, excHistory.length).forEach(i -> {
            EditHistoryDB_V0 history = excHistory[i];

            // Create a new migrated edit history record
            EditHistoryDB migratedHistory = ao.create(EditHistoryDB.class);

            // Copy the data and map correct data
            MigrateUtils.copyV0toV1(history, migratedHistory);
            migratedHistory.setTableDB(migratedExcTable);
            migratedHistory.setVersion(i + 1);

            // Save the updated Migrated history record
            migratedHistory.save();
            ao.flush(migratedHistory);

            // Attach the UUID to the old version history
            history.setUUID(migratedHistory.getID());
            history.save();
        });

        LOGGER.info("ETSHare Migration started for " + excId);
        // Start Migrating the ETShares for the excellentable
        ETShare_V0[] eTShares = ao.find(ETShare_V0.class, Query.select()
                .where("EXCELLENTABLE_ID = ?", excId));

        Arrays.stream(eTShares).forEach(etShare -> {
            ETShare migratedShare = ao.create(ETShare.class);

            // Copy the data and set Excellentable
            MigrateUtils.copyV0toV1(etShare, migratedShare);
            migratedShare.setExcellentable(migratedExcTable);

            // Save the migrated share
            migratedShare.save();
            ao.flush(migratedShare);

            // Attach the Migrated share UUID to the old share
            etShare.setUUID(migratedShare.getID());
            etShare.save();

            // Migrate share details
            ETShareDetails_V0[] etDetails = ao.find(ETShareDetails_V0.class,
                    Query.select().where("ETSHARE_ID = ?", etShare.getID()));

            // Details are found by the V0 share's ID and attached to the new share.
            Arrays.stream(etDetails).forEach(details -> {
                ETShareDetails migratedDetails = ao.create(ETShareDetails.class);
                MigrateUtils.copyV0toV1(details, migratedDetails);
                migratedDetails.setETShare(migratedShare);
                migratedDetails.save();

                ao.flush(migratedDetails);

                // Attach the migrated details to the old details
                details.setUUID(migratedDetails.getID());
                details.save();
            });
        });

        LOGGER.info("Excellentable Migration finished for " + excId);
        // Counted only after the history and shares are done, so a table that fails partway is not
        // counted.
        count++;
        return mappings;
    }

    /**
     * Get A list of ids that have not been migrated yet.
     */
    private List<Integer> getAllUnmigratedExcellentableIds() {
        List<Integer> excIds = new ArrayList<>();
        ao.stream(ExcellentableDB_V0.class, Query.select().where("\"UUID\" IS NULL"),
                entity -> excIds.add(entity.getID()));

        return excIds;
    }
}
