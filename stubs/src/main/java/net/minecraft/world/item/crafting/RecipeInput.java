// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeInput (host type): only what OmniControl calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface RecipeInput {
    ItemStack getItem(int index);

    int size();
}
