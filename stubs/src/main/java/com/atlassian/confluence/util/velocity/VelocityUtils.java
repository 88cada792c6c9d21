// Stand-in for Confluence's VelocityUtils, written for this project (not the real Atlassian API).
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders Velocity templates from the classpath. */
public final class VelocityUtils {
    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        ENGINE.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        ENGINE.init();
    }

    private VelocityUtils() {
    }

    /** templateName: classpath path of the template, e.g. "template/x.vm" (extra slashes are ignored). */
    public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        String path = templateName.replaceAll("/+", "/").replaceFirst("^/", "");
        ENGINE.getTemplate(path, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), writer);
        return writer.toString();
    }
}
