package local.ndxf.plugin.foliaregiontps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Accumulates entity IDs from the current entities of exactly one region.
 *
 * <p>This class is independent of Folia and Bukkit.
 */
final class EntityStatisticsCollector {

    private EntityStatisticsCollector() {
    }

    /** Returns the entities that should be shown for the requested per-region statistics mode. */
    static List<RegionSnapshot.EntityCount> collect(
            Iterable<?> entities,
            Function<Object, String> entityIdReader,
            EntityStatisticsMode mode
    ) {
        return collect(entities, entityIdReader, mode, () -> false);
    }

    /**
     * Returns the entities that should be shown and stops with {@link CancellationException} once
     * cancellation is requested. Cancellation is checked once every 256 entities.
     */
    static List<RegionSnapshot.EntityCount> collect(
            Iterable<?> entities,
            Function<Object, String> entityIdReader,
            EntityStatisticsMode mode,
            BooleanSupplier cancellationRequested
    ) {
        Objects.requireNonNull(entities, "entities");
        Objects.requireNonNull(entityIdReader, "entityIdReader");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(cancellationRequested, "cancellationRequested");
        if (!mode.includesEntityCounts()) {
            return List.of();
        }

        // Counts are keyed by entity ID; the same ID seen again increments its count.
        Map<String, Integer> counts = new HashMap<>();
        int scannedEntities = 0;
        for (Object entity : entities) {
            // Check for cancellation once every 256 entities.
            if ((scannedEntities++ & 255) == 0 && cancellationRequested.getAsBoolean()) {
                throw new CancellationException("Snapshot entity collection was cancelled.");
            }
            // Null entities still count toward the 256-entity cancellation interval.
            if (entity == null) {
                continue;
            }
            final String entityId;
            try {
                entityId = entityIdReader.apply(entity);
            } catch (RuntimeException ignored) {
                // An entity whose ID cannot be read is skipped.
                continue;
            }
            // Null or blank IDs are left out of the counts.
            if (entityId != null && !entityId.isBlank()) {
                counts.merge(entityId, 1, Integer::sum);
            }
        }

        List<Map.Entry<String, Integer>> orderedCounts = new ArrayList<>(counts.entrySet());
        // Highest count first; equal counts are ordered by ID so output is stable, e.g. zombie=5,
        // cow=3, pig=3 gives zombie, cow, pig.
        orderedCounts.sort(Comparator
                .<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue)
                .reversed()
                .thenComparing(Map.Entry::getKey));

        // For ALL the limit is Integer.MAX_VALUE, so this reduces to the number of distinct IDs.
        int resultSize = Math.min(mode.limit(), orderedCounts.size());
        List<RegionSnapshot.EntityCount> result = new ArrayList<>(resultSize);
        for (int index = 0; index < resultSize; index++) {
            Map.Entry<String, Integer> entry = orderedCounts.get(index);
            result.add(new RegionSnapshot.EntityCount(entry.getKey(), entry.getValue()));
        }
        return List.copyOf(result);
    }
}
