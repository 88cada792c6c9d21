package com.syritix.confluence.plugin.excellentable.comments.service;

import com.syritix.confluence.plugin.excellentable.comments.model.ExcCommentsModel;

/**
 * Publishes comment notification mails to the mentioned users, the author of the replied-to
 * comment and the Excellentable creator.
 */
public interface CommentMailer {

    /**
     * @param excCommentsModel current comment is everything
     * @param commentChainAuthorS original comment chain holder if applicable
     * @param originalCommentMessage original message in the comment
     */
    void prepareDataAndPublishMail(
            final ExcCommentsModel excCommentsModel,
            String commentId,
            String commentChainAuthorS,
            final String originalCommentMessage
    );
}
