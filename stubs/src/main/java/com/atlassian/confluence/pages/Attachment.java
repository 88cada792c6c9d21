// Stand-in for Confluence's Attachment, written for this project (not the real Atlassian API).
package com.atlassian.confluence.pages;

public class Attachment {
    private final String fileName;
    private final String contentType;
    final byte[] data;

    Attachment(String fileName, String contentType, byte[] data) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }
}
