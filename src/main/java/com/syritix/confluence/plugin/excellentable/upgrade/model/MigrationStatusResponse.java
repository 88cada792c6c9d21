/*
 * Response bean that turns one MigrationStatus row into string-only properties for JAXB
 * serialization, or takes the strings directly. Dates are converted to text by
 * ETDateUtils.getFormattedDate, and the status enum is converted with toString.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.model;

import com.syritix.confluence.plugin.excellentable.upgrade.ao.MigrationStatus;
import com.syritix.service.excellentable.exc_io.utils.ETDateUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "migrationStatusResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class MigrationStatusResponse {
	private String id;
	private String version;
	private String task;
	private String status;
	private String statistics;
	/**
	 * Holds already-formatted date text, not a Date, so callers cannot re-parse without knowing
	 * the format used by ETDateUtils.
	 */
	private String migrationStarted;
	private String migrationCompleted;
	private String user;

	/**
	 * Reads each accessor of the entity once; because getStatus() is dereferenced, a row whose
	 * status is null causes a NullPointerException here before any other field is used.
	 */
	public MigrationStatusResponse(MigrationStatus migrationStatus) {
		// The id comes from the key accessor inherited from EntityUuidKey and is copied as a
		// String.
		this.id = migrationStatus.getID();
		this.version = migrationStatus.getVersion();
		this.task = migrationStatus.getTask();
		this.status = migrationStatus.getStatus().toString();
		this.statistics = migrationStatus.getStatistics();
		this.migrationStarted = ETDateUtils.getFormattedDate(migrationStatus.getMigrationStarted());
		this.migrationCompleted = ETDateUtils.getFormattedDate(migrationStatus.getMigrationCompleted());
		this.user = migrationStatus.getUser();
	}

	/**
	 * Performs no formatting or conversion, so date and status strings must already be in the form
	 * the first constructor would produce if clients are to see consistent output.
	 */
	public MigrationStatusResponse(String id, String version, String task, String status, String statistics, String migrationStarted,
			String migrationCompleted, String user) {
		this.id = id;
		this.version = version;
		this.task = task;
		this.status = status;
		this.statistics = statistics;
		this.migrationStarted = migrationStarted;
		this.migrationCompleted = migrationCompleted;
		this.user = user;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatistics() {
		return statistics;
	}

	public void setStatistics(String statistics) {
		this.statistics = statistics;
	}

	public String getMigrationStarted() {
		return migrationStarted;
	}

	public void setMigrationStarted(String migrationStarted) {
		this.migrationStarted = migrationStarted;
	}

	public String getMigrationCompleted() {
		return migrationCompleted;
	}

	public void setMigrationCompleted(String migrationCompleted) {
		this.migrationCompleted = migrationCompleted;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

}
