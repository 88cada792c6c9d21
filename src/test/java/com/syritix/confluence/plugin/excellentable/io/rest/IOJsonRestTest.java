package com.syritix.confluence.plugin.excellentable.io.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.util.GeneralUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syritix.confluence.plugin.excellentable.TestHost;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class IOJsonRestTest {

    private static final String SEED = """
            {"users": [{"name": "admin", "key": "k-admin", "password": "admin", "admin": true},
              {"name": "bob", "key": "k-bob", "password": "bob"}],
             "spaces": [{"key": "DEV", "name": "Dev"}, {"key": "FIN", "name": "Fin"}],
             "sql": ["INSERT INTO EXCELLENTABLEDBV1 (ID, SPACE_KEY, CONTENT_ENTITY_ID, CONTENT_TYPE, CREATED, CREATOR, ACTION, META_DATA)
               VALUES ('u-dev', 'DEV', 100, 'page', TIMESTAMP '2026-01-05 10:00:00', 'bob', FALSE, '{\\"sheets\\":{}}'),
               ('u-fin', 'FIN', 300, 'blogpost', NULL, 'admin', TRUE, 'fin')",
              "INSERT INTO EDITHISTORYDBV1 (ID, ACTION, COMMENT, CREATOR, BODY, TABLE_DBID, VERSION)
               VALUES ('h-1', FALSE, 'first', 'bob', 'b1', 'u-dev', 1), ('h-2', FALSE, 'second', 'bob', 'b2', 'u-dev', 2),
               ('h-3', TRUE, 'only', 'admin', 'b3', 'u-fin', 1)",
              "INSERT INTO LIVEEDITCONFIGDBV1 (ID, STATUS, CONFLUENCE_ID, USE_EINSTEIN, USE_IN_HOUSE_CES)
               VALUES ('c-1', 1, 'conf-42', FALSE, FALSE)"]}""";
    private static final String BASE = "exc-instance-migration/export";

    @Test
    void exportsEverySpaceAsZipAndServesIt() throws Exception {
        try (TestHost host = new TestHost(SEED)) {
            String key = json(host.call("GET", BASE, "admin", null).body()).get("exportKey").getAsString();
            String zipName = new String(Base64.getDecoder().decode(key), StandardCharsets.UTF_8);
            assertTrue(Files.exists(host.home.resolve("exc-export").resolve(zipName)));

            JsonObject status = json(host.call("GET", BASE + "/status", "admin", null).body());
            assertEquals(key, status.get("exportKey").getAsString());
            assertEquals("completed", status.get("status").getAsString());
            assertEquals(zipName, "excellentableExportData" + status.get("created").getAsLong() + ".zip");

            HttpResponse<byte[]> download = download(host, key);
            assertEquals("application/zip", download.headers().firstValue("Content-Type").orElse(null));
            Map<String, JsonObject> files = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download.body()))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    files.put(entry.getName(), json(new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
            assertEquals(4, files.size());
            for (String name : files.keySet()) {
                JsonObject file = files.get(name);
                assertEquals(GeneralUtil.getVersionNumber(), file.get("confluenceVersion").getAsString());
                assertEquals("5.0.0", file.get("excVersion").getAsString());
                assertEquals("admin", file.get("exportCreator").getAsString());
                assertEquals("conf-42", file.get("confluenceId").getAsString());
                assertEquals(name.replaceAll(".*_|\\.json", ""), file.get("spaceKey").getAsString());
                assertEquals(name.startsWith("ExcTables") ? "tables" : "versions", file.get("exportType").getAsString());
            }
            JsonObject dev = files.get("ExcTables_DEV.json").getAsJsonArray("excObjects").get(0).getAsJsonObject();
            assertEquals("{\"excUuid\":\"u-dev\",\"contentEntityId\":100,\"contentType\":\"page\",\"created\":"
                    + dev.get("created").getAsLong() + ",\"creator\":\"bob\",\"updated\":-1,\"updater\":null,"
                    + "\"isDeleted\":false,\"metadata\":\"{\\\"sheets\\\":{}}\"}", dev.toString());
            JsonObject fin = files.get("ExcTables_FIN.json").getAsJsonArray("excObjects").get(0).getAsJsonObject();
            assertEquals("u-fin", fin.get("excUuid").getAsString());
            assertEquals(-1, fin.get("created").getAsLong());
            assertTrue(fin.get("isDeleted").getAsBoolean());

            JsonObject devHistory = files.get("ExcHistory_DEV.json").getAsJsonArray("excVersions").get(0).getAsJsonObject();
            assertEquals("u-dev", devHistory.get("tableUuid").getAsString());
            assertEquals(2, devHistory.getAsJsonArray("versionInfo").size());
            JsonObject finVersion = files.get("ExcHistory_FIN.json").getAsJsonArray("excVersions").get(0)
                    .getAsJsonObject().getAsJsonArray("versionInfo").get(0).getAsJsonObject();
            assertEquals("{\"versionUuid\":\"h-3\",\"versionNumber\":1,\"comment\":\"only\",\"created\":-1,"
                    + "\"creator\":\"admin\",\"isDeleted\":true,\"metadata\":\"b3\"}", finVersion.toString());
        }
    }

    @Test
    void refusesNonAdminsUnknownKeysAndMarksFailedExports() throws Exception {
        try (TestHost host = new TestHost(SEED)) {
            for (String path : new String[] {"", "/status", "/download/eA=="}) {
                HttpResponse<String> refused = host.call("GET", BASE + path, "bob", null);
                assertEquals(403, refused.statusCode(), path);
                assertTrue(json(refused.body()).get("exportError").getAsString().startsWith("Permission denied"));
            }
            assertEquals(404, download(host, "bm9wZS56aXA=").statusCode());

            // the export directory cannot be made: the export fails and is recorded so
            Files.writeString(host.home.resolve("exc-export"), "not a directory");
            HttpResponse<String> failed = host.call("GET", BASE, "admin", null);
            assertEquals(500, failed.statusCode());
            String key = json(failed.body()).get("exportKey").getAsString();
            assertEquals("failed", json(host.call("GET", BASE + "/status", "admin", null).body()).get("status").getAsString());
            // a recorded key whose zip is missing
            HttpResponse<byte[]> missing = download(host, key);
            assertEquals(404, missing.statusCode());
            assertTrue(new String(missing.body(), StandardCharsets.UTF_8).contains("Requested export not found"));
        }
    }

    private static HttpResponse<byte[]> download(TestHost host, String key) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.launcher.getBaseUrl() + BASE + "/download/" + key))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes())).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
