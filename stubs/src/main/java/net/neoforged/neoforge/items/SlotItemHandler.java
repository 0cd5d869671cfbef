// Stand-in for NeoForge's net.neoforged.neoforge.items.SlotItemHandler (host type): only what OmniControl calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A menu slot backed by one slot of an item handler instead of a Container. */
public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;
    private final int handlerSlot;

    public SlotItemHandler(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
        super(new SimpleContainer(0), index, xPosition, yPosition);
        this.itemHandler = itemHandler;
        this.handlerSlot = index;
    }

    @Override public boolean mayPlace(ItemStack stack) {
        return !stack.isEmpty() && itemHandler.isItemValid(handlerSlot, stack);
    }

    @Override public ItemStack getItem() { return itemHandler.getStackInSlot(handlerSlot); }

    @Override public void set(ItemStack stack) {
        ((IItemHandlerModifiable) itemHandler).setStackInSlot(handlerSlot, stack);
        setChanged();
    }

    @Override public void setChanged() {}

    @Override public int getMaxStackSize() { return itemHandler.getSlotLimit(handlerSlot); }

    /**
     * Takes the smaller of slot limit and item maximum; NeoForge instead simulates inserting a
     * full stack into the handler and counts what fits.
     */
    @Override public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    @Override public boolean mayPickup(Player player) { return !itemHandler.extractItem(handlerSlot, 1, true).isEmpty(); }

    @Override public ItemStack remove(int amount) { return itemHandler.extractItem(handlerSlot, amount, false); }
}
