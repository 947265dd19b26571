package net.minecraft.world.level;

/** Stand-in for a chunk position: h is its x, i its z. */
public final class ChunkCoordIntPair {
    public final int h;
    public final int i;

    public ChunkCoordIntPair(int x, int z) {
        this.h = x;
        this.i = z;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkCoordIntPair pair && pair.h == h && pair.i == i;
    }

    @Override
    public int hashCode() {
        return 31 * h + i;
    }
}
