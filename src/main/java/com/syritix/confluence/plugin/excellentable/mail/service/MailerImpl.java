/*
 * Listens for SendMailEvent and turns each request into one rendered mail per receiver, queued on
 * the shared task manager. The bean registers with the event publisher once Spring has set it up
 * and unregisters on destroy. The data source factory arrives by setter injection. For every
 * non-null receiver it copies the request's attachments and optionally adds that receiver's
 * avatar. It then renders the template with the request's sender and context and hands the result
 * to the mail queue.
 */
package com.syritix.confluence.plugin.excellentable.mail.service;

import com.syritix.confluence.plugin.excellentable.mail.event.SendMailEvent;
import com.syritix.confluence.plugin.excellentable.mail.model.MailRequest;
import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.confluence.mail.template.PreRenderedMailNotificationQueueItem;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MailerImpl implements Mailer, InitializingBean, DisposableBean {

    /**
     * Name of the task queue that addTask places rendered mails on.
     */
    public static final String MAIL = "mail";

    private static final Logger LOGGER = LoggerFactory.getLogger(MailerImpl.class);

    private final EventPublisher eventPublisher;
    private final MultiQueueTaskManager multiQueueTaskManager;
    /**
     * Set by setter injection rather than the constructor, so it is not final. It is used only
     * when a request asks for avatars.
     */
    private DataSourceFactory dataSourceFactory;

    @Autowired
    public MailerImpl(@ComponentImport EventPublisher eventPublisher,
                      @ComponentImport MultiQueueTaskManager multiQueueTaskManager) {
        this.eventPublisher = eventPublisher;
        this.multiQueueTaskManager = multiQueueTaskManager;
    }

    @Autowired
    public void setDataSourceFactory(@ComponentImport DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    @EventListener
    @Override
    public void sendMail(SendMailEvent sendMailEvent) {

        LOGGER.info("Mail request received:{}", sendMailEvent);

        MailRequest mailRequest = sendMailEvent.getMailRequest();

        // send separate mails to every receiver
        for (User receiver : mailRequest.getReceivers()) {

            // each mail gets the request's attachments and its own receiver's avatar only
            List<DataSource> attachments = new ArrayList<>(mailRequest.getAttachments());
            if (receiver != null && mailRequest.isApplyUserAvatar()) {
                DataSource userAvatar = dataSourceFactory.getAvatar(receiver);
                attachments.add(userAvatar);
                // The request's context map is reused for every receiver, so this key is
                // overwritten on each pass. Rendering happens within the same pass, while the key
                // still holds this receiver's avatar name. When avatars are off, this method never
                // sets the key.
                mailRequest.getContext().put("avatarCid", userAvatar.getName());
            }

            // Null receivers are skipped after the avatar step, which already guards against null,
            // so they produce no mail.
            if (receiver == null) {
                continue;
            }

            // build the mail
            PreRenderedMailNotificationQueueItem.Builder builder =
                    PreRenderedMailNotificationQueueItem.with(receiver, mailRequest.getTemplateName(), mailRequest.getMailSubject())
                            .andSender(mailRequest.getSender())
                            .andTemplateLocation(mailRequest.getTemplateLocation())
                            .andContext(mailRequest.getContext())
                            .andRelatedBodyParts(attachments);

            // The rendered item is queued rather than sent here, so the log line below means the
            // item was queued.
            multiQueueTaskManager.addTask(MAIL, builder.render());

            LOGGER.info("Mail Sent Successfully : {}", receiver.getEmail());
        }
    }
}
