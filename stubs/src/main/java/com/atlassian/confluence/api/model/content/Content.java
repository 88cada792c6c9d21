// Stand-in for Confluence's REST API Content, written for this project (not the real Atlassian API).
package com.atlassian.confluence.api.model.content;

public class Content {
    private final String title;

    public Content(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
