package com.syritix.confluence.plugin.excellentable.dao;

import com.syritix.confluence.plugin.excellentable.comments.model.CommentMailReqProp;

/**
 * Reads and writes Excellentable rows; isPreUuid picks the legacy table (integer id) instead of the UUID one.
 */
public interface ExcellentableDataService {

    /** The UUID a legacy table was migrated to, or null. */
    String getExcellentableUuidForIntegerId(int id);

    /** The table's creator and content, or null when there is no such table. */
    CommentMailReqProp getMailItems(String excId, boolean isPreUuid);

    long getContentEntityId(String excId, boolean isPreUuid);

    /** Whether another table of that content already has the name. */
    boolean isExcNameDuplicate(String excId, boolean isPreUuid, long contentEntityId, String excName);

    void updateExcName(String excId, boolean isPreUuid, String excName);
}
