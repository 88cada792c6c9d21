/*
 * Reads the migration-status rows stored through ActiveObjects and turns them into service
 * responses or yes/no answers about each phase. Several methods sort rows newest first by start
 * time with the shared comparator and look only at the first row. The "complete" checks succeed if
 * any row for the phase is Success or Not_Required, while the "failed" checks look only at the
 * newest row, so both can be true at once. The only state is the injected ActiveObjects and
 * I18nResolver.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.MigrationStatus;
import com.syritix.confluence.plugin.excellentable.upgrade.util.MigrationState;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class MigrationStatusServiceImpl implements MigrationStatusService{
	
	private ActiveObjects ao;
	private I18nResolver i18nResolver;
	/**
	 * Named after the interface class, so log lines appear under MigrationStatusService rather
	 * than this implementation.
	 */
	final static Logger LOGGER = LoggerFactory.getLogger(MigrationStatusService.class);
	
	@Autowired
	public MigrationStatusServiceImpl(@ComponentImport ActiveObjects ao,
			@ComponentImport I18nResolver i18nResolver) {
		this.ao = ao;
		this.i18nResolver = i18nResolver;
	}
	
	/**
	 * Orders rows by descending start time, so the first element after sorting is the latest
	 * attempt; for rows started at times 1 and 5, the row at 5 comes first. Each row needs a start
	 * time because compareTo is called on it.
	 */
	private Comparator<MigrationStatus> comparatorLatestByDate  = new Comparator<MigrationStatus>(){
		@Override
		public int compare(MigrationStatus o1, MigrationStatus o2) {
			return o2.getMigrationStarted().compareTo(o1.getMigrationStarted());	
		}
	};
	
	@Override
	public ServiceResponse<MigrationStatus> getMigrationStatus(){
		// Loads every row of the table with no filter, so the result is the latest attempt of any
		// task or version.
		MigrationStatus[] migrationStatusArray = ao.find(MigrationStatus.class);
		Optional<MigrationStatus> migrationStatusOpt = Arrays.stream(migrationStatusArray).
				sorted(comparatorLatestByDate).
				findFirst();
		
		if(migrationStatusOpt.isPresent()) {
			MigrationStatus migrationStatus = migrationStatusOpt.get();
			// Builds text of the form "<task> Migration : <status>". It is used both for the log
			// and as the response message.
			String message = migrationStatus.getTask()+" Migration : " +migrationStatus.getStatus();
			LOGGER.info("Last Migration Status was found at "+message);
			return new ServiceResponse<>(migrationStatus, message,"Success");
		}
		
		LOGGER.warn("Last Migration Status was not found, Migration status table may be empty");
		// An empty table gives null data with the localized not-found text and the "Failure" flag.
		return new ServiceResponse<>(null, i18nResolver.getText(
				"com.syritix.confluence.plugin.excellentable.migration.status.not.found"), "Failure");
	}
	
	@Override
	 public ServiceListResponse<MigrationStatus> getMigrationStatus(String pluginVersion) {
		// Selects only the attempts whose VERSION column equals the given version string.
		MigrationStatus[] migrationStatusArray = ao.find(MigrationStatus.class,
				Query.select().where("VERSION = ?", pluginVersion));
		List<MigrationStatus> migrationStatusList = Arrays.asList(migrationStatusArray);
		// On no match the empty list is still returned as data, never null, so callers can iterate
		// without a null check.
		if (CollectionUtils.isEmpty(migrationStatusList)) {
			LOGGER.warn("No Migration attempts found for " + pluginVersion);
			return new ServiceListResponse<>(migrationStatusList,
					i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.status.not.found"), "Failure");
		}
		
		LOGGER.info("Number of migration attempts for " + pluginVersion + " are " + migrationStatusList.size());
		// The success response carries an empty message.
		return new ServiceListResponse<>(migrationStatusList, "", "Success");
	}
    
	@Override
	public boolean isPhase1MigrationComplete() {
		// Queries only the phase 1 rows inside a transaction. The filter below re-checks the task
		// name ignoring case before any status is tested.
		MigrationStatus[] migrationStatusArray = ao.executeInTransaction(() -> {
			return ao.find(MigrationStatus.class, Query.select().where("TASK = ?",
					Phase1MigrationServiceImpl.PHASE1));
		});
		List<MigrationStatus> migrationStatusList = Arrays.asList(migrationStatusArray);
		if (CollectionUtils.isEmpty(migrationStatusList)) {
			return false;
		} else {
			// A single Success or Not_Required row anywhere in the history counts, even if later
			// attempts failed.
			return migrationStatusList.stream().filter(
					each -> Phase1MigrationServiceImpl.PHASE1.equalsIgnoreCase(each.getTask()))
					.anyMatch(each -> MigrationState.Success == each.getStatus()
							|| MigrationState.Not_Required == each.getStatus());
		}
	}
	
	@Override
	public boolean isPhase1MigrationFailed() {
		MigrationStatus[] migrationStatusArray = ao.executeInTransaction(() -> {
			return ao.find(MigrationStatus.class, Query.select().where("TASK = ?",
					Phase1MigrationServiceImpl.PHASE1));
		});
		// Only the latest phase 1 attempt decides the result; older failures are ignored once a
		// newer attempt exists.
		Optional<MigrationStatus> migrationStatusOpt = Arrays.stream(migrationStatusArray).
				sorted(comparatorLatestByDate).
				findFirst();
		if(migrationStatusOpt.isPresent()) {
			MigrationStatus migrationStatus = migrationStatusOpt.get();
			// Only the Failure state counts; Success, Not_Required or any other state gives false.
			if(migrationStatus.getStatus() == MigrationState.Failure) {
				return true;
			}
			return false;
		}
		// No phase 1 rows means no recorded failure, so the method returns false.
		return false;
	}

	@Override
	public boolean isPhase2MigrationComplete() {
		// Same query and rule as the phase 1 check, applied to phase 2 rows.
		MigrationStatus[] migrationStatusArray = ao.executeInTransaction(() -> {
			return ao.find(MigrationStatus.class, Query.select().where("TASK = ?",
					Phase2MigrationServiceImpl.PHASE2));
		});
		List<MigrationStatus> migrationStatusList = Arrays.asList(migrationStatusArray);
		if (CollectionUtils.isEmpty(migrationStatusList)) {
			return false;
		} else {
			return migrationStatusList.stream().filter(
					each -> Phase2MigrationServiceImpl.PHASE2.equalsIgnoreCase(each.getTask()))
					.anyMatch(each -> MigrationState.Success == each.getStatus()
							|| MigrationState.Not_Required == each.getStatus());
		}
	}

	@Override
	public boolean isPhase2MigrationFailed() {
		// Same newest-row rule as the phase 1 failure check, applied to phase 2 rows.
		MigrationStatus[] migrationStatusArray = ao.executeInTransaction(() -> {
			return ao.find(MigrationStatus.class, Query.select().where("TASK = ?",
					Phase2MigrationServiceImpl.PHASE2));
		});
		Optional<MigrationStatus> migrationStatusOpt = Arrays.stream(migrationStatusArray).
				sorted(comparatorLatestByDate).
				findFirst();
		if(migrationStatusOpt.isPresent()) {
			MigrationStatus migrationStatus = migrationStatusOpt.get();
			if(migrationStatus.getStatus() == MigrationState.Failure) {
				return true;
			}
			return false;
		}
		return false;
	}
}
