/*
 * Stores the routing result for one cable: a six-bit physical mask and a six-bit device mask, plus
 * a route mask and an attachment mask for each of the six faces, alongside the cable's covers. The
 * routing code pushes new values through updateRoutes, which saves them and sends them to clients
 * only when something changed. On loading, the server schedules a route recalculation for this
 * position. The full saved data also serves as the client sync payload.
 */
package com.pelredex.omnicontrol;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class OmniCableEntity extends BlockEntity implements ConduitSegment, CableCovers.Owner {
    private final CableCovers covers = new CableCovers(this);
    @Override public CableCovers covers() { return covers; }
    private int physicalMask;
    private int deviceMask;
    private final int[] routes = new int[6];
    private final int[] attachments = new int[6];

    public OmniCableEntity(BlockPos pos, BlockState state) {
        super(OmniControl.CABLE_ENTITY.get(), pos, state);
    }
    @Override public CableJacket jacket() { 
        // The block must be an OmniCableBlock; any other block in this state throws
        // ClassCastException.
        return ((OmniCableBlock)getBlockState().getBlock()).jacket(); 
    }

    @Override public int physicalMask() { return physicalMask; }
    @Override public int deviceMask() { return deviceMask; }
    /**
     * The arrays are indexed by Direction.ordinal, one entry per face.
     */
    @Override public int routeMask(Direction face) { return routes[face.ordinal()]; }
    @Override public int attachmentMask(Direction face) { return attachments[face.ordinal()]; }

    @Override
    public void updateRoutes(int physical, int device, int[] next, int[] ends) {
        // Identical results are skipped, so unchanged routing causes no save and no client packet;
        // arrays of any length other than six never compare equal.
        if (physicalMask == physical
            && deviceMask == device
            && Arrays.equals(routes, next)
            && Arrays.equals(attachments, ends)) return;
        physicalMask = physical;
        deviceMask = device;
        // Copies into the entity's own arrays, so the caller may reuse its buffers; next and ends
        // need at least six entries or arraycopy throws.
        System.arraycopy(next, 0, routes, 0, 6);
        System.arraycopy(ends, 0, attachments, 0, 6);
        setChanged();
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        covers.save(tag);
        tag.putInt("physical", physicalMask);
        tag.putInt("devices", deviceMask);
        tag.putIntArray("routes", routes);
        tag.putIntArray("attachments", attachments);
    }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        covers.load(tag, lookup);
        // Only the low six bits, one per face, are kept from the saved masks.
        physicalMask = tag.getInt("physical") & 0b111111;
        deviceMask = tag.getInt("devices") & 0b111111;
        // Clearing first means a short or missing array (getIntArray gives an empty one) leaves
        // zeros, not old values; entries past the sixth are ignored.
        Arrays.fill(routes, 0);
        int[] saved = tag.getIntArray("routes");
        System.arraycopy(saved, 0, routes, 0, Math.min(6, saved.length));
        Arrays.fill(attachments, 0);
        int[] ends = tag.getIntArray("attachments");
        System.arraycopy(ends, 0, attachments, 0, Math.min(6, ends.length));
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Gives the full data without id and position, so clients receive the covers and every
        // mask.
        return saveWithoutMetadata(lookup);
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    /**
     * Only the server schedules routing; clients get the results through the update packet.
     */
    @Override public void onLoad() { super.onLoad(); if (level instanceof ServerLevel server) CableRoutes.schedule(server, worldPosition); }
}
