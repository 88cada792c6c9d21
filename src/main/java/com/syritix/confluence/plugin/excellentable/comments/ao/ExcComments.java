package com.syritix.confluence.plugin.excellentable.comments.ao;

import com.syritix.confluence.plugin.excellentable.ao.entity.EntityUuidKey;

import java.util.Date;

import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Preload makes ActiveObjects fetch all columns when an entity is loaded, instead of one query per
 * getter.
 */
@Preload
@Table("ExcComments")
public interface ExcComments extends EntityUuidKey {
	
	/**
	 * UNLIMITED maps the message to an unbounded text column, so long comments are not cut to a
	 * varchar length.
	 */
	@StringLength(StringLength.UNLIMITED)
	@NotNull
	public String getMessage(); 
	public void setMessage(String message);
	
	@NotNull
	public Date getCreated(); 
	public void setCreated(Date created);
	
	@NotNull
	public Date getModified(); 
	public void setModified(Date modified);

	/**
	 * Nullable, unlike created and modified, which must always be set.
	 */
	public Date getConversationModified();
	public void setConversationModified(Date conversationModified);
	
	@NotNull
	public String getAuthor(); 
	public void setAuthor(String author);
	
	public String getExcId(); 
	public void setExcId(String excId);
	
	public String getExcSheetId(); 
	public void setExcSheetId(String sheetId);
	
	/**
	 * For topic-starter, it represents the comment or reply is resolved
	 * For reply to topic, its value always remains false
	 */
	@Default("false")
	@NotNull
	public boolean isResolved(); 
	public void setResolved(boolean resolved);
	
	public String getResolver();
	public void setResolver(String resolver);

	/**
	 * For topic-starter, it is set equal to its own id while reply to topic, it contains the id of 
	 * conversation's topic starter
	 */
	public String getConversationId();
	public void setConversationId(String ConversationId);
	
	/**
	 * For topic-starter, it represents the comment or reply is deleted 
	 * For reply to topic, its value always remains false
	 */
	@Default("false")
	@NotNull
	public boolean isDeleted();
	public void setDeleted(boolean deleted);
	
	/**
	 * Boxed Boolean with no default, so it reads null when the flag was never set, unlike resolved
	 * and deleted.
	 */
	public Boolean isExcCellDeleted();
	public void setExcCellDeleted(Boolean excCellDeleted);
	
	
}
