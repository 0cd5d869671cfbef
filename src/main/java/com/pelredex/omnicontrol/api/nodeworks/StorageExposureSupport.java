package com.pelredex.omnicontrol.api.nodeworks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;

/** Opt-in contract for blocks that can use the shared storage exposure. */
public interface StorageExposureSupport {
    default boolean supportsStorageExposure() { return true; }

    /**
     * An explicit opt-in answer wins. Otherwise, any of the six faces exposing an item handler
     * qualifies.
     */
    static boolean supports(ServerLevel level, BlockPos position) {
        BlockEntity blockEntity = level.getBlockEntity(position);
        if (blockEntity instanceof StorageExposureSupport support) return support.supportsStorageExposure();
        // Endpoints that do not opt in are never exposed.
        if (blockEntity instanceof NodeWorksEndpoint) return false;
        // Only directional queries are made; no null-side lookup.
        for (Direction face : Direction.values()) if (level.getCapability(Capabilities.ItemHandler.BLOCK, position, face) != null) return true;
        return false;
    }
}
