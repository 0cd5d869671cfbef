// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType (host type): only what OmniControl calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * Unlike Minecraft, SMELTING here is never registered.
     */
    RecipeType<Recipe<?>> SMELTING = simple(ResourceLocation.withDefaultNamespace("smelting"));

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        String name = id.toString();
        return new RecipeType<>() {
            @Override public String toString() { return name; }
        };
    }
}
