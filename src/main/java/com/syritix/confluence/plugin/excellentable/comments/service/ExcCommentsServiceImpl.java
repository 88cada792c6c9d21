/*
 * Stores, reads, updates and soft-deletes threaded comments on table cells through ActiveObjects.
 * A row is a top-level comment when its CONVERSATION_ID equals its own ID, and a reply when
 * CONVERSATION_ID holds its parent's ID. Writes keep the parent's CONVERSATION_MODIFIED stamp
 * current, so listings sorted by that stamp show the most recently active threads first. Each
 * listing method finds matching rows and reduces them to conversation ids. It then rebuilds every
 * thread through getExcComment with the first page of its replies. Authors and edit rights both
 * come from the user bound to the current thread, and each new comment or reply is passed to the
 * mailer after it is created.
 */
package com.syritix.confluence.plugin.excellentable.comments.service;

import com.syritix.confluence.plugin.excellentable.comments.ao.ExcComments;
import com.syritix.confluence.plugin.excellentable.comments.model.ExcCommentsModel;
import com.syritix.confluence.plugin.excellentable.comments.rest.ExcCommentsRest;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class contains the comments business logic.
 *
 */
@Service
public class ExcCommentsServiceImpl implements ExcCommentsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExcCommentsServiceImpl.class);

    private final ActiveObjects ao;
    /**
     * Set by setter injection after construction; addExcComment calls it on every request, so it
     * must be present before that method runs.
     */
    private CommentMailer commentMailer;

    @Autowired
    public ExcCommentsServiceImpl(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Autowired
    public void setCommentMailer(CommentMailer commentMailer) {
        this.commentMailer = commentMailer;
    }

    @Override
    public ExcCommentsModel addExcComment(ExcCommentsModel excCommentsModel, String commentId) {
        // The new row and the parent's stamp change are written inside one transaction, which
        // finishes before the mailer runs below.
        ExcCommentsModel newModel = ao.executeInTransaction(() ->
                createNewExcCommentOrReply(excCommentsModel, commentId)
        );
        // For a reply, the parent row is loaded so the mail can quote the parent's author and
        // message. For a top-level comment both of these are passed as null. The mailer receives
        // the incoming model, not the created one.
        if (!StringUtils.isBlank(commentId)) {
            ExcComments excComments = ao.executeInTransaction(() ->
                    ao.get(ExcComments.class, commentId)
            );
            commentMailer.prepareDataAndPublishMail(excCommentsModel, commentId, excComments.getAuthor(), excComments.getMessage());
        } else {
            commentMailer.prepareDataAndPublishMail(excCommentsModel, commentId, null, null);
        }
        return newModel;
    }

    @Override
    public ExcCommentsModel getExcComment(String commentId, int replyStartIndex, int replyCount) {
        ExcCommentsModel responseModel = null;
        // Matches the row by ID only while it is neither soft-deleted nor flagged as belonging to
        // a deleted cell. Any count other than one leaves the result null, and the listing methods
        // drop null results.
        ExcComments[] excComments = ao.find(ExcComments.class,
                Query.select().where("ID = ? AND DELETED = ? AND EXC_CELL_DELETED = ? ", commentId, Boolean.FALSE, Boolean.FALSE)
        );
        if (excComments.length == 1) {
            responseModel = new ExcCommentsModel();
            updateResponseModelWithComment(excComments[0], responseModel);
            // Replies are the conversation's other non-deleted rows, oldest first, paged in the
            // database. For example, replyStartIndex 5 and replyCount 5 return the sixth through
            // tenth replies.
            ExcComments[] excReplies = ao.find(ExcComments.class,
                    Query.select()
                            .where("CONVERSATION_ID = ? AND DELETED = ? AND ID != ?", commentId, Boolean.FALSE, commentId)
                            .order("CREATED ASC").offset(replyStartIndex).limit(replyCount)
            );
            LOGGER.debug("Sending {} replies", excReplies.length);
            List<ExcCommentsModel> replies = new ArrayList<>();
            // Reply models carry only id, message, dates and author.
            Arrays.stream(excReplies).forEach(reply -> updateResponseModelWithReplies(reply, replies));
            responseModel.setReplies(replies);
        }
        return responseModel;
    }

    @Override
    public ExcCommentsModel updateExcComment(ExcCommentsModel excCommentsModel, String commentId) {
        ExcComments[] excComments = ao.find(ExcComments.class,
                Query.select().where("ID = ?", commentId)
        );
        // Only the author may edit, compared case-insensitively with the current user. Null is
        // returned when the ID does not match exactly one row or when the current user is not the
        // author.
        if (excComments.length == 1 && isAuthorOfCommentOrReply(excComments[0].getAuthor())) {
            boolean isModified = false;
            String message = excCommentsModel.getMessage();
            // A blank message leaves the stored text unchanged, so a request may change only the
            // flags.
            if (StringUtils.isNotBlank(message)) {
                excComments[0].setMessage(message);
                isModified = true;
            }
            Boolean resolved = excCommentsModel.isResolved();
            // Resolution applies to top-level comments only, and a null value leaves it as it is.
            // Resolving records the current user as resolver, and reopening clears the resolver.
            if (isComment(excComments[0]) && resolved != null
                    && isAuthorOfCommentOrReply(excComments[0].getAuthor())) {
                excComments[0].setResolved(resolved);
                if (resolved) {
                    excComments[0].setResolver(getCurrentUserNameBeingUsed());
                } else {
                    excComments[0].setResolver(null);
                }
                isModified = true;
            }

            // Only the top level comment, i.e. "conversationId = id", is updated with the excCellDeleted flag.
            Boolean excCellDeleted = excCommentsModel.isExcCellDeleted();
            if (isComment(excComments[0]) && excCellDeleted != null
                    && isAuthorOfCommentOrReply(excComments[0].getAuthor())) {
                excComments[0].setExcCellDeleted(excCellDeleted);
                isModified = true;
            }

            // Any change stamps the row itself. A top-level comment also stamps its own
            // conversation time. A reply passes the time to its parent instead, which moves that
            // thread up in listings sorted by CONVERSATION_MODIFIED.
            if (isModified) {
                Date modifiedDate = new Date();
                excComments[0].setModified(modifiedDate);
                if (isComment(excComments[0])) {
                    excComments[0].setConversationModified(modifiedDate);
                } else {
                    updateParentCommentsConversationModifiedDate(excComments[0], modifiedDate);
                }
            }
            // The row is saved whether or not any field changed.
            excComments[0].save();
            ExcCommentsModel responseModel = new ExcCommentsModel();
            setNecessaryParts(excComments[0], responseModel);
            // A reply's response holds only the basic fields. A comment's response also gets
            // table, sheet, resolution and conversation fields.
            if (isComment(excComments[0])) {
                updateResponseModelWithComment(excComments[0], responseModel);
            }
            return responseModel;
        }
        return null;
    }

    @Override
    public boolean deleteExcComment(String commentId) {
        // Only rows not yet deleted match, so a second delete of the same id returns false.
        ExcComments[] excComments = ao.find(ExcComments.class,
                Query.select().where("ID = ? AND DELETED = ? ", commentId, Boolean.FALSE)
        );
        Date modifiedDate = new Date();
        if (excComments.length == 1 && isAuthorOfCommentOrReply(excComments[0].getAuthor())) {
            // Deletion only sets the DELETED flag; the row itself stays in the table.
            excComments[0].setDeleted(true);
            excComments[0].setModified(modifiedDate);
            excComments[0].save();
            // A row whose CONVERSATION_ID differs from its ID is a reply. Only that reply is
            // flagged, and its parent's conversation stamp moves forward.
            if (!excComments[0].getConversationId().equals(commentId)) {
                updateParentCommentsConversationModifiedDate(excComments[0], modifiedDate);
                return true;
            } else {
                // Deleting a top-level comment also flags each of its live replies with the same
                // timestamp. This takes the whole thread out of the read queries, which all filter
                // on DELETED.
                excComments[0].setConversationModified(modifiedDate);
                excComments[0].save();
                excComments = ao.find(ExcComments.class,
                        Query.select().where("CONVERSATION_ID = ? AND ID != ? AND DELETED = ?",
                                commentId, commentId, Boolean.FALSE)
                );
                for (ExcComments excComment : excComments) {
                    excComment.setDeleted(true);
                    excComment.setModified(modifiedDate);
                    excComment.save();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public List<ExcCommentsModel> getExcComments(String excId, String excSheetId, int commentStartIndex, int commentCount) {
        ExcComments[] excComments;
        // A blank sheet id widens the search to every sheet of the table. The quoted column
        // comparison keeps top-level rows only. Offset and limit page over those rows in the
        // database, newest conversation activity first.
        if (StringUtils.isNotBlank(excSheetId)) {
            excComments = ao.find(ExcComments.class,
                    Query.select().where("EXC_ID = ? AND EXC_SHEET_ID = ? AND DELETED = ? AND EXC_CELL_DELETED = ?  AND \"CONVERSATION_ID\" = \"ID\"",
                            excId, excSheetId, Boolean.FALSE, Boolean.FALSE)
                            .order("CONVERSATION_MODIFIED DESC").offset(commentStartIndex).limit(commentCount)
            );
        } else {
            excComments = ao.find(ExcComments.class,
                    Query.select().where("EXC_ID = ? AND DELETED = ? AND EXC_CELL_DELETED = ? AND \"CONVERSATION_ID\" = \"ID\"",
                            excId, Boolean.FALSE, Boolean.FALSE)
                            .order("CONVERSATION_MODIFIED DESC").offset(commentStartIndex).limit(commentCount)
            );
        }
        return createCommentsModelList(excComments);
    }

    /**
     * Turns rows into full thread models. Repeated conversation ids are collapsed while keeping
     * first-seen order. Each thread is reloaded through getExcComment with replies from index zero
     * up to the REST layer's default count, and threads that reload as null are dropped.
     */
    private List<ExcCommentsModel> createCommentsModelList(ExcComments[] excComments) {
        int defaultReplyStartIndex = 0;
        List<ExcCommentsModel> commentsModelList = Arrays.stream(excComments)
                .map(ExcComments::getConversationId).distinct()
                .map(conversationId -> getExcComment(conversationId, defaultReplyStartIndex, ExcCommentsRest.DEFAULT_REPLY_COUNT)).filter(Objects::nonNull)
                .collect(Collectors.toList());
        return commentsModelList;
    }

    @Override
    public List<ExcCommentsModel> getExcComments(String excId, String excSheetId, int commentStartIndex, int commentCount, Boolean resolved) {
        ExcComments[] excComments;
        // Works like the other overload but also requires RESOLVED to equal the given flag, so
        // open and resolved threads are listed apart.
        if (StringUtils.isNotBlank(excSheetId)) {
            excComments = ao.find(ExcComments.class,
                    Query.select().where("EXC_ID = ? AND EXC_SHEET_ID = ? AND DELETED = ? AND EXC_CELL_DELETED = ? AND RESOLVED = ? AND \"CONVERSATION_ID\" = \"ID\"",
                            excId, excSheetId, Boolean.FALSE, Boolean.FALSE, resolved)
                            .order("CONVERSATION_MODIFIED DESC").offset(commentStartIndex).limit(commentCount)
            );
        } else {
            excComments = ao.find(ExcComments.class,
                    Query.select().where("EXC_ID = ? AND DELETED = ? AND EXC_CELL_DELETED = ? AND RESOLVED = ? AND \"CONVERSATION_ID\" = \"ID\"",
                            excId, Boolean.FALSE,
                            Boolean.FALSE, resolved)
                            .order("CONVERSATION_MODIFIED DESC").offset(commentStartIndex).limit(commentCount)
            );
        }
        return createCommentsModelList(excComments);
    }

    @Override
    public List<ExcCommentsModel> getExcCommentsOfLoggedInUser(String excId, String excSheetId, int commentStartIndex,
                                                               int commentCount, Boolean resolved) {
        String loggedInUser = getCurrentUserNameBeingUsed();
        ExcComments[] excComments;
        if (StringUtils.isNotBlank(excSheetId)) {
            // Matches every live row the user wrote, comments and replies alike. The IS NULL
            // alternatives let rows that never had a sheet id or cell flag stored still match.
            excComments = ao.find(ExcComments.class,
                    Query.select("CONVERSATION_ID, CONVERSATION_MODIFIED").distinct().where("EXC_ID = ? AND (EXC_SHEET_ID = ? OR EXC_SHEET_ID IS NULL) " +
                                    "AND DELETED = ? AND (EXC_CELL_DELETED = ? OR EXC_CELL_DELETED IS NULL) AND RESOLVED = ? AND AUTHOR = ?",
                            excId, excSheetId, Boolean.FALSE, Boolean.FALSE, resolved, loggedInUser)
                            .order("CONVERSATION_MODIFIED DESC")
            );
        } else {
            excComments = ao.find(ExcComments.class,
                    Query.select("CONVERSATION_ID, CONVERSATION_MODIFIED").distinct().where("EXC_ID = ? AND DELETED = ? AND (EXC_CELL_DELETED = ? OR EXC_CELL_DELETED IS NULL) AND RESOLVED = ? AND AUTHOR = ?",
                            excId, Boolean.FALSE, Boolean.FALSE, resolved, loggedInUser)
                            .order("CONVERSATION_MODIFIED DESC")
            );
        }
        // Several rows may share a conversation, so only the first row per conversation id in sort
        // order is kept before paging. Paging happens here in memory rather than in the query, so
        // commentStartIndex and commentCount count conversations, not rows.
        return createCommentsModelList(Arrays.stream(excComments).filter(distinctByKey(ExcComments::getConversationId))
                .skip(commentStartIndex).limit(commentCount).toArray(ExcComments[]::new));
    }

    @Override
    public List<ExcCommentsModel> getExcCommentsOfLoggedInUserMention(String excId, String excSheetId, int commentStartIndex,
                                                                      int commentCount, Boolean resolved) {
        String loggedInUser = getCurrentUserNameBeingUsed();
        // the user name matched literally: LIKE's wildcards in it are escaped
        String mention = "%@[" + loggedInUser.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "]%";
        ExcComments[] excComments;
        if (StringUtils.isNotBlank(excSheetId)) {
            // A row counts when the user wrote it or is mentioned in it. Rows are sorted by their
            // own MODIFIED time, so one conversation can appear several times.
            excComments = ao.find(ExcComments.class,
                    Query.select("CONVERSATION_ID, MODIFIED").distinct().where("EXC_ID = ? AND EXC_SHEET_ID = ? " +
                                    "AND DELETED = ? AND (EXC_CELL_DELETED = ? OR EXC_CELL_DELETED IS NULL) AND RESOLVED = ? AND ( AUTHOR = ? OR MESSAGE LIKE ? ESCAPE '!' )",
                            excId, excSheetId, Boolean.FALSE, Boolean.FALSE, resolved, loggedInUser, mention)
                            .order("MODIFIED DESC")
            );
        } else {
            excComments = ao.find(ExcComments.class,
                    Query.select("CONVERSATION_ID, MODIFIED").distinct().where("EXC_ID = ? AND DELETED = ? " +
                                    "AND (EXC_CELL_DELETED = ? OR EXC_CELL_DELETED IS NULL) AND RESOLVED = ? AND ( AUTHOR = ? OR MESSAGE LIKE ? ESCAPE '!' )",
                            excId, Boolean.FALSE, Boolean.FALSE, resolved, loggedInUser, mention)
                            .order("MODIFIED DESC")
            );
        }

        // Keeps each conversation at the position of its newest matching row. For example, rows of
        // A at 12:00 and 10:00 and of B at 11:00 sort as A, B, A and reduce to A, B before the
        // skip and limit apply.
        List<ExcComments> excCommentsList = Arrays.stream(excComments)
                .filter(distinctByKey(comment -> comment.getConversationId()))
                .skip(commentStartIndex).limit(commentCount)
                .collect(Collectors.toList());
        int defaultReplyStartIndex = 0;
        // The ids are already distinct here, so each surviving conversation is reloaded directly,
        // and any that reload as null are dropped.
        List<ExcCommentsModel> commentsModelList = excCommentsList
                .stream()
                .map(excComment -> getExcComment(excComment.getConversationId(), defaultReplyStartIndex, ExcCommentsRest.DEFAULT_REPLY_COUNT)).filter(Objects::nonNull)
                .collect(Collectors.toList());
        return commentsModelList;
    }

    @Override
    public ExcComments[] getExcCommentById(String commentId) {
        // Returns the raw rows for the id, deleted ones included. The array is empty when nothing
        // matches.
        return ao.find(ExcComments.class,Query.select().where("ID = ?", commentId));
    }
    /**
     * Filter to return a predicate which tests each element of stream for uniqueness.
     */
    private <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // Each returned predicate owns its own set, so a fresh one is needed for every stream. The
        // first element with a given key passes, because add returns true only for a key not yet
        // present.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    private ExcCommentsModel createNewExcCommentOrReply(ExcCommentsModel excCommentsModel, String commentIdOfReply) {
        // One timestamp serves as the created and modified time, and for a top-level comment also
        // as the conversation time.
        Date createdDate = new Date();
        String author = getCurrentUserNameBeingUsed();
        ExcComments excComments;
        if (StringUtils.isBlank(commentIdOfReply)) {
            excComments = ao.create(ExcComments.class,
                    new DBParam("MESSAGE", excCommentsModel.getMessage()),
                    new DBParam("CREATED", createdDate),
                    new DBParam("MODIFIED", createdDate),
                    new DBParam("CONVERSATION_MODIFIED", createdDate),
                    new DBParam("AUTHOR", author),
                    new DBParam("EXC_ID", excCommentsModel.getExcId()),
                    new DBParam("EXC_SHEET_ID", excCommentsModel.getExcSheetId())
            );
        } else {
            // A reply is created without a sheet id or conversation stamp; its sheet id is copied
            // from the parent below.
            excComments = ao.create(ExcComments.class,
                    new DBParam("MESSAGE", excCommentsModel.getMessage()),
                    new DBParam("CREATED", createdDate),
                    new DBParam("MODIFIED", createdDate),
                    new DBParam("AUTHOR", author),
                    new DBParam("EXC_ID", excCommentsModel.getExcId())
            );
        }
        // The row must be saved before its generated ID can be read and used as a conversation id.
        excComments.save();
        String commentId = excComments.getID();
        if (StringUtils.isBlank(commentIdOfReply)) {
            // Pointing a comment's conversation at itself is what marks it as top-level, both for
            // isComment and for the listing queries.
            excComments.setConversationId(commentId);
            // Need to set the default value as false
            excComments.setExcCellDeleted(false);
            excComments.save();
        } else {
            excComments.setConversationId(commentIdOfReply);
            // A reply takes the sheet id of its parent comment.
            ExcComments[] excParent = ao.find(ExcComments.class,
                    Query.select().where("ID = ? AND DELETED = ? ", commentIdOfReply, Boolean.FALSE)
            );
            // When the parent is missing or already deleted, the reply is still saved, but it
            // keeps no sheet id and no parent gets stamped.
            if (excParent.length == 1) {
                excParent[0].setConversationModified(createdDate);
                excParent[0].save();
                LOGGER.debug("Updated conversation modified date of the parent comment having id {}", excParent[0].getID());
                excComments.setExcSheetId(excParent[0].getExcSheetId());
            }
            excComments.save();
        }
        ExcCommentsModel responseModel = new ExcCommentsModel();
        responseModel.setId(excComments.getID());
        responseModel.setMessage(excComments.getMessage());
        responseModel.setCreated(excComments.getCreated());
        responseModel.setModified(excComments.getModified());
        responseModel.setAuthor(excComments.getAuthor());
        // Table, sheet, resolution, conversation-time and cell fields are returned for top-level
        // comments only.
        if (StringUtils.isBlank(commentIdOfReply)) {
            responseModel.setExcId(excComments.getExcId());
            responseModel.setExcSheetId(excComments.getExcSheetId());
            responseModel.setResolved(excComments.isResolved());
            responseModel.setConversationModified(excComments.getConversationModified());
            responseModel.setExcCellDeleted(excComments.isExcCellDeleted());
        }
        responseModel.setConversationId(excComments.getConversationId());
        responseModel.setDeleted(excComments.isDeleted());
        return responseModel;
    }

    /**
     * Reads the name of the user bound to the current request thread; both new authors and edit
     * rights depend on it.
     */
    protected String getCurrentUserNameBeingUsed() {
        //gets the name of the current user being used
        return AuthenticatedUserThreadLocal.get().getName();
    }

    private void updateResponseModelWithReplies(ExcComments excComment, List<ExcCommentsModel> replies) {
        ExcCommentsModel excCommentsModel = new ExcCommentsModel();
        setNecessaryParts(excComment, excCommentsModel);
        replies.add(excCommentsModel);
    }

    /**
     * Adds the fields a top-level comment needs on top of the basic ones that setNecessaryParts
     * copies.
     */
    private void updateResponseModelWithComment(ExcComments excComment, ExcCommentsModel excCommentsModel) {
        setNecessaryParts(excComment, excCommentsModel);
        excCommentsModel.setExcId(excComment.getExcId());
        excCommentsModel.setExcSheetId(excComment.getExcSheetId());
        excCommentsModel.setResolved(excComment.isResolved());
        excCommentsModel.setResolver(excComment.getResolver());
        excCommentsModel.setConversationId(excComment.getConversationId());
        excCommentsModel.setDeleted(excComment.isDeleted());
        excCommentsModel.setExcCellDeleted(excComment.isExcCellDeleted());
        excCommentsModel.setConversationModified(excComment.getConversationModified());
    }

    private void setNecessaryParts(ExcComments excComment, ExcCommentsModel excCommentsModel) {
        excCommentsModel.setId(excComment.getID());
        excCommentsModel.setMessage(excComment.getMessage());
        excCommentsModel.setCreated(excComment.getCreated());
        excCommentsModel.setModified(excComment.getModified());
        excCommentsModel.setAuthor(excComment.getAuthor());
    }

    /**
     * Checks if it is a comment or not. Checks by comparing the ID and CONVERSATION_ID. If both are same then it is
     * considered as a comment else a reply
     * @return true if it is a comment else false
     */
    private boolean isComment(ExcComments excComment) {
        String commentId = excComment.getID();
        String conversationId = excComment.getConversationId();
        return commentId.equals(conversationId);
    }

    /**
     * Save the modified date to the parent comment of the given reply.
     * @param reply reply to a comment
     * @param modifiedDate the date value to update for parent's conversation modified date
     */
    private void updateParentCommentsConversationModifiedDate(ExcComments reply, Date modifiedDate) {
        String conversationId = reply.getConversationId();
        // The quoted column comparison picks the row whose ID equals the conversation id, which is
        // the top-level comment, whether or not it is deleted. If the query does not return
        // exactly one row, nothing is changed.
        ExcComments[] parentComment = ao.find(ExcComments.class,
                Query.select().where("CONVERSATION_ID = ? AND \"CONVERSATION_ID\" = \"ID\"", conversationId)
        );
        if (parentComment.length == 1) {
            parentComment[0].setConversationModified(modifiedDate);
            parentComment[0].save();
            LOGGER.debug("Updated conversation modified date of the parent comment having id {}", parentComment[0].getID());
        }
    }

    /**
     * Names are compared ignoring case, so a stored author ABC matches a current user abc.
     */
    protected boolean isAuthorOfCommentOrReply(String commentsAuthorName) {
        return commentsAuthorName.equalsIgnoreCase(AuthenticatedUserThreadLocal.get().getName());
    }
}
