/*
 * Queues server-side block entities and, at the end of each server tick, refreshes their look once
 * their chunk is loaded. Visual machines get their network colours from EndpointNetworks, and
 * controllers get their front updated. The pending set holds weak references, so an entity that is
 * garbage collected drops out without being processed.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.api.nodeworks.VisualMachineEntity;
import com.pelredex.omnicontrol.network.EndpointNetworks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Defers appearance updates of block entities until their chunk is loaded and holds them.
 */
@EventBusSubscriber(modid = "omnicontrol")
public final class MachineAppearanceUpdates {
    private static final Set<BlockEntity> PENDING =
        Collections.newSetFromMap(new WeakHashMap<>());

    private MachineAppearanceUpdates() {}

    /** Queues a server-side block entity for an appearance update. */
    public static void schedule(BlockEntity entity) {
        // Client-side and level-less entities are ignored; scheduling an entity that is already
        // pending has no extra effect.
        if (entity.getLevel() instanceof ServerLevel) PENDING.add(entity);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        ArrayList<BlockEntity> ready = new ArrayList<>();
        var it = PENDING.iterator();
        while (it.hasNext()) {
            var entity = it.next();
            if (entity.isRemoved()) it.remove();
            else if (entity.getLevel() instanceof ServerLevel level && level.getServer() == event.getServer()) {
                var pos = entity.getBlockPos();
                // Keep waiting while the chunk is not loaded; drop entities the chunk no longer holds.
                var chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (chunk == null) continue;
                it.remove();
                // The check is by identity, so a replacement entity at the same position is not
                // updated through this stale one.
                if (chunk.getBlockEntity(pos) == entity) ready.add(entity);
            }
        }
        // Updates run after the scan, outside the iterator; entities that are neither visual
        // machines nor controllers leave the queue with no effect.
        for (var entity : ready) {
            var level = (ServerLevel) entity.getLevel();
            if (entity instanceof VisualMachineEntity visual) {
                visual.networkPixels(EndpointNetworks.get(level)
                    .at(level, entity.getBlockPos()).colors());
            } else if (entity instanceof ControllerEntity) {
                OmniControl.ControllerBlock.updateFront(level, entity.getBlockPos());
            }
        }
    }
}
