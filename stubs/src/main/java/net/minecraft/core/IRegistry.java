package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.MinecraftKey;

/** Stand-in for a server registry: values known by their keys, and keys by their values. */
public final class IRegistry<T> {
    private final Map<MinecraftKey, T> byKey = new ConcurrentHashMap<>();
    private final Map<T, MinecraftKey> keys = new ConcurrentHashMap<>();

    /** Returns the value registered under the key, registering a new one first if there is none. */
    public synchronized T getOrRegister(MinecraftKey key, Supplier<T> factory) {
        return byKey.computeIfAbsent(key, ignored -> {
            T value = factory.get();
            keys.put(value, key);
            return value;
        });
    }

    /** The key a value is registered under, or null. */
    public MinecraftKey b(T value) {
        return keys.get(value);
    }
}
