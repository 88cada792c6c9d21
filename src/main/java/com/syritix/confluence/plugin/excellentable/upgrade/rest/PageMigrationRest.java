/*
 * Maps page-migration requests under /migrate/page directly onto PageMigrationService and returns
 * each result as HTTP 200. The calls run on the request thread, with no executor, transaction
 * wrapper or phase-1 check added here.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.rest;

import com.syritix.confluence.plugin.excellentable.upgrade.service.PageMigrationService;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handling all PAGE(content) table saves and updates for data migration.
 */

@Path("/migrate/page")
@Component
public class PageMigrationRest {
    /**
     * Injected by Spring into the field rather than through a constructor.
     */
    @Autowired
    PageMigrationService pageMigrationService;

    /**
     * Without query parameters, limit is 50 and page is 1. The service receives page first and
     * limit second; for example, ?page=3 calls getUnMigratedPages(3, 50). Non-integer values are
     * rejected by JAX-RS with 404.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUnMigratedPages(@QueryParam("limit") @DefaultValue("50") final int limit,
                                       @QueryParam("page") @DefaultValue("1") final int page) {
        return Response.ok(pageMigrationService.getUnMigratedPages(page, limit)).build();
    }

    /**
     * The page id is bound as a primitive long, so a non-numeric path segment is rejected by
     * JAX-RS with 404.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response migratePage(@PathParam("id") long pageId) {

        return Response.ok(pageMigrationService.migratePage(pageId)).build();
    }

    /**
     * The literal segment "space" keeps this two-segment path apart from /{id}, which matches a
     * single segment only.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}")
    public Response migratePagesInSpace(@PathParam("spaceKey") String spaceKey) {
        return Response.ok(pageMigrationService.migratePagesInSpace(spaceKey)).build();
    }

    /**
     * PUT /all resolves here rather than to /{id}, because JAX-RS prefers the template with the
     * literal path.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/all")
    public Response migrateAllPages() {
        return Response.ok(pageMigrationService.migrateAllPages()).build();
    }

}
