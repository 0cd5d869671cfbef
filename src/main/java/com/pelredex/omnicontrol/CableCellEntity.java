/*
 * Keeps the cable parts installed in one cell, one entry per color, each with a six-bit mask of
 * branch faces indexed by Direction ordinal. It also holds per-color redstone output, a facade
 * mask shared by all colors and a lazy cache of connection masks. Every mutator goes through
 * changed(), which marks the entity for saving, clears the cache, pushes a block update and
 * notifies neighbours. State is carried through NBT for saving and client sync, and through item
 * custom data when a part is taken out and put back.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.network.CableColor;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class CableCellEntity extends BlockEntity {
    /**
     * A key means the color is installed; the value is its branch mask, 0..63.
     */
    private final EnumMap<CableColor, Integer> branches = new EnumMap<>(CableColor.class);
    /**
     * Holds only non-zero strengths 1..15; a missing color outputs 0.
     */
    private final EnumMap<CableColor, Integer> outputStrength = new EnumMap<>(CableColor.class);
    /**
     * Faces a color's output reaches; signalTo treats a missing entry as all six (63).
     */
    private final EnumMap<CableColor, Integer> outputFaces = new EnumMap<>(CableColor.class);
    private int facadeMask;
    /**
     * Filled by connectionMask, emptied by invalidateConnections, and never saved.
     */
    private final EnumMap<CableColor, Integer> connections = new EnumMap<>(CableColor.class);

    public CableCellEntity(BlockPos pos, BlockState state) {
        super(OmniControl.CABLE_CELL_ENTITY.get(), pos, state);
    }

    public boolean has(CableColor color) {
        return branches.containsKey(color);
    }

    public boolean add(CableColor color) {
        if (has(color)) {
            return false;
        }
        branches.put(color, 0);
        changed();
        return true;
    }

    /**
     * Removing a color also drops its output, so no stale signal remains. When the last part goes,
     * the block itself is removed.
     */
    public boolean remove(CableColor color) {
        if (branches.remove(color) == null) {
            return false;
        }

        outputStrength.remove(color);
        outputFaces.remove(color);
        changed();
        if (branches.isEmpty() && level != null) {
            level.removeBlock(worldPosition, false);
        }
        return true;
    }

    public boolean empty() {
        return branches.isEmpty();
    }

    /**
     * An immutable snapshot, so callers cannot change the cell through it.
     */
    public Map<CableColor, Integer> parts() {
        return Map.copyOf(branches);
    }

    public boolean branch(CableColor color, Direction face) {
        return has(color) && (branches.get(color) & 1 << face.ordinal()) != 0;
    }

    /**
     * Returns false and sends no update when the color is absent or the bit already has the wanted
     * value. Example: mask 0b000100 (NORTH) with NORTH enabled stays 0b000100 and returns false.
     */
    public boolean setBranch(CableColor color, Direction face, boolean enabled) {
        if (!has(color)) {
            return false;
        }

        int previous = branches.get(color);
        int bit = 1 << face.ordinal();
        int next = enabled ? previous | bit : previous & ~bit;
        if (next == previous) {
            return false;
        }

        branches.put(color, next);
        changed();
        return true;
    }

    public int connectionMask(CableColor color) {
        // Absent colors give 0 and are not cached; present ones are computed once and reused until
        // the cache is cleared.
        return has(color) ? connections.computeIfAbsent(color, this::computeConnections) : 0;
    }

    /**
     * Starts from the color's explicit branches, then adds each side whose neighbour is a cell
     * holding the same color, a block CableRoutes.isCable accepts (DEFAULT only), or a controller
     * set to this color. Unloaded neighbours are skipped, so the check never loads chunks.
     */
    private int computeConnections(CableColor color) {
        if (level == null) {
            return 0;
        }

        int mask = branches.getOrDefault(color, 0);
        for (Direction direction : Direction.values()) {
            BlockPos adjacent = worldPosition.relative(direction);
            if (!level.hasChunkAt(adjacent)) {
                continue;
            }

            BlockState state = level.getBlockState(adjacent);
            if (state.is(OmniControl.CABLE_CELL.get())
                    && level.getBlockEntity(adjacent) instanceof CableCellEntity cell && cell.has(color)) {
                mask |= 1 << direction.ordinal();
            } else if (color == CableColor.DEFAULT && CableRoutes.isCable(state)) {
                mask |= 1 << direction.ordinal();
            } else if (state.is(OmniControl.CONTROLLER.get())
                    && level.getBlockEntity(adjacent) instanceof ControllerEntity controller
                    && controller.cableColor == color) {
                mask |= 1 << direction.ordinal();
            }
        }
        return mask;
    }

    public void invalidateConnections() {
        connections.clear();
        if (level != null) {
            // Sending the unchanged state with UPDATE_ALL makes clients receive the entity's data
            // and redraw with the new masks.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public int signal(CableColor color) {
        return outputStrength.getOrDefault(color, 0);
    }

    public void signal(CableColor color, int value) {
        // 63 sets all six face bits.
        signal(color, value, 63);
    }

    /**
     * Ignored for absent colors. The value is clamped, so 20 becomes 15, and zero clears both
     * maps. Only the low six bits of faces are kept.
     */
    public void signal(CableColor color, int value, int faces) {
        if (!has(color)) {
            return;
        }

        value = Math.clamp(value, 0, 15);
        if (value == 0) {
            outputStrength.remove(color);
            outputFaces.remove(color);
        } else {
            outputStrength.put(color, value);
            outputFaces.put(color, faces & 63);
        }
        changed();
    }

    /**
     * Takes the highest strength among colors that have an explicit branch on this face and whose
     * output faces include it. Connections made only by neighbours do not count here.
     */
    public int signalTo(Direction face) {
        int value = 0;
        for (CableColor color : branches.keySet()) {
            if (branch(color, face)
                    && (outputFaces.getOrDefault(color, 63) & 1 << face.ordinal()) != 0) {
                value = Math.max(value, signal(color));
            }
        }
        return value;
    }

    /**
     * Stores the branch mask under an omniCablePart tag with schema 1 so that restorePart can read
     * it back. Facades are written only when carryFacades is set.
     */
    public ItemStack portablePart(CableColor color, boolean carryFacades) {
        ItemStack item = new ItemStack(OmniControl.CABLE_PART_ITEMS.get(color).get());
        CompoundTag state = new CompoundTag();
        state.putInt("schema", 1);
        state.putString("color", color.name());
        state.putInt("branches", branches.getOrDefault(color, 0));
        if (carryFacades) {
            state.putInt("facades", facadeMask);
        }

        CompoundTag data = new CompoundTag();
        data.put("omniCablePart", state);
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return item;
    }

    /**
     * Does nothing unless the tag has schema 1, names the same color and that color is already
     * installed, so add must come first. An item without the tag reads schema 0 and is ignored.
     * Facade bits are OR-ed in and never cleared.
     */
    public void restorePart(CableColor color, ItemStack item) {
        CompoundTag data = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound("omniCablePart");
        if (data.getInt("schema") != 1 || !data.getString("color").equals(color.name()) || !has(color)) {
            return;
        }

        branches.put(color, data.getInt("branches") & 63);
        if (data.contains("facades")) {
            facadeMask |= data.getInt("facades") & 63;
        }
        changed();
    }

    public int facadeMask() {
        return facadeMask;
    }

    public void facadeMask(int value) {
        facadeMask = value & 63;
        changed();
    }

    /**
     * Order matters: mark for saving, refresh the cache and clients, then tell neighbours so they
     * re-read redstone and connections.
     */
    private void changed() {
        setChanged();
        invalidateConnections();
        if (level != null) {
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        CompoundTag partTag = new CompoundTag();
        // Keyed by color name; connections are not saved, as they are rebuilt from the world.
        branches.forEach((color, mask) -> partTag.putInt(color.name(), mask));
        tag.put("parts", partTag);

        CompoundTag signals = new CompoundTag();
        outputStrength.forEach((color, value) -> signals.putInt(color.name(), value));
        tag.put("signals", signals);

        CompoundTag faces = new CompoundTag();
        outputFaces.forEach((color, mask) -> faces.putInt(color.name(), mask));
        tag.put("signalFaces", faces);
        tag.putInt("facades", facadeMask);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        // Only known color names are read, and masks are cut to six bits. Signals are restored
        // only for installed colors and clamped to 0..15. Faces are restored only for colors with
        // a signal, defaulting to 63. The cache is cleared because neighbours may differ.
        super.loadAdditional(tag, lookup);
        branches.clear();
        CompoundTag partTag = tag.getCompound("parts");
        for (CableColor color : CableColor.values()) {
            if (partTag.contains(color.name())) {
                branches.put(color, partTag.getInt(color.name()) & 63);
            }
        }

        outputStrength.clear();
        CompoundTag signals = tag.getCompound("signals");
        for (CableColor color : branches.keySet()) {
            if (signals.contains(color.name())) {
                outputStrength.put(color, Math.clamp(signals.getInt(color.name()), 0, 15));
            }
        }

        outputFaces.clear();
        CompoundTag faces = tag.getCompound("signalFaces");
        for (CableColor color : outputStrength.keySet()) {
            outputFaces.put(color, faces.contains(color.name()) ? faces.getInt(color.name()) & 63 : 63);
        }
        facadeMask = tag.getInt("facades") & 63;
        connections.clear();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Clients get the full saved state, so shapes and targeting see the same parts as the
        // server.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
