/*
 * Exposes the legacy Firebase migration: GET returns the ids awaiting migration and PUT /all runs
 * the migration, both through FirebaseMigrationService. The resource owns a single-thread
 * executor. Each request submits its task there and blocks on get, so work from concurrent
 * requests runs one task at a time in arrival order. An interruption or an exception thrown by the
 * task is turned into an empty-list "Failure" response. The executor is shut down when the
 * container destroys the bean.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.rest;

import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.service.FirebaseMigrationService;
import com.syritix.confluence.plugin.excellentable.upgrade.service.MigrationStatusService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/migration/firebase")
public class FirebaseMigrationRest {
    private ActiveObjects ao;
    private I18nResolver i18nResolver;
    /**
     * One worker thread is shared by both endpoints, which serializes listing and migration across
     * all requests to this resource.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private FirebaseMigrationService firebaseMigrationService;
    private MigrationStatusService migrationStatusService;
    private static final Logger LOGGER = LoggerFactory.getLogger(FirebaseMigrationRest.class);

    public final ServiceResponse<Object> PHASE1_MIGRATION_INCOMPLETE;

    public FirebaseMigrationRest(@ComponentImport final ActiveObjects ao,
                                 @ComponentImport final SpaceManager spaceManager,
                                 @ComponentImport final I18nResolver i18nResolver,
                                 final FirebaseMigrationService firebaseMigrationService,
                                 final MigrationStatusService migrationStatusService) {

        this.ao = ao;
        this.firebaseMigrationService = firebaseMigrationService;
        this.migrationStatusService = migrationStatusService;
        this.i18nResolver = i18nResolver;
        this.PHASE1_MIGRATION_INCOMPLETE = new ServiceResponse<>(null,
                i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.phase1.incomplete"),
                "Failure");
    }

    /**
     * Find Ids of legacy firebase ids
     *
     * @return Service list response class, with a list of Integer ids.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUnMigratedFirebaseIds() {
        Callable<ServiceListResponse<Integer>> task = firebaseMigrationService::getFirebaseMigrateActionItemIds;
        ServiceListResponse<Integer> response;
        try {
            // get blocks the request thread until the worker finishes this task and any tasks
            // queued ahead of it.
            response = executorService.submit(task).get();
        } catch (InterruptedException e) {
            LOGGER.error("Error in Getting Firebase Legacy Ids");
            // On interruption the caller receives an empty list with "Failure" for both string
            // arguments, not a partial result.
            response = new ServiceListResponse<>(new ArrayList<>(), "Failure", "Failure");
            // The interrupt flag is set again after the fallback response is built, so the
            // interrupt is not swallowed.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOGGER.error("Error in Getting Firebase Legacy Ids");
            // ExecutionException wraps whatever the service threw; the caller sees only the
            // generic "Failure" response.
            response = new ServiceListResponse<>(new ArrayList<>(), "Failure", "Failure");
        }
        return Response.ok(response).build();
    }

    /**
     * Run the Firebase migration
     *
     * @return Service list response class, with a list of string maps.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/all")
    public Response migrateFirebase() {
        Callable<ServiceListResponse<Map<String, String>>> task = firebaseMigrationService::migrateFirebase;
        ServiceListResponse<Map<String, String>> response;
        try {
            // Uses the same single worker as the listing endpoint, so a migration run waits for
            // any pending listing and blocks later ones.
            response = executorService.submit(task).get();
        } catch (InterruptedException e) {
            LOGGER.error("Error in Executing Firebase Migration");
            response = new ServiceListResponse<>(new ArrayList<>(), "Failure", "Failure");
            // The interrupt flag is restored, as in the listing endpoint.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOGGER.error("Error in Executing Firebase Migration");
            response = new ServiceListResponse<>(new ArrayList<>(), "Failure", "Failure");
        }
        return Response.ok(response).build();
    }

    /**
     * The container calls this before the bean is discarded. shutdown lets already submitted tasks
     * finish but stops the executor from accepting new ones.
     */
    @PreDestroy
    public void destroy() {
        executorService.shutdown();
    }

}
