// Stand-in for the Confluence host's data: the in-memory world behind the host stand-ins, written for this project.
package com.atlassian.confluence.launcher;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.user.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/*
 * Seed file (JSON, read with Gson; every section is optional):
 * {
 *   "baseUrl": "http://localhost:8090/confluence",
 *   "dataCenter": false,
 *   "users": [{"name": "admin", "key": "key-admin", "fullName": "Ada Admin", "email": "ada@example.org",
 *              "password": "secret", "admin": true}],
 *   "spaces": [{"key": "DEV", "name": "Development", "viewers": ["bob"], "editors": ["bob"]}],
 *              (no "viewers"/"editors" list: every user may view/edit; editing also needs view; admins may do all)
 *   "pages": [{"id": 100, "title": "Home", "space": "DEV", "creator": "admin",
 *              "versions": ["<p>body of version 1</p>", "<p>body of version 2</p>"], "draft": false}],
 *              (the last body is the current version; saving a page appends one)
 *   "blogposts": [same fields as pages],
 *   "templates": [{"id": 7, "name": "Report", "space": "DEV", "content": "<p>...</p>"}],  (no "space": global)
 *   "attachments": [{"pageId": 100, "fileName": "logo.png", "contentType": "image/png", "base64": "iVBORw0..."}],
 *   "sql": ["INSERT INTO ..."],   (run by the launcher against the plug-in's database)
 *   "alm": {"conf-1": ["1", "2"]} (per confluenceId, the live-edit document keys the ALM stand-in keeps)
 * }
 */
public class HostWorld {

    public static class UserRecord {
        public String name;
        public String key;
        public String fullName;
        public String email;
        public String password;
        public boolean admin;
    }

    public static class SpaceRecord {
        public String key;
        public String name;
        public List<String> viewers;
        public List<String> editors;
    }

    /** A page or blog post; guard versions/versionComments with synchronized (record). */
    public static class ContentRecord {
        public long id;
        public String title;
        public String space;
        public String creator;
        public boolean draft;
        public List<String> versions = new ArrayList<>();
        /** Version number to the comment given when that version was saved. */
        public Map<Integer, String> versionComments = new HashMap<>();
    }

    public static class TemplateRecord {
        public long id;
        public String name;
        public String space;
        public String content;
    }

    public static class AttachmentRecord {
        public long pageId;
        public String fileName;
        public String contentType;
        public String base64;
    }

    private String baseUrl;
    private boolean dataCenter;
    private List<UserRecord> users = new ArrayList<>();
    private List<SpaceRecord> spaces = new ArrayList<>();
    private List<ContentRecord> pages = new ArrayList<>();
    private List<ContentRecord> blogposts = new ArrayList<>();
    private List<TemplateRecord> templates = new ArrayList<>();
    private List<AttachmentRecord> attachments = new ArrayList<>();
    private List<String> sql = new ArrayList<>();
    private JsonObject alm;

    public static HostWorld load(Path seedJson) {
        try (Reader reader = Files.newBufferedReader(seedJson)) {
            return new Gson().fromJson(reader, HostWorld.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isDataCenter() {
        return dataCenter;
    }

    public List<String> getSql() {
        return sql;
    }

    public JsonObject getAlm() {
        return alm;
    }

    public List<UserRecord> getUsers() {
        return users;
    }

    public ConfluenceUser getUser(String name) {
        return toUser(userRecord(name));
    }

    public ConfluenceUser getUserByKey(String key) {
        return toUser(users.stream().filter(u -> Objects.equals(u.key, key)).findFirst().orElse(null));
    }

    /** The user with that name and password, or null. */
    public ConfluenceUser authenticate(String name, String password) {
        UserRecord record = userRecord(name);
        return record != null && Objects.equals(record.password, password) ? toUser(record) : null;
    }

    public boolean isAdmin(User user) {
        UserRecord record = user == null ? null : userRecord(user.getName());
        return record != null && record.admin;
    }

    /** Whether the user may view (edit = false) or edit the space's content. */
    public boolean permits(User user, String spaceKey, boolean edit) {
        if (isAdmin(user)) {
            return true;
        }
        SpaceRecord space = getSpace(spaceKey);
        return user != null && space != null && allows(space.viewers, user) && (!edit || allows(space.editors, user));
    }

    public List<SpaceRecord> getSpaces() {
        return spaces;
    }

    public SpaceRecord getSpace(String key) {
        return spaces.stream().filter(s -> s.key.equals(key)).findFirst().orElse(null);
    }

    public ContentRecord getPage(long id) {
        return find(pages.stream(), id);
    }

    public ContentRecord getBlogPost(long id) {
        return find(blogposts.stream(), id);
    }

    /** A page or blog post. */
    public ContentRecord getContent(long id) {
        return find(Stream.concat(pages.stream(), blogposts.stream()), id);
    }

    public List<TemplateRecord> getTemplates() {
        return templates;
    }

    public AttachmentRecord getAttachment(long pageId, String fileName) {
        return attachments.stream().filter(a -> a.pageId == pageId && a.fileName.equals(fileName)).findFirst().orElse(null);
    }

    private UserRecord userRecord(String name) {
        return users.stream().filter(u -> u.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static ConfluenceUser toUser(UserRecord record) {
        return record == null ? null : new ConfluenceUserImpl(record.name, record.key, record.fullName, record.email);
    }

    private static boolean allows(List<String> names, User user) {
        return names == null || names.stream().anyMatch(n -> n.equalsIgnoreCase(user.getName()));
    }

    private static ContentRecord find(Stream<ContentRecord> records, long id) {
        return records.filter(r -> r.id == id).findFirst().orElse(null);
    }
}
