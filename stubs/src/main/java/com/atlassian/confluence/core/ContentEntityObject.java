// Stand-in for Confluence's ContentEntityObject, written for this project (not the real Atlassian API).
package com.atlassian.confluence.core;

import com.atlassian.confluence.launcher.HostWorld;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * One version of a HostWorld page or blog post. Like a persistent entity, body changes go straight to the
 * world's version; PageManager.saveNewVersion appends a new version instead.
 */
public abstract class ContentEntityObject {
    protected final HostWorld world;
    protected final HostWorld.ContentRecord record;
    protected int version;
    protected String versionComment;
    private long id;

    /** A detached object, e.g. to name a page by its id (setId). */
    protected ContentEntityObject() {
        this(null, null, 0);
    }

    protected ContentEntityObject(HostWorld world, HostWorld.ContentRecord record, int version) {
        this.world = world;
        this.record = record;
        this.version = version;
        this.id = record == null ? 0 : record.id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    /**
     * Throws NullPointerException on a detached object because record is null, whereas a real
     * entity gives null.
     */
    public String getTitle() {
        return record.title;
    }

    public ConfluenceUser getCreator() {
        return world.getUser(record.creator);
    }

    public int getVersion() {
        return version;
    }

    public boolean isDraft() {
        return record.draft;
    }

    public String getBodyAsString() {
        synchronized (record) {
            return record.versions.get(version - 1);
        }
    }

    public void setBodyAsString(String body) {
        synchronized (record) {
            record.versions.set(version - 1, body);
        }
    }

    public BodyContent getBodyContent() {
        return new BodyContent(getBodyAsString());
    }

    public void setBodyContent(BodyContent bodyContent) {
        setBodyAsString(bodyContent.getBody());
    }

    /** The comment stored with the next version saved from this object. */
    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }
}
