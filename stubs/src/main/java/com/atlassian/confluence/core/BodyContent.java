// Stand-in for Confluence's BodyContent, written for this project (not the real Atlassian API).
package com.atlassian.confluence.core;

public class BodyContent {
    private String body;

    public BodyContent(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
