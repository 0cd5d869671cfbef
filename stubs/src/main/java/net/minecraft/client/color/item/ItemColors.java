// Stand-in for Minecraft's net.minecraft.client.color.item.ItemColors (host type): only what OmniControl calls.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemColors {
    private final Map<Item, ItemColor> colors = new HashMap<>();

    public void register(ItemColor color, ItemLike... items) {
        for (ItemLike item : items) colors.put(item.asItem(), color);
    }

    /** The registered handler's colour for the tint layer, or -1 (no tint) when none is registered. */
    public int getColor(ItemStack stack, int tintIndex) {
        ItemColor color = colors.get(stack.getItem());
        return color == null ? -1 : color.getColor(stack, tintIndex);
    }
}
