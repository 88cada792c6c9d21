// Stand-in for Atlassian Core's MultiQueueTaskManager, written for this project (not the real Atlassian API).
package com.atlassian.core.task;

import com.atlassian.confluence.mail.template.PreRenderedMailNotificationQueueItem;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs each task at once; mail items are "sent" as text files into home/mail. */
public class MultiQueueTaskManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MultiQueueTaskManager.class);
    private final Path home;

    public MultiQueueTaskManager(Path home) {
        this.home = home;
    }

    public void addTask(String queueName, Task task) {
        if (task instanceof PreRenderedMailNotificationQueueItem) {
            ((PreRenderedMailNotificationQueueItem) task).setMailDirectory(home.resolve("mail"));
        }
        // Runs now in the caller, unlike the real, queued manager.
        try {
            task.execute();
        } catch (Exception e) {
            LOGGER.error("Task of queue {} failed", queueName, e);
        }
    }
}
