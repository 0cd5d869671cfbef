// Stand-in for Minecraft's net.minecraft.world.level.block.RenderShape (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
