package com.syritix.confluence.plugin.excellentable.comments.service;

import com.syritix.confluence.plugin.excellentable.comments.model.CommentMailReqProp;
import com.syritix.confluence.plugin.excellentable.comments.model.ExcCommentsModel;
import com.syritix.confluence.plugin.excellentable.mail.event.SendMailEvent;
import com.syritix.confluence.plugin.excellentable.mail.model.MailRequest;
import com.syritix.confluence.plugin.excellentable.service.TableReader;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.activation.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends up to three mails per comment. Nobody is mailed twice, and the comment's author never gets
 * a mention or reply mail.
 */
@Service
public class CommentMailerImpl implements CommentMailer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommentMailerImpl.class);
    private static final String ANONYMOUS = "Anonymous";
    /**
     * Event key that identifies these mails to SendMailEvent listeners.
     */
    private static final String COMMENT_CREATED =
            CommentMailerImpl.class.getName() + ":Comment created";

    private final EventPublisher eventPublisher;
    private final TableReader tableReader;
    private final UserAccessor userAccessor;
    private final DataSourceFactory dataSourceFactory;
    private final ContentService contentService;
    /**
     * Read once at construction, so a later change to the base URL is not seen by links or the
     * logo URL.
     */
    private final String BASE_URL;

    @Autowired
    public CommentMailerImpl(
            @ComponentImport final EventPublisher eventPublisher,
            final TableReader tableReader,
            @ComponentImport final UserAccessor userAccessor,
            @ComponentImport final DataSourceFactory dataSourceFactory,
            @ComponentImport final ContentService contentService,
            @ComponentImport final SettingsManager settingsManager) {
        this.eventPublisher = eventPublisher;
        this.tableReader = tableReader;
        this.userAccessor = userAccessor;
        this.dataSourceFactory = dataSourceFactory;
        this.contentService = contentService;
        this.BASE_URL = settingsManager.getGlobalSettings().getBaseUrl();
    }

    @Override
    public void prepareDataAndPublishMail(ExcCommentsModel excCommentsModel, String commentId, String commentChainAuthorS, final String originalCommentMessage) {
        // The order below matters. allUserMentions is filled first, and the reply and creator
        // checks use it to skip anyone already mailed.
        final CommentMailReqProp commentMailReqProp = tableReader.getMailItems(excCommentsModel.getExcId());
        final User excellentableAuthor = getUserByName(commentMailReqProp.getCreator());
        final User commentAuthor = AuthenticatedUserThreadLocal.get();

        MailRequest defaultMailRequest = getDefaultMailRequest(excCommentsModel, commentMailReqProp, commentAuthor);
        Set<User> allUserMentions = new HashSet<>();
        // are there any user mention?
        if (excCommentsModel.getUserMentions() != null && excCommentsModel.getUserMentions().size() > 0) {
            // Blank keys are looked up as "Anonymous". The Set collapses repeated mentions of one
            // user into one receiver.
            allUserMentions = excCommentsModel.getUserMentions().stream().map(this::getUserByKey).collect(Collectors.toSet());
            // The author mentioning themselves gets no mail. If that was the only mention,
            // publishEvent sends nothing.
            allUserMentions.remove(commentAuthor);
            String templateName = "userMention.vm";
            String subjectPostFix = "You’ve been Mentioned in a Comment";
            MailRequest mailRequest = updateMailRequest(
                    defaultMailRequest,
                    excCommentsModel,
                    allUserMentions,
                    templateName,
                    subjectPostFix
            );
            // Only the mention mail carries the user avatar.
            mailRequest.setApplyUserAvatar(true);
            publishEvent(mailRequest);
        }

        // is the comment a reply?
        final User commentChainAuthor = getUserByName(commentChainAuthorS);
        // Sent only when the chain author was found, was not already mailed as a mention, and is
        // not the one replying.
        if (commentChainAuthor != null && !allUserMentions.contains(commentChainAuthor) && !commentChainAuthor.equals(commentAuthor)) {
            String templateName = "commentReply.vm";
            String subjectPostFix = "Replied to your Comment";
            Set<User> receivers = new LinkedHashSet<>();
            receivers.add(commentChainAuthor);
            MailRequest mailRequest = updateMailRequest(
                    defaultMailRequest,
                    excCommentsModel,
                    receivers,
                    templateName,
                    subjectPostFix
            );
            // The reply mail shows both the new comment and the replied-to text, with mention
            // markup stripped from each.
            mailRequest.getContext().put("originalComment", cleanUpMessage(originalCommentMessage));
            publishEvent(mailRequest);
        }

        // notify the Excellentable author unless already notified above or they wrote the comment
        if (!allUserMentions.contains(excellentableAuthor) && !Objects.equals(commentChainAuthor, excellentableAuthor) && !Objects.equals(excellentableAuthor, commentAuthor)) {
            Set<User> receivers = new LinkedHashSet<>();
            receivers.add(excellentableAuthor);
            String templateName = "addComment.vm";
            String subjectPostFix = "New Comment";
            MailRequest mailRequest = updateMailRequest(
                    defaultMailRequest,
                    excCommentsModel,
                    receivers,
                    templateName,
                    subjectPostFix
            );
            publishEvent(mailRequest);
        }
    }

    private MailRequest getDefaultMailRequest(ExcCommentsModel excCommentsModel, CommentMailReqProp commentMailReqProp, User commentAuthor) {
        final String templateLocation = "/comments/template/mail/";
        String pageTitle = getPageTitle(commentMailReqProp);
        // Example: title "Budget", id 42 and postfix "New Comment" give "[Budget][Excellentable ID
        // - 42] - New Comment". With no title, the bracketed title prefix is left off.
        String mailSubject = "[Excellentable ID - " + excCommentsModel.getExcId() + "] - ";
        if (!"".equals(pageTitle)) {
            mailSubject = "[" + pageTitle + "]" + mailSubject;
        }
        Map<String, Object> context = new HashMap<>();

        // Add Excellentable Logo
        List<DataSource> attachments = new ArrayList<>();

        final String excSyritixLogo = this.BASE_URL + "/download/resources/Syritix.Excellentable:share-filter-resources/syritixExcellentable.png";
        URL iconUrl = null;
        try {
            iconUrl = new URL(excSyritixLogo);
        } catch (MalformedURLException e) {
            LOGGER.warn("Not able to retrieve icon for url", e);
        }

        // A malformed logo URL does not stop the mail. It goes without the logo attachment, and
        // the template gets an empty logo name.
        if (iconUrl != null) {
            final DataSource logoDs = dataSourceFactory.getURLResource(iconUrl, "excellentableLogo");
            attachments.add(logoDs);
            context.put("excellentableLogo", logoDs.getName());
        } else {
            context.put("excellentableLogo", "");
        }
        context.put("userFullName", commentAuthor.getFullName());
        context.put("pageLink", this.BASE_URL + "/pages/viewpage.action?pageId=" + commentMailReqProp.getContentEntityId());
        context.put("pageTitle", pageTitle);

        return new MailRequest(mailSubject, templateLocation, commentAuthor, context, attachments);
    }

    @NotNull
    private MailRequest updateMailRequest(MailRequest defaultMailRequest, ExcCommentsModel excCommentsModel, Set<User> receivers, String templateName, String subjectPostfix) {
        MailRequest currentMailRequest;
        try {
            // Each mail starts from the shared default, so subject postfixes do not pile up across
            // the three mails.
            currentMailRequest = (MailRequest) defaultMailRequest.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        currentMailRequest.setTemplateName(templateName);
        currentMailRequest.setMailSubject(currentMailRequest.getMailSubject() + subjectPostfix);
        currentMailRequest.getContext().put("commentContent", cleanUpMessage(excCommentsModel.getMessage()));
        currentMailRequest.setReceivers(receivers);
        return currentMailRequest;
    }

    /**
     * Replaces mention markup "@[name](key)" with just the name. For example, "Hi @[user1](a1b2)!"
     * becomes "Hi user1!". Null or blank input is returned unchanged.
     */
    public String cleanUpMessage(final String message) {
        if (StringUtils.isBlank(message)) {
            return message;
        }
        final int LENGTH_OF_BRACKET = 1;
        // A name may hold word characters, '.', '_', '-' and at most one '@'. The key holds only
        // word characters.
        String regex = "@\\[[\\w._\\-]*@?[\\w._\\-]*]\\(\\w*\\)";
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(message);
        StringBuilder stringBuilder = new StringBuilder();
        int end = 0;
        while(matcher.find()) {
            // The pattern has no groups, so this runs once per match, for the whole match.
            for (int i = 0; i <= matcher.groupCount(); i++) {
                final int start = matcher.start(i);
                stringBuilder.append(message, end, start);
                end = matcher.end(i);
                // '[' is searched from the match start, and the name cannot contain ']', so both
                // indexes fall inside the match.
                int startingIndexName = message.indexOf("[", start) + LENGTH_OF_BRACKET;
                int endingIndexName = message.indexOf("]", start);
                stringBuilder.append(message, startingIndexName, endingIndexName);
            }
        }
        // Copies whatever text follows the last match.
        stringBuilder.append(message, end, message.length());
        return stringBuilder.toString();
    }

    private String getPageTitle(CommentMailReqProp commentMailReqProp) {
        ContentId contentId = ContentId.of(commentMailReqProp.getContentEntityId());
        final Optional<Content> fetch = contentService.find().withId(contentId).fetch();
        if (fetch.isPresent()) {
            Content content = fetch.get();
            return content.getTitle();
        }
        // An empty title tells getDefaultMailRequest to leave the title out of the subject.
        return "";
    }

    private User getUserByKey(final String userKeyString) {
        String userKeyUpdated = userKeyString;
        if (StringUtils.isBlank(userKeyString)) {
            userKeyUpdated = ANONYMOUS;
        }
        UserKey userKey = new UserKey(userKeyUpdated);
        return userAccessor.getUserByKey(userKey);
    }

    private User getUserByName(final String userName) {
        return userAccessor.getUserByName(userName);
    }

    private void publishEvent(final MailRequest mailRequest) {
        // Skips events with no receivers, such as a mention list holding only the comment author.
        if (mailRequest.getReceivers().size() > 0) {
            eventPublisher.publish(new SendMailEvent(COMMENT_CREATED, mailRequest));
        }
    }

}
