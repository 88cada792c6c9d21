/*
 * Serves admin-only REST endpoints that build, report on and hand out a zip export of the plugin's
 * data. exportJson runs synchronously: it records a running entry through
 * ExcMigrationExportService, has JsonParserService write files into a timestamped folder under the
 * local home's exc-export directory, zips that folder into a sibling .zip, deletes the folder and
 * marks the entry completed or failed. The returned export key is the Base64 of the zip name, so
 * checkRecentExportStatus reports the latest entry's key and downloadExportZip decodes a stored
 * key back into the file it returns.
 */
package com.syritix.confluence.plugin.excellentable.io.rest;

import com.syritix.confluence.plugin.excellentable.io.model.ExcExportRestModel;
import com.syritix.confluence.plugin.excellentable.io.model.ExcMigrationExportModel;
import com.syritix.confluence.plugin.excellentable.io.service.ExcMigrationExportService;
import com.syritix.confluence.plugin.excellentable.service.JsonParserService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/exc-instance-migration")
@Component
public class IOJsonRest {

    private final UserAccessor userAccessor;
    private final I18nResolver i18nResolver;
    private final PermissionManager permissionManager;
    private final JsonParserService jsonParserService;
    private final ExcMigrationExportService excMigrationExportService;
    /**
     * Fallback used both as the lookup name for anonymous requests and as the full name when no
     * user is found.
     */
    private final String ANONYMOUS = "Anonymous";
    private final BootstrapManager bootstrapManager;

    private static final Logger LOGGER = LoggerFactory.getLogger(IOJsonRest.class);

    /**
     * Folder under the local home that holds every export's working directory and zip.
     */
    private static final String EXC_EXPORT_DIR_NAME = "exc-export";
    private static final String EXC_EXPORT_ZIP_PREFIX = "excellentableExportData";
    private static final String EXC_EXPORT_EXTENSION = "zip";
    private static final String EXC_EXPORT_STATUS_RUNNING = "running";
    private static final String EXC_EXPORT_STATUS_COMPLETED = "completed";
    private static final String EXC_EXPORT_STATUS_FAILED = "failed";

    @Autowired
    public IOJsonRest(@ComponentImport UserAccessor userAccessor,
                      @ComponentImport I18nResolver i18nResolver,
                      @ComponentImport PermissionManager permissionManager,
                      @ComponentImport BootstrapManager bootstrapManager,
                      JsonParserService jsonParserService,
                      ExcMigrationExportService excMigrationExportService) {
        this.userAccessor = userAccessor;
        this.i18nResolver = i18nResolver;
        this.permissionManager = permissionManager;
        this.jsonParserService = jsonParserService;
        this.bootstrapManager = bootstrapManager;
        this.excMigrationExportService = excMigrationExportService;
    }

    @GET
    @Path("/export")
    @Produces({MediaType.APPLICATION_JSON})
    public Response exportJson() {
        User user = this.userAccessor.getUserByName(getCurrentUsername());
        ExcExportRestModel excExportRestModel = new ExcExportRestModel();

        // Each endpoint repeats this gate: a caller who is neither Confluence nor system
        // administrator gets 403 with an error message in the body.
        if (!this.permissionManager.isConfluenceAdministrator(user)
                && !this.permissionManager.isSystemAdministrator(user))
        {
            excExportRestModel.setExportError("Permission denied to initiate export - please contact your system/confluence administrator");
            return Response.status(Response.Status.FORBIDDEN).entity(excExportRestModel).build();
        }

        // Passed to JsonParserService along with the working folder.
        final String userName = getUserFullName();
        final String confluenceHomePath = bootstrapManager.getLocalHome().getAbsolutePath();

        // One timestamp ties the folder name, zip name, export key and entry creation time
        // together; two exports in the same millisecond would share all four.
        long currentTimeStamp = new Date().getTime();
        // For example <home>/exc-export/excellentableExportData<ms>, with the zip later written
        // beside it as that path plus .zip.
        String excExportDirPath = confluenceHomePath + File.separatorChar + EXC_EXPORT_DIR_NAME + File.separatorChar + EXC_EXPORT_ZIP_PREFIX + currentTimeStamp;
        String zipFileName = EXC_EXPORT_ZIP_PREFIX + currentTimeStamp + "." + EXC_EXPORT_EXTENSION;
        // The key is just the encoded file name, which lets the download endpoint rebuild the path
        // without a lookup of the stored file name.
        String exportKey = Base64.encodeBase64String(zipFileName.getBytes(StandardCharsets.UTF_8));
        excExportRestModel.setExportKey(exportKey);

        try {
            // The entry is recorded as running before any file work, so any I/O failure caught
            // below can be marked failed against the same key.
            excMigrationExportService.addExportEntry(new ExcMigrationExportModel(currentTimeStamp, exportKey, zipFileName, EXC_EXPORT_STATUS_RUNNING));
            // Also creates the exc-export parent on first use, and does nothing if the folder
            // already exists.
            Files.createDirectories(Paths.get(excExportDirPath));

            jsonParserService.getSpaceTablesJson(excExportDirPath, userName);
            jsonParserService.getSpaceHistoryJson(excExportDirPath, userName);

            File directoryPath = new File(excExportDirPath);
            String zipFilePath = excExportDirPath + "." + EXC_EXPORT_EXTENSION;

            // listFiles returns null when the path is not a readable directory; requireNonNull
            // turns that into a NullPointerException, which is not among the exceptions caught
            // below.
            createZipFile(zipFilePath, Arrays.asList(Objects.requireNonNull(directoryPath.listFiles())));
            // Only the zip is kept; the working folder is removed once its files are copied into
            // it.
            FileUtils.deleteDirectory(directoryPath);

        } catch (IOException | UncheckedIOException e) {
            LOGGER.error("I/O Exception while creating export zip :", e);
            excExportRestModel.setExportError("An I/O Exception has occured, please check logs for more information");
            // On failure the response is 500 and still carries the export key set earlier, along
            // with the error text.
            excMigrationExportService.updateExportEntryStatus(exportKey, EXC_EXPORT_STATUS_FAILED);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(excExportRestModel).build();
        }

        // Reached only after the zip is written and the folder deleted, so completed means the
        // file is ready to download.
        excMigrationExportService.updateExportEntryStatus(exportKey, EXC_EXPORT_STATUS_COMPLETED);
        return Response.ok().entity(excExportRestModel).build();
    }

    @GET
    @Path("/export/status")
    @Produces({MediaType.APPLICATION_JSON})
    public Response checkRecentExportStatus() {
        User user = this.userAccessor.getUserByName(getCurrentUsername());
        ExcExportRestModel excExportRestModel = new ExcExportRestModel();

        if (!this.permissionManager.isConfluenceAdministrator(user)
                && !this.permissionManager.isSystemAdministrator(user))
        {
            excExportRestModel.setExportError("Permission denied to check export status - please contact your system/confluence administrator");
            return Response.status(Response.Status.FORBIDDEN).entity(excExportRestModel).build();
        }

        // When no export entry exists, the response is still 200 with only empty fields.
        ExcMigrationExportModel excMigrationExportModel = excMigrationExportService.getLatestExportEntry();
        if (excMigrationExportModel != null)
        {
            excExportRestModel.setCreated(excMigrationExportModel.getCreated());
            excExportRestModel.setExportKey(excMigrationExportModel.getExportKey());
            excExportRestModel.setStatus(excMigrationExportModel.getStatus());
        }

        return Response.ok().entity(excExportRestModel).build();
    }

    @GET
    @Path("/export/download/{exportKey : (.*) }")
    @Produces({MediaType.APPLICATION_JSON})
    public Response downloadExportZip(@PathParam("exportKey") String exportKey) throws IOException {
        User user = this.userAccessor.getUserByName(getCurrentUsername());
        ExcExportRestModel excExportRestModel = new ExcExportRestModel();

        LOGGER.debug("Export Key is " + exportKey);
        if (!this.permissionManager.isConfluenceAdministrator(user)
                && !this.permissionManager.isSystemAdministrator(user))
        {
            excExportRestModel.setExportError("Permission denied to download - please contact your system/confluence administrator");
            return Response.status(Response.Status.FORBIDDEN).entity(excExportRestModel).build();
        }

        // A blank or whitespace-only key skips to the 400 response at the end.
        if (StringUtils.isNotBlank(exportKey)) {
            // The key must match a stored entry before it is decoded, so only keys produced by
            // exportJson lead to a file path.
            if (!excMigrationExportService.doesExportKeyExist(exportKey)) {
                excExportRestModel.setExportError("Export Key not found!");
                return Response.status(Response.Status.NOT_FOUND).entity(excExportRestModel).build();
            }

            final String confluenceHomePath = bootstrapManager.getLocalHome().getAbsolutePath();

            byte[] zipFileNameInBytes = Base64.decodeBase64(exportKey);
            String zipFileName = new String(zipFileNameInBytes, StandardCharsets.UTF_8);
            LOGGER.info("Retrieving zip file for export: " + zipFileName);

            // Rebuilds the same path exportJson wrote, for example
            // <home>/exc-export/excellentableExportData<ms>.zip.
            String excExportDirPath = confluenceHomePath + File.separatorChar + EXC_EXPORT_DIR_NAME + File.separatorChar + zipFileName;
            File expectedZipFile = new File(excExportDirPath);

            // An entry whose file is gone, for instance a failed run, falls through to the 404
            // below.
            if (expectedZipFile.exists()) {
                // The whole zip is read into memory and returned as the body with type
                // application/zip.
                return Response.ok(FileUtils.readFileToByteArray(expectedZipFile)).type("application/zip").build();
            }

            LOGGER.info("Unable to find the requested export file with key " + exportKey);
            excExportRestModel.setExportError("Requested export not found, the file may have been deleted or you are missing the necessary permissions");
            return Response.status(Response.Status.NOT_FOUND).entity(excExportRestModel).build();
        }

        excExportRestModel.setExportError("Please provide the exportKey");
        return Response.status(Response.Status.BAD_REQUEST).entity(excExportRestModel).build();
    }

    /**
     * Returns the login name, or Anonymous when no user is authenticated on this thread.
     */
    private String getCurrentUsername() {
        if (AuthenticatedUserThreadLocal.isAnonymousUser()) {
            return ANONYMOUS;
        }
        return AuthenticatedUserThreadLocal.get().getName();
    }

    /**
     * Looks the current user up again by name and returns their display name, or Anonymous when
     * the lookup finds nothing.
     */
    private String getUserFullName() {
        User user = this.userAccessor.getUserByName(getCurrentUsername());
        if (user == null) {
            return ANONYMOUS;
        }
        return user.getFullName();
    }

    /**
     * Writes each file as a top-level zip entry named by its file name alone, so the archive holds
     * no folder structure; a directory in the list would fail when opened as an input stream.
     */
    private void createZipFile(String outputZip, List<File> listOfFiles) throws IOException {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(outputZip))) {
            for (File file : listOfFiles) {
                String fileName = file.getName();
                try (FileInputStream readFile = new FileInputStream(file)) {
                    ZipEntry zipEntry = new ZipEntry(fileName);
                    zipOutputStream.putNextEntry(zipEntry);

                    int readChar = -1;
                    // Copies one byte at a time into the current entry until read returns -1 at
                    // end of file.
                    while ((readChar = readFile.read()) != -1) {
                        zipOutputStream.write(readChar);
                    }
                }
                // Each entry is closed before the next is opened; leaving the outer try closes the
                // stream and finishes the archive.
                zipOutputStream.closeEntry();
                LOGGER.info("Zipping input file: " + fileName);
            }
        }
    }
}
