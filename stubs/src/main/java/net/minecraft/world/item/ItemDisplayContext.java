// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext (host type): only what OmniControl calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    FIXED
}
