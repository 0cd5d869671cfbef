// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource (host type): only what OmniControl calls.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String getId() { return id; }

    @Override public String toString() { return "/" + id; }
}
