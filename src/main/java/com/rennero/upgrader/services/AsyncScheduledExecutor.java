package com.rennero.upgrader.services;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks once after a delay on one background thread.
 */
public class AsyncScheduledExecutor {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "upgrader-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public void schedule(Runnable task, long delay, TimeUnit unit) {
        executor.schedule(task, delay, unit);
    }

    /**
     * Tasks still waiting for their delay are dropped.
     */
    public void shutdown() {
        executor.shutdownNow();
    }
}
