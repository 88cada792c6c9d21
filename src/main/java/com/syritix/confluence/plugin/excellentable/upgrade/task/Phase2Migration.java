/*
 * Runs the second migration phase as a Runnable. Five configuration migrations run at the same
 * time, then the Excellentable migration runs, then the Firebase migration. Each step writes its
 * count into a shared seven-slot array and can set a shared failure flag. The outcome is recorded
 * on the supplied MigrationStatus entity as a state, a completion date and JSON statistics, and is
 * mirrored through UuidUpgradeTask.setThreadStatus, which moves from In_Progress to Success or
 * Failure. Database writes go through ActiveObjects transactions, and either branch of the finally
 * block writes the final record.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.task;

import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.UuidUpgradeTask;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.MigrationStatus;
import com.syritix.confluence.plugin.excellentable.upgrade.model.IdToUuidMappingResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.service.ConfigMigrationService;
import com.syritix.confluence.plugin.excellentable.upgrade.service.ExcellentableMigrationService;
import com.syritix.confluence.plugin.excellentable.upgrade.service.FirebaseMigrationService;
import com.syritix.confluence.plugin.excellentable.upgrade.util.MigrationState;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Phase2Migration implements Runnable {

    private final static Logger LOGGER = LoggerFactory.getLogger(Phase2Migration.class);

    private ActiveObjects ao;
    /**
     * Entity that is changed in place and saved several times during run; the status it holds when
     * finally runs decides which final record is written.
     */
    private MigrationStatus migrationStatus;
    private ConfigMigrationService configMigrationService;
    private ExcellentableMigrationService excellentableMigrationService;
    private FirebaseMigrationService firebaseMigrationService;

    public Phase2Migration(ActiveObjects ao,
                           MigrationStatus migrationStatus,
                           ConfigMigrationService configMigrationService,
                           ExcellentableMigrationService excellentableMigrationService,
                           FirebaseMigrationService firebaseMigrationService) {
        this.ao = ao;
        this.migrationStatus = migrationStatus;
        this.configMigrationService = configMigrationService;
        this.excellentableMigrationService = excellentableMigrationService;
        this.firebaseMigrationService = firebaseMigrationService;
    }

    @Override
    public void run() {
        LOGGER.info("Phase 2 migration Started");
        // Slots 0 to 4 hold the five configuration counts in submission order, slot 5 the
        // Excellentable count and slot 6 the Firebase count; arrays let the lambdas below write to
        // them.
        int[] counts = new int[7];
        // status[0] is the any-failure flag; status[1] becomes true when all seven counts sum to
        // zero. Both start false, so an exception before the Firebase step leaves status[1] false.
        Boolean[] status = new Boolean[]{false, false};
        try {
            UuidUpgradeTask.setThreadStatus(MigrationState.In_Progress.toString());
            ao.executeInTransaction(() -> {
                LOGGER.info("Migrate All configuration service started");
                List<Callable<ServiceResponse<Integer>>> tasks = new ArrayList<>();

                // Each configuration migration runs in its own transaction on a pool thread, while
                // this lambda itself runs inside the outer transaction.
                tasks.add(() -> ao.executeInTransaction(() -> configMigrationService.migrateWhatsNew()));
                tasks.add(() -> ao.executeInTransaction(() -> configMigrationService.migratePluginVersion()));
                tasks.add(() -> ao.executeInTransaction(() -> configMigrationService.migrateLiveEditConfig()));
                tasks.add(() -> ao.executeInTransaction(() -> configMigrationService.migrateLicenseCheck()));
                tasks.add(() -> ao.executeInTransaction(() -> configMigrationService.migrateLiveEditRegister()));

                // Four threads serve five tasks, so the fifth task starts only when one of the
                // first four finishes.
                ExecutorService executor = Executors.newFixedThreadPool(4);
                List<Future<ServiceResponse<Integer>>> countList = tasks.stream().map(executor::submit).collect(Collectors.toList());
                // Futures are awaited in submission order, so responses.get(i) matches
                // tasks.get(i). A task that threw becomes a response with data 0 and status
                // Failure, and the other responses are still collected.
                List<ServiceResponse<Integer>> responses = countList.stream().map((each) -> {
                    try {
                        return each.get();
                    } catch (ExecutionException e) {
                        return new ServiceResponse<>(0, e.getMessage(), "Failure");
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that get() cleared when it threw, so later
                        // code can still see the interrupt.
                        Thread.currentThread().interrupt();
                        return new ServiceResponse<>(0, e.getMessage(), "Failure");
                    }
                }).collect(Collectors.toList());
                executor.shutdown();

                // Copies each configuration count into its fixed slot; for example, if
                // migrateLicenseCheck threw, counts[3] is 0 and status[0] becomes true on the next
                // line.
                IntStream.range(0, 5).forEach(i -> counts[i] = responses.get(i).getData());
                status[0] = responses.stream().anyMatch((each) -> "Failure".equalsIgnoreCase(each.getStatus()));

                LOGGER.info("Migrate All configuration service completed");
                return null;
            });

            //Excellentable Migration
            LOGGER.info("Excellentable Migration service started");
            // This step is called outside any transaction opened here, unlike the configuration
            // and Firebase steps.
            ServiceListResponse<IdToUuidMappingResponse> excResponse = excellentableMigrationService.migrateAllExcellentables();
            counts[5] = excResponse.getCount();
            // The flag can only be raised here, so a successful later step never clears an earlier
            // failure.
            status[0] = status[0] || ("Failure".equalsIgnoreCase(excResponse.getStatus()));

            LOGGER.info("Excellentable Migration service completed, count : " + counts[5]);

            //Firebase Migration
            ao.executeInTransaction(() -> {
                LOGGER.info("Firebase Migration service started");

                ServiceListResponse<Map<String, String>> firebaseResponse = firebaseMigrationService.migrateFirebase();
                counts[6] = firebaseResponse.getCount();
                status[0] = status[0] || ("Failure".equalsIgnoreCase(firebaseResponse.getStatus()));

                LOGGER.info("Firebase Migration service completed, count : " + counts[6]);

                // Provisional status that finally reads to choose its branch and then overwrites.
                migrationStatus.setStatus(status[0] ? MigrationState.Failure : MigrationState.Success);
                // Computed after all seven slots are filled; for example, counts of all zeros give
                // true, which leads to Not_Required below.
                status[1] = Arrays.stream(counts).sum() == 0;
                return null;
            });
        } catch (Exception e) {
            // Any exception from the steps above lands here with only the counts filled so far.
            // The Failure status saved here sends finally into its failure branch, which writes
            // the entity again with statistics.
            ao.executeInTransaction(() -> {
                migrationStatus.setStatus(MigrationState.Failure);
                migrationStatus.setMigrationCompleted(new Date());
                migrationStatus.save();
                return null;
            });
            UuidUpgradeTask.setThreadStatus(MigrationState.Failure.toString());
            LOGGER.info("Phase 2 migration Failed");
        } finally {
            /**
             * migrationStatus question to be addressed :
             * When should we update migration status to finished ?
             * If any of the migration fail, then do we need to mark overall migration as failed or it can be a success ?
             */
            if (MigrationState.Failure != migrationStatus.getStatus()) {
                // Reached when no step reported failure and the catch block did not run.
                ao.executeInTransaction(() -> {
                    migrationStatus.setMigrationCompleted(new Date());
                    JsonObject stats = new JsonObject();
                    JsonObject migCount = new JsonObject();
                    // Not_Required stores an empty JSON object as the statistics, while Success
                    // stores a migrationCount object holding all seven counts.
                    if (status[1]) {
                        migrationStatus.setStatus(MigrationState.Not_Required);
                    } else {
                        migrationStatus.setStatus(MigrationState.Success);
                        migCount.addProperty("WhatsNew", counts[0]);
                        migCount.addProperty("Plugin Version", counts[1]);
                        migCount.addProperty("Live Edit Config", counts[2]);
                        migCount.addProperty("License Check", counts[3]);
                        migCount.addProperty("Live Edit Register", counts[4]);
                        migCount.addProperty("ExcellentableDB", counts[5]);
                        migCount.addProperty("Firebase", counts[6]);
                        stats.add("migrationCount", migCount);
                    }
                    migrationStatus.setStatistics(stats.toString());
                    migrationStatus.save();
                    return null;
                });
                // The thread status is Success even when the saved record says Not_Required.
                UuidUpgradeTask.setThreadStatus(MigrationState.Success.toString());
                LOGGER.info("Phase 2 migration Completed Successfully");
            } else {
                // Writes the same migrationCount shape as the success branch, with the inner
                // object here named stats and the outer one migCount; after an exception, slots
                // for steps that never ran stay 0.
                ao.executeInTransaction(() -> {
                    migrationStatus.setStatus(MigrationState.Failure);
                    migrationStatus.setMigrationCompleted(new Date());
                    JsonObject stats = new JsonObject();
                    stats.addProperty("WhatsNew", counts[0]);
                    stats.addProperty("Plugin Version", counts[1]);
                    stats.addProperty("Live Edit Config", counts[2]);
                    stats.addProperty("License Check", counts[3]);
                    stats.addProperty("Live Edit Register", counts[4]);
                    stats.addProperty("ExcellentableDB", counts[5]);
                    stats.addProperty("Firebase", counts[6]);
                    JsonObject migCount = new JsonObject();
                    migCount.add("migrationCount", stats);
                    migrationStatus.setStatistics(migCount.toString());
                    migrationStatus.save();
                    return null;
                });
                // After an exception this repeats the Failure thread status and the failure log
                // already set in the catch block.
                UuidUpgradeTask.setThreadStatus(MigrationState.Failure.toString());
                LOGGER.info("Phase 2 migration Failed : One or more entities failed to migrate");
            }
        }
    }
}
