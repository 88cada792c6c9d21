/*
 * Base Active Objects entity, extended by ExcComments, whose string primary key comes from
 * UUIDValueGenerator.
 */
package com.syritix.confluence.plugin.excellentable.ao.entity;

import net.java.ao.Generator;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

public interface EntityUuidKey  extends RawEntity<String> {

    /**
     * Non-null key, filled in by UUIDValueGenerator when Active Objects creates a row.
     */
    @PrimaryKey
    @NotNull
    @Generator(UUIDValueGenerator.class)

    public String getID();

}
