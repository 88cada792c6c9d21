// Stand-in for Confluence's PreRenderedMailNotificationQueueItem, written for this project (not the real Atlassian API).
package com.atlassian.confluence.mail.template;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.core.task.Task;
import com.atlassian.user.User;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.activation.DataSource;

/**
 * A mail whose body is rendered when built. Sending writes it as a text file (To, From, Subject, Attachments,
 * a blank line, the body) into the mail directory the MultiQueueTaskManager sets.
 */
public class PreRenderedMailNotificationQueueItem implements Task {
    private static final AtomicLong COUNTER = new AtomicLong();
    private final User receiver;
    private final User sender;
    private final String subject;
    private final String body;
    private final List<String> attachmentNames;
    private Path mailDirectory;

    private PreRenderedMailNotificationQueueItem(Builder builder, String body) {
        this.receiver = builder.receiver;
        this.sender = builder.sender;
        this.subject = builder.subject;
        this.body = body;
        // Only the parts' names are kept, for the Attachments line, whereas Confluence's item
        // attaches the parts themselves to the mail.
        this.attachmentNames = builder.relatedBodyParts.stream().map(DataSource::getName).collect(Collectors.toList());
    }

    public static Builder with(User receiver, String templateName, String subject) {
        return new Builder(receiver, templateName, subject);
    }

    public void setMailDirectory(Path mailDirectory) {
        this.mailDirectory = mailDirectory;
    }

    @Override
    public void execute() throws Exception {
        // Unlike Confluence's item, which sends through the configured mail server, this only
        // writes a file, and with no directory set createDirectories throws a
        // NullPointerException.
        Files.createDirectories(mailDirectory);
        String text = "To: " + email(receiver) + "\nFrom: " + email(sender) + "\nSubject: " + subject
                + "\nAttachments: " + String.join(", ", attachmentNames) + "\n\n" + body;
        String fileName = String.format("%d-%03d.txt", System.currentTimeMillis(), COUNTER.incrementAndGet());
        Files.writeString(mailDirectory.resolve(fileName), text);
    }

    private static String email(User user) {
        return user == null ? "" : user.getEmail();
    }

    public static class Builder {
        private final User receiver;
        private final String templateName;
        private final String subject;
        private User sender;
        private String templateLocation = "";
        private Map<String, Object> context = new HashMap<>();
        private Collection<DataSource> relatedBodyParts = new ArrayList<>();

        private Builder(User receiver, String templateName, String subject) {
            this.receiver = receiver;
            this.templateName = templateName;
            this.subject = subject;
        }

        public Builder andSender(User sender) {
            this.sender = sender;
            return this;
        }

        public Builder andTemplateLocation(String templateLocation) {
            this.templateLocation = templateLocation;
            return this;
        }

        public Builder andContext(Map<String, Object> context) {
            this.context = context;
            return this;
        }

        public Builder andRelatedBodyParts(Collection<DataSource> relatedBodyParts) {
            this.relatedBodyParts = relatedBodyParts;
            return this;
        }

        /** Renders the template templateLocation + "/" + templateName from the classpath. */
        public PreRenderedMailNotificationQueueItem render() {
            return new PreRenderedMailNotificationQueueItem(this,
                    VelocityUtils.getRenderedTemplate(templateLocation + "/" + templateName, context));
        }
    }
}
