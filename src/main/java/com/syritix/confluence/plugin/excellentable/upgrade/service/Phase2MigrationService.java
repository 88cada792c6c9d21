package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.user.User;

/**
 * Service for migration phase 2.
 */
public interface Phase2MigrationService {

    /**
     * Run the migration phase 2.
     *
     * @param ao ActiveObjects instance to be used for queries
     * @param user user to attribute the migration to
     * @return ServiceResponse of String with error/success messages
     */
    ServiceResponse<String> runPhase2Migration(ActiveObjects ao, User user);

}
