// Stand-in for Confluence's MacroUtils, written for this project (not the real Atlassian API).
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    /** An empty Velocity context for VelocityUtils.getRenderedTemplate. */
    public static Map<String, Object> createDefaultVelocityContext() {
        return new HashMap<>();
    }
}
