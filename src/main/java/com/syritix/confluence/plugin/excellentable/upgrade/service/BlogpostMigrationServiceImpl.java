/*
 * Finds blog posts whose body, in any version, holds legacy integer Excellentable ids, and
 * rewrites those ids to the tables' UUIDs. Both public methods start from the content ids owned by
 * legacy table rows and keep those that resolve to blog posts. They then walk each post's current
 * and older versions with one regex. Listing collects the ids that still have a table row.
 * Migrating replaces each match whose table has a well-formed UUID and records an id-to-UUID
 * mapping per post. Each post runs in its own ActiveObjects transaction, and an exception from one
 * post does not stop the loop.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB_V0;
import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.model.BlogMigrationActionItem;
import com.syritix.confluence.plugin.excellentable.upgrade.model.BlogMigrationResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.model.IdToUuidMappingResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.util.MigrateUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class BlogpostMigrationServiceImpl implements BlogpostMigrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlogpostMigrationServiceImpl.class);

    /**
     * Captures one to nine digits after the legacy start tag, followed directly by '<'. Nine
     * digits always fit in an int, so parseInt cannot overflow. The tag is quoted so that its
     * characters match literally.
     */
    private static final Pattern LEGACY_ID = Pattern.compile(Pattern.quote(MigrateUtils.EXC_MACRO_ID_START_TAG) + "(\\d{1,9})<");
    /**
     * Lower-case hex only, so a UUID in upper case counts as not found and flags the post as an
     * error.
     */
    private static final String UUID_PATTERN = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final String I18N_PREFIX = "com.syritix.confluence.plugin.excellentable.migration.";

    private final ActiveObjects ao;
    private final PageManager pageManager;
    private final I18nResolver i18nResolver;

    @Autowired
    public BlogpostMigrationServiceImpl(@ComponentImport ActiveObjects ao, @ComponentImport PageManager pageManager,
                                        @ComponentImport I18nResolver i18nResolver) {
        this.ao = ao;
        this.pageManager = pageManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public ServiceListResponse<BlogMigrationActionItem> getAllUnmigratedBlogposts() {
        List<BlogMigrationActionItem> items = new ArrayList<>();
        for (BlogPost blog : getBlogpostsWithTables()) {
            // A post is listed only if at least one id in some version still has a table row. The
            // ids come out sorted because getLegacyExcIds collects them in a TreeSet.
            Set<Integer> excIds = ao.executeInTransaction(() -> getLegacyExcIds(blog));
            if (!excIds.isEmpty()) {
                items.add(new BlogMigrationActionItem(blog.getId(), blog.getCreator().getName(), blog.getTitle(),
                        blog.getSpaceKey(), excIds));
            }
        }
        // An empty list gets the no.blog.to.migrate message; the status is Success either way.
        String message = items.isEmpty() ? i18nResolver.getText(I18N_PREFIX + "no.blog.to.migrate") : "";
        return new ServiceListResponse<>(items, message, "Success");
    }

    @Override
    public ServiceListResponse<BlogMigrationResponse> migrateAllBlogposts() {
        List<BlogMigrationResponse> responses = new ArrayList<>();
        for (BlogPost blog : getBlogpostsWithTables()) {
            LOGGER.info("Migrating blog post: " + blog.getTitle());
            BlogMigrationResponse response;
            try {
                // An exception from the transaction is caught here. The post is then reported as
                // an error with a null mapping, and the loop moves on to the next post.
                response = ao.executeInTransaction(() -> migrate(blog));
            } catch (Exception e) {
                LOGGER.error("Error migrating blog post: " + blog.getTitle(), e);
                response = new BlogMigrationResponse(blog.getId(), true, null);
            }
            // Posts with no error and no mapped ids are left out. A run over posts that are
            // already migrated therefore returns an empty list with the blog.all.migrated message
            // and Success.
            if (response.isError() || !CollectionUtils.isEmpty(response.getExcMapping())) {
                responses.add(response);
            }
        }
        boolean isError = responses.stream().anyMatch(BlogMigrationResponse::isError);
        return new ServiceListResponse<>(responses,
                i18nResolver.getText(I18N_PREFIX + (isError ? "not.all.blog.migrated" : "blog.all.migrated")),
                isError ? "Failure" : "Success");
    }

    /** The blog posts that legacy tables belong to. */
    private List<BlogPost> getBlogpostsWithTables() {
        // A set, because many tables can sit on the same content. Ids for which getBlogPost
        // returns null are dropped by the filter below.
        Set<Long> contentIds = new HashSet<>();
        ao.executeInTransaction(() -> {
            // The callback only collects content ids; the surrounding transaction returns null
            // because it has no result of its own.
            ao.stream(ExcellentableDB_V0.class, entity -> {
                contentIds.add(entity.getContentEntityId());
            });
            return null;
        });
        return contentIds.stream().map(pageManager::getBlogPost).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The current version of the blog post and all its older versions. */
    private List<AbstractPage> getAllVersions(BlogPost blog) {
        List<AbstractPage> versions = new ArrayList<>();
        versions.add(blog);
        // Counts down from the version before the current one to 1. For a post at version 3 it
        // fetches versions 2 and 1, and skips any version that returns null.
        for (int ver = blog.getVersion() - 1; ver >= 1; ver--) {
            AbstractPage olderVersion = pageManager.getPageByVersion(blog, ver);
            if (olderVersion != null) {
                versions.add(olderVersion);
            }
        }
        return versions;
    }

    /** The legacy ids of existing tables in any version of the blog post. */
    private Set<Integer> getLegacyExcIds(BlogPost blog) {
        Set<Integer> ids = new TreeSet<>();
        for (AbstractPage version : getAllVersions(blog)) {
            Matcher matcher = LEGACY_ID.matcher(version.getBodyAsString());
            while (matcher.find()) {
                int id = Integer.parseInt(matcher.group(1));
                // An id with no table row is ignored, so stray numbers after the tag are neither
                // listed nor migrated.
                if (ao.get(ExcellentableDB_V0.class, id) != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** Puts the UUID of each migrated legacy table into every version of the blog post. */
    private BlogMigrationResponse migrate(BlogPost blog) {
        BlogMigrationResponse response = new BlogMigrationResponse(blog.getId(), false, new ArrayList<>());
        // Insertion order keeps the mappings in the order ids are first met, starting with the
        // current version.
        Map<Integer, String> mapping = new LinkedHashMap<>();
        for (AbstractPage version : getAllVersions(blog)) {
            Matcher matcher = LEGACY_ID.matcher(version.getBodyAsString());
            StringBuilder body = new StringBuilder();
            boolean changed = false;
            while (matcher.find()) {
                int id = Integer.parseInt(matcher.group(1));
                ExcellentableDB_V0 table = ao.get(ExcellentableDB_V0.class, id);
                // The match stays untouched: appendReplacement was not called, so its text is
                // copied later by the next replacement or by appendTail.
                if (table == null) {
                    continue;
                }
                String uuid = table.getUUID();
                if (uuid != null && uuid.matches(UUID_PATTERN)) {
                    // Example: for id 42 with a valid UUID, the legacy tag, the digits and the '<'
                    // are replaced by the standard tag, the UUID and '<'. quoteReplacement stops
                    // any '$' or '\' from being read as a group reference.
                    matcher.appendReplacement(body, Matcher.quoteReplacement(MigrateUtils.EXC_MACRO_ID_STANDARD_TAG + uuid + "<"));
                    // putIfAbsent keeps the first UUID recorded for an id across versions, while
                    // the put in the else branch always overwrites the entry.
                    mapping.putIfAbsent(id, uuid);
                    changed = true;
                } else {
                    // A row without a well-formed UUID leaves its match as it is and marks the
                    // whole post as an error.
                    mapping.put(id, "mapping-not-found");
                    response.errorOccured();
                }
            }
            // A version is written back only if at least one match was replaced. appendTail adds
            // the text after the last replacement; without it the body would be cut short.
            if (changed) {
                matcher.appendTail(body);
                version.setBodyAsString(body.toString());
            }
        }
        // Each map entry becomes one IdToUuidMappingResponse, so marker entries appear alongside
        // real UUIDs.
        mapping.forEach((id, uuid) -> response.addMapping(new IdToUuidMappingResponse(id, uuid)));
        LOGGER.info("Migrated blog post: " + blog.getTitle());
        return response;
    }
}
