// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager (host type): only what the launcher calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** The recipes the data files declare, by id, each decoded through the serializer registered under its "type". */
public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> byId = new LinkedHashMap<>();

    /** Host: the recipes of a data reload (recipe id to its JSON) replace those before. */
    public void apply(Map<ResourceLocation, JsonElement> files) {
        byId.clear();
        files.forEach((id, json) -> byId.put(id, decode(id, json.getAsJsonObject())));
    }

    private static Recipe<?> decode(ResourceLocation id, JsonObject json) {
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.get("type").getAsString()));
        // A code-only crafting recipe's sole field is its optional crafting-book category.
        if (serializer instanceof SimpleCraftingRecipeSerializer<?> simple)
            return simple.create(json.has("category") ? CraftingBookCategory.valueOf(json.get("category").getAsString().toUpperCase(Locale.ROOT)) : CraftingBookCategory.MISC);
        throw new IllegalStateException("Recipe " + id + " has the unknown type " + json.get("type"));
    }

    /** The first crafting recipe that matches the grid, as the crafting table looks it up. */
    public Optional<CraftingRecipe> getRecipeFor(CraftingInput input, Level level) {
        for (Recipe<?> recipe : byId.values())
            if (recipe instanceof CraftingRecipe crafting && crafting.matches(input, level)) return Optional.of(crafting);
        return Optional.empty();
    }
}
