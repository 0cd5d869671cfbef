/*
 * Builds and reads dust and fiber feedstock stacks whose material and colors are stored in the
 * stack's custom data component. create writes the material id and an opaque default color.
 * withTint copies a stack and adds a tint. displayColor picks the tint first, then the default
 * color, then a fixed color for the item. key turns a stack back into a material and form, and
 * returns null for any other item. withTint calls key first, so it only accepts stacks that carry
 * a parseable material entry.
 */
package com.pelredex.omnicontrol.material;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.material.FeedstockKey;
import com.pelredex.omnicontrol.api.material.PrintableMaterials;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class FeedstockItems {
    public static final ResourceLocation DUST = ResourceLocation.fromNamespaceAndPath("omnicontrol", "dust");
    public static final ResourceLocation FIBER = ResourceLocation.fromNamespaceAndPath("omnifabrication", "fiber");

    private FeedstockItems() { }

    /**
     * Uses PrintableMaterials.defaultColor for the material and form as the stored default color.
     */
    public static ItemStack create(ResourceLocation material, ResourceLocation form, int count) {
        return create(material, form, count, PrintableMaterials.defaultColor(material, form));
    }

    public static ItemStack create(ResourceLocation material, ResourceLocation form, int count,
                                   int defaultColorArgb) {
        // The "omnifabrication:dust" form is rewritten to DUST before the item lookup, so both
        // dust ids produce the same PIXEL_DUST item.
        if (form != null && form.toString().equals("omnifabrication:dust")) form = DUST;
        Item item = form.equals(FIBER) ? OmniControl.PIXEL_FIBER.get()
                : form.equals(DUST) ? OmniControl.PIXEL_DUST.get() : null;
        // Throws for a null material, a form that maps to neither item, or a count outside 1..64,
        // so a count of 0 or 65 is rejected.
        if (material == null || item == null || item == Items.AIR || count < 1 || count > 64) {
            throw new IllegalArgumentException("Unsupported feedstock stack");
        }
        ItemStack stack = new ItemStack(item, count);
        CompoundTag data = new CompoundTag();
        data.putString("material", material.toString());
        // OR-ing in 0xFF000000 forces full alpha, so 0x00336699 is stored as 0xFF336699.
        data.putInt("defaultColor", defaultColorArgb | 0xFF000000);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    public static ItemStack withTint(ItemStack stack, int colorArgb) {
        if (key(stack) == null) throw new IllegalArgumentException("Not printable feedstock");
        // The stack and its tag are copied so the caller's stack and component are left unchanged.
        // CUSTOM_DATA is present here because key only returns non-null when that component
        // exists.
        ItemStack copy = stack.copy();
        CompoundTag data = copy.get(DataComponents.CUSTOM_DATA).copyTag();
        data.putInt("tint", colorArgb | 0xFF000000);
        copy.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return copy;
    }

    /**
     * Precedence is an explicit tint, then the stored default color, then a fixed color. Fiber
     * items get one fixed color and every other item gets the second.
     */
    public static int displayColor(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag data = custom == null ? new CompoundTag() : custom.copyTag();
        if (data.contains("tint")) return data.getInt("tint") | 0xFF000000;
        if (data.contains("defaultColor")) return data.getInt("defaultColor") | 0xFF000000;
        return stack.is(OmniControl.PIXEL_FIBER.get())
                || BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("omnifabrication:pixel_fiber")
                ? 0xFFB58B59 : 0xFFC4C7CC;
    }

    /**
     * The form is detected either by this mod's item or by the matching omnifabrication registry
     * id. A stack with no custom data, or whose "material" string tryParse rejects, gives null.
     */
    public static FeedstockKey key(ItemStack stack) {
        ResourceLocation form = stack.is(OmniControl.PIXEL_DUST.get())
                || BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("omnifabrication:pixel_dust") ? DUST
                : stack.is(OmniControl.PIXEL_FIBER.get())
                || BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("omnifabrication:pixel_fiber")
                ? FIBER : null;
        if (form == null) return null;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        ResourceLocation material = custom == null ? null
                : ResourceLocation.tryParse(custom.copyTag().getString("material"));
        return material == null ? null : new FeedstockKey(material, form);
    }
}
