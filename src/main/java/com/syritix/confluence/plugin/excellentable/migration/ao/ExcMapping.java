/*
 * Active Objects entity for the ExcMapping table, pairing an old identifier with a new one under
 * the inherited UUID key. @Preload fetches all columns eagerly.
 */
package com.syritix.confluence.plugin.excellentable.migration.ao;

import com.syritix.confluence.plugin.excellentable.ao.entity.EntityUuidKey;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("ExcMapping")
public interface ExcMapping extends EntityUuidKey {

    void setOldId(String oldId);
    String getOldId();

    void setNewId(String newId);
    String getNewId();
}
