/*
 * Selects the tool's mode from an int stored in the stack's custom data. A boolean marker tells
 * whether that int is a current ordinal. cycle advances in declaration order, wrapping back to the
 * first mode, and always sets the marker.
 */
package com.pelredex.omnicontrol.network;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public enum ToolMode {
    CONFIGURE,
    WRENCH,
    CATALOG,
    SURVEY;

    public static ToolMode read(ItemStack stack) {
        // A missing key reads as 0, which maps to CONFIGURE.
        int value = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag()
            .getInt("omnicontrol_tool_mode");
        var data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Without the v2 marker only the stored value 2 maps to a mode (Wrench); anything else is Configure.
        if (!data.contains("omnicontrol_tool_mode_v2")) return value == 2 ? WRENCH : CONFIGURE;
        // An out-of-range stored ordinal falls back to CONFIGURE.
        return value >= 0 && value < values().length ? values()[value] : CONFIGURE;
    }

    public static ToolMode cycle(ItemStack stack) {
        // For example, SURVEY has ordinal 3, so (3 + 1) % 4 gives 0, which is CONFIGURE.
        var next = values()[(read(stack).ordinal() + 1) % values().length];
        // Other keys in the custom data are kept; only the two mode keys are overwritten.
        var data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        data.putInt("omnicontrol_tool_mode", next.ordinal());
        data.putBoolean("omnicontrol_tool_mode_v2", true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return next;
    }
}
