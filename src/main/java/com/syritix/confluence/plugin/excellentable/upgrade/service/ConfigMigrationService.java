/*
 * Declares the migration of six configuration tables to their UUID-keyed versions. Each migration
 * answers a ServiceResponse holding the number of migrated rows. Every migration comes in two
 * forms: one without arguments, and one that takes an ActiveObjects instance as its argument.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * Migrates the configuration tables to their UUID-keyed versions; each answers the number of migrated rows.
 */
public interface ConfigMigrationService {

    ServiceResponse<Integer> migrateWhatsNew();

    ServiceResponse<Integer> migrateWhatsNew(ActiveObjects ao);

    ServiceResponse<Integer> migrateLicenseCheck();

    ServiceResponse<Integer> migrateLicenseCheck(ActiveObjects ao);

    ServiceResponse<Integer> migrateLiveEditRegister();

    ServiceResponse<Integer> migrateLiveEditRegister(ActiveObjects ao);

    ServiceResponse<Integer> migratePluginVersion();

    ServiceResponse<Integer> migratePluginVersion(ActiveObjects ao);

    ServiceResponse<Integer> migrateLiveEditConfig();

    ServiceResponse<Integer> migrateLiveEditConfig(ActiveObjects ao);

    ServiceResponse<Integer> migrateCollaboratorDB();

    ServiceResponse<Integer> migrateCollaboratorDB(ActiveObjects ao);
}
