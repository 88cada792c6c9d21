/*
 * Declares renaming a table by id and legacy-id flag.
 */
package com.syritix.confluence.plugin.excellentable.service;

public interface TableWriter {
    void updateExcName(String excId, boolean isPreUuid, String excName);
}
