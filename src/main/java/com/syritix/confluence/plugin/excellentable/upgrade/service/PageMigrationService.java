/*
 * Declares the operations for finding pages that still reference legacy table ids and rewriting
 * those references, for one page, one space or every page. The unmigrated-page listing is paged by
 * a page number and a page size.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.PaginatedResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.model.PageMigrationActionItem;
import com.syritix.confluence.plugin.excellentable.upgrade.model.PageMigrationResponse;

public interface PageMigrationService {

	public PaginatedResponse<PageMigrationActionItem> getUnMigratedPages(int pageNumber, int limit);

	public ServiceResponse<PageMigrationResponse> migratePage(long pageId);

	public ServiceListResponse<PageMigrationResponse> migratePagesInSpace(String spaceKey);
	
	public ServiceListResponse<PageMigrationResponse> migrateAllPages();
}
