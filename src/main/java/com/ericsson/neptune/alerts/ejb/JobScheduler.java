package com.ericsson.neptune.alerts.ejb;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs periodically on a pool of daemon threads named "JobScheduler-n".
 */
public class JobScheduler {

    private static final AtomicInteger threadNumber = new AtomicInteger();

    private final ScheduledExecutorService executor;

    public JobScheduler(int threads) {
        executor = Executors.newScheduledThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "JobScheduler-" + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Runs the job first after the initial delay, then every period.
     * @param job The job.
     * @param initialDelay The delay before the first run, in milliseconds.
     * @param period The time between the starts of two runs, in milliseconds.
     */
    public void schedule(Runnable job, long initialDelay, long period) {
        executor.scheduleAtFixedRate(job, initialDelay, period, TimeUnit.MILLISECONDS);
    }
}
