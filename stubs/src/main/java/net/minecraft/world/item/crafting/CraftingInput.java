// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput (host type): only what OmniControl calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A crafting grid of width x height stacks, row by row. */
public class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(List.of());

    private final List<ItemStack> items;

    private CraftingInput(List<ItemStack> items) {
        this.items = items;
    }

    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        if (items.size() != width * height) throw new IllegalArgumentException("Grid of " + width + "x" + height + " needs " + width * height + " stacks");
        return width == 0 || height == 0 ? EMPTY : new CraftingInput(List.copyOf(items));
    }

    @Override public ItemStack getItem(int index) { return items.get(index); }

    @Override public int size() { return items.size(); }

    public List<ItemStack> items() { return items; }
}
