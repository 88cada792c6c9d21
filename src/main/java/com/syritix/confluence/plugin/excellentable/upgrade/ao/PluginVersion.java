/*
 * Declares an Active Objects entity for plugin version records (version, update time,
 * administrator), keyed through EntityUuidKey and stored in the table explicitly named
 * PluginVersionV1, apart from PluginVersion_V0's table.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.ao;

import com.syritix.confluence.plugin.excellentable.ao.entity.EntityUuidKey;

import java.util.Date;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("PluginVersionV1")
public interface PluginVersion extends EntityUuidKey {

	public void setVersion(String version);
	public String getVersion();
	
	public void setUpdated(Date updated);
	public Date getUpdated();
	
	public void setAdministrator(String administrator);
	public String getAdministrator();
}
