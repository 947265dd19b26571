/*
 * Region data is built here by hand from an id, a world, a region and a schedule handle, and
 * getRegionStats counts chunks, entities and players anew from the world on each call, so its
 * figures are a snapshot taken then.
 */
package io.papermc.paper.threadedregions;

import java.util.List;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;

/** Stand-in for the data that Folia keeps for each ticking region. */
public final class TickRegions {
    private TickRegions() {
    }

    public static final class TickRegionData {
        public final long id;
        private final WorldServer world;
        private final ThreadedRegionizer.ThreadedRegion<TickRegionData, TickRegionSectionData> region;
        private final TickRegionScheduler.RegionScheduleHandle schedulingHandle;

        public TickRegionData(
                long id,
                WorldServer world,
                ThreadedRegionizer.ThreadedRegion<TickRegionData, TickRegionSectionData> region,
                TickRegionScheduler.RegionScheduleHandle schedulingHandle
        ) {
            this.id = id;
            this.world = world;
            this.region = region;
            this.schedulingHandle = schedulingHandle;
        }

        public TickRegionScheduler.RegionScheduleHandle getRegionSchedulingHandle() {
            return schedulingHandle;
        }

        /** Counted from the world now: chunks owned, entities and players standing in them. */
        public RegionStats getRegionStats() {
            List<Entity> entities = world.getEntitiesIn(region);
            int players = (int) entities.stream().filter(entity -> entity.ay() == EntityTypes.PLAYER).count();
            return new RegionStats(region.chunkCount(), entities.size(), players);
        }
    }

    public static final class TickRegionSectionData {
        private TickRegionSectionData() {
        }
    }

    public static final class RegionStats {
        private final int chunkCount;
        private final int entityCount;
        private final int playerCount;

        private RegionStats(int chunkCount, int entityCount, int playerCount) {
            this.chunkCount = chunkCount;
            this.entityCount = entityCount;
            this.playerCount = playerCount;
        }

        public int getChunkCount() {
            return chunkCount;
        }

        public int getEntityCount() {
            return entityCount;
        }

        public int getPlayerCount() {
            return playerCount;
        }
    }
}
