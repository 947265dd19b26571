/*
 * Builds the chat lines for one region snapshot. The lines are a header, a summary of the time,
 * region count and online players, one line per region numbered from 1, a save hint and a footer.
 * With no regions, the list ends after the summary with a notice, without a hint or footer. The
 * result is an unmodifiable copy, so callers cannot change the list.
 */
package local.ndxf.plugin.foliaregiontps;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

final class RegionTpsChatRenderer {
    private RegionTpsChatRenderer() {
    }

    static List<Component> render(
        RegionSnapshot snapshot,
        RegionTpsListPresentation listPresentation,
        RegionTpsTimingRenderer.Formatters formatters
    ) {
        List<Component> messages = new ArrayList<>();
        messages.add(Component.text(
            "==========BEGIN REGIONTPS==========",
            NamedTextColor.AQUA,
            TextDecoration.BOLD
        ));
        // The time is formatted as an ISO-8601 instant in UTC. The region and player counts are
        // taken from the snapshot as given.
        messages.add(Component.text()
            .append(Component.text("Time: ", NamedTextColor.GRAY))
            .append(Component.text(
                DateTimeFormatter.ISO_INSTANT.format(snapshot.generatedAt()),
                NamedTextColor.WHITE
            ))
            .append(Component.text(" | Regions: ", NamedTextColor.GRAY))
            .append(Component.text(
                Integer.toString(snapshot.regionCount()),
                NamedTextColor.YELLOW
            ))
            .append(Component.text(" | Players: ", NamedTextColor.GRAY))
            .append(Component.text(
                Integer.toString(snapshot.onlinePlayers()),
                NamedTextColor.YELLOW
            ))
            .build());

        // This early return skips the save hint and footer, so an empty result is only three lines
        // long.
        if (snapshot.regions().isEmpty()) {
            messages.add(Component.text("NO ACTIVE FOLIA REGION!", NamedTextColor.YELLOW));
            return List.copyOf(messages);
        }

        // Numbering starts at 1 and follows the iteration order of snapshot.regions().
        int index = 1;
        for (RegionSnapshot.RegionEntry entry : snapshot.regions()) {
            messages.add(formatEntry(
                index++,
                entry,
                snapshot.includesEntityStatistics(),
                listPresentation,
                formatters
            ));
        }

        // The hint names the detail and extensive save options only when the snapshot carries
        // entity statistics.
        String saveHint = snapshot.includesEntityStatistics()
            ? "Info: use /regiontps save <NAME.json> detail|extensive to export."
            : "Info: use /regiontps save <NAME.json> to export.";
        messages.add(Component.text(saveHint, NamedTextColor.GRAY));
        messages.add(Component.text(
            "===========END REGIONTPS===========",
            NamedTextColor.AQUA,
            TextDecoration.BOLD
        ));
        return List.copyOf(messages);
    }

    /**
     * Builds one chat component per region. It shows the center block X, display Y and Z, then the
     * center chunk, then the 15-second and 1-minute windows rendered with the shared formatters,
     * then chunk, entity and player counts and the player list. Entity counts are added only when
     * the snapshot includes them.
     */
    private static Component formatEntry(
        int index,
        RegionSnapshot.RegionEntry entry,
        boolean includeEntityCounts,
        RegionTpsListPresentation listPresentation,
        RegionTpsTimingRenderer.Formatters formatters
    ) {
        RegionSnapshot.TickWindow fifteenSeconds = entry.timings().fifteenSeconds();
        RegionSnapshot.TickWindow oneMinute = entry.timings().oneMinute();
        TextComponent.Builder builder = Component.text()
            .append(Component.text("[" + index + "] ", NamedTextColor.DARK_GRAY))
            .append(Component.text("#" + entry.regionId(), NamedTextColor.GOLD))
            .append(Component.space())
            .append(Component.text(entry.worldKey(), NamedTextColor.AQUA))
            .append(Component.text(" Center=", NamedTextColor.GRAY))
            .append(Component.text(
                entry.center().blockX() + "," + entry.center().displayY()
                    + "," + entry.center().blockZ(),
                NamedTextColor.WHITE
            ))
            .append(Component.text(" Chunk=", NamedTextColor.GRAY))
            .append(Component.text(
                entry.center().chunkX() + "," + entry.center().chunkZ(),
                NamedTextColor.WHITE
            ))
            .append(Component.text(" 15s=", NamedTextColor.GRAY))
            .append(RegionTpsTimingRenderer.render(fifteenSeconds, formatters))
            .append(Component.text(" 1m=", NamedTextColor.GRAY))
            .append(RegionTpsTimingRenderer.render(oneMinute, formatters))
            .append(Component.text(" Chunks=", NamedTextColor.GRAY))
            .append(Component.text(
                Integer.toString(entry.stats().chunks()),
                NamedTextColor.YELLOW
            ))
            .append(Component.text(" Entities=", NamedTextColor.GRAY))
            .append(Component.text(
                Integer.toString(entry.stats().entities()),
                NamedTextColor.YELLOW
            ))
            .append(Component.text(" Players=", NamedTextColor.GRAY))
            .append(Component.text(
                Integer.toString(entry.stats().players()),
                NamedTextColor.YELLOW
            ))
            .append(Component.text(" PlayerList=", NamedTextColor.GRAY))
            .append(listPresentation.players(entry));
        if (includeEntityCounts) {
            builder.append(Component.text(" EntityCounts=", NamedTextColor.GRAY))
                .append(listPresentation.entities(entry));
        }

        return builder.build();
    }
}
