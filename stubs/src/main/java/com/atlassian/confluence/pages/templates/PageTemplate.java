// Stand-in for Confluence's PageTemplate, written for this project (not the real Atlassian API).
package com.atlassian.confluence.pages.templates;

public class PageTemplate implements Cloneable {
    private final long id;
    private final String name;
    private final String spaceKey;
    private String content;

    public PageTemplate(long id, String name, String spaceKey, String content) {
        this.id = id;
        this.name = name;
        this.spaceKey = spaceKey;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isGlobalPageTemplate() {
        return spaceKey == null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
