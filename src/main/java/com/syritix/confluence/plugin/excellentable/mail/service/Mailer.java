/*
 * Contract for a component that receives SendMailEvent through the event system and turns it into
 * outgoing mail.
 */
package com.syritix.confluence.plugin.excellentable.mail.service;

import com.syritix.confluence.plugin.excellentable.mail.event.SendMailEvent;
import com.atlassian.event.api.EventListener;

public interface Mailer {
    @EventListener
    void sendMail(SendMailEvent sendMailEvent);
}
