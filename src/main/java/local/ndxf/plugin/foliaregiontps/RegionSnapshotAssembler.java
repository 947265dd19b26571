/*
 * Turns per-region drafts into a finished snapshot by attaching each region's player names and
 * entity counts, found by its RegionKey, and ordering regions from busiest to idlest. The draft
 * entry's own player and entity lists are replaced, not merged.
 */
package local.ndxf.plugin.foliaregiontps;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class RegionSnapshotAssembler {
    private RegionSnapshotAssembler() {
    }

    static RegionSnapshot assemble(
            Instant generatedAt,
            int onlinePlayers,
            Collection<RegionSnapshotDraft> drafts,
            Map<RegionKey, ? extends Collection<String>> playerNames
    ) {
        // No entity counts and mode NONE, so every entry gets an empty entity list.
        return assemble(
                generatedAt,
                onlinePlayers,
                drafts,
                playerNames,
                Map.of(),
                EntityStatisticsMode.NONE
        );
    }

    static RegionSnapshot assemble(
            Instant generatedAt,
            int onlinePlayers,
            Collection<RegionSnapshotDraft> drafts,
            Map<RegionKey, ? extends Collection<String>> playerNames,
            Map<RegionKey, ? extends Collection<RegionSnapshot.EntityCount>> entityCounts,
            EntityStatisticsMode entityStatisticsMode
    ) {
        List<RegionSnapshot.RegionEntry> entries = new ArrayList<>(drafts.size());
        for (RegionSnapshotDraft draft : drafts) {
            RegionSnapshot.RegionEntry entry = draft.entry();
            Collection<String> names = playerNames.get(draft.key());
            // Copied into an ArrayList so it can be sorted even when the supplied collection is
            // immutable; a region with no map entry gets no players.
            List<String> players = names == null ? new ArrayList<>() : new ArrayList<>(names);
            // Case is ignored, so bob, Alice, carol becomes Alice, bob, carol.
            players.sort(String.CASE_INSENSITIVE_ORDER);
            Collection<RegionSnapshot.EntityCount> counts = entityCounts.get(draft.key());
            entries.add(new RegionSnapshot.RegionEntry(
                    entry.regionId(),
                    entry.worldKey(),
                    entry.center(),
                    entry.timings(),
                    entry.stats(),
                    List.copyOf(players),
                    counts == null ? List.of() : List.copyOf(counts)
            ));
        }

        // Descending by fifteen-second utilisation, so 0.2, 0.9, 0.5 become 0.9, 0.5, 0.2; equal
        // values keep draft order because List.sort is stable.
        entries.sort(Comparator.comparingDouble(
                (RegionSnapshot.RegionEntry entry) -> entry.timings().fifteenSeconds().utilisation()
        ).reversed());
        return new RegionSnapshot(
                generatedAt,
                entries.size(),
                onlinePlayers,
                List.copyOf(entries),
                entityStatisticsMode
        );
    }
}
