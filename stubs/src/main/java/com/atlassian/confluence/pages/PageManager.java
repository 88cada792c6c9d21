// Stand-in for Confluence's PageManager, written for this project (not the real Atlassian API).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.launcher.HostWorld;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(PageManager.class);
    private final HostWorld world;

    public PageManager(HostWorld world) {
        this.world = world;
    }

    /** The latest version of the page, or null. */
    public Page getPage(long id) {
        HostWorld.ContentRecord record = world.getPage(id);
        return record == null ? null : new Page(world, record, record.versions.size());
    }

    /** The latest version of the blog post, or null. */
    public BlogPost getBlogPost(long id) {
        HostWorld.ContentRecord record = world.getBlogPost(id);
        return record == null ? null : new BlogPost(world, record, record.versions.size());
    }

    /** The latest version of the page or blog post, or null. */
    public AbstractPage getAbstractPage(long id) {
        Page page = getPage(id);
        return page != null ? page : getBlogPost(id);
    }

    public AbstractPage getPageByVersion(AbstractPage page, int version) {
        return page.atVersion(version);
    }

    /** Saves the page or blog post as a new version: the modification is applied to the new version only. */
    public <T extends ContentEntityObject> void saveNewVersion(T current, Modification<T> modification) {
        ((AbstractPage) current).saveNewVersion(() -> modification.modify(current));
        LOGGER.info("Saved version {} of content {}", current.getVersion(), current.getId());
    }
}
