/*
 * A task waits on the one shared region thread and looks up the region owning its chunk only when
 * it starts.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Folia's region scheduler: a task runs as the region that owns its chunk. */
public final class RegionScheduler {
    private final SchedulerThreads threads;

    public RegionScheduler(SchedulerThreads threads) {
        this.threads = threads;
    }

    public void execute(JavaPlugin plugin, Location location, Runnable task) {
        run(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, ignored -> task.run());
    }

    public ScheduledTask run(JavaPlugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return threads.runInRegion(
                plugin,
                () -> ((CraftWorld) world).getHandle().regioniser.getRegionAtSynchronised(chunkX, chunkZ),
                task);
    }
}
