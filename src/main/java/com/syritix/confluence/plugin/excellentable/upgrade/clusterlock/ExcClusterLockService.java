/*
 * Contract for taking and later releasing a cluster-wide lock identified by a class name.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.clusterlock;

public interface ExcClusterLockService {
	
	void createClusterLock(String className);

	void destroyLock(String className);

}
