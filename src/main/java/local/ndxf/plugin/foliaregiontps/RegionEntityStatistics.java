/*
 * Entity counts for one region plus a stable flag; counts are copied immutably.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.List;
import java.util.Objects;

record RegionEntityStatistics(RegionKey key, List<RegionSnapshot.EntityCount> counts, boolean stable) {
    RegionEntityStatistics {
        Objects.requireNonNull(key, "key");
        counts = List.copyOf(counts);
    }
}
