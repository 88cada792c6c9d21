// Stand-in for Atlassian's ActiveObjectsUpgradeTask, written for this project (not the real Atlassian API).
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {

    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
