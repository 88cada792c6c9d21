package com.syritix.confluence.plugin.excellentable.comments.service;

import com.syritix.confluence.plugin.excellentable.comments.ao.ExcComments;
import com.syritix.confluence.plugin.excellentable.comments.model.ExcCommentsModel;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface ExcCommentsService {

    /**
     * Add a comment
     *
     * @param excCommentsModel - model to add a comment
     * @param addOrReply       - add or reply to a comment
     */
    ExcCommentsModel addExcComment(final ExcCommentsModel excCommentsModel, String addOrReply);

    ExcCommentsModel getExcComment(String excId, int offset, int limit);

    ExcCommentsModel updateExcComment(ExcCommentsModel excCommentsModel, String openOrCloseOrEdit);

    boolean deleteExcComment(String commentId);

    List<ExcCommentsModel> getExcComments(String id, String excId, int start, int end);

    List<ExcCommentsModel> getExcComments(String id, String excId, int start, int end, Boolean resolved);

    List<ExcCommentsModel> getExcCommentsOfLoggedInUser(String id, String excId, int start, int end, Boolean resolved);

    List<ExcCommentsModel> getExcCommentsOfLoggedInUserMention(String id, String excId, int start, int end, Boolean resolved);

    ExcComments[] getExcCommentById(String commentId);
}
