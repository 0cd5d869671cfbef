// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer (host type): only what OmniControl calls.
package net.minecraft.world.item.crafting;

/** Reads and writes one kind of recipe (registered in BuiltInRegistries.RECIPE_SERIALIZER). */
public interface RecipeSerializer<T extends Recipe<?>> {
}
