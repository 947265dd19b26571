package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Folia's async scheduler: tasks run on a pool of their own, off every region. */
public final class AsyncScheduler {
    private final SchedulerThreads threads;

    public AsyncScheduler(SchedulerThreads threads) {
        this.threads = threads;
    }

    public ScheduledTask runNow(JavaPlugin plugin, Consumer<ScheduledTask> task) {
        return threads.runAsync(plugin, task, 0L, TimeUnit.NANOSECONDS);
    }

    public ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return threads.runAsync(plugin, task, delay, unit);
    }
}
