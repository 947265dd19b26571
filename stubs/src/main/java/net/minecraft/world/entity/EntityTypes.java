package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.MinecraftKey;

/** Stand-in for an entity type; its id is the key it is registered under in BuiltInRegistries.g. */
public final class EntityTypes {
    public static final EntityTypes PLAYER = byId("minecraft:player");

    private EntityTypes() {
    }

    public static EntityTypes byId(String id) {
        return BuiltInRegistries.g.getOrRegister(MinecraftKey.parse(id), EntityTypes::new);
    }
}
