/*
 * Declares queries on the stored migration status: the current status, the statuses recorded for a
 * given plugin version, and whether phase 1 or phase 2 migration has failed or completed.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.MigrationStatus;

public interface MigrationStatusService {
    
    public ServiceResponse<MigrationStatus> getMigrationStatus();
    
    public ServiceListResponse<MigrationStatus> getMigrationStatus(String pluginVersion);
    
    public boolean isPhase1MigrationFailed();
    
    public boolean isPhase2MigrationFailed();
    
    public boolean isPhase2MigrationComplete();
    
    public boolean isPhase1MigrationComplete();
}
