// Stand-in for Confluence's AttachmentManager, written for this project (not the real Atlassian API).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.launcher.HostWorld;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

public class AttachmentManager {
    private final HostWorld world;

    public AttachmentManager(HostWorld world) {
        this.world = world;
    }

    /** The attachment of that content (only its id counts, e.g. a new Page() with setId) and name, or null. */
    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        HostWorld.AttachmentRecord record = world.getAttachment(content.getId(), fileName);
        return record == null ? null
                : new Attachment(record.contentType, Base64.getDecoder().decode(record.base64));
    }

    public InputStream getAttachmentData(Attachment attachment) {
        return new ByteArrayInputStream(attachment.data);
    }
}
