/*
 * Takes named cluster locks from the platform's ClusterLockService and keeps each acquired Lock in
 * a map, so a later destroyLock with the same class name can unlock that same instance. Both
 * methods turn the class name into a key by appending a fixed suffix, and both reject a null name.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.clusterlock;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExcClusterLockServiceImpl implements ExcClusterLockService {

	private final ClusterLockService databaseClusterLockService;
	/**
	 * Keyed by the suffixed lock name; holds only locks acquired through createClusterLock and not
	 * yet released. ConcurrentHashMap allows calls from several threads.
	 */
	private Map<String, Lock> clusterLocks;
	private static String FIX_PART = "_excellentable_lock";

	@Autowired
	ExcClusterLockServiceImpl(@ComponentImport ClusterLockService databaseClusterLockService) {
		this.databaseClusterLockService = databaseClusterLockService;
		this.clusterLocks = new ConcurrentHashMap<>();
	}

	/**
	 * Blocks in lock() until the cluster lock is acquired and records it only afterwards. A null
	 * lock from the service is skipped silently, so nothing is recorded and destroyLock will later
	 * do nothing.
	 */
	public void createClusterLock(String className) {
		if (className != null) {
			try {
				String lockKey = getLockKey(className);
				Lock lock = databaseClusterLockService.getLockForName(lockKey);
				if (lock != null) {
					lock.lock();
					clusterLocks.put(lockKey, lock);
				}
			} catch (Exception e) {
				throw e;
			}

		} else {
			throw new IllegalArgumentException("Class Name can not be null.");
		}
	}

	/**
	 * Unlocks only a lock this component recorded; a name with no entry is ignored. Removal
	 * happens after unlock, so if unlock throws, the entry stays in the map.
	 */
	public void destroyLock(String className) {
		if (className != null) {
			try {
				String lockKey = getLockKey(className);
				Lock lock = clusterLocks.get(lockKey);
				if (lock != null) {
					lock.unlock();
					clusterLocks.remove(lockKey);

				}

			} catch (Exception e) {
				throw e;
			}
		} else {
			throw new IllegalArgumentException("Class Name can not be null.");
		}
	}

	private String getLockKey(String className) {
		// Example: "ReportTask" becomes "ReportTask_excellentable_lock".
		return className + FIX_PART;
	}

}
