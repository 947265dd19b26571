/*
 * Validated section request: a non-empty, duplicate-free list of fields in display order, and an
 * optional non-negative head limit allowed only together with EntityCounts. Secondary constructors
 * cover the no-limit and int-limit cases. requiresEntityStatistics tells callers whether the
 * snapshot must carry entity data.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

record RegionTpsSectionRequest(List<RegionTpsSectionField> fields, OptionalInt headLimit) {

    RegionTpsSectionRequest {
        Objects.requireNonNull(fields, "fields");
        Objects.requireNonNull(headLimit, "headLimit");
        if (fields.isEmpty()) {
            throw new IllegalArgumentException("Section must select at least one field.");
        }
        // Nulls are rejected before List.copyOf, which would otherwise fail with a
        // NullPointerException instead of this message.
        if (fields.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Section fields must not contain null.");
        }
        if (headLimit.isPresent() && headLimit.getAsInt() < 0) {
            throw new IllegalArgumentException("Section head must be a non-negative integer.");
        }
        List<RegionTpsSectionField> copiedFields = List.copyOf(fields);
        // A repeated field makes distinct() count fewer elements than the list holds, e.g.
        // [CHUNKS, CHUNKS] gives 1 versus 2.
        if (copiedFields.stream().distinct().count() != copiedFields.size()) {
            throw new IllegalArgumentException("Section fields must not contain duplicates.");
        }
        if (headLimit.isPresent() && !copiedFields.contains(RegionTpsSectionField.ENTITY_COUNTS)) {
            throw new IllegalArgumentException("Section head requires the EntityCounts field.");
        }
        // Stores the immutable copy, so later changes to the caller's list cannot alter the
        // request.
        fields = copiedFields;
    }

    RegionTpsSectionRequest(List<RegionTpsSectionField> fields) {
        this(fields, OptionalInt.empty());
    }

    RegionTpsSectionRequest(List<RegionTpsSectionField> fields, int headLimit) {
        // Checks the int before wrapping it, so a negative value fails with the same message as
        // the compact constructor.
        this(fields, OptionalInt.of(requireNonNegativeHead(headLimit)));
    }

    boolean requiresEntityStatistics() {
        return fields.stream().anyMatch(RegionTpsSectionField::requiresEntityStatistics);
    }

    boolean hasHeadLimit() {
        return headLimit.isPresent();
    }

    private static int requireNonNegativeHead(int headLimit) {
        if (headLimit < 0) {
            throw new IllegalArgumentException("Section head must be a non-negative integer.");
        }
        return headLimit;
    }
}
