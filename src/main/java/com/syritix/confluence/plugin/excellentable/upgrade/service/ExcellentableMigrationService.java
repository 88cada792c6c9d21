/*
 * Declares excellentable migration operations: listing unmigrated excellentables as integers,
 * getting the ID-to-UUID mapping for one ID, and migrating all of them while returning their
 * mappings.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.model.IdToUuidMappingResponse;

public interface ExcellentableMigrationService {


    ServiceListResponse<Integer> getAllUnmigratedExcellentables();

    ServiceResponse<IdToUuidMappingResponse> getIdToUuidMapping(Integer id);

    ServiceListResponse<IdToUuidMappingResponse> migrateAllExcellentables();


}
