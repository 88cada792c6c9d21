/*
 * Declares an Active Objects entity whose rows pair an integer legacy id with a UUID string, a
 * type label, a creation time and a table-update time; @Preload has every column fetched when rows
 * load.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.ao;

import com.syritix.confluence.plugin.excellentable.ao.entity.EntityUuidKey;

import java.util.Date;

import net.java.ao.Preload;

@Preload
public interface IdToUuidMapping extends EntityUuidKey {
	public void setLegacyId(int legacyId);
	public int getLegacyId();
	
	public void setUuid(String uuid);
	public String getUuid();
	
	public void setType(String type);
	public String getType();
	
	public void setCreated(Date created);
	public Date getCreated();
	
	/**
	 * Accessor names fix the column name, so this maps to an ExcTableLastUpdated column even
	 * though the parameter is called lastUpdated.
	 */
	public void setExcTableLastUpdated(Date lastUpdated);
	public Date getExcTableLastUpdated();
}
