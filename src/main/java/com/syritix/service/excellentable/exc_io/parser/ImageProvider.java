/*
 * Rewrites the attachment download links found anywhere in a table's JSON into Base64 data URIs.
 * replaceLinkWithImages scans with one regex and calls toDataUri for each link. toDataUri checks
 * that the content exists and that the current user may view it, then loads the attachment bytes
 * and builds the URI. A link that cannot be embedded, for any reason, is kept exactly as written.
 */
package com.syritix.service.excellentable.exc_io.parser;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embeds the images of a table: attachment links become data URIs, so exports show them without the server.
 * Only attachments of content the current user may view are embedded.
 */
public final class ImageProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageProvider.class);

    // the whole link (optional host/context prefix and query) to /download/attachments/{pageId}/{fileName};
    // it starts where a JSON string, a quoted attribute or a word starts
    private static final Pattern ATTACHMENT_LINK =
            Pattern.compile("(?<![^\"'\\s\\\\])[^\"'\\s\\\\]*?/download/attachments/(\\d+)/([^\"'?\\s\\\\]+)(\\?[^\"'\\s\\\\]*)?");

    private ImageProvider() {
    }

    public static String replaceLinkWithImages(String json, AttachmentManager attachmentManager, PageManager pageManager,
                                               PermissionManager permissionManager) {
        Matcher matcher = ATTACHMENT_LINK.matcher(json);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String dataUri = toDataUri(Long.parseLong(matcher.group(1)), matcher.group(2), attachmentManager, pageManager,
                    permissionManager);
            // quoteReplacement stops a '$' or '\' in the URI or in the kept link from being read
            // as a group reference. When toDataUri returns null, the matched text is put back
            // unchanged.
            matcher.appendReplacement(result, Matcher.quoteReplacement(dataUri != null ? dataUri : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String toDataUri(long pageId, String fileName, AttachmentManager attachmentManager, PageManager pageManager,
                                    PermissionManager permissionManager) {
        AbstractPage page = pageManager.getAbstractPage(pageId);
        // A missing page and a page the user may not view are treated alike: both leave the plain
        // link in place.
        if (page == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            return null;
        }
        // the attachment is looked up by the id of its content
        Page content = new Page();
        content.setId(pageId);
        try {
            Attachment attachment = attachmentManager.getAttachment(content,
                    URLDecoder.decode(fileName.replace("+", "%2B"), StandardCharsets.UTF_8));
            if (attachment == null) {
                return null;
            }
            // The whole file is read into memory before encoding, and the stream is closed
            // afterwards.
            try (InputStream data = attachmentManager.getAttachmentData(attachment)) {
                return "data:" + attachment.getContentType() + ";base64,"
                        + Base64.getEncoder().encodeToString(IOUtils.toByteArray(data));
            }
        } catch (IOException | IllegalArgumentException e) {
            // The failure is logged with its exception and ends as null. One bad attachment keeps
            // its link while the rest of the JSON is still processed.
            LOGGER.warn("Could not embed attachment {} of content {}", fileName, pageId, e);
            return null;
        }
    }
}
