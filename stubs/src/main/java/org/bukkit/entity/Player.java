package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in for an online player. */
public interface Player extends Entity {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    String getName();
}
