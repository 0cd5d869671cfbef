/*
 * A shapeless recipe that turns exactly one iron, one copper and one gold pixel dust into three
 * Omni dust. matches inspects every occupied cell, and assemble re-runs it to produce the output
 * or an empty stack.
 */
package com.pelredex.omnicontrol.material;

import com.pelredex.omnicontrol.CableCovers;
import com.pelredex.omnicontrol.api.material.FeedstockKey;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class OmniAlloyRecipe extends CustomRecipe {
    private static final Set<ResourceLocation> ELEMENTS = Set.of(
            ResourceLocation.withDefaultNamespace("iron"),
            ResourceLocation.withDefaultNamespace("copper"),
            ResourceLocation.withDefaultNamespace("gold")
    );

    public OmniAlloyRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput grid, Level level) {
        // A false return from seen.add means a repeated material, so two iron dusts reject the
        // grid.
        Set<ResourceLocation> seen = new HashSet<>();
        for (ItemStack stack : grid.items()) {
            if (stack.isEmpty()) continue;
            FeedstockKey key = FeedstockItems.key(stack);
            // Any unrecognised item, non-dust form or other material fails the whole grid at once.
            if (key == null || !key.form().equals(FeedstockItems.DUST)
                    || !ELEMENTS.contains(key.material()) || !seen.add(key.material())) {
                return false;
            }
        }
        // All three materials must be present, so iron plus copper alone gives a two-element set
        // and fails.
        return seen.equals(ELEMENTS);
    }

    @Override
    public ItemStack assemble(CraftingInput grid, HolderLookup.Provider lookup) {
        // The null level is harmless because matches never reads it.
        return matches(grid, null)
                ? FeedstockItems.create(ResourceLocation.parse("omnicontrol:omni"), FeedstockItems.DUST, 3)
                : ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // At least three cells are needed, so 2x2 (4) passes and 1x2 (2) is rejected.
        return width * height >= 3;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return CableCovers.ALLOY_RECIPE.get();
    }
}
