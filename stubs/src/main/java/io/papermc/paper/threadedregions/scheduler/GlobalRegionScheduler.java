package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Folia's global region scheduler: tasks run in order on the global-region thread. */
public final class GlobalRegionScheduler {
    private final SchedulerThreads threads;

    public GlobalRegionScheduler(SchedulerThreads threads) {
        this.threads = threads;
    }

    public void execute(JavaPlugin plugin, Runnable task) {
        threads.runGlobal(plugin, ignored -> task.run());
    }
}
