/*
 * Declares an Active Objects entity, stored in a table explicitly named MigrationStatus, that
 * records one migration task's version, its MigrationState, free-text statistics, start and
 * completion times and the user. MigrationStatusResponse reads every accessor here to build its
 * string-only REST form.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.ao;

import com.syritix.confluence.plugin.excellentable.ao.entity.EntityUuidKey;
import com.syritix.confluence.plugin.excellentable.upgrade.util.MigrationState;

import java.util.Date;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("MigrationStatus")
public interface MigrationStatus extends EntityUuidKey {

	public void setVersion(String version);

	public String getVersion();

	public void setTask(String task);

	public String getTask();

	/**
	 * Enum-typed column; MigrationStatusResponse calls toString on the value, so a row saved
	 * without a status makes that constructor throw NullPointerException.
	 */
	public void setStatus(MigrationState state);

	public MigrationState getStatus();

	public void setStatistics(String statistics);

	public String getStatistics();

	public void setMigrationStarted(Date migrationStarted);

	public Date getMigrationStarted();

	public void setMigrationCompleted(Date migrationCompleted);

	public Date getMigrationCompleted();

	public void setUser(String user);

	public String getUser();
}
