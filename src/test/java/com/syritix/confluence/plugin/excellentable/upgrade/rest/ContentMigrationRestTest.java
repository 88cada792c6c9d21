/*
 * Tests the REST endpoints that rewrite legacy excellentable-id macro parameters in pages, blog
 * posts and templates into excellentableId parameters holding table UUIDs, and the migration
 * status endpoints. The seed builds a world of users, spaces, versioned content, templates and six
 * table rows, where #N in a body stands for the legacy parameter of table N. The first test runs
 * without waiting for the upgrade: page migration works, and blog and template migration are held
 * back by the phase 1 guard. The second waits for the upgrade and checks status, blogs, templates
 * and the page that phase 2 unblocks.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syritix.confluence.plugin.excellentable.TestHost;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.PluginVersion;
import com.syritix.confluence.plugin.excellentable.upgrade.service.PluginVersionService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Page, blog post and template migrations of legacy macro ids, and the migration status. */
class ContentMigrationRestTest {

    /**
     * One digit completes this 35-character prefix to a 36-character UUID, so it only fits rows 1
     * to 9.
     */
    private static final String UUID_PREFIX = "aaaaaaaa-0000-0000-0000-00000000000";

    /** #N is the legacy macro of table N (# alone: an empty id); rows 1, 2, 4, 5, 6 have UUIDs, 3 has none, 99 is no table;
     *  page 103 has no creator. */
    private static String seed(boolean admin) {
        // The array is indexed by row id, with index 0 unused, so rows 1 and 2 go to content 101,
        // 3 to 102, 4 to 103, and 5 and 6 to blog posts 201 and 202. Each statement is quoted as a
        // JSON string.
        String rows = List.of(1, 2, 3, 4, 5, 6).stream().map(id -> String.format("\"INSERT INTO EXCELLENTABLEDB (ID, SPACE_KEY,"
                + " CONTENT_ENTITY_ID, ACTION, UUID) VALUES (%d, '%s', %d, FALSE, %s)\"", id, id == 4 || id == 5 ? "FIN" : "DEV",
                new int[] {0, 101, 101, 102, 103, 201, 202}[id], id == 3 ? "NULL" : "'" + UUID_PREFIX + id + "'"))
                .collect(Collectors.joining(","));
        // The replacement runs on the JSON text, so the quotes it writes are escaped to stay valid
        // inside JSON strings. A bare # captures an empty id, and a version of - holds no macro.
        return """
                {"users": [{"name": "admin", "password": "admin", "admin": %s}, {"name": "bob", "password": "bob"}],
                 "spaces": [{"key": "DEV", "name": "Dev"}, {"key": "FIN", "name": "Fin"}],
                 "pages": [{"id": 101, "title": "Plan", "space": "DEV", "creator": "bob", "versions": ["#1", "#1 #2", "#2"]},
                  {"id": 102, "title": "Costs", "space": "DEV", "creator": "admin", "versions": ["#3", "#3 #1"]},
                  {"id": 103, "title": "Notes", "space": "FIN", "versions": ["#4", "-"]},
                  {"id": 104, "title": "Plain", "space": "FIN", "creator": "bob", "versions": ["-"]}],
                 "blogposts": [{"id": 201, "title": "News", "space": "FIN", "creator": "admin", "versions": ["#5", "#5"]},
                  {"id": 202, "title": "Digest", "space": "DEV", "creator": "bob", "versions": ["#6", "-"]}],
                 "templates": [{"id": 7, "name": "G", "content": "#1"}, {"id": 8, "name": "D", "space": "DEV", "content": "#2 #99"},
                  {"id": 9, "name": "F", "space": "FIN", "content": "#4"}, {"id": 10, "name": "P", "space": "FIN", "content": "#"}],
                 "sql": [%s]}""".formatted(admin, rows)
                .replaceAll("#(\\d*)", "<ac:parameter ac:name=\\\\\"excellentable-id\\\\\">$1</ac:parameter>");
    }

    private static String legacy(Object id) {
        return "<ac:parameter ac:name=\"excellentable-id\">" + id + "</ac:parameter>";
    }

    /**
     * An Integer names a seeded row and becomes prefix + row. Any other value goes in as it
     * stands, so callers can pass an id or a regular expression.
     */
    private static String migrated(Object uuidOrRow) {
        return "<ac:parameter ac:name=\"excellentableId\">" + (uuidOrRow instanceof Integer ? UUID_PREFIX + uuidOrRow : uuidOrRow)
                + "</ac:parameter>";
    }

    /**
     * Calls are made as bob, who is never an administrator in the seed.
     */
    private static JsonObject call(TestHost host, String method, String path) throws Exception {
        return JsonParser.parseString(host.call(method, path, "bob", null).body()).getAsJsonObject();
    }

    private static String message(TestHost host, String method, String path) throws Exception {
        return call(host, method, path).get("message").getAsString();
    }

    private static List<String> versions(TestHost host, long id) {
        return host.launcher.getWorld().getContent(id).versions;
    }

    @Test
    void pagesBeforeUpgradeAndPhase1Guard() throws Exception {
        try (TestHost host = new TestHost(seed(false))) {
            // Pages 101 to 103 hold macros and 104 does not, so a limit of 2 gives three records
            // on two pages.
            JsonObject first = call(host, "GET", "migrate/page?limit=2&page=1");
            JsonObject second = call(host, "GET", "migrate/page?limit=2&page=2");
            assertEquals(2, first.getAsJsonArray("pageItems").size());
            assertEquals(1, second.getAsJsonArray("pageItems").size());
            assertEquals(List.of(3, 2, 2), List.of(second.get("totalRecords").getAsInt(), second.get("totalPages").getAsInt(),
                    second.get("pageNumber").getAsInt()));
            assertTrue((first + "" + second).contains(
                    "{\"pageId\":102,\"creator\":\"admin\",\"title\":\"Costs\",\"spaceKey\":\"DEV\",\"excIds\":[1,3]}"));
            assertEquals("The page number exceeds the number of pages.", message(host, "GET", "migrate/page?limit=2&page=3"));
            assertEquals("Page does not exist.", message(host, "PUT", "migrate/page/999"));

            // row 3 has no UUID: reported and left in place; row 1 is rewritten
            JsonObject one = call(host, "PUT", "migrate/page/102").getAsJsonObject("data");
            assertTrue(one.get("error").getAsBoolean());
            assertTrue(one.toString().contains("{\"legacyId\":\"3\",\"UUID\":\"mapping-not-found\"}"));
            assertEquals(List.of(legacy(3), legacy(3) + " " + migrated(1)), versions(host, 102));

            // Of FIN's pages 103 and 104, only 103 holds a macro.
            assertEquals("[{\"pageId\":103,\"excMapping\":[{\"legacyId\":\"4\",\"UUID\":\"" + UUID_PREFIX + "4\"}],\"error\":false}]",
                    call(host, "PUT", "migrate/page/space/FIN").get("data").toString());
            assertEquals(List.of(migrated(4), "-"), versions(host, 103));
            assertEquals("All pages migrated.", message(host, "PUT", "migrate/page/all"));
            assertEquals(List.of(migrated(1), migrated(1) + " " + migrated(2), migrated(2)), versions(host, 101));

            // Without the upgrade, the blog and template endpoints refuse, and blog 201 keeps its
            // legacy macros.
            for (String path : List.of("migration/blog/all", "migration/template/all", "migration/template/space/DEV")) {
                assertEquals("UUID migration phase 1 is not complete yet.", message(host, "PUT", path));
            }
            assertEquals(List.of(legacy(5), legacy(5)), versions(host, 201));
            assertEquals("Migration status not found.", message(host, "GET", "migration/status"));
            assertEquals("Plugin version not found.", host.bean(PluginVersionService.class).getPluginVersion().getMessage());
        }
    }

    @Test
    void blogsTemplatesPagesAndStatusAfterUpgrade() throws Exception {
        try (TestHost host = new TestHost(seed(true))) {
            host.awaitUpgrade();
            // The latest status is phase 2, and the completion time reads as date, time and a zone
            // word.
            JsonObject latest = call(host, "GET", "migration/status").getAsJsonObject("data");
            assertEquals("UUID Migration Phase2 Success", latest.get("task").getAsString() + " " + latest.get("status").getAsString());
            assertTrue(latest.get("migrationCompleted").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\w+"));
            JsonObject attempts = call(host, "GET", "migration/status/5.0.0");
            assertEquals(2, attempts.get("count").getAsInt());
            assertTrue(attempts.toString().contains("\"task\":\"UUID Migration Phase1\",\"status\":\"Not Required\""));
            // Version 5.0.0 has the two phase records; asking for 4.0 gives a Failure.
            assertEquals("Failure", call(host, "GET", "migration/status/4.0").get("status").getAsString());
            PluginVersion version = host.bean(PluginVersionService.class).getPluginVersion().getData();
            assertEquals("5.0.0 admin", version.getVersion() + " " + version.getAdministrator());

            assertEquals(2, call(host, "GET", "migration/blog").get("count").getAsInt());
            JsonObject blogs = call(host, "PUT", "migration/blog/all");
            assertEquals("All blog posts migrated.", blogs.get("message").getAsString());
            assertTrue(blogs.toString().contains("{\"blogId\":201,\"excMapping\":[{\"legacyId\":5,\"uuid\":\"" + UUID_PREFIX + "5\"}]"));
            assertEquals(List.of(migrated(5), migrated(5)), versions(host, 201));
            assertEquals(List.of(migrated(6), "-"), versions(host, 202));
            assertEquals("There is no blog post to migrate.", message(host, "GET", "migration/blog"));

            assertEquals(3, call(host, "GET", "migration/template").get("count").getAsInt());
            // Template 8 refers to rows 2 and 99. 99 is no table, so it is marked not found, and
            // both the template and the space carry isError.
            JsonObject dev = call(host, "PUT", "migration/template/space/DEV").getAsJsonObject("data");
            assertEquals("{\"spaceKey\":\"DEV\",\"isError\":true,\"templateList\":[{\"templateId\":8,\"isError\":true,\"excMappings\":"
                    + "[{\"legacyId\":2,\"uuid\":\"" + UUID_PREFIX + "2\"},{\"legacyId\":99,\"uuid\":\"excellanteble-not-found\"}]}]}",
                    dev.toString());
            assertEquals("No template found to migrate.", message(host, "PUT", "migration/template/space/NOPE"));
            assertEquals(2, call(host, "PUT", "migration/template/all").get("count").getAsInt());
            // Templates are in seed order 7 to 10. 99 is rewritten to the new parameter name even
            // though no table has it, while template 10's empty id stays legacy.
            assertEquals(List.of(migrated(1), migrated(2) + " " + migrated("99"), migrated(4), legacy("")), host.launcher.getWorld()
                    .getTemplates().stream().map(t -> t.content).collect(Collectors.toList()));

            // phase 2 gave row 3 a UUID, so page 102 now migrates fully
            call(host, "GET", "migrate/page");
            assertEquals("All pages migrated.", message(host, "PUT", "migrate/page/all"));
            // Phase 2 generated row 3's UUID, so only its shape is checked.
            assertTrue(versions(host, 102).get(0).matches(migrated("[0-9a-f-]{36}")));
            assertEquals("There is no page to migrate.", message(host, "GET", "migrate/page"));
        }
    }
}
