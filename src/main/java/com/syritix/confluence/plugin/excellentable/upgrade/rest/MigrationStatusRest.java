/*
 * Read-only REST endpoints under /migration/status report UUID migration attempts. Each endpoint
 * runs its MigrationStatusService query inside an ActiveObjects transaction. It then converts each
 * MigrationStatus entity into a MigrationStatusResponse and carries over the service's message and
 * status text, so entities are never serialized directly. Both endpoints answer HTTP 200, wrapping
 * the result in the response object, even when the service reports failure.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.rest;

import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.MigrationStatus;
import com.syritix.confluence.plugin.excellentable.upgrade.model.MigrationStatusResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.service.MigrationStatusService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

/**
 * Reports the attempts of the UUID migration.
 */
@Component
@Path("/migration/status")
public class MigrationStatusRest {

    private ActiveObjects ao;
    private MigrationStatusService migrationStatusService;

    public MigrationStatusRest(@ComponentImport final ActiveObjects ao,
                               final MigrationStatusService migrationStatusService) {
        this.ao = ao;
        this.migrationStatusService = migrationStatusService;
    }

    /**
     * The latest migration attempt.
     *
     * @return Service response class, with the MigrationStatusResponse.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMigrationStatus() {
        // The conversion to response objects happens after the transaction has returned, outside
        // it.
        ServiceResponse<MigrationStatus> status = ao.executeInTransaction(() ->
                migrationStatusService.getMigrationStatus());
        // Null data is passed on as null rather than handed to the MigrationStatusResponse
        // constructor, so clients must check data before reading it.
        return Response.ok(new ServiceResponse<>(status.getData() == null ? null
                : new MigrationStatusResponse(status.getData()), status.getMessage(), status.getStatus())).build();
    }

    /**
     * All migration attempts of a plug-in version.
     *
     * @param version plug-in version.
     * @return Service list response class, with a list of MigrationStatusResponse.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{version}")
    public Response getMigrationStatus(@PathParam("version") final String version) {
        ServiceListResponse<MigrationStatus> statuses = ao.executeInTransaction(() ->
                migrationStatusService.getMigrationStatus(version));
        // Unlike the single lookup, getData() is mapped here without a null check, so the service
        // must return a non-null list. An empty list gives an empty data list.
        return Response.ok(new ServiceListResponse<>(statuses.getData().stream().map(MigrationStatusResponse::new)
                .collect(Collectors.toList()), statuses.getMessage(), statuses.getStatus())).build();
    }
}
