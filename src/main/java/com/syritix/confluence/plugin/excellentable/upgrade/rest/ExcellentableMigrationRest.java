/*
 * Serves migration of EXCELLENTABLE records through three endpoints: GET lists ids not yet
 * migrated, PUT /{id} migrates one record and returns its IdToUuidMappingResponse, and PUT /all
 * migrates every record. Each endpoint wraps an ExcellentableMigrationService call in a Callable.
 * It runs that Callable through one of three ExecutorServiceManagers, chosen by result type. Both
 * PUT endpoints return the prebuilt phase-1-incomplete response until MigrationStatusService
 * reports phase 1 complete. All responses are HTTP 200, with success or failure carried in the
 * body.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.rest;

import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.service.ExecutorServiceManager;
import com.syritix.confluence.plugin.excellentable.upgrade.model.IdToUuidMappingResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.service.ExcellentableMigrationService;
import com.syritix.confluence.plugin.excellentable.upgrade.service.MigrationStatusService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.concurrent.Callable;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

/**
 * Handling all EXCELLENTABLE table saves and updates for data migration.
 */
@Component
@Path("/migration/excellentable")
public class ExcellentableMigrationRest {

    private ActiveObjects ao;
    private I18nResolver i18nResolver;
    /**
     * Used by getUnMigratedExcIds for its list of integer ids.
     */
    private ExecutorServiceManager<ServiceListResponse<Integer>> executorServiceManager1;
    /**
     * Used by getIdtoUuidMapping for a single mapping result.
     */
    private ExecutorServiceManager<ServiceResponse<IdToUuidMappingResponse>> executorServiceManager2;
    /**
     * Used by migrateAllExcellentables for the list of mapping results.
     */
    private ExecutorServiceManager<ServiceListResponse<IdToUuidMappingResponse>> executorServiceManager3;

    private MigrationStatusService migrationStatusService;
    private ExcellentableMigrationService excellentableMigrationService;

    /**
     * Created once in the constructor with a localized message, a null payload and status
     * "Failure", then reused for every refused request.
     */
    public final ServiceResponse<Object> PHASE1_MIGRATION_INCOMPLETE;

    public ExcellentableMigrationRest(@ComponentImport final I18nResolver i18nResolver,
                                      @ComponentImport final ActiveObjects ao,
                                      final MigrationStatusService migrationStatusService,
                                      final ExcellentableMigrationService excellentableMigrationService,
                                      final ExecutorServiceManager<ServiceListResponse<Integer>> executorServiceManager1,
                                      final ExecutorServiceManager<ServiceResponse<IdToUuidMappingResponse>> executorServiceManager2,
                                      final ExecutorServiceManager<ServiceListResponse<IdToUuidMappingResponse>> executorServiceManager3) {
        this.executorServiceManager1 = executorServiceManager1;
        this.executorServiceManager2 = executorServiceManager2;
        this.executorServiceManager3 = executorServiceManager3;

        this.excellentableMigrationService = excellentableMigrationService;

        this.migrationStatusService = migrationStatusService;
        this.i18nResolver = i18nResolver;
        this.ao = ao;
        this.PHASE1_MIGRATION_INCOMPLETE = new ServiceResponse<>(null,
                i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.phase1.incomplete"),
                "Failure");
    }

    /**
     * Service that calls the ExcellentableMigrationService to get all unmigrated excellentables.
     *
     * @return Response object containing a Service list response class, with the a list of Integers.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUnMigratedExcIds() {
        // The listing query runs inside an ActiveObjects transaction, nested within the Callable
        // passed to the executor.
        Callable<ServiceListResponse<Integer>> task = () -> ao.executeInTransaction(() ->
                excellentableMigrationService.getAllUnmigratedExcellentables());
        ServiceListResponse<Integer> response = executorServiceManager1.executeTask(task);
        return Response.ok(response).build();
    }

    /**
     * Service that calls the ExcellentableMigrationService to migrate and get the id to uuid mapping.
     *
     * @param id EXC id to migrate.
     * @return Response object containing a service response class, with the IdToUuidMappingResponse.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response getIdtoUuidMapping(@PathParam("id") final Integer id) {
        // Checked before the task is built, so a refused request never reaches the migration
        // service.
        if (!migrationStatusService.isPhase1MigrationComplete()) {
            return Response.ok(PHASE1_MIGRATION_INCOMPLETE).build();
        }
        // The id comes from the path. A segment that cannot be converted to Integer is rejected by
        // JAX-RS with 404 before this method runs. The single-record migration runs inside one
        // ActiveObjects transaction.
        Callable<ServiceResponse<IdToUuidMappingResponse>> task = () -> ao.executeInTransaction(() ->
                excellentableMigrationService.getIdToUuidMapping(id));
        ServiceResponse<IdToUuidMappingResponse> response = executorServiceManager2.executeTask(task);
        return Response.ok(response).build();
    }

    /**
     * Service that calls the ExcellentableMigrationService to migrate all excellentables.
     *
     * @return Response object containing a service list response class, with the a list of IdToUuidMappingResponse.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/all")
    public Response migrateAllExcellentables() {
        // PUT /all matches this method rather than /{id}, because JAX-RS prefers the template with
        // more literal characters.
        if (!migrationStatusService.isPhase1MigrationComplete()) {
            return Response.ok(PHASE1_MIGRATION_INCOMPLETE).build();
        }

        // Unlike the two calls above, this service call is not wrapped in executeInTransaction at
        // this layer.
        Callable<ServiceListResponse<IdToUuidMappingResponse>> task = () ->
                excellentableMigrationService.migrateAllExcellentables();

        ServiceListResponse<IdToUuidMappingResponse> response = executorServiceManager3.executeTask(task);
        return Response.ok(response).build();
    }
}
