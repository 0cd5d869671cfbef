/*
 * Crafting rule that turns exactly one OmniTool plus one eligible block item into three cover
 * items carrying that block's state, and returns the tool. matches and assemble both go through
 * input and then CableCovers.source, so they accept the same grids.
 */
package com.pelredex.omnicontrol;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class CableCoverRecipe extends CustomRecipe {
    public CableCoverRecipe(CraftingBookCategory category) { super(category); }

    // Exactly one OmniTool plus exactly one other stack; returns that other stack.
    private static ItemStack input(CraftingInput grid) {
        ItemStack source = ItemStack.EMPTY;
        boolean tool = false;
        for (ItemStack stack : grid.items()) {
            if (stack.isEmpty()) continue;
            // Only the first OmniTool is treated as the tool; a second one lands in the source
            // slot like any other item.
            if (stack.is(OmniControl.OMNI_TOOL.get()) && !tool) { tool = true; continue; }
            // A second non-tool stack means too many ingredients, so nothing matches.
            if (!source.isEmpty()) return ItemStack.EMPTY;
            source = stack;
        }
        return tool ? source : ItemStack.EMPTY;
    }

    @Override public boolean matches(CraftingInput grid, Level level) {
        return CableCovers.source(input(grid)) != null;
    }

    @Override public ItemStack assemble(CraftingInput grid, HolderLookup.Provider registries) {
        BlockState material = CableCovers.source(input(grid));
        return material == null ? ItemStack.EMPTY : CableCovers.item(material, 3);
    }

    /**
     * Two slots are the fewest that can hold tool and material, e.g. a 1x2 grid passes (2) while
     * 1x1 fails (1).
     */
    @Override public boolean canCraftInDimensions(int width, int height) { return width * height >= 2; }
    @Override public RecipeSerializer<?> getSerializer() { return CableCovers.RECIPE.get(); }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        // Non-tool slots leave nothing behind; each OmniTool slot yields a one-count copy, keeping
        // the tool's components after the grid consumes it.
        var remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int slot = 0; slot < input.size(); slot++)
            if (input.getItem(slot).is(OmniControl.OMNI_TOOL.get()))
                remaining.set(slot, input.getItem(slot).copyWithCount(1));
        return remaining;
    }
}
