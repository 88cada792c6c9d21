// Stand-in for Confluence's Attachment, written for this project (not the real Atlassian API).
package com.atlassian.confluence.pages;

public class Attachment {
    private final String contentType;
    final byte[] data;

    Attachment(String contentType, byte[] data) {
        this.contentType = contentType;
        this.data = data;
    }

    public String getContentType() {
        return contentType;
    }
}
