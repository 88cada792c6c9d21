/*
 * Runs an Active Objects upgrade task that migrates the plugin's tables in two phases. upgrade
 * proceeds only when CommonUtils reports an authenticated user, and it holds a cluster lock named
 * after the class while performUpgradeOperations runs. When the stored model version is older than
 * the one fixed at construction, the schema is migrated, the plugin version is recorded, and the
 * live-edit config may be switched to Einstein. Phase 1 and then phase 2 are handed to one
 * background thread, which holds its own lock. The static THREAD_STATUS string carries progress
 * (Pending, In Progress, Failure, Success) to any caller of getThreadStatus.
 */
package com.syritix.confluence.plugin.excellentable.upgrade;

import com.syritix.confluence.plugin.excellentable.ao.ETShare;
import com.syritix.confluence.plugin.excellentable.ao.ETShareDetails;
import com.syritix.confluence.plugin.excellentable.ao.ETShareDetails_V0;
import com.syritix.confluence.plugin.excellentable.ao.ETShare_V0;
import com.syritix.confluence.plugin.excellentable.ao.EditHistoryDB;
import com.syritix.confluence.plugin.excellentable.ao.EditHistoryDB_V0;
import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB;
import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB_V0;
import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.ao.ExcLicenseCheck;
import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.ao.ExcLicenseCheck_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.CollaboratorDB;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.CollaboratorDB_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditConfigDB;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditConfigDB_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditRegisterDB;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditRegisterDB_V0;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.IdToUuidMapping;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.MigrationStatus;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.PluginVersion;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.PluginVersion_V0;
import com.syritix.confluence.plugin.excellentable.upgrade.clusterlock.ExcClusterLockService;
import com.syritix.confluence.plugin.excellentable.upgrade.service.MigrationStatusService;
import com.syritix.confluence.plugin.excellentable.upgrade.service.Phase1MigrationService;
import com.syritix.confluence.plugin.excellentable.upgrade.service.Phase2MigrationService;
import com.syritix.confluence.plugin.excellentable.upgrade.util.CommonUtils;
import com.syritix.confluence.plugin.excellentable.upgrade.util.UuidMigrateAgent;
import com.syritix.confluence.plugin.excellentable.whatsNew.ao.WhatsNewDB;
import com.syritix.confluence.plugin.excellentable.whatsNew.ao.WhatsNewDB_V0;
import com.syritix.service.excellentable.exc_io.utils.ETDateUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.user.User;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UuidUpgradeTask implements ActiveObjectsUpgradeTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(UuidUpgradeTask.class);

  @Autowired
  private PluginAccessor pluginAccessor;

  @Autowired
  private UserAccessor userAccessor;

  @Autowired
  private Phase1MigrationService phase1MigrationService;
  
  @Autowired
  private Phase2MigrationService phase2MigrationService;
  
  @Autowired
  private MigrationStatusService migrationStatusService;

  @Autowired
  private ExcClusterLockService excClusterLockService;

  @Autowired
  private CommonUtils commonUtils;

  /**
   * Seconds since the epoch at construction time; for example 12,345,678 ms becomes "12345". Any
   * stored version below this triggers the migration.
   */
  private final ModelVersion thisVersion = ModelVersion.valueOf(
          Long.toString(ETDateUtils.currentTime().getTime() / 1000));
  
  private static final String ANONYMOUS = "Anonymous";
  /**
   * Volatile because the background migration thread writes it while other threads read it through
   * getThreadStatus; static, so it is shared by every instance.
   */
  private static volatile String THREAD_STATUS="Pending";
  private static final String CLASS_NAME = UuidUpgradeTask.class.getName();
  // Held by the background migration until it ends; a lock is released only by the thread that took it
  private static final String MIGRATION_LOCK = CLASS_NAME + ".migration";
  

  @Override
  public ModelVersion getModelVersion() {
    // Computed fresh on each call, so it can be a later second than thisVersion.
    return ModelVersion.valueOf(Long.toString(ETDateUtils.currentTime().getTime() / 1000));
  }

  @Override
  public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
    User user = commonUtils.getAuthenticatedUser();
    if(user != null) {
      try {
        // Taken before any migration work and released in the finally block, even though the
        // background thread may still be running; that thread takes MIGRATION_LOCK separately.
        excClusterLockService.createClusterLock(CLASS_NAME);
        performUpgradeOperations(modelVersion, ao, user);
      } catch (Exception e) {
        // performUpgradeOperations catches its own exceptions, so failures that reach this block
        // come from the lock call itself.
        THREAD_STATUS = "Failure";
        LOGGER.error("UUID Migration Failed because Cluster could not be locked." + e);
      } finally {
        excClusterLockService.destroyLock(CLASS_NAME);
      }
    } else {
      LOGGER.info("Upgrade tasks can run only on the user authenticated node.");
    }
  }

  private void performUpgradeOperations(ModelVersion modelVersion, ActiveObjects ao, User user) {
    try {
      LOGGER.info("Current version is " + modelVersion);
      // Nothing is migrated and the status stays unchanged when the stored version is equal to or
      // newer than thisVersion.
      if (modelVersion.isOlderThan(thisVersion)) {
        THREAD_STATUS="In Progress";
        // Brings the schema in line with every listed entity, current and _V0 pairs alike, plus
        // the mapping table, before any rows are moved.
        ao.migrate(EditHistoryDB.class, EditHistoryDB_V0.class, ETShare.class, ETShare_V0.class,
                ETShareDetails.class, ETShareDetails_V0.class, ExcellentableDB.class, ExcellentableDB_V0.class,
                CollaboratorDB.class, CollaboratorDB_V0.class, LiveEditConfigDB.class, LiveEditConfigDB_V0.class,
                WhatsNewDB.class, WhatsNewDB_V0.class, PluginVersion.class, PluginVersion_V0.class,
                ExcLicenseCheck.class, ExcLicenseCheck_V0.class, LiveEditRegisterDB.class,
                LiveEditRegisterDB_V0.class, IdToUuidMapping.class);
          // The MigrationStatus table is migrated in its own transaction; a failure there is only
          // logged, so the upgrade carries on.
          try {
          ao.executeInTransaction(() -> {
            ao.migrate(MigrationStatus.class);
            return null;
          });
        } catch (Exception e) {
          LOGGER.info("MigrationStatus already exists error while trying to recreate table");
        }
        // Only the constructor's side effects matter here; the instance is not kept.
        new UuidMigrateAgent(ao);
        savePluginVersion(modelVersion, ao, user);
        updateEinsteinStatus(ao);
        // A single-thread executor runs the phases in the background, so upgrade returns without
        // waiting for them.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Runnable r =() -> {
          try {
            excClusterLockService.createClusterLock(MIGRATION_LOCK);
            //Phase 1 Migration
            LOGGER.info("Started runing Phase1 UUID Migration");
            phase1MigrationService.runPhase1Migration(ao, user);
            // Polls once a second and leaves early if phase 1 reports failure; the next check
            // decides whether phase 2 may start.
            while (!migrationStatusService.isPhase1MigrationComplete()) {
              LOGGER.info("Waiting for Phase1 UUID Migration to finish");
              Thread.sleep(1000L);
              if (migrationStatusService.isPhase1MigrationFailed()) {
                break;
              }
            }
            if (!migrationStatusService.isPhase1MigrationFailed()) {
              LOGGER.info("Started runing Phase2 UUID Migration");
              //Phase 2 Migration
              ao.executeInTransaction(() -> {
                return phase2MigrationService.runPhase2Migration(ao, user);
              });
            }
            else {
              THREAD_STATUS = "Failure";
              LOGGER.info("Phase1 UUID Migration failed. Stopping Migration Process");
              // Returning here still runs the finally block, which releases the lock and keeps the
              // Failure status.
              return;
            }
            // Polls every five seconds until phase 2 reports either complete or failed.
            do {
              if(migrationStatusService.isPhase2MigrationComplete()) {
                break;
              }
              Thread.sleep(5000L);
            }  while (!migrationStatusService.isPhase2MigrationFailed());

          } catch (InterruptedException e) {
            THREAD_STATUS = "Failure";
            LOGGER.error("UUID Migration Failed in runnable" + e.getMessage());
            // Restores the interrupt flag that Thread.sleep cleared when it threw.
            Thread.currentThread().interrupt();
          } catch (Exception e) {
            THREAD_STATUS = "Failure";
            LOGGER.error("UUID Migration Failed in runnable" + e);
          } finally {
            excClusterLockService.destroyLock(MIGRATION_LOCK);
            if(!THREAD_STATUS.equalsIgnoreCase("Failure")) {
              LOGGER.info("Migration successful");
            }
            // Success is written only when no step set Failure, so a failed run keeps its status.
            if(!THREAD_STATUS.equalsIgnoreCase("Failure")){
              THREAD_STATUS="Success";
            }
          }
        };
        executorService.execute(r);
        // Accepts no further tasks; the queued migration still runs to the end, and then the
        // thread exits.
        executorService.shutdown();
      } else {
        LOGGER.info("Version is up to date, no migration needed");
      }

    } catch (Exception e) {
      THREAD_STATUS = "Failure";
      LOGGER.error("UUID Migration Failed" + e);
    }
  }
  
  private void updateEinsteinStatus(ActiveObjects ao) {
	  // Only the first config row is considered. A null or empty result changes nothing.
	  LiveEditConfigDB multieditSettingsDb[] = ao.find(LiveEditConfigDB.class);
	  // Einstein is turned on only when live edit is active (status 1) and neither Einstein nor
	  // the in-house option is already chosen.
	  if (multieditSettingsDb != null && multieditSettingsDb.length > 0 && 
			  multieditSettingsDb[0].getStatus() == 1 && !multieditSettingsDb[0].isUseEinstein() && !multieditSettingsDb[0].isUseInHouseCES()) { 
		  multieditSettingsDb[0].setUseEinstein(true); 
		  multieditSettingsDb[0].save(); 
	  }
  }
  
  /**
   * Each call inserts a new row holding the administrator name (or "Anonymous" for a null user),
   * the current time and the plugin's version string. Older rows are left in place.
   */
  private void savePluginVersion(ModelVersion modelVersion, ActiveObjects ao, User user) {
    Plugin plugin = pluginAccessor.getPlugin("Syritix.Excellentable");
    PluginInformation pluginInfo = plugin.getPluginInformation();
    String StrVersion = pluginInfo.getVersion();
    ao.executeInTransaction(() -> {
      PluginVersion pluginVersion = ao.create(PluginVersion.class, 
              new DBParam("ADMINISTRATOR", user!=null?user.getName():ANONYMOUS),
              new DBParam("UPDATED", ETDateUtils.currentTime()), new DBParam("VERSION", StrVersion));
      LOGGER.debug("Updating " + StrVersion + " into Plugin Version table");
      // Flushes the new row's values to the database inside the transaction.
      ao.flush(pluginVersion);
      return null;
    });
  }

  public static String getThreadStatus() {
    return THREAD_STATUS;
  }

  /**
   * Lets other code overwrite the shared status, for example to reset it after a run.
   */
  public static void setThreadStatus(String threadStatus) {
    THREAD_STATUS = threadStatus;
  }
}
