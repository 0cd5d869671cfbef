/*
 * Base block entity that saves a security device UUID and syncs three appearance values to
 * clients: an 8-bit network pixel mask, the occupied bay mask and the bay fill levels. On the
 * server, subclasses supply the bay values. Clients read the copies last received through the
 * visible methods. networkPixels sends an update when its mask changes, and setChanged sends one
 * only when the bay values differ from those last sent.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.MachineAppearanceUpdates;
import com.pelredex.omnicontrol.security.SecurityDevice;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Common synced appearance state for machines. */
public abstract class VisualMachineEntity extends BlockEntity implements SecurityDevice {
    /**
     * Random when created, then replaced by the saved id on load if the tag has one.
     */
    private UUID securityDeviceId = UUID.randomUUID();

    @Override public UUID securityDeviceId() { return securityDeviceId; }

    /** Assigns a fresh security device id. */
    protected final void regenerateSecurityIdentity() { securityDeviceId = UUID.randomUUID(); setChanged(); }

    @Override protected void saveAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider lookup) { super.saveAdditional(tag, lookup); tag.putUUID("securityDeviceId", securityDeviceId); }
    @Override protected void loadAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider lookup) { super.loadAdditional(tag, lookup); if (tag.hasUUID("securityDeviceId")) securityDeviceId = tag.getUUID("securityDeviceId"); }

    private int networkPixels;
    private int clientBays;
    /**
     * These hold the bay values in the last server update, so setChanged can detect a change.
     */
    private int lastSentBays;
    private int clientBayFillLevels;
    private int lastSentBayFillLevels;

    protected VisualMachineEntity(BlockEntityType<?> type, BlockPos position, BlockState state) { super(type, position, state); }


    /** Bitmask of occupied bays; none by default. */
    public int occupiedBayMask() { return 0; }

    /** Two fill-level bits per bay; all clear by default. */
    public int bayFillLevels() { return 0; }

    /**
     * A client returns the synced copy; a server, or an entity with no level, asks the subclass.
     */
    public final int visibleBayMask() { return level != null && level.isClientSide ? clientBays : occupiedBayMask(); }
    public final int visibleBayFillLevels() { return level != null && level.isClientSide ? clientBayFillLevels : bayFillLevels(); }
    public final int networkPixelMask() { return networkPixels; }

    public final void networkPixels(int pixels) {
        // The value is masked before comparing, so 0x1ff counts as 0xff and sends nothing when
        // 0xff is already set.
        pixels &= 0xff;
        if (networkPixels == pixels) return;
        networkPixels = pixels;
        syncAppearance();
    }

    private void syncAppearance() {
        if (level instanceof ServerLevel) {
            // These are recorded before sending, so the next setChanged does not resend the same
            // state.
            lastSentBays = occupiedBayMask();
            lastSentBayFillLevels = bayFillLevels();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override public void onLoad() { super.onLoad(); MachineAppearanceUpdates.schedule(this); }

    /** Resends the appearance when bay state changed since the last sync. */
    @Override public void setChanged() {
        super.setChanged();
        // Only bay values are compared here because networkPixels sends its own update.
        if (level instanceof ServerLevel && (occupiedBayMask() != lastSentBays || bayFillLevels() != lastSentBayFillLevels)) syncAppearance();
    }

    @Override public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider lookup) {
        // The update tag carries only appearance values, not the security id.
        CompoundTag tag = new CompoundTag(); tag.putInt("networkPixels", networkPixels); tag.putInt("occupiedBays", occupiedBayMask()); tag.putInt("bayFillLevels", bayFillLevels()); return tag;
    }

    @Override public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override public void handleUpdateTag(CompoundTag tag, net.minecraft.core.HolderLookup.Provider lookup) {
        // Pixels and bays keep 8 bits; fill levels keep 16, two bits for each of eight bays.
        networkPixels = tag.getInt("networkPixels") & 0xff;
        clientBays = tag.getInt("occupiedBays") & 0xff;
        clientBayFillLevels = tag.getInt("bayFillLevels") & 0xffff;
    }

    @Override public void onDataPacket(net.minecraft.network.Connection connection, net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet, net.minecraft.core.HolderLookup.Provider lookup) {
        // A packet without a tag leaves the client copies unchanged.
        if (packet.getTag() != null) handleUpdateTag(packet.getTag(), lookup);
    }
}
