/*
 * Checks RegionSnapshotJsonWriter on a hand-built snapshot of two regions, one with normal timing
 * values and one whose 15-second window is entirely non-finite. The writer's text must equal the
 * joined plain text of RegionTpsJsonOutputRenderer. The parsed tree is then checked field by
 * field, including the nulls written for NaN and infinity.
 */
package local.ndxf.plugin.foliaregiontps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

class RegionSnapshotJsonWriterTest {
    @Test
    void jsonHoldsEveryValueAndNullForNonFiniteTps() {
        // tps 19.996 must come out as 20.00, which shows the writer rounds instead of passing the
        // double through.
        RegionSnapshot.TickWindow steady = new RegionSnapshot.TickWindow(0.25, 19.996, 12.5);
        // Every value here is non-finite, so all three members of this window must be null.
        RegionSnapshot.TickWindow broken = new RegionSnapshot.TickWindow(Double.NaN, Double.POSITIVE_INFINITY, Double.NaN);
        // regionCount 2 and onlinePlayers 3 are passed in, not counted from the entries; both
        // entries use ID 4 in different worlds.
        RegionSnapshot snapshot = new RegionSnapshot(Instant.parse("2026-01-02T03:04:05Z"), 2, 3, List.of(
                new RegionSnapshot.RegionEntry(4, "minecraft:overworld", new RegionSnapshot.Center(1, -2, 23, 80, -25),
                        new RegionSnapshot.RegionTimings(steady, steady, steady, steady, steady),
                        new RegionSnapshot.RegionStats(6, 9, 2), List.of("Alex", "Kai"),
                        List.of(new RegionSnapshot.EntityCount("minecraft:pig", 5), new RegionSnapshot.EntityCount("minecraft:player", 2))),
                new RegionSnapshot.RegionEntry(4, "minecraft:the_nether", new RegionSnapshot.Center(0, 0, 7, 80, 7),
                        new RegionSnapshot.RegionTimings(steady, broken, steady, steady, steady),
                        new RegionSnapshot.RegionStats(1, 1, 1), List.of("Noor"), List.of())),
                EntityStatisticsMode.ALL);

        // The renderer's pieces are joined without separators, so the pieces plus the writer's
        // output must form exactly the same text.
        String json = RegionTpsJsonOutputRenderer.render(snapshot).stream()
                .map(PlainTextComponentSerializer.plainText()::serialize)
                .collect(Collectors.joining());
        assertEquals(json, RegionSnapshotJsonWriter.toJson(snapshot));
        // Pretty printing indents top-level members by two spaces, one member per line.
        assertTrue(json.contains("\n  \"regionCount\": 2,\n"), json);
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("2026-01-02T03:04:05Z", root.get("generatedAt").getAsString());
        assertEquals(3, root.get("onlinePlayers").getAsInt());
        assertEquals("ALL", root.get("entityStatisticsMode").getAsString());
        JsonArray regions = root.getAsJsonArray("regions");
        JsonObject first = regions.get(0).getAsJsonObject();
        assertEquals(4, first.get("regionId").getAsLong());
        assertEquals("minecraft:overworld", first.get("worldKey").getAsString());
        assertEquals(JsonParser.parseString("{\"chunkX\":1,\"chunkZ\":-2,\"blockX\":23,\"displayY\":80,\"blockZ\":-25}"), first.get("center"));
        // 20.00 is compared as a parsed JSON number, so the check shows tps is rounded to two
        // places.
        assertEquals(JsonParser.parseString("{\"utilisation\":0.25,\"tps\":20.00,\"mspt\":12.5}"),
                first.getAsJsonObject("timings").get("fifteenMinutes"));
        assertEquals(JsonParser.parseString("{\"chunks\":6,\"entities\":9,\"players\":2}"), first.get("stats"));
        assertEquals(JsonParser.parseString("[\"Alex\",\"Kai\"]"), first.get("players"));
        assertEquals(JsonParser.parseString("[{\"entityId\":\"minecraft:pig\",\"count\":5},{\"entityId\":\"minecraft:player\",\"count\":2}]"),
                first.get("entityCounts"));
        JsonObject second = regions.get(1).getAsJsonObject();
        assertEquals("minecraft:the_nether", second.get("worldKey").getAsString());
        // Even tps, which passes through the rounding helper, is null for an infinite value.
        assertEquals(JsonParser.parseString("{\"utilisation\":null,\"tps\":null,\"mspt\":null}"),
                second.getAsJsonObject("timings").get("fifteenSeconds"));
        assertEquals(JsonParser.parseString("[\"Noor\"]"), second.get("players"));
    }
}
