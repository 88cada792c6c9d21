/*
 * Serves a JSON list of the names and keys of the Confluence spaces the current caller may view,
 * at config/spaces, with anonymous access allowed. It walks every space the space manager returns
 * and runs each one through a view-permission check before adding it.
 */
package com.syritix.confluence.plugin.excellentable.rest;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/config")
@Component 
public class ConfigurationRest {
    private final SpaceManager spaceManager;
    private final PermissionManager permissionManager;
       
    @Autowired
    public ConfigurationRest(@ComponentImport SpaceManager spaceManager, @ComponentImport PermissionManager permissionManager) {
        this.spaceManager = spaceManager;      
        this.permissionManager = permissionManager;
    }

    @GET
    @AnonymousAllowed
    @Produces("application/json")
    @Path("/spaces")
    public Response getSpacesNameAndKey() throws JSONException {
        JsonArray jarray = new JsonArray();
        List<Space> spaces = spaceManager.getAllSpaces();
        for (Space space : spaces) {
            // The user is read from the request thread, so each space is judged for whoever made
            // this request, including the anonymous callers the endpoint admits.
            if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
                continue;
            }
            JsonObject response = new JsonObject();
            response.addProperty("spaceName", space.getName());
            response.addProperty("spaceKey", space.getKey());
            jarray.add(response);
        }
        // The result is a JSON array of objects such as [{"spaceName":"Docs","spaceKey":"DOC"}],
        // and it is an empty array when no space is viewable.
        return Response.ok(jarray.toString()).build();
    }
}
