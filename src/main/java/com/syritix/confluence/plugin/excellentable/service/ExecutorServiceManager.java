/*
 * Runs a Callable and returns its result of type V.
 */
package com.syritix.confluence.plugin.excellentable.service;

import java.util.concurrent.Callable;

public interface ExecutorServiceManager<V> {

    public V executeTask(Callable<V> task);


}
