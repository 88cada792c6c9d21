/*
 * Runs tasks on one single-thread executor and blocks each caller until its task ends or 60
 * seconds pass. The executor is a static field shared by every instance, so tasks submitted
 * together queue behind one another. afterPropertiesSet creates it at bean start and destroy shuts
 * it down at bean end. executeTask relies on the first having run, because the field starts null.
 */
package com.syritix.confluence.plugin.excellentable.service;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExecutorServiceManagerImpl<V> implements ExecutorServiceManager<V>{
    
    
    private class ExecutorServiceThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            // Every worker thread gets the same fixed name.
            return new Thread(r, "ExcellentableExecutorThread");
        }

    }
 
 
    /**
     * single-threaded executor for export tasks
     */
    private static ExecutorService executorService = null;
    final static Logger LOGGER  = LoggerFactory.getLogger(ExecutorServiceManagerImpl.class);
    private static final int TIMEOUT_LIMIT_FOR_HTML_EXPORT = 60;
    private static final int MAX_TIME_TO_AWAIT_TERMINATION = 800;

    
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        LOGGER.debug("Created Executor Service");
        executorService = Executors.newSingleThreadExecutor(new ExecutorServiceThreadFactory());      
    }
    
    @PreDestroy
    public void destroy() {
        // shutdown refuses new tasks. The code then waits up to 800 ms, and shutdownNow interrupts
        // whatever is still running. If this thread is interrupted during the wait, the flag is
        // restored after forcing the shutdown.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(MAX_TIME_TO_AWAIT_TERMINATION, TimeUnit.MILLISECONDS)) {
                // The wait timed out so cancel the running tasks
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
        LOGGER.debug("Destroyed executor service");
    }
    
    @Override
    public V executeTask(Callable<V> task) {

        Future<V> future = executorService.submit(task); 
        V result = null;
        try{
            // Waits at most 60 seconds. On timeout the result becomes the string "RequestTimeOut",
            // cast unchecked to V, and callers test for that string. On interrupt or on an
            // exception thrown by the task, the result stays null.
            result = future.get(TIMEOUT_LIMIT_FOR_HTML_EXPORT, TimeUnit.SECONDS);
        } 
        catch(TimeoutException ex){
            result  = (V)"RequestTimeOut";
            LOGGER.error("Timeout occured while trying to while taking Excellentable Export");
        }
        catch (InterruptedException e) {
            LOGGER.error("Excellentable Export export was interrupted, as it was taking longer than expected");
            Thread.currentThread().interrupt(); 
        }
        catch (ExecutionException e) {
            LOGGER.error("Excellentable Export was aborted, as it was taking longer than expected ", e);
        }
        finally {
            LOGGER.debug("Future has completed its work, time to cancel.");
            // Runs on every path. After a normal finish it has no effect. After a timeout it
            // interrupts the worker, so the single thread can pick up queued tasks.
            future.cancel(true);
        }
        return result;
    }
   
}
