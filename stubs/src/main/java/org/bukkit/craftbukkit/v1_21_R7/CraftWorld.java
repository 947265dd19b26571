package org.bukkit.craftbukkit.v1_21_R7;

import net.minecraft.server.level.WorldServer;

import org.bukkit.NamespacedKey;
import org.bukkit.World;

/** Stand-in for the server's Bukkit world, which wraps the server-side world. */
public final class CraftWorld implements World {
    private final NamespacedKey key;
    private final WorldServer handle;

    public CraftWorld(NamespacedKey key, WorldServer handle) {
        this.key = key;
        this.handle = handle;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public WorldServer getHandle() {
        return handle;
    }
}
