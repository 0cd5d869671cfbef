// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu (host type): only what OmniControl calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu. Slot layout as in the game: 0 result and 1-4 crafting grid (here plain
 * slots of a small container, no crafting), 5-8 armor, 9-35 main inventory, 36-44 hotbar, 45 offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        SimpleContainer craft = new SimpleContainer(5);
        addSlot(new Slot(craft, 0, 154, 28) { @Override public boolean mayPlace(ItemStack stack) { return false; } });
        for (int i = 0; i < 4; i++) addSlot(new Slot(craft, 1 + i, 98 + (i % 2) * 18, 18 + (i / 2) * 18));
        // Armor slots in this stub accept any item, unlike the game, which only takes items that
        // fit that equipment slot.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
            @Override public int getMaxStackSize() { return 1; }
        });
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved;
        // Unlike the game, shift-click here never routes armor into armor slots or shields into
        // the offhand.
        if (index < 9) moved = moveItemStackTo(stack, 9, 45, false);
        else if (index < 36) moved = moveItemStackTo(stack, 36, 45, false);
        else if (index < 45) moved = moveItemStackTo(stack, 9, 36, false);
        else moved = moveItemStackTo(stack, 9, 45, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        if (stack.getCount() == before.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return before;
    }
}
