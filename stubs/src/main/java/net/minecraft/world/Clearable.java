// Stand-in for Minecraft's net.minecraft.world.Clearable (host type): only what OmniControl calls.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
