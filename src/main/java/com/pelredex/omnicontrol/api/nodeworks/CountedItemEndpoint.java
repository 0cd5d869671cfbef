/*
 * Exposes an item handler together with a per-slot count held as a long.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import net.neoforged.neoforge.items.IItemHandler;

public interface CountedItemEndpoint {
    IItemHandler itemsForCounts();
    long countAt(int slot);
}
