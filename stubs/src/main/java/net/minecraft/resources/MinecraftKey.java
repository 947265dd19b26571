package net.minecraft.resources;

/** Stand-in for the server's resource key, written "namespace:path". */
public record MinecraftKey(String namespace, String path) {
    /** Reads "namespace:path"; a bare path takes the minecraft namespace. */
    public static MinecraftKey parse(String value) {
        // Nothing is validated here; the server's key throws on invalid characters.
        int separator = value.indexOf(':');
        return separator < 0
                ? new MinecraftKey("minecraft", value)
                : new MinecraftKey(value.substring(0, separator), value.substring(separator + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
