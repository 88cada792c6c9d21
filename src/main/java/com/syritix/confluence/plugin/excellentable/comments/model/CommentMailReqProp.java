package com.syritix.confluence.plugin.excellentable.comments.model;

/**
 * Holds the creator and the content entity id. contentEntityId is a primitive long, so it reads 0
 * until it is set.
 */
public class CommentMailReqProp {
    
    private String creator;
    private long contentEntityId;

    /**
     * @return the creator
     */
    public String getCreator() {
        return creator;
    }

    /**
     * @param creator the creator to set
     */
    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * @return the contentEntityId
     */
    public long getContentEntityId() {
        return contentEntityId;
    }

    /**
     * @param contentEntityId the contentEntityId to set
     */
    public void setContentEntityId(long contentEntityId) {
        this.contentEntityId = contentEntityId;
    }
    
    
}
