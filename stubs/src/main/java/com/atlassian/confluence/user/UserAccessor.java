// Stand-in for Confluence's UserAccessor, written for this project (not the real Atlassian API).
package com.atlassian.confluence.user;

import com.atlassian.confluence.launcher.HostWorld;
import com.atlassian.sal.api.user.UserKey;

public class UserAccessor {
    private final HostWorld world;

    public UserAccessor(HostWorld world) {
        this.world = world;
    }

    public ConfluenceUser getUserByName(String name) {
        return world.getUser(name);
    }

    public ConfluenceUser getUserByKey(UserKey key) {
        return key == null ? null : world.getUserByKey(key.getStringValue());
    }
}
