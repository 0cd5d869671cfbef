/*
 * Contract for item-based blueprint storage of one capability and capacity, listing and adding
 * envelopes on an ItemStack.
 */
package com.pelredex.omnicontrol.api.blueprint;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface BlueprintMedia {
    ResourceLocation capability();
    int capacity();
    List<BlueprintEnvelope> read(ItemStack media);
    boolean add(ItemStack media, BlueprintEnvelope envelope);
}
