package com.pelredex.omnicontrol.coal;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.security.SecurityService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Slot 0 is the fuel slot, 1-27 the main inventory and 28-36 the hotbar, where
 * CoalGeneratorScreen draws them.
 */
public final class CoalGeneratorMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    private final CoalGeneratorEntity generator;
    private final ContainerData data;

    public CoalGeneratorMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, inventory, buffer.readBlockPos());
    }

    public CoalGeneratorMenu(int id, Inventory inventory, BlockPos pos) {
        super(OmniControl.COAL_GENERATOR_MENU.get(), id);
        this.pos = pos;
        // Without a generator at pos, a throwaway one-slot handler keeps the slot layout and
        // stillValid returns false.
        this.generator = inventory.player.level().getBlockEntity(pos) instanceof CoalGeneratorEntity entity ? entity : null;
        addSlot(new SlotItemHandler(generator == null ? new ItemStackHandler(1) : generator.fuel(), 0, 75, 57));
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x + y * 9 + 9, 8 + x * 18, 112 + y * 18));
        for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x, 8 + x * 18, 170));
        // Data slots carry 16 bits, so each value is split into low and high halves. Example:
        // 100000 FE becomes low 34464 and high 1.
        data = inventory.player.level().isClientSide
                ? new SimpleContainerData(6)
                : new ContainerData() {
                    @Override public int getCount() { return 6; }
                    @Override public int get(int index) {
                        int value = switch (index / 2) {
                            case 0 -> generator.stored(); case 1 -> generator.burn(); default -> generator.burnTotal();
                        };
                        return index % 2 == 0 ? value & 0xffff : value >>> 16;
                    }
                    // Values are read live from the generator, so writes are ignored.
                    @Override public void set(int index, int value) { }
                };
        addDataSlots(data);
    }

    /** 0 is stored FE, 1 the remaining burn and 2 the total burn of the current fuel. */
    public int value(int index) {
        // Masking undoes sign extension of the 16-bit halves before recombining.
        return data.get(index * 2) & 0xffff | (data.get(index * 2 + 1) & 0xffff) << 16;
    }

    private boolean canModify(Player player) {
        // The client always permits the action; the server decides through SecurityService.
        return player.level().isClientSide || player instanceof ServerPlayer serverPlayer && SecurityService.canModify(serverPlayer, pos);
    }

    @Override public void clicked(int slot, int button, ClickType type, Player player) {
        if (stillValid(player) && canModify(player)) super.clicked(slot, button, type, player);
    }

    @Override public boolean stillValid(Player player) {
        return generator != null && player.isAlive() && player.level().getBlockEntity(pos) == generator
                && player.distanceToSqr(pos.getCenter()) <= 64;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || !canModify(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        // Fuel goes back to the player, hotbar end first; player stacks go to the fuel slot,
        // which takes only what burns.
        if (index == 0) {
            if (!moveItemStackTo(stack, 1, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }
}
