package com.syritix.confluence.plugin.excellentable.comments.model;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One class serves as both request payload and response body for the comments REST resource, with
 * the root element named excCommentsRest.
 */
@XmlRootElement(name = "excCommentsRest")
@XmlAccessorType
public class ExcCommentsModel {
    
    private String id;
    
    private String message;
    
    private Date created; 
    
    private Date modified; 
    
    private Date conversationModified; 
    
    private String author; 
    
    private String excId; 
    
    private String excSheetId;  
    
    /**
     * Boxed, so null means the key was absent from the payload. updateCommentOrReplies relies on
     * this to tell which keys a PUT carried.
     */
    private Boolean resolved;
    
    private String resolver;

    private String conversationId;
    
    /**
     * Boxed, unlike the entity's primitive isDeleted, so it can be null when a client leaves it
     * out.
     */
    private Boolean deleted;
    
    /**
     * Null means absent. When it is sent on a PUT, message and resolved must not be sent with it.
     */
    private Boolean excCellDeleted;
    
    //below are only for rest
    
    private List<ExcCommentsModel> replies;

    /**
     * These lists exist only in the REST payload. The ExcComments entity has no matching column.
     */
    private List<String> userMentions;

    private List<String> deleteUserMentions;
    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the created
     */
    public Date getCreated() {
        return created;
    }

    /**
     * @param created the created to set
     */
    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * @return the modified
     */
    public Date getModified() {
        return modified;
    }

    /**
     * @param modified the modified to set
     */
    public void setModified(Date modified) {
        this.modified = modified;
    }

    /**
     * @return the conversationModified
     */
    public Date getConversationModified() {
        return conversationModified;
    }

    /**
     * @param conversationModified the conversationModified to set
     */
    public void setConversationModified(Date conversationModified) {
        this.conversationModified = conversationModified;
    }

    /**
     * @return the author
     */
    public String getAuthor() {
        return author;
    }

    /**
     * @param author the author to set
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * @return the excId
     */
    public String getExcId() {
        return excId;
    }

    /**
     * @param excId the excId to set
     */
    public void setExcId(String excId) {
        this.excId = excId;
    }

    /**
     * @return the excSheetId
     */
    public String getExcSheetId() {
        return excSheetId;
    }

    /**
     * @param excSheetId the excSheetId to set
     */
    public void setExcSheetId(String excSheetId) {
        this.excSheetId = excSheetId;
    }

    /**
     * @return the resolved
     */
    public Boolean isResolved() {
        return resolved;
    }

    /**
     * @param resolved the resolved to set
     */
    public void setResolved(Boolean resolved) {
        this.resolved = resolved;
    }

    /**
     * @return the resolver
     */
    public String getResolver() {
        return resolver;
    }

    /**
     * @param resolver the resolver to set
     */
    public void setResolver(String resolver) {
        this.resolver = resolver;
    }

    /**
     * @return the conversationId
     */
    public String getConversationId() {
        return conversationId;
    }

    /**
     * @param conversationId the conversationId to set
     */
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * @return the deleted
     */
    public Boolean isDeleted() {
        return deleted;
    }

    /**
     * @param deleted the deleted to set
     */
    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
    
    /**
     * @return the excCellDeleted
     */
    public Boolean isExcCellDeleted() {
        // May return null. updateCommentOrReplies treats null as "not sent".
        return excCellDeleted;
    }

    /**
     * @param excCellDeleted the excCellDeleted to set
     */
    public void setExcCellDeleted(Boolean excCellDeleted) {
        this.excCellDeleted = excCellDeleted;
    }

    /**
     * @return the replies
     */
    public List<ExcCommentsModel> getReplies() {
        return replies;
    }

    /**
     * @param replies the replies to set
     */
    public void setReplies(List<ExcCommentsModel> replies) {
        this.replies = replies;
    }

    /**
     * @return the userMentions
     */
    public List<String> getUserMentions() {
        return userMentions;
    }

    /**
     * @param userMentions the userMentions to set
     */
    public void setUserMentions(List<String> userMentions) {
        this.userMentions = userMentions;
    }

    /**
     * @return the deleteUserMentions
     */
    public List<String> getDeleteUserMentions() {
        return deleteUserMentions;
    }

    /**
     * @param deleteUserMentions the deleteUserMentions to set
     */
    public void setDeleteUserMentions(List<String> deleteUserMentions) {
        this.deleteUserMentions = deleteUserMentions;
    }
    
}
