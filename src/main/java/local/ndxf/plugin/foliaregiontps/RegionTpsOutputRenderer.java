/*
 * Builds the chat components for a direct-output request. JSON goes to the JSON renderer without
 * filtering; text and tellraw render the snapshot through the chat renderer with the expanded or
 * hover presentation and then apply the optional matcher.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.List;

import net.kyori.adventure.text.Component;

final class RegionTpsOutputRenderer {
    private RegionTpsOutputRenderer() {
    }

    static List<Component> render(RegionSnapshot snapshot, RegionTpsDirectOutputRequest request) {
        RegionTpsDisplayMode displayMode = request.displayMode();
        if (displayMode == RegionTpsDisplayMode.JSON) {
            return RegionTpsJsonOutputRenderer.render(snapshot);
        }
        // Created once and used by both renders in this call.
        RegionTpsTimingRenderer.Formatters formatters = RegionTpsTimingRenderer.createFormatters();
        RegionTpsListPresentation presentation = displayMode == RegionTpsDisplayMode.TELLRAW
                ? RegionTpsListPresentation.HOVER_SUMMARY
                : RegionTpsListPresentation.EXPANDED;
        List<Component> displayedRecords = RegionTpsChatRenderer.render(snapshot, presentation, formatters);
        if (request.outputMatcher().isEmpty()) {
            return displayedRecords;
        }
        // Text records are already expanded, so the same list is used for searching and for
        // display.
        if (displayMode == RegionTpsDisplayMode.TEXT) {
            return request.filter(displayedRecords);
        }
        // Hover summaries hide details, so matching runs on the expanded form of each record.
        List<Component> searchableRecords = RegionTpsChatRenderer.render(
                snapshot,
                RegionTpsListPresentation.EXPANDED,
                formatters
        );
        // The empty check above means orElseThrow cannot throw here.
        return request.outputMatcher().orElseThrow().apply(searchableRecords, displayedRecords);
    }

    static List<Component> renderForConsole(RegionSnapshot snapshot, RegionTpsDirectOutputRequest request) {
        // The console gets JSON as one unsplit component; every other mode renders exactly as for
        // chat.
        if (request.displayMode() == RegionTpsDisplayMode.JSON) {
            return RegionTpsJsonOutputRenderer.renderSingleComponent(snapshot);
        }
        return render(snapshot, request);
    }
}
