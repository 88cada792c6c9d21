/*
 * REST endpoints under /settings that save and read settings for four levels: admin, space, user
 * and table. A PUT first checks the level and key with validateKey, including the admin or edit
 * permission needed to save. It then Base64-encodes the raw gzip body and passes it to
 * SettingsDao. A GET trims and checks the key, then reads the requested level. When nothing is
 * stored there, it falls back through broader levels, ending at admin. Failures are described by a
 * JSON status/message pair built in getResponseJson.
 */
package com.syritix.confluence.plugin.excellentable.settings.rest;

import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB;
import com.syritix.confluence.plugin.excellentable.permission.ExcPermissionManager;
import com.syritix.confluence.plugin.excellentable.service.TableReader;
import com.syritix.confluence.plugin.excellentable.settings.dao.SettingsDao;
import com.syritix.confluence.plugin.excellentable.settings.model.SettingsModel;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/settings")
@Component
public class SettingsResource {

    private final SettingsDao settingsDao;
    private final ActiveObjects ao;
    private final SpaceService spaceService;
    private final UserAccessor userAccessor;
    private final PermissionManager permissionManager;
    private final TableReader tableReader;
    private final SpaceManager spaceManager;
    private final ExcPermissionManager excPermissionManager;

    private final static Logger LOGGER = LoggerFactory.getLogger(SettingsResource.class);

    @Inject
    public SettingsResource(SettingsDao settingsDao, @ComponentImport ActiveObjects ao, @ComponentImport SpaceService spaceService, @ComponentImport UserAccessor userAccessor,
                            @ComponentImport PermissionManager permissionManager, TableReader tableReader,
                            @ComponentImport SpaceManager spaceManager, ExcPermissionManager excPermissionManager) {
        this.settingsDao = settingsDao;
        this.ao = ao;
        this.spaceService = spaceService;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
        this.tableReader = tableReader;
        this.spaceManager = spaceManager;
        this.excPermissionManager = excPermissionManager;
    }

    /**
     * Save or update the Settings
     *
     * @param level
     * @param key
     * @param inputStream
     * @return
     */
    @PUT
    @Consumes("application/gzip")
    @Produces({"application/json"})
    @Path("/{level}/{key:.*}")
    @ReadOnlyAccessBlocked
    public Response saveOrUpdateSettingGZip(@PathParam("level") String level, @PathParam("key") String key,
                                            InputStream inputStream) {

        try {
            // A null result means the request may go ahead; otherwise the JSON failure text is
            // returned with status 400. save is true here, so the edit permission checks apply.
            String message = validateKey(level, key, true);
            if (message != null) {
                return Response.status(Response.Status.BAD_REQUEST).entity(message).build();
            }
            byte[] bytes;
            try {
                // The whole body is read into memory. A read failure is logged and answered with
                // 500 before anything is stored.
                bytes = IOUtils.toByteArray(inputStream);
            } catch (IOException ex) {
                LOGGER.error(String.format("Settings could not saved: %s", ExceptionUtils.getFullStackTrace(ex)));
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(getResponseJson("failure", "Error occurred while updating Settings").toString()).build();
            }

            // The gzip bytes are stored as Base64 text without being decompressed. For example, 3
            // bytes become 4 characters, so the stored metadata is about a third larger than the
            // upload.
            String encoded = Base64.encodeBase64String(bytes);
            // The DAO message says whether a row was created or updated, and it is returned with
            // status success.
            String response = settingsDao.saveOrUpdateData(level, key, encoded);
            return Response.ok(getResponseJson("success", response).toString()).build();
        } finally {
            // Closes the request stream on every return path, including the early 400.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Get Settings Data by its key and level
     *
     * @param level
     * @param key
     * @return
     */
    @GET
    @Produces({"application/json"})
    @Path("/get/{level}/{key:.*}")
    public Response getSetting(@PathParam("level") String level, @PathParam("key") String key) {
        // Keys for levels other than space are cut to their leading run of letters, digits, spaces
        // and hyphens; space keys pass through unchanged.
        if (!"space".equals(level)) {
            Pattern pattern = Pattern.compile("[ a-zA-Z0-9-]*");
            Matcher matcher = pattern.matcher(key);
            if (!matcher.find()) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Only Alphanumeric and {space,-} characters are allowed as key").build();
            }
            // For example, "abc_def" becomes "abc", because the first match starts at the
            // beginning and stops at the underscore.
            key = matcher.group();
        }
        // With save false, space and table reads only check that the target exists. Admin reads
        // still need admin permission, and user reads must be for the caller.
        String message = validateKey(level, key, false);
        if (message != null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(message).build();
        }
        SettingsModel data = null;
        // When nothing is stored for a level, fall through to the next broader level
        switch (level.toLowerCase()) {
            case "table":
                data = settingsDao.getData(level, key);
                if (data != null) {
                    break;
                }
            // When entered from table level, this case reads the calling user's own settings by
            // their user key rather than using the path key.
            case "user":
                String userKey;
                if ("user".equalsIgnoreCase(level)) {
                    data = settingsDao.getData(level, key);
                } else {
                    userKey = AuthenticatedUserThreadLocal.get().getKey().getStringValue();
                    data = settingsDao.getData("user", userKey);
                }
                if (data != null) {
                    break;
                }
            case "space":
                if ("space".equalsIgnoreCase(level)) {
                    data = settingsDao.getData(level, key);
                } else {
                    // the space of the table; a user level read has no space to fall through to
                    data = "table".equalsIgnoreCase(level) ? settingsDao.getData("space",
                            ao.get(ExcellentableDB.class, tableReader.getExcellentableUuid(key)).getSpaceKey()) : null;
                }
                if (data != null) {
                    break;
                }
            case "admin":
                // The key is empty because the DAO matches the admin row by level alone.
                data = settingsDao.getData("admin", "");
                break;
            // Unknown levels never reach this point, because validateKey has already rejected
            // them.
            default:
                break;
        }

        if (data == null) {
            // A missing setting still returns 200, and the body carries status failure.
            return Response.ok(getResponseJson("failure", "Settings not found.").toString()).build();
        } else {
            // The metadata in the model is still the Base64 text saved by the PUT.
            return Response.ok(data).build();
        }
    }

    /**
     * Response message is prepared here
     *
     * @param status
     * @param message
     * @return
     */
    private JsonObject getResponseJson(String status, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        response.addProperty("message", message);
        return response;
    }

    /**
     * Returns null when the level and key are acceptable, and JSON failure text otherwise. save
     * adds the edit permission checks for the space and table levels.
     */
    private String validateKey(String level, String key, boolean save) {
        String message = null;
        switch (level.toLowerCase()) {
            case "admin":
                // The admin level ignores the key and requires application admin permission for
                // both reads and writes.
                ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
                if (confluenceUser == null || !permissionManager.hasPermission(confluenceUser, Permission.ADMINISTER,
                        PermissionManager.TARGET_APPLICATION)) {
                    message = getResponseJson("failure", "User does not exists or have not admin permission").toString();
                }
                break;
            case "user":
                // The key must be the user key of the calling user, so a request can only reach
                // that user's own settings.
                ConfluenceUser userByKey = userAccessor.getUserByKey(new UserKey(key));
                if (userByKey == null || !userByKey.equals(AuthenticatedUserThreadLocal.get())) {
                    message = getResponseJson("failure", "User does not exists").toString();
                }
                break;
            case "space":
                // The space must exist according to SpaceService; edit permission is checked only
                // when saving.
                Optional<Space> fetch = spaceService.find(new Expansion[0]).withKeys(key).fetch();
                if (!fetch.isPresent()) {
                    message = getResponseJson("failure", "Space does not exists").toString();
                } else if (save && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT,
                        spaceManager.getSpace(key))) {
                    message = getResponseJson("failure", "User does not have edit permission on the space").toString();
                }
                break;
            case "table":
                // Converts the key to the table UUID, the form the DAO stores. The change is
                // local, so the caller's key is unaffected.
                key = tableReader.getExcellentableUuid(key);
                ExcellentableDB excellentableDB = ao.get(ExcellentableDB.class, key);
                if (excellentableDB == null) {
                    message = getResponseJson("failure", "Excellentable does not exists").toString();
                } else if (save && !excPermissionManager.hasPermissionOnExcellentableById(key, "EDIT").get("status").getAsBoolean()) {
                    message = getResponseJson("failure", "User does not have edit permission on the Excellentable").toString();
                }
                break;
            default:
                // Any level other than the four above is rejected here.
                message = getResponseJson("failure", "Invalid Settings Level").toString();
        }
        return message;
    }

}
