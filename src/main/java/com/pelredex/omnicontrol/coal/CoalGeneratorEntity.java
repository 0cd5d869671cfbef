/*
 * A server-ticked generator that burns smelting fuel from a single slot into stored energy and
 * pushes that energy to neighbouring blocks. On each tick it starts a new item when idle and there
 * is room for one more RATE, adds RATE per burn tick, and then offers energy on all six sides. The
 * inner Energy storage is the only way out: it accepts nothing, and extraction is limited by the
 * stored amount and by an IO budget per game tick. ioTick and outRate hold that budget, which all
 * extractions in the same tick share, whether they come from this tick or from outside callers,
 * and refund gives energy and budget back.
 */
package com.pelredex.omnicontrol.coal;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.nodeworks.MachineStateProvider;
import com.pelredex.omnicontrol.api.nodeworks.PowerNetworks;
import com.pelredex.omnicontrol.api.nodeworks.VisualMachineEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class CoalGeneratorEntity extends VisualMachineEntity implements PowerNetworks.Endpoint, MachineStateProvider {
    /**
     * CAPACITY is the maximum stored FE, RATE the FE made per burn tick, and IO the most FE that
     * can leave per game tick.
     */
    public static final int CAPACITY = 100000, RATE = 40, IO = 1000;
    /**
     * generated is the FE made during the current tick, reported by generatedRate; outRate is the
     * FE extracted so far in the current game tick.
     */
    private int stored, burn, burnTotal, generated, outRate;
    /**
     * Starts at the lowest value so that the first updateRate resets the budget.
     */
    private long ioTick = Long.MIN_VALUE;
    private final ItemStackHandler fuel = new ItemStackHandler(1) {
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return slot == 0 && stack.getBurnTime(RecipeType.SMELTING) > 0;
        }

        @Override protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private final Energy energy = new Energy();

    public CoalGeneratorEntity(BlockPos pos, BlockState state) {
        super(OmniControl.COAL_GENERATOR_ENTITY.get(), pos, state);
    }

    public ItemStackHandler fuel() { return fuel; }
    @Override public IEnergyStorage energy() { return energy; }
    @Override public PowerNetworks.Role energyRole() { return PowerNetworks.Role.SOURCE; }
    @Override public int generatedRate() { return generated; }
    public int stored() { return stored; }
    public int burn() { return burn; }
    public int burnTotal() { return burnTotal; }

    @Override public List<String> pickupFields() { return List.of("securityDeviceId", "energy", "burn", "burnTotal", "inventory"); }
    @Override public List<String> pickupSummary() { return List.of(stored + " FE stored", "Fuel and burn progress stored"); }
    /**
     * Resets outRate once per game-time value, so every extraction in the same tick draws on one
     * IO budget; with no level the time is taken as 0.
     */
    private void updateRate() { long now = level == null ? 0 : level.getGameTime(); if (ioTick != now) { ioTick = now; outRate = 0; } }

    public void tick() {
        if (!(level instanceof ServerLevel server)) return; updateRate(); generated = 0;
        // Burning needs room for a whole RATE: at 99960 stored it still burns up to 100000, at
        // 99961 it pauses with the burn timer frozen.
        if (stored <= CAPACITY - RATE) {
            if (burn == 0) {
                ItemStack stack = fuel.getStackInSlot(0); int duration = stack.getBurnTime(RecipeType.SMELTING);
                if (duration > 0) {
                    ItemStack remainder = stack.getCraftingRemainingItem();
                    if (stack.getCount() == 1 || remainder.isEmpty()) {
                        fuel.extractItem(0, 1, false);
                        // Stacked fuel with a container remainder is skipped; a single item is replaced by its remainder.
                        if (!remainder.isEmpty()) fuel.setStackInSlot(0, remainder);
                        burnTotal = duration; burn = duration;
                    }
                }
            }
            // One unit of burn time is used per tick, so an item with burn time d yields d times
            // 40 FE.
            if (burn > 0) { burn--; stored += RATE; generated = RATE; setChanged(); }
        }
        for (Direction side : Direction.values()) {
            // Neighbours in unloaded chunks and neighbours that are PowerNetworks endpoints get no
            // direct push; the capability is looked up on the face that touches this block.
            BlockPos adjacent = worldPosition.relative(side); if (!server.hasChunkAt(adjacent) || server.getBlockEntity(adjacent) instanceof PowerNetworks.Endpoint) continue;
            IEnergyStorage sink = server.getCapability(Capabilities.EnergyStorage.BLOCK, adjacent, side.getOpposite());
            // Each transfer draws through energy, so the shared budget caps the total output over
            // all six sides at IO per tick.
            if (sink != null) PowerNetworks.transfer(energy, sink, IO);
        }
    }

    public void open(ServerPlayer player) {
        // Only opens for players allowed to interact here and within 8 blocks (squared distance
        // 64) of the block centre.
        if (!player.mayInteract(player.serverLevel(), worldPosition) || player.distanceToSqr(worldPosition.getCenter()) > 64) return;
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new CoalGeneratorMenu(id, inv, worldPosition), getBlockState().getBlock().getName()), worldPosition);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) { super.saveAdditional(tag, lookup); tag.putInt("energy", stored); tag.putInt("burn", burn); tag.putInt("burnTotal", burnTotal); tag.put("inventory", fuel.serializeNBT(lookup)); }
    /**
     * Loaded values are clamped so that stored stays within 0 to CAPACITY and both timers are not
     * negative.
     */
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) { super.loadAdditional(tag, lookup); stored = Math.clamp(tag.getInt("energy"), 0, CAPACITY); burn = Math.max(0, tag.getInt("burn")); burnTotal = Math.max(0, tag.getInt("burnTotal")); fuel.deserializeNBT(lookup, tag.getCompound("inventory")); }

    private final class Energy implements IEnergyStorage, PowerNetworks.Refundable {
        @Override public int receiveEnergy(int amount, boolean simulate) { return 0; }
        @Override public int extractEnergy(int amount, boolean simulate) {
            // moved is the smallest of the non-negative request, the stored energy and the
            // remaining budget; for example with 500 stored, outRate 800 and a request of 400, it
            // is min(400, min(500, 200)) = 200.
            updateRate(); int moved = Math.min(Math.max(0, amount), Math.min(stored, Math.max(0, IO - outRate)));
            if (!simulate && moved > 0) { stored -= moved; outRate += moved; setChanged(); } return moved;
        }
        @Override public int getEnergyStored() { return stored; }
        @Override public int getMaxEnergyStored() { return CAPACITY; }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return false; }
        /**
         * Gives back energy, capped at CAPACITY, and reopens the same amount of this tick's
         * budget, never letting outRate go below zero.
         */
        @Override public void refund(int amount) { stored = Math.min(CAPACITY, stored + amount); outRate = Math.max(0, outRate - amount); setChanged(); }
    }
}
