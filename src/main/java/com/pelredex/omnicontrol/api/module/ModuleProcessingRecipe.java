/*
 * Immutable rule that turns a count of input items into an output stack over a number of work
 * steps.
 */
package com.pelredex.omnicontrol.api.module;

import net.minecraft.world.item.ItemStack;

public record ModuleProcessingRecipe(int inputCount, ItemStack output, int workSteps) {
    public ModuleProcessingRecipe {
        if (inputCount < 1 || output == null || output.isEmpty()
                || output.getCount() > output.getMaxStackSize() || workSteps < 1) {
            throw new IllegalArgumentException("Invalid Drive processing recipe");
        }
        // The stack is copied on the way in and on every read, so no caller can change the stored
        // output.
        output = output.copy();
    }
    public ItemStack output() {
        return output.copy();
    }
}
