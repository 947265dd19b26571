/*
 * Turns a RegionSnapshot into a Gson JSON tree and prints it as indented text, either to return or
 * to write to a file. toJson adds the top-level counts and one object per region through region,
 * which adds a window object for each of the five timing spans. Non-finite utilisation and mspt
 * values become JSON null through finiteOrNull, and tps is rounded by RegionTpsNumberFormat.
 * Member order in the output follows the order of the addProperty and add calls, and region and
 * entity order follow the snapshot's lists.
 */
package local.ndxf.plugin.foliaregiontps;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;

/**
 * Writes a snapshot as pretty-printed JSON whose keys are the snapshot records' component names.
 * Non-finite numbers are written as null, so the JSON always stays valid.
 */
final class RegionSnapshotJsonWriter {
    /**
     * serializeNulls is needed because Gson otherwise drops object members whose value is
     * JsonNull, which would remove the null timing fields instead of writing them.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    private RegionSnapshotJsonWriter() {
    }

    /**
     * Builds the whole tree before printing, so the text is produced in one GSON.toJson call; the
     * result must match what RegionTpsJsonOutputRenderer emits for the same snapshot.
     */
    static String toJson(RegionSnapshot snapshot) {
        JsonObject root = new JsonObject();
        // ISO_INSTANT prints in UTC with a trailing Z, for example 2026-01-02T03:04:05Z.
        root.addProperty("generatedAt", DateTimeFormatter.ISO_INSTANT.format(snapshot.generatedAt()));
        root.addProperty("regionCount", snapshot.regionCount());
        root.addProperty("onlinePlayers", snapshot.onlinePlayers());
        // The enum constant name is written, for example ALL or TOP_10.
        root.addProperty("entityStatisticsMode", snapshot.entityStatisticsMode().name());
        JsonArray regions = new JsonArray();
        // Regions keep the snapshot's list order; nothing is sorted here.
        snapshot.regions().forEach(entry -> regions.add(region(entry)));
        root.add("regions", regions);
        return GSON.toJson(root);
    }

    /**
     * Creates the data folder when it is missing and writes the JSON as UTF-8.
     */
    static void write(RegionSnapshot snapshot, Path output) throws IOException {
        // createDirectories does nothing when the folder already exists, so repeated saves
        // succeed.
        Files.createDirectories(output.getParent());
        // With no open options given, writeString creates the file or truncates an existing one,
        // so a save under the same name replaces the earlier export.
        Files.writeString(output, toJson(snapshot), StandardCharsets.UTF_8);
    }

    /**
     * Builds one region object with regionId, worldKey, center, timings, stats, players and
     * entityCounts, in that order.
     */
    private static JsonObject region(RegionSnapshot.RegionEntry entry) {
        JsonObject region = new JsonObject();
        region.addProperty("regionId", entry.regionId());
        region.addProperty("worldKey", entry.worldKey());
        RegionSnapshot.Center center = entry.center();
        JsonObject centerJson = new JsonObject();
        centerJson.addProperty("chunkX", center.chunkX());
        centerJson.addProperty("chunkZ", center.chunkZ());
        centerJson.addProperty("blockX", center.blockX());
        centerJson.addProperty("displayY", center.displayY());
        centerJson.addProperty("blockZ", center.blockZ());
        region.add("center", centerJson);
        RegionSnapshot.RegionTimings timings = entry.timings();
        JsonObject timingsJson = new JsonObject();
        // Each span gets its own object, keyed by its length rather than by position.
        timingsJson.add("fiveSeconds", window(timings.fiveSeconds()));
        timingsJson.add("fifteenSeconds", window(timings.fifteenSeconds()));
        timingsJson.add("oneMinute", window(timings.oneMinute()));
        timingsJson.add("fiveMinutes", window(timings.fiveMinutes()));
        timingsJson.add("fifteenMinutes", window(timings.fifteenMinutes()));
        region.add("timings", timingsJson);
        JsonObject stats = new JsonObject();
        stats.addProperty("chunks", entry.stats().chunks());
        stats.addProperty("entities", entry.stats().entities());
        stats.addProperty("players", entry.stats().players());
        region.add("stats", stats);
        JsonArray players = new JsonArray();
        // Player names become a JSON string array in the entry's order.
        entry.players().forEach(players::add);
        region.add("players", players);
        JsonArray entityCounts = new JsonArray();
        // Entity counts are copied as given, so any sorting or top-ten cut has already been
        // applied when the snapshot was built.
        for (RegionSnapshot.EntityCount count : entry.entityCounts()) {
            JsonObject countJson = new JsonObject();
            countJson.addProperty("entityId", count.entityId());
            countJson.addProperty("count", count.count());
            entityCounts.add(countJson);
        }
        region.add("entityCounts", entityCounts);
        return region;
    }

    /**
     * Writes three members for one tick window; with the test's window 0.25, 19.996 and 12.5, this
     * gives utilisation 0.25, tps 20.00 and mspt 12.5.
     */
    private static JsonObject window(RegionSnapshot.TickWindow window) {
        JsonObject json = new JsonObject();
        json.add("utilisation", finiteOrNull(window.utilisation()));
        // addProperty writes a null BigDecimal as JSON null.
        json.addProperty("tps", RegionTpsNumberFormat.roundedTpsOrNull(window.tps()));
        json.add("mspt", finiteOrNull(window.mspt()));
        return json;
    }

    /**
     * NaN and both infinities become JSON null because JSON has no literal for them and Gson
     * refuses to write them by default.
     */
    private static JsonElement finiteOrNull(double value) {
        return Double.isFinite(value) ? new JsonPrimitive(value) : JsonNull.INSTANCE;
    }
}
