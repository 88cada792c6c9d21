// Stand-in for SAL's I18nResolver, written for this project (not the real Atlassian API).
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Texts of one properties bundle; an unknown key is its own text. */
public class I18nResolver {
    private final ResourceBundle bundle;

    /** bundleBaseName: e.g. "i18n/excellentable" or "i18n.excellentable" (the .properties file on the classpath). */
    public I18nResolver(String bundleBaseName) {
        this.bundle = ResourceBundle.getBundle(bundleBaseName.replace('/', '.'), Locale.ROOT);
    }

    public String getText(String key, Serializable... arguments) {
        if (key == null || !bundle.containsKey(key)) {
            return key;
        }
        String text = bundle.getString(key);
        return arguments.length == 0 ? text : MessageFormat.format(text, (Object[]) arguments);
    }
}
