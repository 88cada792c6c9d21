/*
 * Reads Excellentable table data by id; ids made only of digits mark legacy integer ids.
 */
package com.syritix.confluence.plugin.excellentable.service;

import com.syritix.confluence.plugin.excellentable.comments.model.CommentMailReqProp;

public interface TableReader {
    String getExcellentableUuid(String excId);

    CommentMailReqProp getMailItems(String excId);

    /**
     * True for one or more digits, as in "42"; "" and "4a" give false.
     */
    static boolean isPreUuidIntegerExcId(String id) {
        return id.matches("\\d+");
    }

    long getContentEntityId(String excId, boolean isPreUuid);

    boolean isExcNameDuplicate(String excId, boolean isPreUuid, long contentEntityId, String excName);
}
