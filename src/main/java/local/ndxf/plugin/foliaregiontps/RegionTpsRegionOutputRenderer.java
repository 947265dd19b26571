/*
 * Renders the single region chosen by ID from a snapshot. A failed selection becomes one red error
 * line; otherwise the entry is wrapped in a new one-region snapshot that keeps the original
 * timestamp and entity statistics mode, so the JSON and chat renderers built for whole snapshots
 * can be reused unchanged. The display mode picks JSON, a hover-summary chat list for tellraw, or
 * an expanded list for text, and console callers receive the JSON as a single component.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

final class RegionTpsRegionOutputRenderer {
    private RegionTpsRegionOutputRenderer() {
    }

    static List<Component> render(RegionSnapshot snapshot, long regionId) {
        // Default request: TEXT display and the snapshot's own entity statistics mode.
        return render(snapshot, new RegionTpsRegionRequest(regionId, snapshot.entityStatisticsMode()));
    }

    static List<Component> render(RegionSnapshot snapshot, RegionTpsRegionRequest request) {
        return renderSelection(snapshot, request, false);
    }

    static List<Component> renderForConsole(RegionSnapshot snapshot, RegionTpsRegionRequest request) {
        return renderSelection(snapshot, request, true);
    }

    private static List<Component> renderSelection(
            RegionSnapshot snapshot,
            RegionTpsRegionRequest request,
            boolean consoleTransport
    ) {
        RegionTpsRegionSelection selection = RegionTpsRegionSelector.select(snapshot, request.regionId());
        if (selection instanceof RegionTpsRegionSelection.Failure failure) {
            return List.of(Component.text(failure.message(), NamedTextColor.RED));
        }

        RegionSnapshot.RegionEntry entry =
                ((RegionTpsRegionSelection.Success) selection).entry();
        // The count and player arguments come from the one entry rather than the original
        // snapshot, so the snapshot passed on describes only this region.
        RegionSnapshot selectedSnapshot = new RegionSnapshot(
                snapshot.generatedAt(),
                1,
                entry.stats().players(),
                List.of(entry),
                snapshot.entityStatisticsMode()
        );
        if (request.displayMode() == RegionTpsDisplayMode.JSON) {
            return consoleTransport
                    ? RegionTpsJsonOutputRenderer.renderSingleComponent(selectedSnapshot)
                    : RegionTpsJsonOutputRenderer.render(selectedSnapshot);
        }
        RegionTpsListPresentation presentation = request.displayMode() == RegionTpsDisplayMode.TELLRAW
                ? RegionTpsListPresentation.HOVER_SUMMARY
                : RegionTpsListPresentation.EXPANDED;
        return RegionTpsChatRenderer.render(
                selectedSnapshot,
                presentation,
                RegionTpsTimingRenderer.createFormatters()
        );
    }
}
