/*
 * Turns a region snapshot into JSON text components, either as chunks of at most
 * MAX_COMPONENT_CHARACTERS characters or as one component.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

final class RegionTpsJsonOutputRenderer {
    static final int MAX_COMPONENT_CHARACTERS = 8_192;

    private RegionTpsJsonOutputRenderer() {
    }

    static List<Component> render(RegionSnapshot snapshot) {
        String json = RegionSnapshotJsonWriter.toJson(snapshot);
        // Sized for the expected number of chunks; 20,000 characters gives room for 3.
        List<Component> messages = new ArrayList<>(json.length() / MAX_COMPONENT_CHARACTERS + 1);
        // Each pass takes the text from start to chunkEnd, so joining the components in order
        // gives back the exact JSON; empty JSON gives an empty list.
        for (int start = 0; start < json.length(); ) {
            int end = chunkEnd(json, start);
            messages.add(Component.text(json.substring(start, end)));
            start = end;
        }
        return List.copyOf(messages);
    }

    /**
     * Puts the whole document into one component with no size limit.
     */
    static List<Component> renderSingleComponent(RegionSnapshot snapshot) {
        return List.of(Component.text(RegionSnapshotJsonWriter.toJson(snapshot)));
    }

    // Prefers to split after the last newline within the limit, otherwise cuts at the limit.
    private static int chunkEnd(String json, int start) {
        int hardEnd = Math.min(start + MAX_COMPONENT_CHARACTERS, json.length());
        if (hardEnd == json.length()) {
            return hardEnd;
        }
        // Example: with 20,000 characters and start 0, hardEnd is 8,192; a newline at 8,000 ends
        // the chunk at 8,001 and the next chunk starts there. With no newline at or after start,
        // the cut falls at hardEnd, so no chunk exceeds the limit.
        int lineEnd = json.lastIndexOf('\n', hardEnd - 1);
        return lineEnd >= start ? lineEnd + 1 : hardEnd;
    }
}
