// Stand-in for Confluence's REST API ContentService, written for this project (not the real Atlassian API).
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.launcher.HostWorld;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.Optional;

/** Finds pages and blog posts the current user may view. */
public class ContentService {
    private final HostWorld world;

    public ContentService(HostWorld world) {
        this.world = world;
    }

    public ContentFinder find(Expansion... expansions) {
        return new ContentFinder();
    }

    public class ContentFinder {
        private ContentId contentId;

        public ContentFinder withId(ContentId id) {
            this.contentId = id;
            return this;
        }

        public Optional<Content> fetch() {
            HostWorld.ContentRecord record = contentId == null ? null : world.getContent(contentId.asLong());
            return record != null && world.permits(AuthenticatedUserThreadLocal.get(), record.space, false)
                    ? Optional.of(new Content(record.title)) : Optional.empty();
        }
    }
}
