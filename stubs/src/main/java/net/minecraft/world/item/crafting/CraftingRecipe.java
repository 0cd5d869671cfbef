// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe (host type): only what OmniControl calls.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
}
