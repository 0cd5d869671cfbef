/*
 * A shapeless recipe that turns exactly MaterialConversions.yield() Omni dust into one unfired
 * Omni bar. The yield is read on every check rather than cached, so the current value decides each
 * match.
 */
package com.pelredex.omnicontrol.material;

import com.pelredex.omnicontrol.CableCovers;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.material.FeedstockKey;
import com.pelredex.omnicontrol.api.material.MaterialConversions;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/** Shapeless assembly: exactly the configured yield of Omni dust makes one unfired bar. */
public final class OmniBarRecipe extends CustomRecipe {
    private static final ResourceLocation OMNI = ResourceLocation.parse("omnicontrol:omni");
    public OmniBarRecipe(CraftingBookCategory category) { super(category); }

    @Override
    public boolean matches(CraftingInput grid, Level level) {
        // Example: with yield 4, four Omni dusts in a 3x3 grid match, while three or five do not.
        int needed = MaterialConversions.yield();
        // A yield larger than the grid can never match, for example 16 against a 3x3 grid of 9
        // cells.
        if (needed > grid.size()) return false;
        int found = 0;
        for (ItemStack stack : grid.items()) {
            if (stack.isEmpty()) continue;
            FeedstockKey key = FeedstockItems.key(stack);
            // Any other item in the grid rejects it, even if the dust count is right.
            if (key == null || !OMNI.equals(key.material()) || !FeedstockItems.DUST.equals(key.form())) return false;
            found++;
        }
        return found == needed;
    }

    @Override
    public ItemStack assemble(CraftingInput grid, HolderLookup.Provider lookup) {
        return matches(grid, null)
                ? new ItemStack(OmniControl.UNFIRED_OMNI_BAR.get())
                : ItemStack.EMPTY;
    }

    @Override public boolean canCraftInDimensions(int width, int height) {
        // The min caps the size test at a full 3x3. Yield 4 accepts a 2x2 grid, and yield 12
        // accepts only grids of 9 or more cells, where matches still fails on size.
        return width * height >= Math.min(9, MaterialConversions.yield());
    }
    @Override public RecipeSerializer<?> getSerializer() { return CableCovers.BAR_RECIPE.get(); }
}
