package org.bukkit;

/** Stand-in for Bukkit's namespaced key, written "namespace:key". */
public record NamespacedKey(String namespace, String key) {
    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
