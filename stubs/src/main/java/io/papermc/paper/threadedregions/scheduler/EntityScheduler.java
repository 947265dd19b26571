package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Folia's entity scheduler: a task runs as the region the entity stands in, or its
 * retired callback runs instead once the entity is removed.
 */
public final class EntityScheduler {
    private final SchedulerThreads threads;
    private final Entity entity;

    public EntityScheduler(SchedulerThreads threads, Entity entity) {
        this.threads = threads;
        this.entity = entity;
    }

    /** Returns null when the entity is already gone. */
    public ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (entity.eh()) {
            return null;
        }
        return threads.runInRegion(
                plugin,
                () -> entity.world().regioniser.getRegionAtSynchronised(entity.chunkX(), entity.chunkZ()),
                scheduled -> {
                    if (!entity.eh()) {
                        task.accept(scheduled);
                    } else if (retired != null) {
                        retired.run();
                    }
                });
    }
}
