package io.papermc.paper.threadedregions;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.world.level.ChunkCoordIntPair;

/** Stand-in for a world's regionizer: its regions, each owning the chunks listed for it. */
public final class ThreadedRegionizer<R, S> {
    private final List<ThreadedRegion<R, S>> regions = new CopyOnWriteArrayList<>();

    /** Adds a region owning the chunks; its data is made once the region exists. */
    public ThreadedRegion<R, S> createRegion(Collection<ChunkCoordIntPair> chunks, Function<ThreadedRegion<R, S>, R> data) {
        ThreadedRegion<R, S> region = new ThreadedRegion<>(Set.copyOf(chunks));
        region.data = data.apply(region);
        regions.add(region);
        return region;
    }

    /** Runs the consumer for every region, on the calling thread. */
    public void computeForAllRegions(Consumer<? super ThreadedRegion<R, S>> consumer) {
        regions.forEach(consumer);
    }

    /** The region owning the chunk, or null. */
    public ThreadedRegion<R, S> getRegionAtSynchronised(int chunkX, int chunkZ) {
        // No lock is taken here, unlike Folia's, which locks the regionizer; regions here never
        // merge or split.
        for (ThreadedRegion<R, S> region : regions) {
            if (region.owns(chunkX, chunkZ)) {
                return region;
            }
        }
        return null;
    }

    public boolean holds(ThreadedRegion<?, ?> region) {
        return regions.contains(region);
    }

    public static final class ThreadedRegion<R, S> {
        private final Set<ChunkCoordIntPair> chunks;
        private R data;

        private ThreadedRegion(Set<ChunkCoordIntPair> chunks) {
            this.chunks = chunks;
        }

        /** The floor of the mean of the owned chunks, or null for a region without chunks. */
        public ChunkCoordIntPair getCenterChunk() {
            if (chunks.isEmpty()) {
                return null;
            }
            long sumX = 0;
            long sumZ = 0;
            for (ChunkCoordIntPair chunk : chunks) {
                sumX += chunk.h;
                sumZ += chunk.i;
            }
            return new ChunkCoordIntPair(
                    (int) Math.floorDiv(sumX, chunks.size()),
                    (int) Math.floorDiv(sumZ, chunks.size()));
        }

        public R getData() {
            return data;
        }

        public boolean owns(int chunkX, int chunkZ) {
            return chunks.contains(new ChunkCoordIntPair(chunkX, chunkZ));
        }

        public int chunkCount() {
            return chunks.size();
        }
    }
}
