/*
 * Outcome of picking one region from a snapshot: either the single matching region entry, or a
 * non-blank message saying why no unique match exists, which callers check with instanceof.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.Objects;

sealed interface RegionTpsRegionSelection
        permits RegionTpsRegionSelection.Success, RegionTpsRegionSelection.Failure {

    record Success(RegionSnapshot.RegionEntry entry) implements RegionTpsRegionSelection {

        public Success {
            Objects.requireNonNull(entry, "entry");
        }
    }

    record Failure(String message) implements RegionTpsRegionSelection {

        public Failure {
            // Blank messages are rejected, so a failure always has text to display.
            if (message == null || message.isBlank()) {
                throw new IllegalArgumentException("message must not be blank");
            }
        }
    }
}
