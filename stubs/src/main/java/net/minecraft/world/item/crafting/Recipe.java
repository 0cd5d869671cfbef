// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe (host type): only what OmniControl calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    boolean canCraftInDimensions(int width, int height);

    /**
     * Always all empty here, unlike the game, which fills each slot with that stack's crafting
     * remainder.
     */
    default NonNullList<ItemStack> getRemainingItems(T input) {
        return NonNullList.withSize(input.size(), ItemStack.EMPTY);
    }

    RecipeSerializer<?> getSerializer();
}
