// Stand-in for Confluence's AuthenticatedUserThreadLocal, written for this project (not the real Atlassian API).
package com.atlassian.confluence.user;

/** The user of the current thread (request); null means anonymous. */
public final class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }

    public static boolean isAnonymousUser() {
        return USER.get() == null;
    }
}
