/*
 * REST endpoints under /migration/template list the page templates that still hold legacy table
 * ids and migrate them. Migration covers either all spaces plus the global templates, or a single
 * space. Each endpoint wraps its work in a Callable and passes it to an ExecutorServiceManager:
 * one manager is typed for listing results, the other for migration results. The value executeTask
 * returns is sent back as the body. The two migrating endpoints first check that phase 1 of the
 * migration is complete; if it is not, they return the prebuilt failure response. Every endpoint
 * answers HTTP 200, failures included, with the status carried inside the body.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.rest;

import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.service.ExecutorServiceManager;
import com.syritix.confluence.plugin.excellentable.upgrade.model.TemplateMigrateActionItem;
import com.syritix.confluence.plugin.excellentable.upgrade.model.TemplateMigrationResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.model.TemplateSpaceMigrationResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.service.MigrationStatusService;
import com.syritix.confluence.plugin.excellentable.upgrade.service.TemplateMigrationService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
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
 * Handling the migration of EXC macros in page templates.
 */
@Component
@Path("/migration/template")
public class TemplateMigrationRest {

    private ActiveObjects ao;
    private I18nResolver i18nResolver;
    private SpaceManager spaceManager;
    /**
     * Runs the listing task only.
     */
    private ExecutorServiceManager<ServiceListResponse<TemplateMigrateActionItem>> executorServiceManager1;
    /**
     * Runs migration tasks, both for all templates and for a single space.
     */
    private ExecutorServiceManager<ServiceListResponse<TemplateMigrationResponse>> executorServiceManager2;

    private MigrationStatusService migrationStatusService;
    private TemplateMigrationService templateMigrationService;

    /**
     * Its message is resolved once, in the constructor, not per request. The same object is
     * returned each time a migration is refused.
     */
    public final ServiceResponse<Object> PHASE1_MIGRATION_INCOMPLETE;

    public TemplateMigrationRest(@ComponentImport final I18nResolver i18nResolver,
                                 @ComponentImport final ActiveObjects ao,
                                 @ComponentImport final SpaceManager spaceManager,
                                 final MigrationStatusService migrationStatusService,
                                 final TemplateMigrationService templateMigrationService,
                                 final ExecutorServiceManager<ServiceListResponse<TemplateMigrateActionItem>> executorServiceManager1,
                                 final ExecutorServiceManager<ServiceListResponse<TemplateMigrationResponse>> executorServiceManager2) {
        this.executorServiceManager1 = executorServiceManager1;
        this.executorServiceManager2 = executorServiceManager2;

        this.templateMigrationService = templateMigrationService;

        this.migrationStatusService = migrationStatusService;
        this.spaceManager = spaceManager;
        this.i18nResolver = i18nResolver;
        this.ao = ao;
        this.PHASE1_MIGRATION_INCOMPLETE = new ServiceResponse<>(null,
                i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.phase1.incomplete"),
                "Failure");
    }

    /**
     * Find all templates holding legacy EXC ids.
     *
     * @return Service list response class, with a list of TemplateMigrateActionItem.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUnMigratedTemplates() {
        // The transaction is opened inside the task, so it runs on whichever thread executes the
        // task.
        Callable<ServiceListResponse<TemplateMigrateActionItem>> task = () -> ao.executeInTransaction(() ->
                templateMigrationService.getAllUnmigratedTemplates());
        ServiceListResponse<TemplateMigrateActionItem> response = executorServiceManager1.executeTask(task);
        return Response.ok(response).build();
    }

    /**
     * Migrate the templates of all spaces and the global templates.
     *
     * @return Service list response class, with a list of TemplateMigrationResponse.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/all")
    public Response migrateAllTemplates() {
        // Template migration requires phase 1 to be done first. Otherwise nothing is started and
        // the fixed failure body is returned.
        if (!migrationStatusService.isPhase1MigrationComplete()) {
            return Response.ok(PHASE1_MIGRATION_INCOMPLETE).build();
        }
        // Unlike the listing task, this task opens no transaction here; any transaction handling
        // is left to migrateAllTemplates.
        Callable<ServiceListResponse<TemplateMigrationResponse>> task = () ->
                templateMigrationService.migrateAllTemplates();
        ServiceListResponse<TemplateMigrationResponse> response = executorServiceManager2.executeTask(task);
        return Response.ok(response).build();
    }

    /**
     * Migrate the templates of one space.
     *
     * @param spaceKey key of the space.
     * @return Service response class, with the TemplateSpaceMigrationResponse of the space.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}")
    public Response migrateTemplatesInSpace(@PathParam("spaceKey") final String spaceKey) {
        if (!migrationStatusService.isPhase1MigrationComplete()) {
            return Response.ok(PHASE1_MIGRATION_INCOMPLETE).build();
        }
        // The space is looked up on the request thread and captured by the lambda. An unknown key
        // is handled inside the task, so both outcomes go through the same executor and the same
        // response wrapping.
        Space space = spaceManager.getSpace(spaceKey);
        // Example: PUT /space/ABC for a missing space gives status Failure, an empty list and the
        // template.not.found message, wrapped together with the key ABC.
        Callable<ServiceListResponse<TemplateMigrationResponse>> task = () -> space == null
                ? new ServiceListResponse<>(new ArrayList<>(), i18nResolver.getText(
                        "com.syritix.confluence.plugin.excellentable.migration.template.not.found"), "Failure")
                : templateMigrationService.migrateAllTemplatesBySpace(space);
        ServiceListResponse<TemplateMigrationResponse> response = executorServiceManager2.executeTask(task);
        // The list result is repackaged as a single response that holds the space key and the
        // per-template results. Message and status are copied over unchanged.
        return Response.ok(new ServiceResponse<>(new TemplateSpaceMigrationResponse(spaceKey, response.getData()),
                response.getMessage(), response.getStatus())).build();
    }
}
