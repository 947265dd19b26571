package org.bukkit.block;

import org.bukkit.Location;

/** Stand-in for a block: it knows only where it stands. */
public final class Block {
    private final Location location;

    public Block(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
