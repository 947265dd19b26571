/*
 * Reads Folia's per-world regionizer to build snapshot drafts for each active region and, on
 * request, counts entity types inside each region on that region's own thread.
 * collectActiveRegions walks the regions of the given worlds and turns each one's center chunk,
 * tick reports and stats into a RegionSnapshotDraft keyed by world key and region id.
 * collectEntityStatistics then schedules one task per draft at its center chunk, and each task
 * compares the running region's id with the draft key before counting. A shared
 * SnapshotTaskTracker is polled throughout so a finished request stops further work, and
 * findRegionKey maps a chunk to the key of the region holding it.
 */
package local.ndxf.plugin.foliaregiontps;

import ca.spottedleaf.moonrise.common.time.TickData;

import io.papermc.paper.threadedregions.RegionizedWorldData;
import io.papermc.paper.threadedregions.ThreadedRegionizer;
import io.papermc.paper.threadedregions.TickRegionScheduler;
import io.papermc.paper.threadedregions.TickRegions;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkCoordIntPair;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.plugin.java.JavaPlugin;

/** Reads Folia's regionizer and per-region tick data through server internals. */
final class FoliaRegionAccess {

    /**
     * Fixed Y used for every region center's display position; only X and Z come from the region.
     */
    private static final int DISPLAY_Y = 80;
    /**
     * Returned by toWindow for a missing tick report.
     */
    private static final RegionSnapshot.TickWindow EMPTY_TICK_WINDOW =
            new RegionSnapshot.TickWindow(0.0D, 20.0D, 0.0D);

    /** Collects current region identity, timings, and statistics. */
    List<RegionSnapshotDraft> collectActiveRegions(
            Collection<World> worlds,
            SnapshotTaskTracker taskTracker
    ) {
        Objects.requireNonNull(worlds, "worlds");
        Objects.requireNonNull(taskTracker, "taskTracker");
        // One timestamp for the whole pass, so every region's tick reports are measured against
        // the same instant.
        long currentTime = System.nanoTime();
        List<RegionSnapshotDraft> drafts = new ArrayList<>();

        for (World bukkitWorld : worlds) {
            // Checked per world and again per region, so a finished request returns only the
            // drafts gathered so far.
            if (taskTracker.isDone()) {
                break;
            }

            WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
            String worldKey = bukkitWorld.getKey().toString();
            world.regioniser.computeForAllRegions(region -> {
                if (taskTracker.isDone()) {
                    return;
                }
                // Regions without a center chunk yield null from readRegion and are left out.
                RegionSnapshotDraft draft = readRegion(worldKey, region, currentTime);
                if (draft != null) {
                    drafts.add(draft);
                }
            });
        }

        // The collection is complete before the returned immutable list is exposed.
        return List.copyOf(drafts);
    }

    /** Resolves the currently active region at a location to its identity key. */
    RegionKey findRegionKey(World bukkitWorld, int chunkX, int chunkZ) {
        WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
        ThreadedRegionizer.ThreadedRegion<TickRegions.TickRegionData, TickRegions.TickRegionSectionData> region =
                world.regioniser.getRegionAtSynchronised(chunkX, chunkZ);
        // Null when no region currently holds that chunk.
        if (region == null) {
            return null;
        }
        return new RegionKey(
                bukkitWorld.getKey().toString(),
                region.getData().id
        );
    }

    /**
     * Reads each region's current entity breakdown on its owning region thread.
     */
    CompletableFuture<List<RegionEntityStatistics>> collectEntityStatistics(
            JavaPlugin plugin,
            List<RegionSnapshotDraft> drafts,
            Collection<World> worlds,
            EntityStatisticsMode mode,
            SnapshotTaskTracker taskTracker
    ) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(drafts, "drafts");
        Objects.requireNonNull(worlds, "worlds");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(taskTracker, "taskTracker");
        // Nothing is scheduled when the mode collects no counts, there are no drafts, or the
        // request is already finished; each case yields an empty list.
        if (!mode.includesEntityCounts() || drafts.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }
        if (taskTracker.isDone()) {
            return CompletableFuture.completedFuture(List.of());
        }

        // Worlds are indexed by key string; toUnmodifiableMap throws IllegalStateException if two
        // worlds share a key.
        Map<String, World> worldsByKey = worlds.stream()
                .collect(Collectors.toUnmodifiableMap(
                        bukkitWorld -> bukkitWorld.getKey().toString(),
                        bukkitWorld -> bukkitWorld
                ));
        List<CompletableFuture<RegionEntityStatistics>> tasks = new ArrayList<>(drafts.size());

        for (RegionSnapshotDraft draft : drafts) {
            if (taskTracker.isDone()) {
                break;
            }

            // The future joins tasks before anything can fail, so every started draft, including
            // one that fails at once, is part of the combined result.
            CompletableFuture<RegionEntityStatistics> task = new CompletableFuture<>();
            tasks.add(task);
            World world = worldsByKey.get(draft.key().worldKey());
            // A draft whose world is not in the given collection fails its future instead of being
            // skipped.
            if (world == null) {
                task.completeExceptionally(new IllegalStateException("Region world is no longer loaded."));
                continue;
            }

            try {
                RegionSnapshot.Center center = draft.entry().center();
                // Scheduled at the draft's center chunk so the callback runs on the thread of the
                // region that owns that chunk when it executes.
                ScheduledTask scheduledTask = plugin.getServer().getRegionScheduler().run(
                        plugin,
                        world,
                        center.chunkX(),
                        center.chunkZ(),
                        scheduled -> {
                            try {
                                // If the future is already settled or the request finished, the
                                // callback returns without reading entities or completing the
                                // future.
                                if (task.isDone() || taskTracker.isDone()) {
                                    return;
                                }

                                task.complete(readCurrentRegionEntityStatistics(
                                        world,
                                        draft.key(),
                                        mode,
                                        taskTracker
                                ));
                            } catch (RuntimeException exception) {
                                // Also catches the CancellationException thrown by
                                // readCurrentRegionEntityStatistics or the collector, since it is
                                // a RuntimeException.
                                task.completeExceptionally(exception);
                            }
                        }
                );
                // Pairs the scheduled region task with its future in the shared tracker.
                taskTracker.track(scheduledTask, task);
            } catch (RuntimeException exception) {
                task.completeExceptionally(exception);
            }
        }

        // Results come back in draft order; if any future failed, allOf fails and the list is
        // never built, so one failed region fails the whole result.
        return CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> tasks.stream().map(CompletableFuture::join).toList());
    }

    private RegionSnapshotDraft readRegion(
            String worldKey,
            ThreadedRegionizer.ThreadedRegion<TickRegions.TickRegionData, TickRegions.TickRegionSectionData> region,
            long currentTime
    ) {
        ChunkCoordIntPair centerChunk = region.getCenterChunk();
        if (centerChunk == null) {
            return null;
        }

        TickRegions.TickRegionData data = region.getData();
        TickRegionScheduler.RegionScheduleHandle handle = data.getRegionSchedulingHandle();
        TickRegions.RegionStats stats = data.getRegionStats();
        // Block coordinates are the chunk coordinate shifted left by 4 with the low bits set to 7,
        // so chunk 3 gives 55 and chunk -1 gives -9; entity counts start as an empty list here.
        RegionSnapshot.RegionEntry entry = new RegionSnapshot.RegionEntry(
                data.id,
                worldKey,
                new RegionSnapshot.Center(
                        centerChunk.h,
                        centerChunk.i,
                        ((centerChunk.h << 4) | 0x7),
                        DISPLAY_Y,
                        ((centerChunk.i << 4) | 0x7)
                ),
                new RegionSnapshot.RegionTimings(
                        toWindow(handle.getTickReport5s(currentTime)),
                        toWindow(handle.getTickReport15s(currentTime)),
                        toWindow(handle.getTickReport1m(currentTime)),
                        toWindow(handle.getTickReport5m(currentTime)),
                        toWindow(handle.getTickReport15m(currentTime))
                ),
                new RegionSnapshot.RegionStats(
                        stats.getChunkCount(),
                        stats.getEntityCount(),
                        stats.getPlayerCount()
                ),
                List.of()
        );
        return new RegionSnapshotDraft(new RegionKey(worldKey, data.id), entry);
    }

    private RegionEntityStatistics readCurrentRegionEntityStatistics(
            World bukkitWorld,
            RegionKey expectedKey,
            EntityStatisticsMode mode,
            SnapshotTaskTracker taskTracker
    ) {
        // Re-checked on the region thread because the request may have finished between scheduling
        // and running.
        if (taskTracker.isDone()) {
            throw new CancellationException("Snapshot request finished.");
        }

        WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
        // World data of the region that owns the running thread; its id may differ from the
        // draft's if the region at the center chunk changed since the snapshot was read.
        RegionizedWorldData worldData = world.getCurrentWorldData();
        RegionKey currentKey = new RegionKey(
                bukkitWorld.getKey().toString(),
                worldData.regionData.id
        );
        if (!expectedKey.equals(currentKey)) {
            // The current region differs from the expected one, so no entities are counted.
            return new RegionEntityStatistics(expectedKey, List.of(), false);
        }

        // Cancellation is polled through taskTracker::isDone, so the collector stops with
        // CancellationException within 256 entities after the request finishes; the true flag
        // marks counts taken from the expected region.
        return new RegionEntityStatistics(
                expectedKey,
                EntityStatisticsCollector.collect(
                        worldData.getLocalEntities(),
                        entity -> entityId((Entity) entity),
                        mode,
                        taskTracker::isDone
                ),
                true
        );
    }

    private String entityId(Entity entity) {
        // Returns null when eh() is true, so the collector skips that entity; a missing registry
        // key also yields null.
        if (entity.eh()) {
            return null;
        }
        MinecraftKey key = BuiltInRegistries.g.b(entity.ay());
        return key == null ? null : key.toString();
    }

    /**
     * Null reports map to EMPTY_TICK_WINDOW; otherwise the average time per tick is divided by
     * 1.0E6, so an average of 25,000,000 becomes 25.0.
     */
    private static RegionSnapshot.TickWindow toWindow(TickData.TickReportData report) {
        if (report == null) {
            return EMPTY_TICK_WINDOW;
        }
        return new RegionSnapshot.TickWindow(
                report.utilisation(),
                report.tpsData().segmentAll().average(),
                report.timePerTickData().segmentAll().average() / 1.0E6D
        );
    }
}
