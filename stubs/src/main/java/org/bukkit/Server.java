/*
 * Unlike Bukkit's Server, which is an interface, this is a class that owns its worlds, its players
 * and one set of scheduler threads shared by all three schedulers; getSchedulerThreads has no
 * Bukkit counterpart.
 */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.SchedulerThreads;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

/** Stand-in for the Folia server: its worlds, online players and schedulers. */
public final class Server {
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final SchedulerThreads threads = new SchedulerThreads();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(threads);
    private final RegionScheduler regionScheduler = new RegionScheduler(threads);
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler(threads);

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalRegionScheduler;
    }

    public SchedulerThreads getSchedulerThreads() {
        return threads;
    }

    public void addWorld(World world) {
        worlds.add(world);
    }

    public void addPlayer(Player player) {
        players.add(player);
    }
}
