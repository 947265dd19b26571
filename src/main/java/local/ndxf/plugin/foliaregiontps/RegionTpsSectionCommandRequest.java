/*
 * Fully validated /regiontps section command: an optional region ID, the entity-statistics mode
 * and the parsed section. The constructor rejects null components.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.Objects;
import java.util.OptionalLong;

record RegionTpsSectionCommandRequest(
        OptionalLong regionId,
        EntityStatisticsMode entityStatisticsMode,
        RegionTpsSectionRequest section) {

    RegionTpsSectionCommandRequest {
        Objects.requireNonNull(regionId, "regionId");
        Objects.requireNonNull(entityStatisticsMode, "entityStatisticsMode");
        Objects.requireNonNull(section, "section");
        // Cross-field rule: a section that asks for EntityCounts is refused unless the mode
        // reports includesEntityCounts().
        if (section.requiresEntityStatistics() && !entityStatisticsMode.includesEntityCounts()) {
            throw new IllegalArgumentException(
                    "Section field " + RegionTpsSectionField.ENTITY_COUNTS.label()
                            + " requires detail or extensive mode.");
        }
    }
}
