/*
 * Unlike Folia, which ticks regions on a pool of threads, every region and entity task here queues
 * on one shared thread and looks up its region only when it starts.
 */
package io.papermc.paper.threadedregions.scheduler;

import io.papermc.paper.threadedregions.ThreadedRegionizer;
import io.papermc.paper.threadedregions.TickRegionScheduler;
import io.papermc.paper.threadedregions.TickRegions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Folia server's scheduler threads: one global-region thread, one region thread
 * that runs each region and entity task as its region, and an async pool. It counts the tasks
 * that have not yet run or been cancelled, so the console can wait for a command's work.
 */
public final class SchedulerThreads {
    private final ExecutorService globalThread = Executors.newSingleThreadExecutor(named("Global Region Thread"));
    private final ExecutorService regionThread = Executors.newSingleThreadExecutor(named("Region Thread"));
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(2, named("Async Scheduler Thread"));
    private int pendingTasks;

    ScheduledTask runGlobal(JavaPlugin plugin, Consumer<ScheduledTask> body) {
        return submit(plugin, () -> null, body, globalThread::execute);
    }

    ScheduledTask runInRegion(JavaPlugin plugin, RegionLookup region, Consumer<ScheduledTask> body) {
        return submit(plugin, region, body, regionThread::execute);
    }

    ScheduledTask runAsync(JavaPlugin plugin, Consumer<ScheduledTask> body, long delay, TimeUnit unit) {
        return submit(plugin, () -> null, body, task -> asyncPool.schedule(task, delay, unit));
    }

    /** Waits until every task handed over so far has run or been cancelled. */
    public synchronized void awaitIdle() throws InterruptedException {
        while (pendingTasks > 0) {
            wait();
        }
    }

    public void shutdown() {
        globalThread.shutdownNow();
        regionThread.shutdownNow();
        asyncPool.shutdownNow();
    }

    private ScheduledTask submit(
            JavaPlugin plugin,
            RegionLookup region,
            Consumer<ScheduledTask> body,
            Consumer<Runnable> executor
    ) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("A disabled plug-in cannot schedule tasks.");
        }
        Task task = new Task(plugin, region, body);
        synchronized (this) {
            pendingTasks++;
        }
        try {
            executor.accept(task);
        } catch (RuntimeException exception) {
            task.cancel();
            throw exception;
        }
        return task;
    }

    private synchronized void taskFinished() {
        pendingTasks--;
        notifyAll();
    }

    private static ThreadFactory named(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + " #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Finds the region a task runs as, when it runs; null for none. */
    interface RegionLookup
            extends Supplier<ThreadedRegionizer.ThreadedRegion<TickRegions.TickRegionData, TickRegions.TickRegionSectionData>> {
    }

    private final class Task implements ScheduledTask, Runnable {
        private static final int WAITING = 0;
        private static final int STARTED = 1;
        private static final int CANCELLED = 2;

        private final AtomicInteger state = new AtomicInteger(WAITING);
        private final JavaPlugin plugin;
        private final RegionLookup region;
        private final Consumer<ScheduledTask> body;

        private Task(JavaPlugin plugin, RegionLookup region, Consumer<ScheduledTask> body) {
            this.plugin = plugin;
            this.region = region;
            this.body = body;
        }

        @Override
        public void cancel() {
            if (state.compareAndSet(WAITING, CANCELLED)) {
                taskFinished();
            }
        }

        @Override
        public void run() {
            if (!state.compareAndSet(WAITING, STARTED)) {
                return;
            }
            try {
                TickRegionScheduler.runInRegion(region.get(), () -> body.accept(this));
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING, "A scheduled task threw.", exception);
            } finally {
                taskFinished();
            }
        }
    }
}
