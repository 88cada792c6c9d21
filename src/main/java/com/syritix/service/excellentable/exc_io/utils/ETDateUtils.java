/*
 * Supplies the current time and renders dates as text in one fixed pattern.
 */
package com.syritix.service.excellentable.exc_io.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ETDateUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";

    private ETDateUtils() {
    }

    public static Date currentTime() {
        return new Date();
    }

    public static String getFormattedDate(Date date) {
        // A formatter per call, as SimpleDateFormat is not thread-safe; null gives null, and the
        // zone is the JVM's default.
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
