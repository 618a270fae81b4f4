/*
 * Holds one process-wide cached thread pool behind a lazily created singleton; the pool reuses
 * idle threads and creates new ones on demand.
 */
package com.adjust.android.sdk.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
    private static TaskExecutor instance = null;
    public final ExecutorService executor = Executors.newCachedThreadPool();

    private TaskExecutor() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance and pool.
     */
    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    private ExecutorService getExecutor() {
        return executor;
    }
}
