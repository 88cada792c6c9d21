/*
 * Declares the comment operations for a table sheet: adding a comment or a reply, reading one with
 * paged replies, updating, deleting, and listing a sheet's comments by page, optionally narrowed
 * by resolved state.
 */
package com.syritix.confluence.plugin.excellentable.comments.service;

import com.syritix.confluence.plugin.excellentable.comments.ao.ExcComments;
import com.syritix.confluence.plugin.excellentable.comments.model.ExcCommentsModel;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

/**
 * With Active Objects this annotation makes each call on an implementation run inside a single
 * transaction.
 */
@Transactional
public interface ExcCommentsService {

    /**
     * Add a comment
     *
     * @param excCommentsModel - model to add a comment
     * @param commentId        - the comment to reply to, blank to add a comment
     */
    ExcCommentsModel addExcComment(final ExcCommentsModel excCommentsModel, String commentId);

    ExcCommentsModel getExcComment(String commentId, int replyStartIndex, int replyCount);

    ExcCommentsModel updateExcComment(ExcCommentsModel excCommentsModel, String commentId);

    boolean deleteExcComment(String commentId);

    List<ExcCommentsModel> getExcComments(String excId, String excSheetId, int commentStartIndex, int commentCount);

    /**
     * A resolved argument narrows the listing; the shorter overload takes no such filter.
     */
    List<ExcCommentsModel> getExcComments(String excId, String excSheetId, int commentStartIndex, int commentCount, Boolean resolved);

    List<ExcCommentsModel> getExcCommentsOfLoggedInUser(String excId, String excSheetId, int commentStartIndex, int commentCount, Boolean resolved);

    List<ExcCommentsModel> getExcCommentsOfLoggedInUserMention(String excId, String excSheetId, int commentStartIndex, int commentCount, Boolean resolved);

    /**
     * Returns an array of ExcComments records rather than a model.
     */
    ExcComments[] getExcCommentById(String commentId);
}
