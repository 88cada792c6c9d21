package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.user.User;

/**
 * Service for migration phase 1.
 */
public interface Phase1MigrationService {

    /**
     * Run the migration phase 1.
     *
     * @param ao ActiveObjects instance to be used for queries
     * @param user user to attribute the migration to
     * @return ServiceResponse of String with error/success messages
     */
    ServiceResponse<String> runPhase1Migration(ActiveObjects ao, User user);

}
