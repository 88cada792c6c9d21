// Stand-in for Atlassian Beehive's ClusterLockService, written for this project (not the real Atlassian API).
package com.atlassian.beehive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** One lock per name, shared by everyone in this JVM (a single-node "cluster"). */
public class ClusterLockService {
    private final Map<String, Lock> locks = new ConcurrentHashMap<>();

    public Lock getLockForName(String lockName) {
        return locks.computeIfAbsent(lockName, name -> new ReentrantLock());
    }
}
