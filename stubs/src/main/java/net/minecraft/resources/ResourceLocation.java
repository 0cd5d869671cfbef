// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation (host type): only what OmniControl calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        // A bad character throws IllegalArgumentException here. The game throws its own
        // ResourceLocationException instead, which is a RuntimeException and not an
        // IllegalArgumentException.
        if (!isValidNamespace(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!isValidPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }

    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation(DEFAULT_NAMESPACE, path); }

    /** Throws IllegalArgumentException on a malformed id, like the game. */
    public static ResourceLocation parse(String text) {
        int colon = text.indexOf(':');
        if (colon < 0) return new ResourceLocation(DEFAULT_NAMESPACE, text);
        String ns = text.substring(0, colon), path = text.substring(colon + 1);
        return new ResourceLocation(ns.isEmpty() ? DEFAULT_NAMESPACE : ns, path);
    }

    /** Null on a malformed id. */
    public static ResourceLocation tryParse(String text) {
        if (text == null) return null;
        try { return parse(text); } catch (IllegalArgumentException e) { return null; }
    }

    public static DataResult<ResourceLocation> read(String text) {
        ResourceLocation id = tryParse(text);
        return id == null ? DataResult.error(() -> "Not a valid resource location: " + text) : DataResult.success(id);
    }

    public static boolean isValidNamespace(String ns) {
        if (ns == null) return false;
        for (int i = 0; i < ns.length(); i++) {
            char c = ns.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public static boolean isValidPath(String path) {
        if (path == null) return false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
