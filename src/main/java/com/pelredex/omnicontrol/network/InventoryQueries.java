/*
 * Read-only item queries over the inventories a cable network assigns to one label, accessed from
 * one side. count and freeSpace both obtain their handlers from handlers(). That method resolves
 * the label's devices, skips devices without an inventory or with a repeated identity, and throws
 * a descriptive error when the label, a capability or every handler is missing. Totals saturate at
 * Long.MAX_VALUE instead of wrapping. freeSpace measures room only through simulated insertions,
 * so slot contents are not changed by it.
 */
package com.pelredex.omnicontrol.network;

import com.pelredex.omnicontrol.graph.Program;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Pure inventory queries. These APIs never consume resources. */
public final class InventoryQueries {
    private InventoryQueries() {}

    /**
     * Sums the counts of non-empty matching stacks in every slot of every handler. A null
     * predicate throws before any handler is looked up.
     */
    public static long count(
        ServerLevel level,
        CableNetwork network,
        String label,
        Program.AccessSide side,
        Predicate<ItemStack> matches
    ) {
        Objects.requireNonNull(matches, "Item predicate");
        long total = 0;
        for (var handler : handlers(level, network, label, side)) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                var stack = handler.getStackInSlot(slot);
                if (!stack.isEmpty() && matches.test(stack)) {
                    total = saturatingAdd(total, stack.getCount());
                }
            }
        }
        return total;
    }

    /**
     * The result is the number of probe items that the slots report they would take. Items already
     * of that kind count against each slot, and slots holding other items contribute nothing.
     */
    public static long freeSpace(
        ServerLevel level,
        CableNetwork network,
        String label,
        Program.AccessSide side,
        ItemStack probe
    ) {
        if (probe == null || probe.isEmpty()) {
            throw new IllegalArgumentException("Free Space requires an item probe");
        }
        long total = 0;
        for (var handler : handlers(level, network, label, side)) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                int slotLimit = handler.getSlotLimit(slot);
                // Slots that accept nothing are skipped before any stack is inspected.
                if (slotLimit <= 0) continue;
                var existing = handler.getStackInSlot(slot);
                // Only empty slots, or slots holding the same item with identical components, can
                // take the probe.
                boolean sameItem = existing.isEmpty() || ItemStack.isSameItemSameComponents(existing, probe);
                if (!sameItem) continue;
                // Room is capped by both the slot limit and the probe's stack size. For example,
                // limit 64, max stack 16 and 10 already present give 6.
                int room = Math.min(slotLimit, probe.getMaxStackSize()) - (existing.isEmpty() ? 0 : existing.getCount());
                if (room <= 0) continue;
                var attempt = probe.copyWithCount(room);
                // Passing true makes this a simulation, so the handler reports the leftover
                // without inserting.
                var remainder = handler.insertItem(slot, attempt, true);
                // A null remainder is treated as nothing accepted. The clamp keeps the result
                // within 0..room even for odd remainders; room 6 with remainder 2 gives 4.
                int accepted = Math.clamp(room - (remainder == null ? room : remainder.getCount()), 0, room);
                total = saturatingAdd(total, accepted);
            }
        }
        return total;
    }

    private static List<IItemHandler> handlers(
        ServerLevel level,
        CableNetwork network,
        String label,
        Program.AccessSide side
    ) {
        Objects.requireNonNull(level, "Server level");
        Objects.requireNonNull(network, "Cable network");
        if (label == null || label.isBlank()) throw new IllegalArgumentException("Inventory label is empty");
        if (side == null) throw new IllegalArgumentException("Inventory side is missing");
        var devices = network.devicesFor(label);
        // A missing or empty device list is reported with the network's own explanation for that
        // label.
        if (devices == null || devices.isEmpty()) throw new IllegalArgumentException(network.labelProblem(label));

        List<IItemHandler> handlers = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        for (var device : devices) {
            // Devices are deduplicated by identity, so a device reached more than once is counted
            // once. Devices with no inventory are skipped silently.
            if (device.inventory() == null || !seen.add(device.identity())) continue;
            var handler = CableNetwork.access(level, device, side);
            // A single inventory device without a handler on this side fails the whole query
            // rather than being skipped.
            if (handler == null) {
                throw new IllegalArgumentException(label + " has no item capability on " + side);
            }
            handlers.add(handler);
        }
        // The label matched devices, but none had an inventory.
        if (handlers.isEmpty()) throw new IllegalArgumentException("Label has no inventory capability: " + label);
        return handlers;
    }

    /**
     * Meant for the non-negative counts used here. For example, Long.MAX_VALUE - 5 plus 10 returns
     * Long.MAX_VALUE instead of wrapping negative.
     */
    private static long saturatingAdd(long a, long b) {
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }
}
