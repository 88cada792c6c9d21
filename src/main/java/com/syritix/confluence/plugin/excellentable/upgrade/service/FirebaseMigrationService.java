/*
 * Declares the two Firebase migration operations, listing the legacy ids still to migrate and
 * migrating them, each with an overload that takes the ActiveObjects instance to use instead of
 * the component's own.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Map;

public interface FirebaseMigrationService {

    public ServiceListResponse<Integer> getFirebaseMigrateActionItemIds();

    public ServiceListResponse<Integer> getFirebaseMigrateActionItemIds(ActiveObjects ao);

    public ServiceListResponse<Map<String, String>> migrateFirebase();

    public ServiceListResponse<Map<String, String>> migrateFirebase(ActiveObjects ao);
}
