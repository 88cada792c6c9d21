/*
 * Declares an Active Objects entity for audit rows that link an integer legacy id to a UUID and
 * record creation time, table-update time and the updater's name; @Preload fetches all columns
 * eagerly.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.ao;

import com.syritix.confluence.plugin.excellentable.ao.entity.EntityUuidKey;

import java.util.Date;

import net.java.ao.Preload;

@Preload
public interface MigrationAudit extends EntityUuidKey {

	public void setLegacyId(int legacyId);

	public int getLegacyId();

	public void setUuid(String uuid);

	public String getUuid();

	public void setCreated(Date created);

	public Date getCreated();

	/**
	 * Column derives from the accessor name ExcTableUpdated, which differs from the
	 * ExcTableLastUpdated column in IdToUuidMapping.
	 */
	public void setExcTableUpdated(Date lastUpdated);

	public Date getExcTableUpdated();

	public void setExcTableUpdater(String lastUpdater);

	public String getExcTableUpdater();

}
