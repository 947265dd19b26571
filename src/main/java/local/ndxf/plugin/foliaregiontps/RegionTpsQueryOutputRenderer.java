/*
 * Filters a snapshot's regions through a parsed query and renders the matches tersely, or a single
 * fixed line when no region matches.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.List;

import net.kyori.adventure.text.Component;

final class RegionTpsQueryOutputRenderer {
    private static final String NO_MATCH_MESSAGE = "NO REGION MATCH QUERY CONDITION FOUND";

    private RegionTpsQueryOutputRenderer() {
    }

    static List<Component> render(RegionSnapshot snapshot, RegionTpsQuery query) {
        List<RegionSnapshot.RegionEntry> matches = snapshot.regions().stream()
                .filter(query::matches)
                .toList();
        // The fallback means the returned list is never empty.
        if (matches.isEmpty()) {
            return List.of(Component.text(NO_MATCH_MESSAGE));
        }
        return RegionTpsTerseRenderer.render(matches);
    }
}
