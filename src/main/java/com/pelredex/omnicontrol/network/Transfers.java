/*
 * Moves item stacks between two item handlers by simulating first and then committing only what
 * the destination reported it could take. move scans every slot once, while moveFromSlot handles a
 * single slot; each takes up to 64 items per slot. They count only items that landed in the
 * destination and hand anything they cannot return to the recovery consumer.
 */
package com.pelredex.omnicontrol.network;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public final class Transfers {
    public static int move(
        IItemHandler source,
        IItemHandler destination,
        Predicate<ItemStack> filter,
        int limit,
        Consumer<ItemStack> recovery
    ) {
        if (source == destination) return 0;
        int remaining = limit == -1 ? Integer.MAX_VALUE : limit;
        int moved = 0;
        for (int slot = 0; slot < source.getSlots() && moved < remaining; slot++) {
            var probe = source.extractItem(slot, Math.min(64, remaining - moved), true);
            if (probe.isEmpty() || !filter.test(probe)) continue;
            // Simulated insertion across the destination's slots tells how many of the probe would
            // fit; only that many are then really extracted.
            var rejected = ItemHandlerHelper.insertItemStacked(destination, probe.copy(), true);
            int accepted = probe.getCount() - rejected.getCount();
            if (accepted <= 0) continue;
            var extracted = source.extractItem(slot, accepted, false);
            if (extracted.isEmpty()) continue;
            // The real extraction can differ from the simulation. A stack that no longer matches
            // the probe or fails the filter is not delivered and goes to recovery.
            if (!ItemStack.isSameItemSameComponents(probe, extracted) || !filter.test(extracted)) {
                recovery.accept(extracted);
                continue;
            }
            var leftover = ItemHandlerHelper.insertItemStacked(destination, extracted.copy(), false);
            moved += extracted.getCount() - leftover.getCount();
            if (!leftover.isEmpty()) {
                // Whatever the destination refused is put back into the same slot, and only what
                // that slot also refuses goes to recovery.
                leftover = source.insertItem(slot, leftover, false);
                if (!leftover.isEmpty()) recovery.accept(leftover);
            }
        }
        return moved;
    }

    public static int moveFromSlot(
        IItemHandler source,
        int slot,
        IItemHandler destination,
        Predicate<ItemStack> filter,
        int limit,
        Consumer<ItemStack> recovery
    ) {
        // Same steps as move, limited to one slot. A limit of 0 or less moves nothing; unlike
        // move, -1 does not mean unlimited.
        if (source == destination || limit <= 0) return 0;
        var probe = source.extractItem(slot, Math.min(64, limit), true);
        if (probe.isEmpty() || !filter.test(probe)) return 0;
        var rejected = ItemHandlerHelper.insertItemStacked(destination, probe.copy(), true);
        int accepted = probe.getCount() - rejected.getCount();
        if (accepted <= 0) return 0;

        var extracted = source.extractItem(slot, accepted, false);
        if (extracted.isEmpty()) return 0;
        if (!ItemStack.isSameItemSameComponents(probe, extracted) || !filter.test(extracted)) {
            recovery.accept(extracted);
            return 0;
        }
        var leftover = ItemHandlerHelper.insertItemStacked(destination, extracted.copy(), false);
        int moved = extracted.getCount() - leftover.getCount();
        if (!leftover.isEmpty()) {
            leftover = source.insertItem(slot, leftover, false);
            if (!leftover.isEmpty()) recovery.accept(leftover);
        }
        return moved;
    }
}
