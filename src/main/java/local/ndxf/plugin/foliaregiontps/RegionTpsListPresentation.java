/*
 * Chooses how a region entry's players and entity counts appear in chat. EXPANDED writes them out
 * in full, while HOVER_SUMMARY shows short counts and moves the full lists into hover text. Both
 * build components through the same helpers, which color empty values dark gray and others light
 * purple and print - for an empty list.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

enum RegionTpsListPresentation {
    EXPANDED {
        @Override
        Component players(RegionSnapshot.RegionEntry entry) {
            return expandedPlayers(entry.players());
        }

        @Override
        Component entities(RegionSnapshot.RegionEntry entry) {
            return expandedEntities(entry.entityCounts());
        }
    },
    HOVER_SUMMARY {
        @Override
        Component players(RegionSnapshot.RegionEntry entry) {
            // The visible text is the player count, such as 3, and the hover shows the names
            // separated by commas.
            return summary(
                    Integer.toString(entry.players().size()),
                    formatPlayers(entry.players()),
                    entry.players().isEmpty()
            );
        }

        @Override
        Component entities(RegionSnapshot.RegionEntry entry) {
            // Puts the number of listed entity types beside the region's total entity stat, such
            // as 2 listed types / 57 total; the two numbers come from different fields.
            String visible = entry.entityCounts().size() + " listed types / " + entry.stats().entities() + " total";
            return summary(
                    visible,
                    formatEntityCountsMultiline(entry.entityCounts()),
                    entry.entityCounts().isEmpty()
            );
        }
    };

    abstract Component players(RegionSnapshot.RegionEntry entry);

    abstract Component entities(RegionSnapshot.RegionEntry entry);

    static Component expandedPlayers(List<String> players) {
        return value(formatPlayers(players), players.isEmpty());
    }

    static Component expandedEntities(List<RegionSnapshot.EntityCount> counts) {
        return value(formatEntityCounts(counts), counts.isEmpty());
    }

    /**
     * The hover text follows the same color rule as the visible text.
     */
    private static Component summary(String visible, String details, boolean empty) {
        return value(visible, empty)
                .hoverEvent(HoverEvent.showText(value(details, empty)));
    }

    private static Component value(String text, boolean empty) {
        return Component.text(text, empty ? NamedTextColor.DARK_GRAY : NamedTextColor.LIGHT_PURPLE);
    }

    private static String formatPlayers(List<String> players) {
        return players.isEmpty() ? "-" : String.join(", ", players);
    }

    /**
     * One entry per type as id and count, separated by commas; two types give <id> 4, <id> 2.
     */
    private static String formatEntityCounts(List<RegionSnapshot.EntityCount> counts) {
        if (counts.isEmpty()) {
            return "-";
        }
        return counts.stream()
                .map(count -> count.entityId() + " " + count.count())
                .collect(Collectors.joining(", "));
    }

    /**
     * Same entries as formatEntityCounts but one per line, for the hover text.
     */
    private static String formatEntityCountsMultiline(List<RegionSnapshot.EntityCount> counts) {
        if (counts.isEmpty()) {
            return "-";
        }
        return counts.stream()
                .map(count -> count.entityId() + " " + count.count())
                .collect(Collectors.joining("\n"));
    }
}
