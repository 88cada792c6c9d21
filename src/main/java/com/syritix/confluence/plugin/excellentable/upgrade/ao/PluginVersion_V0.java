/*
 * Declares the older Active Objects entity for plugin version records, mapped to the table named
 * PluginVersion; it extends the plain Entity type and keeps the UUID as an ordinary column.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("PluginVersion")
public interface PluginVersion_V0 extends Entity {

	public void setVersion(String version);
	public String getVersion();
	
	public void setUpdated(Date updated);
	public Date getUpdated();
	
	public void setAdministrator(String administrator);
	public String getAdministrator();
	
	/**
	 * Accessor name UUID, not Uuid, determines this column's name.
	 */
	public void setUUID(String uuid);
	public String getUUID();
}
