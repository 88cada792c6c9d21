/*
 * Starts the second UUID migration phase on a background thread, guarded by the history of
 * MigrationStatus rows. It scans every MigrationStatus row for this phase's task name and refuses
 * to run if any is Success or Not_Required. It then counts, across eight tables, the rows whose
 * UUID column is empty or null. If any remain, it records a Pending row, sets UuidUpgradeTask's
 * shared thread status and the row to In_Progress, and runs a Phase2Migration task that is given
 * the row and the config, Excellentable and Firebase migration services. With nothing left to
 * migrate it records a Not_Required row, which blocks all later calls.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.ao.EditHistoryDB_V0;
import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB_V0;
import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.ao.ExcLicenseCheck_V0;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.CollaboratorDB_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditConfigDB_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditRegisterDB_V0;
import com.syritix.confluence.plugin.excellentable.upgrade.UuidUpgradeTask;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.MigrationStatus;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.PluginVersion_V0;
import com.syritix.confluence.plugin.excellentable.upgrade.task.Phase2Migration;
import com.syritix.confluence.plugin.excellentable.upgrade.util.MigrationState;
import com.syritix.confluence.plugin.excellentable.whatsNew.ao.WhatsNewDB_V0;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service for migration phase 2.
 */
@Component
public class Phase2MigrationServiceImpl implements Phase2MigrationService {

  private static final Logger LOGGER = LoggerFactory.getLogger(Phase2MigrationServiceImpl.class);

  @Autowired
  private PluginAccessor pluginAccessor;

  @Autowired
  private I18nResolver i18nResolver;

  /**
   * This service and the two below are used only by being passed into the Phase2Migration task.
   */
  @Autowired
  private ConfigMigrationService configMigrationService;

  @Autowired
  private ExcellentableMigrationService excellentableMigrationService;

  @Autowired
  private FirebaseMigrationService firebaseMigrationService;

  /**
   * Stored as the user name when the caller passes a null user.
   */
  private static final String ANONYMOUS = "Anonymous";

  /**
   * Plugin key whose version is written on each status row.
   */
  private static final String PLUGIN_NAME = "Syritix.Excellentable";

  /**
   * Task name written on every row this class creates and matched case-insensitively against
   * earlier runs; changing it would hide completed runs from the guard.
   */
  public static final String PHASE2 = "UUID Migration Phase2";

  /**
   * Run the migration phase 2.
   *
   * @param ao ActiveObjects instance to be used for queries
   * @param user user to attribute the migration to
   * @return ServiceResponse of String with error/success messages
   */
  @Override
  public ServiceResponse<String> runPhase2Migration(ActiveObjects ao, User user) {
    // A new executor is made on each call and receives at most one task; shutdown right after
    // submission lets that task finish while refusing more work.
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    // One-element array so the stream callback, which can only capture effectively final locals,
    // can clear the flag.
    boolean[] status = {true};

    //check if latest migration status is completed or Not_Required, then phase 2 cannot run again
    ao.executeInTransaction(() -> {
      // Every matching row is checked, not only the newest, so one Success or Not_Required row
      // anywhere in the history blocks the run.
      ao.stream(MigrationStatus.class, entity -> {
        MigrationStatus ms = entity;
        if (PHASE2.equalsIgnoreCase(ms.getTask())) {
          MigrationState state = ms.getStatus();
          if (MigrationState.Success == state || MigrationState.Not_Required == state) {
            status[0] = false;
          }
        }
      });
      return null;
    });

    if (status[0] == false) {
      LOGGER.debug("Phase 2 Migration Already Completed Successfully or Mapping is Empty.");
      // Refusal carries no payload, a localized message and the status "Failure".
      return new ServiceResponse<String>(null, i18nResolver
          .getText("com.syritix.confluence.plugin.excellentable.migration.phase2.completed.or.empty.mapping"),
          "Failure");
    }

    // count the rows of every table that still have no UUID
    long count = ao.count(ExcellentableDB_V0.class, Query.select().where("(\"UUID\"='') OR (\"UUID\" IS NULL)"))
        + ao.count(EditHistoryDB_V0.class, Query.select().where("(\"UUID\"='') OR (\"UUID\" IS NULL)"))
        + ao.count(WhatsNewDB_V0.class, Query.select().where("(\"UUID\"='') OR (\"UUID\" IS NULL)"))
        + ao.count(ExcLicenseCheck_V0.class, Query.select().where("(\"UUID\"='') OR (\"UUID\" IS NULL)"))
        + ao.count(LiveEditRegisterDB_V0.class, Query.select().where("(\"UUID\"='') OR (\"UUID\" IS NULL)"))
        + ao.count(PluginVersion_V0.class, Query.select().where("(\"UUID\"='') OR (\"UUID\" IS NULL)"))
        + ao.count(LiveEditConfigDB_V0.class, Query.select().where("(\"UUID\"='') OR (\"UUID\" IS NULL)"))
        + ao.count(CollaboratorDB_V0.class, Query.select().where("(\"UUID\"='') OR (\"UUID\" IS NULL)"));

    // count sums the eight tables' rows with an empty-string or NULL UUID; for example 3 such
    // ExcellentableDB_V0 rows and 1 CollaboratorDB_V0 row give 4, so the task starts, while all
    // UUIDs filled give 0 and lead to Not_Required.
    if (count > 0 && status[0]) {

      // The Pending row is created and saved in its own transaction before the task exists; its
      // completed date starts equal to its start date.
      MigrationStatus ms = ao.executeInTransaction(() -> {
        MigrationStatus migrationStatus = ao.create(MigrationStatus.class);
        migrationStatus.setMigrationStarted(new Date());
        migrationStatus.setMigrationCompleted(new Date());
        migrationStatus.setStatistics("{}");
        migrationStatus.setTask(PHASE2);
        migrationStatus.setUser(user != null ? user.getName() : ANONYMOUS);
        migrationStatus
            .setVersion(pluginAccessor.getPlugin(PLUGIN_NAME).getPluginInformation().getVersion());
        migrationStatus.setStatus(MigrationState.Pending);
        migrationStatus.save();
        ao.flush(migrationStatus);
        return migrationStatus;
      });

      // The shared static status on UuidUpgradeTask is set to In_Progress before the row itself is
      // updated.
      UuidUpgradeTask.setThreadStatus(MigrationState.In_Progress.toString());

      ao.executeInTransaction(() -> {
        ms.setStatus(MigrationState.In_Progress);
        ms.save();
        return null;
      });

      // started once In_Progress is recorded, so that it cannot overwrite the task's own outcome
      executorService.execute(new Phase2Migration(ao, ms, configMigrationService,
          excellentableMigrationService, firebaseMigrationService));
      executorService.shutdown();

      LOGGER.debug("Phase 2 migration task submitted");
      return new ServiceResponse<String>(null,
          i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.phase2.started"), "Success");
    } else {
      // Nothing left to migrate: record Not_Required so the history check refuses every later call
      // for this phase.
      ao.executeInTransaction(() -> {
        MigrationStatus migrationStatus = ao.create(MigrationStatus.class);
        migrationStatus.setStatistics("{}");
        migrationStatus.setTask(PHASE2);
        migrationStatus.setMigrationStarted(new Date());
        migrationStatus.setMigrationCompleted(new Date());
        migrationStatus.setUser(user != null ? user.getName() : ANONYMOUS);
        migrationStatus
            .setVersion(pluginAccessor.getPlugin(PLUGIN_NAME).getPluginInformation().getVersion());
        migrationStatus.setStatus(MigrationState.Not_Required);
        migrationStatus.save();
        return migrationStatus;
      });
    }

    // Reached only after the Not_Required branch, returning the same Failure response as the
    // already-completed case.
    LOGGER.debug("Phase 2 Migration Already Completed Successfully or Mapping is Empty.");
    return new ServiceResponse<String>(null, i18nResolver
        .getText("com.syritix.confluence.plugin.excellentable.migration.phase2.completed.or.empty.mapping"),
        "Failure");
  }

}
