package net.minecraft.world.entity;

import net.minecraft.server.level.WorldServer;

/** Stand-in for a server-side entity: its type, world and position. */
public final class Entity {
    private final EntityTypes type;
    private final WorldServer world;
    /**
     * The position never changes here; a real entity moves between chunks.
     */
    private final double x;
    private final double y;
    private final double z;
    private volatile boolean removed;

    public Entity(EntityTypes type, WorldServer world, double x, double y, double z) {
        this.type = type;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Whether the entity has been removed from its world. */
    public boolean eh() {
        return removed;
    }

    /** The entity's type. */
    public EntityTypes ay() {
        return type;
    }

    public WorldServer world() {
        return world;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public int chunkX() {
        return (int) Math.floor(x) >> 4;
    }

    public int chunkZ() {
        return (int) Math.floor(z) >> 4;
    }

    /** Takes the entity out of its world, as death or a player quitting does. */
    public void remove() {
        removed = true;
    }
}
