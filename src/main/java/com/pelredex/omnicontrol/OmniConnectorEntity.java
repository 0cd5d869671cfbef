/*
 * Adds taps to the cable's routing state: for each face, a bitmask of cable colours with one bit
 * per CableColor ordinal. Edits go through cycle, toggleChannel, channel or setMask, which store
 * the mask and mark the entity dirty, then on the server schedule a route recalculation and send a
 * client update. clearInvalid clears a face without rescheduling. Routing results arrive through
 * updateRoutes, as for a plain cable, and saved data carries a tap format version so older
 * single-colour byte data still loads.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.api.nodeworks.MachineStateProvider;
import com.pelredex.omnicontrol.network.CableColor;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class OmniConnectorEntity extends BlockEntity implements ConduitSegment, CableCovers.Owner, MachineStateProvider {
    private final CableCovers covers = new CableCovers(this);

    @Override public CableCovers covers() { return covers; }
    /**
     * Indexed by Direction.ordinal; bits above the colour count are stripped wherever masks are
     * read or stored.
     */
    private final int[] taps = new int[6];
    private int physicalMask;
    private int deviceMask;
    private final int[] routes = new int[6];
    private final int[] attachments = new int[6];

    public OmniConnectorEntity(BlockPos pos, BlockState state) {
        super(OmniControl.CONNECTOR_ENTITY.get(), pos, state);
    }

    /**
     * (1 << colour count) - 1 keeps one bit per colour; with four colours, for instance, it would
     * be 0b1111.
     */
    public int channelMask(Direction face) { return taps[face.ordinal()] & ((1 << CableColor.values().length) - 1); }
    public boolean hasChannel(Direction face, CableColor color) {
        return (channelMask(face) & (1 << color.ordinal())) != 0;
    }
    /** Returns the lowest active channel on the face, or null if it has none. */
    public CableColor channel(Direction face) {
        int mask = channelMask(face);
        // numberOfTrailingZeros finds the lowest set bit, e.g. mask 0b0110 returns the colour with
        // ordinal 1.
        return mask == 0 ? null : CableColor.values()[Integer.numberOfTrailingZeros(mask)];
    }
    /**
     * Advances a face with at most one channel to the next colour, ending at none after the last;
     * faces with several channels are left unchanged.
     */
    public CableColor cycle(Direction face) {
        int index = face.ordinal();
        int mask = channelMask(face);
        // With several channels nothing is changed, saved or sent, and the lowest channel is
        // returned.
        if (Integer.bitCount(mask) > 1) return channel(face);
        // An empty face goes to ordinal 0 and a single bit moves up one, e.g. 0b0100 becomes
        // 0b1000; stepping past the last colour gives 0, so repeated cycling walks through each
        // colour and then none.
        int next = mask == 0 ? 0 : Integer.numberOfTrailingZeros(mask) + 1;
        taps[index] = next >= CableColor.values().length ? 0 : 1 << next;
        setChanged();
        if (level instanceof ServerLevel server) {
            CableRoutes.schedule(server, worldPosition);
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
        return channel(face);
    }
    public void channel(Direction face, CableColor color) { setMask(face, color == null ? 0 : 1 << color.ordinal()); }
    /** Toggles a colour on the face; a face toward a controller is set to just that colour. */
    public void toggleChannel(Direction face, CableColor color) {
        // A face toward a controller is made exclusive: toggling sets just that colour, and
        // toggling the same colour again keeps it rather than clearing it. On other faces XOR
        // flips that one bit.
        if (level != null && level.getBlockState(worldPosition.relative(face)).is(OmniControl.CONTROLLER.get())) channel(face, color);
        else setMask(face, channelMask(face) ^ (1 << color.ordinal()));
    }
    public void setMask(Direction face, int mask) {
        // Keeps only the bits of existing colours; a mask of 0 clears the face.
        taps[face.ordinal()] = mask & ((1 << CableColor.values().length) - 1);
        setChanged();
        if (level instanceof ServerLevel server) {
            CableRoutes.schedule(server, worldPosition);
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }
    void clearInvalid(Direction face) {
        // Unlike setMask, this does not schedule routing, and an already empty face is left
        // untouched with no save and no packet.
        if (channelMask(face) == 0) return;
        taps[face.ordinal()] = 0;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
    @Override public int physicalMask() { return physicalMask; }
    @Override public int deviceMask() { return deviceMask; }
    @Override public int routeMask(Direction face) { return routes[face.ordinal()]; }
    @Override public int attachmentMask(Direction face) { return attachments[face.ordinal()]; }

    @Override
    public void updateRoutes(int physical, int device, int[] next, int[] ends) {
        // Uses the same no-change check as a plain cable: identical results cause no save and no
        // packet.
        if (physicalMask == physical && deviceMask == device
            && Arrays.equals(routes, next) && Arrays.equals(attachments, ends)) return;
        physicalMask = physical;
        deviceMask = device;
        System.arraycopy(next, 0, routes, 0, 6);
        System.arraycopy(ends, 0, attachments, 0, 6);
        setChanged();
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        covers.save(tag);
        // Version 2 marks the per-face bitmask format, which loading uses to tell it apart from
        // the older byte array.
        tag.putInt("tapVersion", 2);
        tag.putIntArray("tapMasks", taps);
        tag.putInt("physical", physicalMask);
        tag.putInt("devices", deviceMask);
        tag.putIntArray("routes", routes);
        tag.putIntArray("attachments", attachments);
    }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        covers.load(tag, lookup);
        Arrays.fill(taps, 0);
        // A missing tapVersion reads as 0, so data without it takes the legacy branch.
        if (tag.getInt("tapVersion") >= 2) {
            int[] saved = tag.getIntArray("tapMasks");
            for (int i = 0; i < Math.min(6, saved.length); i++)
                taps[i] = saved[i] & ((1 << CableColor.values().length) - 1);
        } else {
            byte[] saved = tag.getByteArray("taps");
            for (int i = 0; i < Math.min(6, saved.length); i++) {
                // Legacy bytes hold the colour ordinal plus one, with 0 meaning none; e.g. byte 3
                // gives ordinal 2 and mask 0b100. Values out of range leave the face empty.
                int channel = Byte.toUnsignedInt(saved[i]) - 1;
                if (channel >= 0 && channel < CableColor.values().length) taps[i] = 1 << channel;
            }
        }
        // Only six bits, one per face, are kept; short or missing arrays below leave zeros.
        physicalMask = tag.getInt("physical") & 0b111111;
        deviceMask = tag.getInt("devices") & 0b111111;
        Arrays.fill(routes, 0);
        int[] paths = tag.getIntArray("routes");
        System.arraycopy(paths, 0, routes, 0, Math.min(6, paths.length));
        Arrays.fill(attachments, 0);
        int[] ends = tag.getIntArray("attachments");
        System.arraycopy(ends, 0, attachments, 0, Math.min(6, ends.length));
    }
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { return saveWithoutMetadata(lookup); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    /**
     * As for cables, only the server schedules routing on load.
     */
    @Override public void onLoad() { super.onLoad(); if (level instanceof ServerLevel server) CableRoutes.schedule(server, worldPosition); }
    /**
     * Names the NBT keys that hold the tap settings, for MachineStateProvider.
     */
    @Override public List<String> pickupFields() { return List.of("tapVersion", "tapMasks"); }
}
