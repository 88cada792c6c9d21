// Stand-in for Atlassian Core's Task, written for this project (not the real Atlassian API).
package com.atlassian.core.task;

public interface Task {
    void execute() throws Exception;
}
