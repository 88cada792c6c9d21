/*
 * Describes one page that still holds legacy table ids, for the migration listing: its id, creator
 * name, title, space key and the ids found. Equality rests on the page id alone.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.model;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pageMigrationActionItem")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class PageMigrationActionItem {

    private long pageId;
    private String creator;
    private String title;
    private String spaceKey;
    private Set<Integer> excIds;

    public PageMigrationActionItem(long pageId, String creator, String title, String spaceKey, Set<Integer> excIds) {
        this.pageId = pageId;
        this.creator = creator;
        this.title = title;
        this.spaceKey = spaceKey;
        this.excIds = excIds;
    }

    /**
     * Builds an item that has only the page id, with every other field null. It still equals a
     * full item of the same page, so it can be used to find or remove that item in a Set.
     */
    public PageMigrationActionItem(long pageId) {
        this.pageId = pageId;
    }

    public long getPageId() {
        return pageId;
    }

    public String getCreator() {
        return creator;
    }

    public String getTitle() {
        return title;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public Set<Integer> getExcIds() {
        return excIds;
    }

    /**
     * pageId is the only field compared; hashCode uses the same field, so both stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PageMigrationActionItem && ((PageMigrationActionItem) o).pageId == pageId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(pageId);
    }
}
