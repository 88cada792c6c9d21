/*
 * Exposes a REST resource that lists blog-post EXCs still waiting for migration (GET) and migrates
 * all of them (PUT /all). Each endpoint wraps a BlogpostMigrationService call in a Callable and
 * hands it to the executeTask method of an ExecutorServiceManager. There is one manager per result
 * type, so each endpoint has its own. The migrate endpoint first asks MigrationStatusService
 * whether phase 1 is complete, and stops early if it is not. Every outcome, including refusal, is
 * returned as HTTP 200 with the status carried in the JSON body.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.rest;

import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.service.ExecutorServiceManager;
import com.syritix.confluence.plugin.excellentable.upgrade.model.BlogMigrationActionItem;
import com.syritix.confluence.plugin.excellentable.upgrade.model.BlogMigrationResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.service.BlogpostMigrationService;
import com.syritix.confluence.plugin.excellentable.upgrade.service.MigrationStatusService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.concurrent.Callable;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handling blog-post EXC migration.
 */
@Component
@Path("/migration/blog")
public class BlogpostMigrationRest {

    private ActiveObjects ao;
    private I18nResolver i18nResolver;
    /**
     * Typed to the list of action items, so it serves only getUnMigratedBlogs.
     */
    private ExecutorServiceManager<ServiceListResponse<BlogMigrationActionItem>> executorServiceManager1;

    /**
     * Typed to the list of migration results, so it serves only migrateAllBlogs.
     */
    private ExecutorServiceManager<ServiceListResponse<BlogMigrationResponse>> executorServiceManager2;

    private MigrationStatusService migrationStatusService;

    private BlogpostMigrationService blogpostMigrationService;

    /**
     * Built once per resource instance, with a null payload, a localized message and the status
     * "Failure". The same object is returned every time a migration is refused.
     */
    public final ServiceResponse<Object> PHASE1_MIGRATION_INCOMPLETE;

    private static final Logger LOGGER = LoggerFactory.getLogger(BlogpostMigrationRest.class);

    public BlogpostMigrationRest(@ComponentImport final ActiveObjects ao,
                                 @ComponentImport final I18nResolver i18nResolver,
                                 final MigrationStatusService migrationStatusService,
                                 final BlogpostMigrationService blogpostMigrationService,
                                 final ExecutorServiceManager<ServiceListResponse<BlogMigrationActionItem>> executorServiceManager1,
                                 final ExecutorServiceManager<ServiceListResponse<BlogMigrationResponse>> executorServiceManager2) {

        this.ao = ao;
        this.executorServiceManager1 = executorServiceManager1;
        this.executorServiceManager2 = executorServiceManager2;
        this.blogpostMigrationService = blogpostMigrationService;
        this.migrationStatusService = migrationStatusService;
        this.i18nResolver = i18nResolver;
        // The message is resolved here, at construction, so it uses the locale the resolver
        // applies at that moment, not the locale of each later request.
        this.PHASE1_MIGRATION_INCOMPLETE = new ServiceResponse<>(null,
                i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.phase1.incomplete"),
                "Failure");
    }

    /**
     * Find all blog-post EXCs that aren't migrated yet.
     *
     * @return Service list response class, with the a list of BlogMigrationActionItem class.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUnMigratedBlogs() {
        // The service call is passed as-is, with no ActiveObjects transaction wrapper added at
        // this layer.
        Callable<ServiceListResponse<BlogMigrationActionItem>> task = () ->
                blogpostMigrationService.getAllUnmigratedBlogposts();
        ServiceListResponse<BlogMigrationActionItem> response = executorServiceManager1.executeTask(task);
        // The HTTP status is always 200; callers must inspect the body's status to tell success
        // from failure.
        return Response.ok(response).build();
    }

    /**
     * Migrate all blog-post EXCs that aren't migrated yet.
     *
     * @return Service list response class, with the a list of BlogMigrationResponse class.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/all")
    public Response migrateAllBlogs() {
        // This check runs before any task is built or submitted, so nothing is migrated until
        // phase 1 is reported complete.
        if (!migrationStatusService.isPhase1MigrationComplete()) {
            return Response.ok(PHASE1_MIGRATION_INCOMPLETE).build();
        }
        Callable<ServiceListResponse<BlogMigrationResponse>> task = () ->
                blogpostMigrationService.migrateAllBlogposts();
        ServiceListResponse<BlogMigrationResponse> response = executorServiceManager2.executeTask(task);
        return Response.ok(response).build();
    }
}
