// Stand-in for Minecraft's net.minecraft.world.item.crafting.CustomRecipe (host type): only what OmniControl calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/** A crafting recipe written in code (matches/assemble), with no fixed result. */
public abstract class CustomRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;

    public CustomRecipe(CraftingBookCategory category) { this.category = category; }

    @Override public boolean isSpecial() { return true; }

    @Override public CraftingBookCategory category() { return category; }

    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return ItemStack.EMPTY; }
}
