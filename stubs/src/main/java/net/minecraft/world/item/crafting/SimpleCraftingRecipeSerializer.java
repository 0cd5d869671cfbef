// Stand-in for Minecraft's net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer (host type): only what OmniControl calls.
package net.minecraft.world.item.crafting;

/** The serializer of a code-only crafting recipe: its sole data is the crafting-book category. */
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final Factory<T> constructor;

    public SimpleCraftingRecipeSerializer(Factory<T> constructor) { this.constructor = constructor; }

    /** Host: what decoding a recipe of this serializer yields, e.g. {"type": ..., "category": "misc"}. */
    public T create(CraftingBookCategory category) { return constructor.create(category); }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}
