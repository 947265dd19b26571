/*
 * Collects region snapshots asynchronously on Folia's schedulers. A request must pass a shutdown
 * check and take one of a fixed number of semaphore permits; it then gets a timeout task and its
 * first collection attempt on the global region scheduler. Each attempt gathers region drafts,
 * optional player names through each player's own scheduler, and entity statistics. When region
 * ownership shifted, the attempt either retries or fails the request; otherwise the snapshot is
 * assembled on the async scheduler. Every unfinished future sits in a shared set so close() can
 * fail it, and completing a future returns its permit and cancels its timeout.
 */
package local.ndxf.plugin.foliaregiontps;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class RegionSnapshotService {
    /**
     * Maximum retries for one snapshot after region ownership changed during collection.
     */
    private static final int MAX_REGION_STABILITY_RETRIES = 2;
    /**
     * Maximum simultaneous snapshot collections.
     */
    static final int MAX_CONCURRENT_SNAPSHOT_REQUESTS = 8;
    /**
     * Seconds after which the async timeout task fails a request that has not yet completed.
     */
    static final int SNAPSHOT_TIMEOUT_SECONDS = 15;

    private final JavaPlugin plugin;
    private final FoliaRegionAccess regionAccess;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Futures of requests that have not completed yet. Entries are removed by the completion
     * callback in collect, and close() fails any that remain.
     */
    private final Set<CompletableFuture<RegionSnapshot>> pendingSnapshots = ConcurrentHashMap.newKeySet();
    /**
     * One permit per in-flight request. Permits are taken with tryAcquire, so a caller over the
     * limit fails at once instead of blocking. The permit is returned when the future completes,
     * whatever the outcome.
     */
    private final Semaphore snapshotRequestSlots = new Semaphore(MAX_CONCURRENT_SNAPSHOT_REQUESTS);

    RegionSnapshotService(JavaPlugin plugin, FoliaRegionAccess regionAccess) {
        this.plugin = plugin;
        this.regionAccess = regionAccess;
    }

    /**
     * Collects without entity statistics and with player names, and accepts a snapshot that is
     * still unstable after the last retry.
     */
    CompletableFuture<RegionSnapshot> collect() {
        return collect(EntityStatisticsMode.NONE);
    }

    CompletableFuture<RegionSnapshot> collect(EntityStatisticsMode mode) {
        return collect(mode, false, true);
    }

    /**
     * Query snapshots require stability, so a region change on the final attempt fails the future
     * instead of yielding partial data. Player names are gathered only if the query lists players.
     */
    CompletableFuture<RegionSnapshot> collectForQuery(RegionTpsQuery query) {
        Objects.requireNonNull(query, "query");
        return collect(
            query.requiredEntityStatisticsMode(),
            true,
            query.requiresPlayerList()
        );
    }

    /**
     * The returned future ends in one of these ways: the assembled snapshot, a failure from any
     * step, the timeout, or the shutdown exception from close().
     */
    private CompletableFuture<RegionSnapshot> collect(
        EntityStatisticsMode mode,
        boolean requireStableSnapshot,
        boolean collectPlayerNames
    ) {
        if (this.closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Plugin is shutting down."));
        }
        // This runs after the closed check, so a closed service never takes a permit.
        if (!this.snapshotRequestSlots.tryAcquire()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                "Too many region snapshot requests are already running; retry shortly."
            ));
        }

        CompletableFuture<RegionSnapshot> result = new CompletableFuture<>();
        SnapshotTaskTracker taskTracker = new SnapshotTaskTracker(result);
        SnapshotRequest request = new SnapshotRequest(
            result,
            mode,
            requireStableSnapshot,
            collectPlayerNames,
            taskTracker
        );
        // Registering and adding the cleanup before anything is scheduled means a throw from the
        // scheduling below still returns the permit, because completing the future runs this
        // callback.
        this.pendingSnapshots.add(result);
        result.whenComplete((ignored, failure) -> {
            this.pendingSnapshots.remove(result);
            this.snapshotRequestSlots.release();
        });
        try {
            // If the request is still running after the delay, this fails it. Failing it triggers
            // the same cleanup as any other completion.
            ScheduledTask timeoutTask = this.plugin.getServer().getAsyncScheduler().runDelayed(
                this.plugin,
                task -> result.completeExceptionally(new IllegalStateException(
                    "Region snapshot collection exceeded "
                    + SNAPSHOT_TIMEOUT_SECONDS
                    + " seconds."
                )),
                SNAPSHOT_TIMEOUT_SECONDS,
                TimeUnit.SECONDS
            );
            // The timeout has no further use once the future is done, so it is cancelled on every
            // outcome.
            result.whenComplete((ignored, failure) -> {
                try {
                    timeoutTask.cancel();
                } catch (RuntimeException ignoredTimeoutCancelFailure) {
                    // The snapshot has reached a terminal state; the timeout task has no other side effects.
                }
            });
        } catch (RuntimeException exception) {
            // Failing the future here also runs the cleanup callback, so the permit taken above is
            // released.
            result.completeExceptionally(exception);
            return result;
        }
        // close() may run after the first check but before the future joins pendingSnapshots. In
        // that case close() never saw this future, and this second check fails it instead.
        if (this.closed.get()) {
            result.completeExceptionally(new IllegalStateException("Plugin is shutting down."));
            return result;
        }
        try {
            // Attempt 0 runs on the global region scheduler, and retries go there as well.
            scheduleGlobal(() -> collectAttempt(request, 0));
        } catch (RuntimeException exception) {
            result.completeExceptionally(exception);
        }
        return result;
    }

    void close() {
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }

        IllegalStateException shutdownException = new IllegalStateException("Plugin is shutting down.");
        this.pendingSnapshots.forEach(snapshot -> snapshot.completeExceptionally(shutdownException));
        this.pendingSnapshots.clear();
    }

    /**
     * Each step is followed by a shouldStop check, so a request that is closed, timed out or
     * already failed stops before doing more work. Player names and entity statistics are
     * collected in parallel and joined before any retry or assembly.
     */
    private void collectAttempt(SnapshotRequest request, int attempt) {
        CompletableFuture<RegionSnapshot> result = request.result();
        if (shouldStop(request)) {
            return;
        }
        try {
            // The timestamp is taken at the start of each attempt, so a retried snapshot carries
            // the time of the attempt that produced it.
            Instant generatedAt = Instant.now();
            if (shouldStop(request)) {
                return;
            }
            // A single copy of the world list feeds both region collection and entity collection,
            // so both work from the same worlds.
            List<World> worlds = List.copyOf(Bukkit.getWorlds());
            if (shouldStop(request)) {
                return;
            }
            List<RegionSnapshotDraft> drafts = this.regionAccess.collectActiveRegions(
                worlds,
                request.taskTracker()
            );
            if (shouldStop(request)) {
                return;
            }
            // The size of this list becomes the snapshot's online player count. When names are not
            // requested the list is empty, so the reported count is 0.
            List<Player> onlinePlayers = request.collectPlayerNames()
                ? List.copyOf(Bukkit.getOnlinePlayers())
                : List.of();
            if (shouldStop(request)) {
                return;
            }

            // Without player names, this is an already completed, empty collection that reports no
            // region change. It therefore never triggers a retry.
            CompletableFuture<PlayerCollection> playerCollection = request.collectPlayerNames()
                ? collectPlayerNames(
                    onlinePlayers,
                    drafts,
                    request.requireStableSnapshot(),
                    request.taskTracker()
                )
                : CompletableFuture.completedFuture(new PlayerCollection(Map.of(), false));
            if (shouldStop(request)) {
                return;
            }
            CompletableFuture<List<RegionEntityStatistics>> entityCollection = this.regionAccess.collectEntityStatistics(
                this.plugin,
                drafts,
                worlds,
                request.mode(),
                request.taskTracker()
            );

            CompletableFuture.allOf(playerCollection, entityCollection)
                .whenComplete((ignored, failure) -> {
                    if (shouldStop(request)) {
                        return;
                    }
                    // A failure in either the player or the entity future fails the whole request.
                    // A region change alone does not.
                    if (failure != null) {
                        result.completeExceptionally(failure);
                        return;
                    }

                    // Both joins return at once, because allOf has completed and no failure was
                    // reported.
                    PlayerCollection players = playerCollection.join();
                    List<RegionEntityStatistics> entities = entityCollection.join();
                    // With a limit of 2, attempts 0, 1 and 2 run, so there are at most three
                    // tries. If a change is still seen on attempt 2, a stable request fails. A
                    // non-stable request falls through and assembles with whatever was captured,
                    // keeping only the stable entity statistics.
                    if (players.regionChanged() || entityRegionChanged(entities)) {
                        if (attempt < MAX_REGION_STABILITY_RETRIES) {
                            retry(request, attempt + 1);
                            return;
                        }
                        if (request.requireStableSnapshot()) {
                            result.completeExceptionally(new IllegalStateException(
                                "Region ownership changed while collecting the query "
                                + "snapshot; retry the query."
                            ));
                            return;
                        }
                    }

                    assembleSnapshot(
                        result,
                        generatedAt,
                        onlinePlayers.size(),
                        drafts,
                        players.names(),
                        stableEntityCounts(entities),
                        request.mode()
                    );
                });
        } catch (RuntimeException exception) {
            result.completeExceptionally(exception);
        }
    }

    /**
     * The next attempt goes back onto the global region scheduler instead of running inline in the
     * completion callback, which may run on whichever thread finished last.
     */
    private void retry(SnapshotRequest request, int attempt) {
        if (shouldStop(request)) {
            return;
        }
        try {
            scheduleGlobal(() -> collectAttempt(request, attempt));
        } catch (RuntimeException exception) {
            request.result().completeExceptionally(exception);
        }
    }

    /**
     * Schedules one capture task per player on that player's scheduler and groups names by region
     * key. When stability is required and nothing changed, a second pass re-reads every player's
     * region and compares it with the first capture.
     */
    private CompletableFuture<PlayerCollection> collectPlayerNames(
        List<Player> onlinePlayers,
        List<RegionSnapshotDraft> drafts,
        boolean validateStableRegions,
        SnapshotTaskTracker taskTracker
    ) {
        Set<RegionKey> regionKeys = drafts.stream()
            .map(RegionSnapshotDraft::key)
            .collect(Collectors.toUnmodifiableSet());
        // Concurrent maps are used because the capture tasks can run on different region threads
        // at the same time.
        Map<RegionKey, Collection<String>> names = new ConcurrentHashMap<>();
        Map<UUID, RegionKey> capturedRegions = new ConcurrentHashMap<>();
        AtomicBoolean regionChanged = new AtomicBoolean();
        List<CompletableFuture<Void>> tasks = new ArrayList<>(onlinePlayers.size());
        for (Player player : onlinePlayers) {
            // Once the tracker reports done, no further tasks are scheduled. The futures already
            // in the list are still awaited.
            if (taskTracker.isDone()) {
                break;
            }
            tasks.add(collectPlayerName(
                player,
                regionKeys,
                names,
                capturedRegions,
                regionChanged,
                taskTracker
            ));
        }

        CompletableFuture<Void> collected = CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new));
        if (!validateStableRegions) {
            return collected.thenApply(ignored -> new PlayerCollection(names, regionChanged.get()));
        }
        // The validation pass is skipped when a change is already known or the request is done,
        // since it could not change the outcome.
        return collected
            .thenCompose(ignored -> regionChanged.get() || taskTracker.isDone()
                ? CompletableFuture.completedFuture((Void) null)
                : validatePlayerRegions(onlinePlayers, capturedRegions, regionChanged, taskTracker))
            .thenApply(ignored -> new PlayerCollection(names, regionChanged.get()));
    }

    /**
     * The returned future always completes normally: after the task runs, in the retired callback,
     * when the scheduler returns null, or when scheduling throws. This keeps allOf from hanging.
     * Every failure path is recorded as a region change rather than as an error.
     */
    private CompletableFuture<Void> collectPlayerName(
        Player player,
        Set<RegionKey> regionKeys,
        Map<RegionKey, Collection<String>> names,
        Map<UUID, RegionKey> capturedRegions,
        AtomicBoolean regionChanged,
        SnapshotTaskTracker taskTracker
    ) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        if (taskTracker.isDone()) {
            result.complete(null);
            return result;
        }
        try {
            ScheduledTask scheduledTask = player.getScheduler().run(
                this.plugin,
                task -> {
                    try {
                        if (result.isDone() || taskTracker.isDone()) {
                            return;
                        }
                        capturePlayerName(
                            player,
                            regionKeys,
                            names,
                            capturedRegions,
                            regionChanged
                        );
                    } catch (RuntimeException failure) {
                        // An exception while capturing counts as a region change, so the attempt
                        // is retried rather than the request failing.
                        regionChanged.set(true);
                    } finally {
                        result.complete(null);
                    }
                },
                () -> {
                    // Folia's entity scheduler calls this when the player entity is retired before
                    // the task could run.
                    regionChanged.set(true);
                    result.complete(null);
                }
            );
            // Folia returns null when the entity is already retired, in which case neither
            // callback will ever run.
            if (scheduledTask == null) {
                regionChanged.set(true);
                result.complete(null);
            } else {
                taskTracker.track(scheduledTask, result);
            }
        } catch (RuntimeException exception) {
            regionChanged.set(true);
            result.complete(null);
        }
        return result;
    }

    /**
     * Block coordinates are turned into chunk coordinates with an arithmetic shift, which rounds
     * toward negative infinity. For example, block X -17 gives chunk -2 and block X 31 gives chunk
     * 1.
     */
    private void capturePlayerName(
        Player player,
        Set<RegionKey> regionKeys,
        Map<RegionKey, Collection<String>> names,
        Map<UUID, RegionKey> capturedRegions,
        AtomicBoolean regionChanged
    ) {
        Location location = player.getLocation();
        RegionKey key = this.regionAccess.findRegionKey(
            player.getWorld(),
            location.getBlockX() >> 4,
            location.getBlockZ() >> 4
        );
        // A player whose region is unknown, or is not one of the drafted regions, means ownership
        // moved since the drafts were taken.
        if (key != null && regionKeys.contains(key)) {
            capturedRegions.put(player.getUniqueId(), key);
            // Each region gets a ConcurrentLinkedQueue, so names added from parallel tasks into
            // the same region are all kept.
            names.computeIfAbsent(key, ignored -> new ConcurrentLinkedQueue<>()).add(player.getName());
            return;
        }
        regionChanged.set(true);
    }

    /**
     * Runs one re-check task per player. It follows the same early-stop rule as the capture pass.
     */
    private CompletableFuture<Void> validatePlayerRegions(
        List<Player> onlinePlayers,
        Map<UUID, RegionKey> capturedRegions,
        AtomicBoolean regionChanged,
        SnapshotTaskTracker taskTracker
    ) {
        List<CompletableFuture<Void>> tasks = new ArrayList<>(onlinePlayers.size());
        for (Player player : onlinePlayers) {
            if (taskTracker.isDone()) {
                break;
            }
            tasks.add(validatePlayerRegion(player, capturedRegions, regionChanged, taskTracker));
        }
        return CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new));
    }

    private CompletableFuture<Void> validatePlayerRegion(
        Player player,
        Map<UUID, RegionKey> capturedRegions,
        AtomicBoolean regionChanged,
        SnapshotTaskTracker taskTracker
    ) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        if (taskTracker.isDone()) {
            result.complete(null);
            return result;
        }
        // This is shared by the retired callback, the null-task case and the exception path. In
        // every one of them the player cannot be checked, so a change is assumed and the future
        // still completes.
        Runnable retired = () -> {
            regionChanged.set(true);
            result.complete(null);
        };
        try {
            ScheduledTask scheduledTask = player.getScheduler().run(
                this.plugin,
                task -> {
                    try {
                        if (result.isDone() || taskTracker.isDone()) {
                            return;
                        }
                        Location location = player.getLocation();
                        RegionKey currentKey = this.regionAccess.findRegionKey(
                            player.getWorld(),
                            location.getBlockX() >> 4,
                            location.getBlockZ() >> 4
                        );
                        RegionKey capturedKey = capturedRegions.get(player.getUniqueId());
                        // A missing first-pass key, or a key that differs from the current one,
                        // counts as a region change.
                        if (capturedKey == null || !capturedKey.equals(currentKey)) {
                            regionChanged.set(true);
                        }
                    } catch (RuntimeException failure) {
                        regionChanged.set(true);
                    } finally {
                        result.complete(null);
                    }
                },
                retired
            );
            if (scheduledTask == null) {
                retired.run();
            } else {
                taskTracker.track(scheduledTask, result);
            }
        } catch (RuntimeException exception) {
            retired.run();
        }
        return result;
    }

    /**
     * A single unstable statistic is enough to mark the whole attempt as changed.
     */
    private boolean entityRegionChanged(List<RegionEntityStatistics> statistics) {
        return statistics.stream().anyMatch(statistic -> !statistic.stable());
    }

    private boolean shouldStop(SnapshotRequest request) {
        return this.closed.get() || request.taskTracker().isDone();
    }

    /**
     * Unstable regions are left out, so their entity counts are absent from the snapshot rather
     * than possibly wrong. If a key appears twice, the later stable entry wins.
     */
    private Map<RegionKey, Collection<RegionSnapshot.EntityCount>> stableEntityCounts(
        List<RegionEntityStatistics> statistics
    ) {
        Map<RegionKey, Collection<RegionSnapshot.EntityCount>> result = new HashMap<>();
        for (RegionEntityStatistics statistic : statistics) {
            if (statistic.stable()) {
                result.put(statistic.key(), statistic.counts());
            }
        }
        return result;
    }

    /**
     * Assembly runs as a task on the async scheduler, not on the thread that completed the last
     * collection future. Any throw from scheduling or assembling fails the result.
     */
    private void assembleSnapshot(
        CompletableFuture<RegionSnapshot> result,
        Instant generatedAt,
        int onlinePlayerCount,
        List<RegionSnapshotDraft> drafts,
        Map<RegionKey, ? extends Collection<String>> playerNames,
        Map<RegionKey, ? extends Collection<RegionSnapshot.EntityCount>> entityCounts,
        EntityStatisticsMode mode
    ) {
        try {
            this.plugin.getServer().getAsyncScheduler().runNow(
                this.plugin,
                task -> {
                    // If the service closed in the meantime, close() has already failed this
                    // future. If it timed out, it is already done. In either case nothing is
                    // assembled.
                    if (this.closed.get() || result.isDone()) {
                        return;
                    }
                    try {
                        result.complete(RegionSnapshotAssembler.assemble(
                            generatedAt,
                            onlinePlayerCount,
                            drafts,
                            playerNames,
                            entityCounts,
                            mode
                        ));
                    } catch (RuntimeException failure) {
                        result.completeExceptionally(failure);
                    }
                }
            );
        } catch (RuntimeException exception) {
            result.completeExceptionally(exception);
        }
    }

    private void scheduleGlobal(Runnable task) {
        this.plugin.getServer().getGlobalRegionScheduler().execute(this.plugin, task);
    }

    private record PlayerCollection(
        Map<RegionKey, Collection<String>> names,
        boolean regionChanged
    ) {
    }

    /**
     * Per-request settings passed along every attempt. The compact constructor rejects a null
     * future, mode or tracker.
     */
    private record SnapshotRequest(
        CompletableFuture<RegionSnapshot> result,
        EntityStatisticsMode mode,
        boolean requireStableSnapshot,
        boolean collectPlayerNames,
        SnapshotTaskTracker taskTracker
    ) {
        private SnapshotRequest {
            Objects.requireNonNull(result, "result");
            Objects.requireNonNull(mode, "mode");
            Objects.requireNonNull(taskTracker, "taskTracker");
        }
    }
}
