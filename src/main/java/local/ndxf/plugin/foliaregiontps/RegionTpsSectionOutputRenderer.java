/*
 * Turns a validated section command into chat lines. With no region ID it renders every region in
 * the snapshot. Otherwise it selects the one matching region and renders a reduced snapshot, or
 * returns a single red error line when the selection fails. One set of number formatters is
 * created per call and shared by all rendered entries.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Renders section output after the caller has already parsed a single section pipeline request.
 */
final class RegionTpsSectionOutputRenderer {

    private RegionTpsSectionOutputRenderer() {}

    static List<Component> render(RegionSnapshot snapshot, RegionTpsSectionCommandRequest request) {
        RegionTpsTimingRenderer.Formatters formatters = RegionTpsTimingRenderer.createFormatters();
        if (request.regionId().isEmpty()) {
            return RegionTpsSectionRenderer.render(snapshot, request.section(), formatters);
        }
        RegionTpsRegionSelection selection =
                RegionTpsRegionSelector.select(snapshot, request.regionId().orElseThrow());
        if (selection instanceof RegionTpsRegionSelection.Failure failure) {
            return List.of(Component.text(failure.message(), NamedTextColor.RED));
        }
        RegionSnapshot.RegionEntry entry = ((RegionTpsRegionSelection.Success) selection).entry();
        // Builds a one-region snapshot so the section renderer needs no single-region path. It
        // passes 1 and the entry's player count in place of the whole snapshot's values. It keeps
        // the original time and entity-statistics mode, so the renderer's entity-statistics check
        // still applies.
        RegionSnapshot selectedSnapshot = new RegionSnapshot(
                snapshot.generatedAt(),
                1,
                entry.stats().players(),
                List.of(entry),
                snapshot.entityStatisticsMode());
        return RegionTpsSectionRenderer.render(selectedSnapshot, request.section(), formatters);
    }
}
