/*
 * Describes one blog post that still holds legacy table ids, for the migration listing: its id,
 * creator name, title, space key and the ids found. It has no setters and is serialized through
 * its public getters.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.model;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "blogMigrationActionItem")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class BlogMigrationActionItem {

    private long blogId;
    private String creator;
    private String title;
    private String spaceKey;
    private Set<Integer> excIds;

    public BlogMigrationActionItem(long blogId, String creator, String title, String spaceKey, Set<Integer> excIds) {
        this.blogId = blogId;
        this.creator = creator;
        this.title = title;
        this.spaceKey = spaceKey;
        this.excIds = excIds;
    }

    public long getBlogId() {
        return blogId;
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
     * Equality and hash depend only on blogId. Two items for the same post are therefore equal
     * even if their ids or titles differ, and a Set keeps one item per post.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BlogMigrationActionItem && ((BlogMigrationActionItem) o).blogId == blogId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(blogId);
    }
}
