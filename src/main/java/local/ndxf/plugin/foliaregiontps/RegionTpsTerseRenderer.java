/*
 * Formats regions as plain, uncoloured one-line summaries: ID, world, center, 15-second and
 * 1-minute TPS, players and entities, separated by spaces. An empty region list produces the same
 * yellow notice as the section renderer.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

final class RegionTpsTerseRenderer {

    static final String NO_REGION_MESSAGE = "NO ACTIVE FOLIA REGION!";

    private RegionTpsTerseRenderer() {}

    static List<Component> render(RegionSnapshot snapshot) {
        return render(snapshot.regions());
    }

    static List<Component> render(List<RegionSnapshot.RegionEntry> entries) {
        if (entries.isEmpty()) {
            return List.of(Component.text(NO_REGION_MESSAGE, NamedTextColor.YELLOW));
        }
        List<Component> messages = new ArrayList<>(entries.size());
        for (RegionSnapshot.RegionEntry entry : entries) {
            messages.add(Component.text(formatEntry(entry)));
        }
        return List.copyOf(messages);
    }

    private static String formatEntry(RegionSnapshot.RegionEntry entry) {
        RegionSnapshot.Center center = entry.center();
        // The fields have a fixed order with single spaces between them, e.g. "#3 world 10,64,-5
        // <15s TPS> <1m TPS> 2 140". The TPS text comes from RegionTpsNumberFormat.compactTps.
        return "#" + entry.regionId()
                + " " + entry.worldKey()
                + " " + center.blockX()
                + "," + center.displayY()
                + "," + center.blockZ()
                + " " + RegionTpsNumberFormat.compactTps(entry.timings().fifteenSeconds().tps())
                + " " + RegionTpsNumberFormat.compactTps(entry.timings().oneMinute().tps())
                + " " + entry.stats().players()
                + " " + entry.stats().entities();
    }
}
