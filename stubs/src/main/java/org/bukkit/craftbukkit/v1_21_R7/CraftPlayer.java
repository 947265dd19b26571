package org.bukkit.craftbukkit.v1_21_R7;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.SchedulerThreads;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.minecraft.world.entity.Entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Stand-in for an online player: a player entity in a world, op or not. What it is sent goes to
 * its client, here a consumer.
 */
public final class CraftPlayer implements Player {
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final CraftWorld world;
    private final Entity handle;
    private final EntityScheduler scheduler;
    private final Consumer<Component> client;

    public CraftPlayer(String name, boolean op, CraftWorld world, Entity handle, SchedulerThreads threads, Consumer<Component> client) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.world = world;
        this.handle = handle;
        this.scheduler = new EntityScheduler(threads, handle);
        this.client = client;
    }

    public Entity getHandle() {
        return handle;
    }

    /** Operators hold every permission; other players none. */
    @Override
    public boolean hasPermission(String permission) {
        // This stub ignores the permission name. Bukkit instead decides by permission defaults and
        // attachments, so there a non-op holds default-true permissions and an op can be denied
        // one.
        return op;
    }

    @Override
    public void sendMessage(Component message) {
        client.accept(message);
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Location getLocation() {
        return new Location(world, handle.x(), handle.y(), handle.z());
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }
}
