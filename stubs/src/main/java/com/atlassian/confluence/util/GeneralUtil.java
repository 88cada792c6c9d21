// Stand-in for Confluence's GeneralUtil, written for this project (not the real Atlassian API).
package com.atlassian.confluence.util;

public final class GeneralUtil {
    private GeneralUtil() {
    }

    /** The version of Confluence this stand-in plays. */
    public static String getVersionNumber() {
        // Always this fixed string here, whereas Confluence reports the running instance's
        // version.
        return "7.19.0";
    }
}
