package com.pelredex.omnicontrol.module;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.network.EndpointIdentity;
import com.pelredex.omnicontrol.network.EndpointNetworks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Converts a legacy Module Array block into the current Module Array, keeping its contents and endpoint settings. */
public final class ModuleArrayMigration {
    /**
     * Set only while migrate runs on this thread and read through converting(), so package code
     * can tell a conversion from an ordinary block change.
     */
    private static final ThreadLocal<Boolean> CONVERTING = ThreadLocal.withInitial(() -> false);

    private ModuleArrayMigration() {}

    static boolean converting() {
        return CONVERTING.get();
    }

    /** Replaces the block and block entity together; throws if the new block has no Module Array entity. */
    public static boolean migrate(ServerLevel level, BlockPos pos) {
        BlockState oldState = level.getBlockState(pos);
        if (!oldState.is(OmniControl.LEGACY_MODULE_ARRAY.get())
                || !(level.getBlockEntity(pos) instanceof ModuleArrayEntity old)) return false;
        // Contents, endpoint settings and token are all captured before setBlock, because the old
        // block entity is gone once the block is replaced.
        CompoundTag saved = old.portableContents(level.registryAccess());
        EndpointNetworks endpoints = EndpointNetworks.get(level);
        EndpointNetworks.Settings network = endpoints.at(pos);
        String endpointToken = old.hasData(EndpointIdentity.TOKEN.get())
                ? old.getData(EndpointIdentity.TOKEN.get())
                : null;
        // Facing is carried over; the legacy state must have FACING or getValue throws.
        BlockState next = OmniControl.MODULE_ARRAY.get().defaultBlockState()
                .setValue(com.pelredex.omnicontrol.api.nodeworks.VisualMachineBlock.FACING,
                        oldState.getValue(com.pelredex.omnicontrol.api.nodeworks.VisualMachineBlock.FACING));
        // The finally block clears the flag on every exit, including a refused setBlock and the
        // exception below.
        CONVERTING.set(true);
        try {
            if (!level.setBlock(pos, next, Block.UPDATE_ALL)) return false;
            if (!(level.getBlockEntity(pos) instanceof ModuleArrayEntity replacement))
                throw new IllegalStateException("Converted Module Array has no block entity at " + pos);
            replacement.restorePortable(saved, level.registryAccess());
            // The conversion creates a new block entity, so the endpoint token
            // read from the old entity is copied over explicitly.
            if (endpointToken != null) {
                replacement.setData(EndpointIdentity.TOKEN.get(), endpointToken);
            }
            // Settings are rewritten only when the old position had an endpoint block id.
            if (network.blockId() != null) {
                endpoints.set(level, pos, new EndpointNetworks.Settings(
                        network.colors(), network.faces(), network.storageExposure()));
            }
            return true;
        } finally {
            CONVERTING.remove();
        }
    }
}
