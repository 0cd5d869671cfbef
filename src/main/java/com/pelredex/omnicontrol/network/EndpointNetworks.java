/*
 * Stores, per level, the cable colors each endpoint block joins and whether it exposes storage.
 * Each entry is guarded by the block's registry id and by an identity token shared with its block
 * entity, so a replaced block falls back to defaults. CableNetwork calls joins() during its
 * search. set() and clear() mark the data dirty and reschedule routes around the position.
 */
package com.pelredex.omnicontrol.network;

import com.pelredex.omnicontrol.CableRoutes;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.nodeworks.VisualMachineEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-block overlay network settings. Membership changes the physical cable
 * graph and therefore reschedules routes around the block.
 */
public final class EndpointNetworks extends SavedData {
    /**
     * blockId and token guard the entry; either may be null, which skips that check.
     */
    public record Settings(int colors, int faces, boolean storageExposure, ResourceLocation blockId, String token) {
        public Settings(int colors, int faces, boolean storageExposure) { this(colors, faces, storageExposure, null, null); }
        public Settings(int colors, int faces, boolean storageExposure, ResourceLocation blockId) { this(colors, faces, storageExposure, blockId, null); }
        public Settings {
            // colors keeps only the bits of defined colors; faces is forced to all six whatever is
            // passed, so a saved face mask has no effect.
            colors &= (1 << CableColor.values().length) - 1; faces = 0b111111;
        }
        /**
         * Tests the color's ordinal bit: a color with ordinal 3 joins when bit value 8 is set.
         */
        public boolean joins(CableColor color, Direction face) { return (colors & (1 << color.ordinal())) != 0; }
    }
    public static final Settings NONE = new Settings(0, 0, false);
    private final Map<BlockPos, Settings> settings = new HashMap<>();
    public static EndpointNetworks get(ServerLevel level) {
        // Created empty, or loaded from the level's data storage under omnicontrol_endpoints.
        return level.getDataStorage().computeIfAbsent(new Factory<>(EndpointNetworks::new, EndpointNetworks::load, null), "omnicontrol_endpoints");
    }
    public static EndpointNetworks load(CompoundTag tag, HolderLookup.Provider lookup) {
        EndpointNetworks data = new EndpointNetworks();
        // An unparsable blockId becomes null, which disables the block check in at().
        for (Tag raw : tag.getList("endpoints", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            // A missing faces key reads as 0, which the constructor replaces anyway.
            BlockPos pos = BlockPos.of(entry.getLong("pos"));
            Settings value = new Settings(entry.getInt("colors"), entry.getInt("faces"), entry.getBoolean("storageExposure"),
                    entry.contains("blockId") ? ResourceLocation.tryParse(entry.getString("blockId")) : null,
                    entry.contains("token") ? entry.getString("token") : null);
            data.settings.put(pos, value);
        }
        return data;
    }
    /**
     * Raw lookup with no block or token check; an absent entry gives NONE.
     */
    public Settings at(BlockPos pos) { return settings.getOrDefault(pos, NONE); }

    /** Saved settings apply only while the block type and the block entity's
     *  identity token still match; otherwise the defaults are returned. A
     *  missing token is minted on first access. */
    public Settings at(ServerLevel level, BlockPos pos) {
        Settings value = settings.get(pos);
        if (value == null) return defaults(level, pos);
        // A different block now at the position gets defaults instead of the stored entry.
        if (value.blockId() != null && !value.blockId().equals(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()))) return defaults(level, pos);
        BlockEntity entity = level.getBlockEntity(pos);
        if (value.token() != null) {
            // With a stored token, the block entity must still hold that exact token, so a newly
            // placed block entity gets defaults.
            if (entity == null || !entity.hasData(EndpointIdentity.TOKEN.get()) || !value.token().equals(entity.getData(EndpointIdentity.TOKEN.get()))) return defaults(level, pos);
        } else if (value.blockId() != null && entity != null) {
            String token = UUID.randomUUID().toString();
            entity.setData(EndpointIdentity.TOKEN.get(), token);
            value = new Settings(value.colors(), value.faces(), value.storageExposure(), value.blockId(), token);
            settings.put(pos.immutable(), value); setDirty();
        }
        return value;
    }
    private static Settings defaults(ServerLevel level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        // Chests, barrels, shulker boxes and one further registry id expose storage by default.
        // The default color mask is zero, so nothing joins until set() is called.
        boolean storage = block instanceof ChestBlock || block instanceof BarrelBlock || block instanceof ShulkerBoxBlock
                || BuiltInRegistries.BLOCK.getKey(block).equals(ResourceLocation.parse("omnistorage:storage_array"));
        return new Settings(0, 0b111111, storage);
    }
    public void set(ServerLevel level, BlockPos pos, Settings value) {
        if (level.getBlockState(pos).is(OmniControl.CONTROLLER.get())) throw new IllegalArgumentException("Controller network identity is configured on the Controller");
        if (!CableRoutes.attachable(level, pos)) throw new IllegalArgumentException("Target has no Omni-compatible endpoint");
        String token = null;
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity != null) {
            // An absent or empty token is replaced by a fresh random one. Blocks with no block
            // entity store a null token and rely on the block id alone.
            token = entity.hasData(EndpointIdentity.TOKEN.get()) ? entity.getData(EndpointIdentity.TOKEN.get()) : "";
            if (token.isEmpty()) { token = UUID.randomUUID().toString(); entity.setData(EndpointIdentity.TOKEN.get(), token); }
        }
        // The passed value's own blockId and token are ignored; the current block id and token are
        // recorded.
        settings.put(pos.immutable(), new Settings(value.colors(), value.faces(), value.storageExposure(), BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()), token));
        setDirty();
        if (level.getBlockEntity(pos) instanceof VisualMachineEntity machine) machine.networkPixels(value.colors());
        CableRoutes.scheduleAround(level, pos);
    }
    public void clear(ServerLevel level, BlockPos pos) {
        // Routes are rescheduled only when an entry existed, but machine pixels are reset every
        // time.
        if (settings.remove(pos) != null) { setDirty(); CableRoutes.scheduleAround(level, pos); }
        if (level.getBlockEntity(pos) instanceof VisualMachineEntity machine) machine.networkPixels(0);
    }
    /** Only the color mask decides; the endpoint face is not considered. */
    public boolean joins(ServerLevel level, BlockPos pos, CableColor color, Direction endpointFace) {
        return at(level, pos).joins(color, endpointFace);
    }
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putInt("version", 2); ListTag entries = new ListTag();
        // faces is not written; the constructor forces it to all six on load.
        settings.forEach((pos, value) -> { CompoundTag entry = new CompoundTag(); entry.putLong("pos", pos.asLong());
            entry.putInt("colors", value.colors()); if (value.blockId() != null) entry.putString("blockId", value.blockId().toString()); if (value.token() != null) entry.putString("token", value.token());
            entry.putBoolean("storageExposure", value.storageExposure());
            entries.add(entry); }); tag.put("endpoints", entries);
        return tag;
    }
}
