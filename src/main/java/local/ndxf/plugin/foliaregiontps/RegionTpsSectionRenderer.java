/*
 * Renders one chat line per region for a section request. Each line starts with the #ID and world
 * key, then shows "Label=value" for each requested field in request order. Values come from the
 * entry's center, stats, timings and lists. Timing windows are delegated to
 * RegionTpsTimingRenderer, and player and entity lists to RegionTpsListPresentation. The
 * formatters passed in are reused for every line of one call.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

final class RegionTpsSectionRenderer {

    static final String NO_REGION_MESSAGE = "NO ACTIVE FOLIA REGION!";

    private RegionTpsSectionRenderer() {}

    static List<Component> render(
            RegionSnapshot snapshot,
            RegionTpsSectionRequest request,
            RegionTpsTimingRenderer.Formatters formatters) {
        if (snapshot == null) {
            throw new IllegalArgumentException("Section snapshot must not be null.");
        }
        if (request == null) {
            throw new IllegalArgumentException("Section request must not be null.");
        }
        // Checked before anything is rendered, so an EntityCounts request against a snapshot
        // without entity statistics fails as a whole.
        if (request.requiresEntityStatistics() && !snapshot.includesEntityStatistics()) {
            throw new IllegalArgumentException(
                    "Section field EntityCounts requires entity statistics; use detail or extensive mode.");
        }
        // An empty snapshot yields a single yellow notice rather than an empty list, so the caller
        // always has at least one line.
        if (snapshot.regions().isEmpty()) {
            return List.of(Component.text(NO_REGION_MESSAGE, NamedTextColor.YELLOW));
        }
        List<Component> output = new ArrayList<>(snapshot.regions().size());
        for (RegionSnapshot.RegionEntry entry : snapshot.regions()) {
            output.add(renderEntry(entry, request, formatters));
        }
        // The returned list is immutable and follows the snapshot's region order.
        return List.copyOf(output);
    }

    private static Component renderEntry(
            RegionSnapshot.RegionEntry entry,
            RegionTpsSectionRequest request,
            RegionTpsTimingRenderer.Formatters formatters) {
        TextComponent.Builder builder = Component.text()
                .append(Component.text("#" + entry.regionId(), NamedTextColor.GOLD))
                .append(Component.space())
                .append(Component.text(entry.worldKey(), NamedTextColor.AQUA));
        for (RegionTpsSectionField field : request.fields()) {
            builder.append(Component.space())
                    .append(Component.text(field.label() + "=", NamedTextColor.GRAY))
                    .append(value(field, entry, request, formatters));
        }
        return builder.build();
    }

    private static Component value(
            RegionTpsSectionField field,
            RegionSnapshot.RegionEntry entry,
            RegionTpsSectionRequest request,
            RegionTpsTimingRenderer.Formatters formatters) {
        // The switch expression covers every enum constant without a default, so adding a field
        // without a case here stops compilation.
        return switch (field) {
            case CENTER -> Component.text(formatCenter(entry.center()), NamedTextColor.WHITE);
            case CHUNK -> Component.text(formatChunk(entry.center()), NamedTextColor.WHITE);
            case FIFTEEN_SECONDS -> RegionTpsTimingRenderer.render(entry.timings().fifteenSeconds(), formatters);
            case ONE_MINUTE -> RegionTpsTimingRenderer.render(entry.timings().oneMinute(), formatters);
            case CHUNKS -> Component.text(Integer.toString(entry.stats().chunks()), NamedTextColor.YELLOW);
            case ENTITIES -> Component.text(Integer.toString(entry.stats().entities()), NamedTextColor.YELLOW);
            case PLAYERS -> Component.text(Integer.toString(entry.stats().players()), NamedTextColor.YELLOW);
            case PLAYER_LIST -> RegionTpsListPresentation.expandedPlayers(entry.players());
            // EntityCounts is first trimmed to the head limit, if one was given.
            case ENTITY_COUNTS -> RegionTpsListPresentation.expandedEntities(limitedEntityCounts(entry, request));
        };
    }

    private static List<RegionSnapshot.EntityCount> limitedEntityCounts(
            RegionSnapshot.RegionEntry entry,
            RegionTpsSectionRequest request) {
        if (!request.hasHeadLimit()) {
            return entry.entityCounts();
        }
        int limit = request.headLimit().orElseThrow();
        // Clamps the limit to the list size, e.g. head 5 on 3 counts returns all 3 and head 0
        // returns none. The result is a subList view over the entry's list.
        return entry.entityCounts().subList(0, Math.min(limit, entry.entityCounts().size()));
    }

    private static String formatCenter(RegionSnapshot.Center center) {
        // Center prints as x,y,z using the display Y, e.g. "100,64,-20"; Chunk below prints
        // chunkX,chunkZ.
        return center.blockX() + "," + center.displayY() + "," + center.blockZ();
    }

    private static String formatChunk(RegionSnapshot.Center center) {
        return center.chunkX() + "," + center.chunkZ();
    }
}
