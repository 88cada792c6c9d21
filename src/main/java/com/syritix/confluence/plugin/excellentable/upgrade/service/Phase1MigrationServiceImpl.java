/*
 * Starts the first UUID migration phase on a background thread, guarded by the history of
 * MigrationStatus rows. It first makes sure the IdToUuidMapping and MigrationStatus tables exist,
 * then scans every MigrationStatus row for this phase's task name, and any Success or Not_Required
 * row blocks a further run. When mapping rows exist, it records a Pending row, marks it
 * In_Progress both in UuidUpgradeTask's shared thread status and in the database, and hands that
 * row to a Phase1Migration task. With no mapping rows it records a Not_Required row instead, so
 * every later call is refused at the first check.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.UuidUpgradeTask;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.IdToUuidMapping;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.MigrationStatus;
import com.syritix.confluence.plugin.excellentable.upgrade.task.Phase1Migration;
import com.syritix.confluence.plugin.excellentable.upgrade.util.MigrationState;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service for migration phase 1.
 */
@Component
public class Phase1MigrationServiceImpl implements Phase1MigrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(Phase1MigrationServiceImpl.class);

    @Autowired
    private PluginAccessor pluginAccessor;

    @Autowired
    private I18nResolver i18nResolver;

    /**
     * Stored as the user name when the caller passes a null user.
     */
    private static final String ANONYMOUS = "Anonymous";

    /**
     * Task name written on every row this class creates and matched case-insensitively when
     * scanning for earlier runs; changing it would hide earlier completed runs from the guard.
     */
    public static final String PHASE1 = "UUID Migration Phase1";

    /**
     * Run the migration phase 1.
     *
     * @param ao ActiveObjects instance to be used for queries
     * @param user user to attribute the migration to
     * @return ServiceResponse of String with error/success messages
     */
    @Override
    public ServiceResponse<String> runPhase1Migration(ActiveObjects ao, User user) {
        // A new executor is made on each call and receives at most the one task; shutting it down
        // right after submission lets that task finish while refusing further work.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // One-element array so the stream callback, which can only capture effectively final
        // locals, can clear the flag.
        boolean[] status = {true};

        try {
            // migrate creates or updates the schema of both tables; any exception is logged as the
            // tables already existing and the run carries on.
            ao.executeInTransaction(() -> {
                ao.migrate(IdToUuidMapping.class, MigrationStatus.class);
                return null;
            });
        } catch (Exception e) {
            LOGGER.info("IdToUuidMapping, MigrationStatus already exists");
        }
        
        //check if latest migration status is completed or Not_Required, then phase 1 cannot run again
        ao.executeInTransaction(() -> {
            // Every matching row is checked, not only the newest, so one Success or Not_Required
            // row anywhere in the history blocks the run even if later rows are Pending.
            ao.stream(MigrationStatus.class, entity -> {
                MigrationStatus ms = entity;
                if (PHASE1.equalsIgnoreCase(ms.getTask())) {
                    MigrationState state = ms.getStatus();
                    if (MigrationState.Success == state || MigrationState.Not_Required == state) {
                        status[0] = false;
                    }
                }
            });
            return null;
        });
        if (status[0] == false) {
            LOGGER.debug("Phase 1 Migration Already Completed Successfully or Mapping is Empty.");
            // Refusal carries no payload, a localized message and the status "Failure".
            return new ServiceResponse<String>(null, i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.completed.or.empty.mapping"), "Failure");
        }
        
        //check if id to uuid mapping exist, if yes then start phase 1.
        int count = ao.executeInTransaction(() -> ao.count(IdToUuidMapping.class));
        if (count > 0 && status[0]) {

            // The Pending row is created and saved in its own transaction before the task exists;
            // its completed date starts equal to its start date.
            MigrationStatus ms = ao.executeInTransaction(() -> {
                MigrationStatus migrationStatus = ao.create(MigrationStatus.class);
                migrationStatus.setMigrationStarted(new Date());
                migrationStatus.setMigrationCompleted(new Date());
                migrationStatus.setStatistics("{}");
                migrationStatus.setTask(PHASE1);
                migrationStatus.setUser(user != null ? user.getName() : ANONYMOUS);
                migrationStatus.setVersion(pluginAccessor.getPlugin("Syritix.Excellentable").getPluginInformation().getVersion());
                migrationStatus.setStatus(MigrationState.Pending);
                migrationStatus.save();
                return migrationStatus;
            });

            // The shared static status on UuidUpgradeTask is set to In_Progress before the row
            // itself is updated.
            UuidUpgradeTask.setThreadStatus(MigrationState.In_Progress.toString());

            ao.executeInTransaction(() -> {
                ms.setStatus(MigrationState.In_Progress);
                ms.save();
                return null;
            });

            // started once In_Progress is recorded, so that it cannot overwrite the task's own outcome
            executorService.execute(new Phase1Migration(ao, ms));
            executorService.shutdown();

            LOGGER.debug("Phase 1 migration task submitted");
            return new ServiceResponse<String>(null, i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.started"), "Success");

        } else {
            // No mapping rows: record Not_Required so the history check refuses every later call
            // for this phase.
            ao.executeInTransaction(() -> {
                MigrationStatus migrationStatus = ao.create(MigrationStatus.class);
                migrationStatus.setStatistics("{}");
                migrationStatus.setTask(PHASE1);
                migrationStatus.setMigrationStarted(new Date());
                migrationStatus.setMigrationCompleted(new Date());
                migrationStatus.setUser(user != null ? user.getName() : ANONYMOUS);
                migrationStatus.setVersion(pluginAccessor.getPlugin("Syritix.Excellentable").getPluginInformation().getVersion());
                migrationStatus.setStatus(MigrationState.Not_Required);
                migrationStatus.save();
                return migrationStatus;
            });
        }
        // Reached only after the Not_Required branch, returning the same Failure response as the
        // already-completed case.
        LOGGER.debug("Phase 1 Migration Already Completed Successfully or Mapping is Empty.");
        return new ServiceResponse<String>(null, i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.completed.or.empty.mapping"), "Failure");
    }

}
