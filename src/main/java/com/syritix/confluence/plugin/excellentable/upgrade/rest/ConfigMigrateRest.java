/*
 * Migrates configuration records through one PUT endpoint per record kind, plus an "all" endpoint.
 * Each single endpoint wraps one ConfigMigrationService method in an ActiveObjects transaction
 * inside a Callable. It passes that Callable to the shared ExecutorServiceManager and returns the
 * resulting ServiceResponse<Integer> as HTTP 200. The collaborator-DB and "all" endpoints first
 * check MigrationStatusService, and return the prebuilt phase-1-incomplete response when phase 1
 * is not done. The "all" endpoint runs five migrations concurrently on its own thread pool and
 * collapses their results into one standard success or failure response.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.rest;

import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.service.ExecutorServiceManager;
import com.syritix.confluence.plugin.excellentable.upgrade.service.ConfigMigrationService;
import com.syritix.confluence.plugin.excellentable.upgrade.service.MigrationStatusService;
import com.syritix.confluence.plugin.excellentable.upgrade.util.RestServiceUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is used to migrate the config related tables
 */
@Path("/migration/config")
@Component
public class ConfigMigrateRest {
    private ActiveObjects ao;
    private I18nResolver i18nResolver;
    /**
     * Shared by every single-item endpoint, since each of them yields a ServiceResponse<Integer>.
     */
    private ExecutorServiceManager<ServiceResponse<Integer>> executorServiceManager;
    private ConfigMigrationService configMigrationService;
    private MigrationStatusService migrationStatusService;
    /**
     * Resolved once in the constructor with a null payload and status "Failure"; returned
     * unchanged whenever phase 1 is incomplete.
     */
    private final ServiceResponse<Object> PHASE1_MIGRATION_INCOMPLETE;
    static final Logger LOGGER = LoggerFactory.getLogger(ConfigMigrateRest.class);

    @Autowired
    public ConfigMigrateRest(@ComponentImport final ActiveObjects ao, @ComponentImport final I18nResolver i18nResolver, ExecutorServiceManager<ServiceResponse<Integer>> executorServiceManager, ConfigMigrationService configMigrationService, MigrationStatusService migrationStatusService) {
        this.ao = ao;
        this.i18nResolver = i18nResolver;
        this.executorServiceManager = executorServiceManager;
        this.configMigrationService = configMigrationService;
        this.migrationStatusService = migrationStatusService;
        this.PHASE1_MIGRATION_INCOMPLETE = new ServiceResponse<>(null,
                i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.phase1.incomplete"),
                "Failure");
    }


    /**
     * Function to migrate whatsnew config
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("whatsNew")
    public Response migrateWhatsNew() {

        // executeInTransaction runs the migration inside one database transaction, so its writes
        // succeed or fail together rather than being left half applied.
        Callable<ServiceResponse<Integer>> task = () -> ao.executeInTransaction(() -> configMigrationService.migrateWhatsNew());
        ServiceResponse<Integer> response = executorServiceManager.executeTask(task);
        return Response.ok(response).build();
    }

    /**
     * Function to migrate plugin version
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("pluginVersion")
    public Response migratePluginVersion() {

        Callable<ServiceResponse<Integer>> task = () -> ao.executeInTransaction(() -> configMigrationService.migratePluginVersion());
        ServiceResponse<Integer> response = executorServiceManager.executeTask(task);
        return Response.ok(response).build();
    }

    /**
     * Function to migrate liveEdit config
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("liveEditConfig")
    public Response migrateLiveEditConfig() {

        Callable<ServiceResponse<Integer>> task = () -> ao.executeInTransaction(() -> configMigrationService.migrateLiveEditConfig());
        ServiceResponse<Integer> response = executorServiceManager.executeTask(task);
        return Response.ok(response).build();
    }


    /**
     * Function to migrate licenseCheck
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("licenseCheck")
    public Response migrateLicenseCheck() {

        Callable<ServiceResponse<Integer>> task = () -> ao.executeInTransaction(() -> configMigrationService.migrateLicenseCheck());
        ServiceResponse<Integer> response = executorServiceManager.executeTask(task);
        return Response.ok(response).build();
    }

    /**
     * Function to migrate liveEdit register
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("liveEditRegister")
    public Response migrateLiveEditRegister() {

        Callable<ServiceResponse<Integer>> task = () -> ao.executeInTransaction(() -> configMigrationService.migrateLiveEditRegister());
        ServiceResponse<Integer> response = executorServiceManager.executeTask(task);
        return Response.ok(response).build();

    }


    /**
     * Function to migrate collaborator DB, only once phase 1 migration is complete
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("CollaboratorDB")
    public Response migrateCollaboratorDB() {

        // The task is built before the status check, but it is only handed to the executor when
        // phase 1 is complete; otherwise no migration code runs at all.
        Callable<ServiceResponse<Integer>> task = () -> ao.executeInTransaction(() -> configMigrationService.migrateCollaboratorDB());
        if (migrationStatusService.isPhase1MigrationComplete()) {
            ServiceResponse<Integer> response = executorServiceManager.executeTask(task);
            return Response.ok(response).build();
        } else {
            return Response.ok(PHASE1_MIGRATION_INCOMPLETE).build();
        }
    }

    /**
     * Function to migrate all config by running in thread
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("all")
    public Response migrateAllConfig() {
        // The phase-1 gate covers the whole batch, so none of the five migrations start unless it
        // passes.
        if (migrationStatusService.isPhase1MigrationComplete()) {
            LOGGER.info("Migrate All configuration service started");
            List<Callable<ServiceResponse<Integer>>> tasks = new ArrayList<>();

            // Only five migrations are queued here; the collaborator DB migration is not among
            // them and runs only through its own endpoint.
            tasks.add(() -> ao.executeInTransaction(() -> configMigrationService.migrateWhatsNew()));
            tasks.add(() -> ao.executeInTransaction(() -> configMigrationService.migratePluginVersion()));
            tasks.add(() -> ao.executeInTransaction(() -> configMigrationService.migrateLiveEditConfig()));
            tasks.add(() -> ao.executeInTransaction(() -> configMigrationService.migrateLicenseCheck()));
            tasks.add(() -> ao.executeInTransaction(() -> configMigrationService.migrateLiveEditRegister()));

            // A new pool is created per request with four threads. With five tasks, the fifth
            // waits until one of the first four finishes. Each task has its own transaction, so no
            // order among them is assumed.
            ExecutorService executor = Executors.newFixedThreadPool(4);
            // All tasks are submitted before any result is awaited, so they run concurrently
            // instead of one after another.
            List<Future<ServiceResponse<Integer>>> countList = tasks.stream().map(executor::submit).collect(Collectors.toList());
            // Submitted tasks still run; the pool threads end once they are done.
            executor.shutdown();
            // Futures are awaited in submission order. A task that throws becomes a response with
            // count 0 and the exception's message, so one failure does not stop the remaining
            // results from being collected.
            List<ServiceResponse<Integer>> responses = countList.stream().map(each -> {
                try {
                    return each.get();
                } catch (ExecutionException e) {
                    LOGGER.error("Migrate All configuration service Failed");
                    return new ServiceResponse<>(0, e.getMessage(), "Failure");
                } catch (InterruptedException e) {
                    LOGGER.error("Migrate All configuration service Failed");
                    // The interrupt flag is restored so code further up the call stack can still
                    // see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    return new ServiceResponse<>(0, e.getMessage(), "Failure");
                }
            }).collect(Collectors.toList());
            LOGGER.info("Migrate All configuration service completed");
            // One result whose status matches RestServiceUtils.FailureKey, ignoring case, makes
            // the whole batch a failure. For example, four successes and one failed license check
            // still yield the standard failure response. The per-task counts are not returned.
            boolean failed = responses.stream().anyMatch(each -> RestServiceUtils.FailureKey.equalsIgnoreCase(each.getStatus()));
            return Response.ok(failed ? RestServiceUtils.standardFailureResponse : RestServiceUtils.standardSuccessResponse).build();
        }
        // Refusal is also sent as HTTP 200; the failure lives only in the body.
        return Response.ok(PHASE1_MIGRATION_INCOMPLETE).build();

    }

}
