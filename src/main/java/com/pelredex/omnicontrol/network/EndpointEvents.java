/*
 * When a block that is not an Omni machine is placed on the server, drops any saved endpoint
 * settings at that position, so the new block starts from defaults.
 */
package com.pelredex.omnicontrol.network;

import com.pelredex.omnicontrol.api.nodeworks.OmniMachineBlock;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class EndpointEvents {
    private EndpointEvents() {}
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        if (event.getPlacedBlock().getBlock() instanceof OmniMachineBlock) return;
        if (event.getLevel() instanceof ServerLevel level) EndpointNetworks.get(level).clear(level, event.getPos());
    }
}
