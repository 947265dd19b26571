package io.papermc.paper.threadedregions;

import java.util.List;

import net.minecraft.world.entity.Entity;

/** Stand-in for one region's part of a world: the region's data and the entities in it. */
public final class RegionizedWorldData {
    public final TickRegions.TickRegionData regionData;
    private final List<Entity> localEntities;

    public RegionizedWorldData(TickRegions.TickRegionData regionData, List<Entity> localEntities) {
        this.regionData = regionData;
        this.localEntities = List.copyOf(localEntities);
    }

    public List<Entity> getLocalEntities() {
        return localEntities;
    }
}
