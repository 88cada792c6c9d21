// Stand-in for Confluence's PermissionManager, written for this project (not the real Atlassian API).
package com.atlassian.confluence.security;

import com.atlassian.confluence.launcher.HostWorld;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

/** Admins may do everything; otherwise the space's viewers/editors lists decide (HostWorld.permits). */
public class PermissionManager {
    public static final Object TARGET_APPLICATION = new Object();
    private final HostWorld world;

    public PermissionManager(HostWorld world) {
        this.world = world;
    }

    /** target: TARGET_APPLICATION, a Space or a page/blog post. */
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (permission == Permission.ADMINISTER) {
            return world.isAdmin(user);
        }
        if (target == TARGET_APPLICATION) {
            return user != null;
        }
        String spaceKey = target instanceof Space ? ((Space) target).getKey()
                : target instanceof AbstractPage ? ((AbstractPage) target).getSpaceKey() : null;
        return spaceKey != null && world.permits(user, spaceKey, permission == Permission.EDIT);
    }

    public boolean isConfluenceAdministrator(User user) {
        return world.isAdmin(user);
    }

    public boolean isSystemAdministrator(User user) {
        return world.isAdmin(user);
    }
}
