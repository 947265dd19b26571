package net.minecraft.server.level;

import io.papermc.paper.threadedregions.RegionizedWorldData;
import io.papermc.paper.threadedregions.ThreadedRegionizer;
import io.papermc.paper.threadedregions.TickRegionScheduler;
import io.papermc.paper.threadedregions.TickRegions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;

/** Stand-in for a server world: its regions and the entities standing in it. */
public final class WorldServer {
    public final ThreadedRegionizer<TickRegions.TickRegionData, TickRegions.TickRegionSectionData> regioniser =
            new ThreadedRegionizer<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** The entities, players included, standing in the chunks that the region owns. */
    public List<Entity> getEntitiesIn(ThreadedRegionizer.ThreadedRegion<?, ?> region) {
        return entities.stream()
                .filter(entity -> !entity.eh() && region.owns(entity.chunkX(), entity.chunkZ()))
                .toList();
    }

    /** The data of the region whose thread is running the caller. */
    public RegionizedWorldData getCurrentWorldData() {
        ThreadedRegionizer.ThreadedRegion<TickRegions.TickRegionData, TickRegions.TickRegionSectionData> region =
                TickRegionScheduler.getCurrentRegion();
        if (region == null || !regioniser.holds(region)) {
            throw new IllegalStateException("The current thread runs no region of this world.");
        }
        return new RegionizedWorldData(region.getData(), getEntitiesIn(region));
    }
}
