package net.minecraft.core.registries;

import net.minecraft.core.IRegistry;
import net.minecraft.world.entity.EntityTypes;

/** Stand-in for the server's built-in registries; g holds the entity types. */
public final class BuiltInRegistries {
    public static final IRegistry<EntityTypes> g = new IRegistry<>();

    private BuiltInRegistries() {
    }
}
