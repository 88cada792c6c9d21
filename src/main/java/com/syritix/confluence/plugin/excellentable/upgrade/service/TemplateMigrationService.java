package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.model.TemplateMigrateActionItem;
import com.syritix.confluence.plugin.excellentable.upgrade.model.TemplateMigrationResponse;
import com.atlassian.confluence.spaces.Space;

/**
 * This service interface define template migration operation in its methods.
 *
 */
public interface TemplateMigrationService {

    /**
     * This method return all unmigrated templates irrespective of space.
     *
     * @return ServiceListResponse of generic type
     * {@link TemplateMigrateActionItem}.
     */
    ServiceListResponse<TemplateMigrateActionItem> getAllUnmigratedTemplates();

    /**
     * This method check and migrates all templates for all it's spaces.
     *
     * @return ServiceListResponse of generic type
     * {@link TemplateMigrationResponse}.
     */
    ServiceListResponse<TemplateMigrationResponse> migrateAllTemplates();

    /**
     * This method check and migrates templates separately for every given
     * space.
     *
     * @param space {@link Space}.
     * @return ServiceListResponse of generic type
     * {@link TemplateMigrationResponse}.
     */
    ServiceListResponse<TemplateMigrationResponse> migrateAllTemplatesBySpace(Space space);
}
