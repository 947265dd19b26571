/*
 * Immutable snapshot of per-region tick timings, load counts, player names and optional entity
 * counts, stamped with its creation time. Compact constructors copy every list and reject missing
 * required parts, so later changes to the caller's lists do not reach the snapshot; the shorter
 * constructors fill in no entity statistics.
 */
package local.ndxf.plugin.foliaregiontps;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record RegionSnapshot(
        Instant generatedAt,
        int regionCount,
        int onlinePlayers,
        List<RegionEntry> regions,
        EntityStatisticsMode entityStatisticsMode
) {
    public RegionSnapshot(
            Instant generatedAt,
            int regionCount,
            int onlinePlayers,
            List<RegionEntry> regions
    ) {
        // Defaults to EntityStatisticsMode.NONE for snapshots built without entity counts.
        this(generatedAt, regionCount, onlinePlayers, regions, EntityStatisticsMode.NONE);
    }

    public RegionSnapshot {
        Objects.requireNonNull(generatedAt, "generatedAt");
        // List.copyOf throws NullPointerException for a null list or a null element.
        regions = List.copyOf(regions);
        Objects.requireNonNull(entityStatisticsMode, "entityStatisticsMode");
    }

    public boolean includesEntityStatistics() {
        return entityStatisticsMode.includesEntityCounts();
    }

    public record RegionEntry(
            long regionId,
            String worldKey,
            Center center,
            RegionTimings timings,
            RegionStats stats,
            List<String> players,
            List<EntityCount> entityCounts
    ) {
        public RegionEntry(
                long regionId,
                String worldKey,
                Center center,
                RegionTimings timings,
                RegionStats stats,
                List<String> players
        ) {
            // Entries built without entity data get an empty entity list.
            this(regionId, worldKey, center, timings, stats, players, List.of());
        }

        public RegionEntry {
            Objects.requireNonNull(worldKey, "worldKey");
            Objects.requireNonNull(center, "center");
            Objects.requireNonNull(timings, "timings");
            Objects.requireNonNull(stats, "stats");
            players = List.copyOf(players);
            entityCounts = List.copyOf(entityCounts);
        }
    }

    public record EntityCount(String entityId, int count) {
        public EntityCount {
            // Whitespace-only ids such as "  " are rejected as well as null and empty; a count of
            // zero is allowed.
            if (entityId == null || entityId.isBlank()) {
                throw new IllegalArgumentException("entityId must not be blank");
            }
            if (count < 0) {
                throw new IllegalArgumentException("count must not be negative");
            }
        }
    }

    public record Center(int chunkX, int chunkZ, int blockX, int displayY, int blockZ) {
    }

    public record RegionTimings(
            TickWindow fiveSeconds,
            TickWindow fifteenSeconds,
            TickWindow oneMinute,
            TickWindow fiveMinutes,
            TickWindow fifteenMinutes
    ) {
    }

    /**
     * One measurement window; each RegionTimings field gives these three figures over a different
     * span.
     */
    public record TickWindow(double utilisation, double tps, double mspt) {
    }

    public record RegionStats(int chunks, int entities, int players) {
    }
}
