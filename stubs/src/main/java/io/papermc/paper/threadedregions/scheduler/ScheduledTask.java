package io.papermc.paper.threadedregions.scheduler;

/** Stand-in for a task handed to one of Folia's schedulers. */
public interface ScheduledTask {
    /** Stops the task if it has not started to run. */
    void cancel();
}
