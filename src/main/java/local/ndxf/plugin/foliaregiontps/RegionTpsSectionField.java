/*
 * Fields a section can show, each with the label users type and the renderers print, plus a flag
 * marking fields that need entity statistics; only EntityCounts sets the flag.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.Arrays;
import java.util.List;

enum RegionTpsSectionField {
    CENTER("Center", false),
    CHUNK("Chunk", false),
    FIFTEEN_SECONDS("15s", false),
    ONE_MINUTE("1m", false),
    CHUNKS("Chunks", false),
    ENTITIES("Entities", false),
    PLAYERS("Players", false),
    PLAYER_LIST("PlayerList", false),
    ENTITY_COUNTS("EntityCounts", true);

    /**
     * Labels in declaration order, used by the parser's unknown-field message to list the valid
     * choices.
     */
    static final List<String> SUPPORTED_LABELS = Arrays.stream(values())
            .map(RegionTpsSectionField::label)
            .toList();

    private final String label;
    private final boolean requiresEntityStatistics;

    RegionTpsSectionField(String label, boolean requiresEntityStatistics) {
        this.label = label;
        this.requiresEntityStatistics = requiresEntityStatistics;
    }

    String label() {
        return label;
    }

    boolean requiresEntityStatistics() {
        return requiresEntityStatistics;
    }

    static RegionTpsSectionField fromArgument(String argument) {
        if (argument == null) {
            return null;
        }
        // Matching strips surrounding whitespace and ignores case, so " playerlist " resolves to
        // PLAYER_LIST. An unmatched argument returns null rather than throwing.
        String normalized = argument.strip();
        for (RegionTpsSectionField field : values()) {
            if (field.label.equalsIgnoreCase(normalized)) {
                return field;
            }
        }
        return null;
    }
}
