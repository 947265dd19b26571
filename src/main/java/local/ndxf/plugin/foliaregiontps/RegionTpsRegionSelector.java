/*
 * Finds the region entry whose ID matches a requested number within a snapshot and wraps the
 * outcome as a selection. It fails when no entry has that ID or when several entries share it.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

final class RegionTpsRegionSelector {

    private RegionTpsRegionSelector() {}

    static RegionTpsRegionSelection select(RegionSnapshot snapshot, long regionId) {
        Objects.requireNonNull(snapshot, "snapshot");
        // Scans the regions of every world, because the same ID can appear in more than one entry.
        List<RegionSnapshot.RegionEntry> matches = snapshot.regions().stream()
                .filter(entry -> entry.regionId() == regionId)
                .toList();
        if (matches.isEmpty()) {
            return new RegionTpsRegionSelection.Failure("No active region with ID #" + regionId + ".");
        }
        if (matches.size() > 1) {
            // World keys are sorted so the ambiguity message lists them in a stable order, e.g.
            // "Region ID #7 is active in multiple worlds: a, b.".
            String worlds = matches.stream()
                    .map(RegionSnapshot.RegionEntry::worldKey)
                    .sorted()
                    .collect(Collectors.joining(", "));
            return new RegionTpsRegionSelection.Failure(
                    "Region ID #" + regionId + " is active in multiple worlds: " + worlds + ".");
        }
        return new RegionTpsRegionSelection.Success(matches.getFirst());
    }
}
