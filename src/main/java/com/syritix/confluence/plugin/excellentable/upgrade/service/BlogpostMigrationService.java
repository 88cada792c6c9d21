package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.model.BlogMigrationActionItem;
import com.syritix.confluence.plugin.excellentable.upgrade.model.BlogMigrationResponse;

/**
 * Replaces legacy integer Excellentable ids by their UUIDs in blog posts (every version), as pages get it.
 */
public interface BlogpostMigrationService {

    ServiceListResponse<BlogMigrationActionItem> getAllUnmigratedBlogposts();

    ServiceListResponse<BlogMigrationResponse> migrateAllBlogposts();
}
