// Stand-in for Confluence's AbstractPage, written for this project (not the real Atlassian API).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.launcher.HostWorld;

public abstract class AbstractPage extends ContentEntityObject {

    protected AbstractPage() {
    }

    protected AbstractPage(HostWorld world, HostWorld.ContentRecord record, int version) {
        super(world, record, version);
    }

    public String getSpaceKey() {
        return record.space;
    }

    /** The same content at another version, or null when there is no such version. */
    AbstractPage atVersion(int otherVersion) {
        synchronized (record) {
            if (otherVersion < 1 || otherVersion > record.versions.size()) {
                return null;
            }
        }
        return this instanceof BlogPost ? new BlogPost(world, record, otherVersion) : new Page(world, record, otherVersion);
    }

    /** Keeps the current body as the previous version and applies the change to a new, latest version. */
    void saveNewVersion(Runnable change) {
        synchronized (record) {
            record.versions.add(getBodyAsString());
            version = record.versions.size();
            change.run();
            record.versionComments.put(version, versionComment);
        }
    }
}
