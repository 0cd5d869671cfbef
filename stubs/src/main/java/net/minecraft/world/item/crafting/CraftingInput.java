// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput (host type): only what OmniControl calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A crafting grid of width x height stacks, row by row. */
public class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());

    private final int width;
    private final int height;
    private final List<ItemStack> items;
    private final int ingredientCount;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
        int count = 0;
        for (ItemStack stack : items) if (!stack.isEmpty()) count++;
        this.ingredientCount = count;
    }

    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        if (items.size() != width * height) throw new IllegalArgumentException("Grid of " + width + "x" + height + " needs " + width * height + " stacks");
        return width == 0 || height == 0 ? EMPTY : new CraftingInput(width, height, List.copyOf(items));
    }

    @Override public ItemStack getItem(int index) { return items.get(index); }

    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }

    @Override public int size() { return items.size(); }

    @Override public boolean isEmpty() { return ingredientCount == 0; }

    public int ingredientCount() { return ingredientCount; }

    public List<ItemStack> items() { return items; }

    public int width() { return width; }

    public int height() { return height; }
}
