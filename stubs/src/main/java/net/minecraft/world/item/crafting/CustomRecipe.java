// Stand-in for Minecraft's net.minecraft.world.item.crafting.CustomRecipe (host type): only what OmniControl calls.
package net.minecraft.world.item.crafting;

/** A crafting recipe written in code (matches/assemble), with no fixed result. */
public abstract class CustomRecipe implements CraftingRecipe {
    public CustomRecipe(CraftingBookCategory category) {}
}
