// Stand-in for Minecraft's net.minecraft.world.InteractionHand (host type): only what OmniControl calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
