package org.bukkit.craftbukkit;

import ca.spottedleaf.moonrise.common.time.TickData;

import io.papermc.paper.threadedregions.TickRegionScheduler;
import io.papermc.paper.threadedregions.TickRegions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.ChunkCoordIntPair;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.craftbukkit.v1_21_R7.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in world file: the YAML that names the worlds the stand-in server runs, and in each world
 * its regions (id, owned chunks, and TPS, MSPT and utilisation for the windows given), players
 * (name, position, op) and entities (type id, position, count). stubs/sample-world.yml shows it.
 */
final class WorldFile {
    private static final List<String> WINDOWS = List.of("5s", "15s", "1m", "5m", "15m");

    private WorldFile() {
    }

    static void load(String text, Server server, Consumer<Component> playerClient) {
        Map<String, Object> root = new Yaml().load(text);
        for (Map.Entry<String, Map<String, Object>> worldSpec : WorldFile.<Map<String, Object>>map(root.get("worlds")).entrySet()) {
            WorldServer handle = new WorldServer();
            MinecraftKey key = MinecraftKey.parse(worldSpec.getKey());
            CraftWorld world = new CraftWorld(new NamespacedKey(key.namespace(), key.path()), handle);
            server.addWorld(world);
            Map<String, Object> spec = worldSpec.getValue() == null ? Map.of() : worldSpec.getValue();
            for (Map<String, Object> region : WorldFile.<Map<String, Object>>list(spec.get("regions"))) {
                long id = ((Number) region.get("id")).longValue();
                List<ChunkCoordIntPair> chunks = new ArrayList<>();
                for (List<Number> chunk : WorldFile.<List<Number>>list(region.get("chunks"))) {
                    chunks.add(new ChunkCoordIntPair(chunk.get(0).intValue(), chunk.get(1).intValue()));
                }
                TickRegionScheduler.RegionScheduleHandle reports = new TickRegionScheduler.RegionScheduleHandle(
                        reports(WorldFile.map(region.get("windows"))));
                handle.regioniser.createRegion(chunks, owner -> new TickRegions.TickRegionData(id, handle, owner, reports));
            }
            for (Map<String, Object> entity : WorldFile.<Map<String, Object>>list(spec.get("entities"))) {
                // An entity entry without a count adds one entity, and a count of zero or less
                // adds none.
                int count = ((Number) entity.getOrDefault("count", 1)).intValue();
                for (int index = 0; index < count; index++) {
                    handle.addEntity(entityAt(entity, EntityTypes.byId((String) entity.get("type")), handle));
                }
            }
            for (Map<String, Object> player : WorldFile.<Map<String, Object>>list(spec.get("players"))) {
                Entity playerEntity = entityAt(player, EntityTypes.PLAYER, handle);
                handle.addEntity(playerEntity);
                server.addPlayer(new CraftPlayer(
                        (String) player.get("name"),
                        Boolean.TRUE.equals(player.get("op")),
                        world,
                        playerEntity,
                        server.getSchedulerThreads(),
                        playerClient));
            }
        }
    }

    private static Map<String, TickData.TickReportData> reports(Map<String, Map<String, Number>> windows) {
        Map<String, TickData.TickReportData> reports = new HashMap<>();
        for (String window : WINDOWS) {
            Map<String, Number> figures = windows.get(window);
            // A window the file leaves out, or one not named in WINDOWS, gets no report.
            if (figures != null) {
                reports.put(window, new TickData.TickReportData(
                        figures.get("utilisation").doubleValue(),
                        average(figures.get("tps").doubleValue()),
                        // The world file gives milliseconds; the server keeps nanoseconds.
                        average(figures.get("mspt").doubleValue() * 1.0E6D)));
            }
        }
        return reports;
    }

    private static TickData.SegmentedAverage average(double value) {
        return new TickData.SegmentedAverage(new TickData.SegmentData(value));
    }

    private static Entity entityAt(Map<String, Object> spec, EntityTypes type, WorldServer world) {
        return new Entity(type, world, coordinate(spec, "x"), coordinate(spec, "y"), coordinate(spec, "z"));
    }

    private static double coordinate(Map<String, Object> spec, String axis) {
        return ((Number) spec.getOrDefault(axis, 0)).doubleValue();
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object value) {
        return value == null ? Map.of() : (Map<String, V>) value;
    }

    @SuppressWarnings("unchecked")
    private static <E> List<E> list(Object value) {
        return value == null ? List.of() : (List<E>) value;
    }
}
