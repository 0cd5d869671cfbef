// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingBookCategory (host type): only what OmniControl calls.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    MISC
}
