/*
 * Event that carries a MailRequest from a publisher to the mail listener, tagged with the
 * SEND_MAIL_ID event type.
 */
package com.syritix.confluence.plugin.excellentable.mail.event;

import com.syritix.confluence.plugin.excellentable.event.EventType;
import com.syritix.confluence.plugin.excellentable.event.ExcellentableEvent;
import com.syritix.confluence.plugin.excellentable.mail.model.MailRequest;
import com.atlassian.event.api.AsynchronousPreferred;

/**
 * Marks the event for asynchronous dispatch where the event publisher supports it, so a publisher
 * need not wait while mails are built.
 */
@AsynchronousPreferred
public class SendMailEvent extends ExcellentableEvent {
    private final MailRequest mailRequest;

    public SendMailEvent(Object src, MailRequest mailRequest) {
        super(src);
        this.mailRequest = mailRequest;
    }

    @Override
    public Long getEventTypeId() {
        return EventType.SEND_MAIL_ID;
    }

    public MailRequest getMailRequest() {
        return mailRequest;
    }

    @Override
    public String toString() {
        // This text is what the mailer logs when a request arrives.
        return "SendMailEvent{" +
                "mailRequest=" + mailRequest +
                ", source=" + source +
                '}';
    }
}
