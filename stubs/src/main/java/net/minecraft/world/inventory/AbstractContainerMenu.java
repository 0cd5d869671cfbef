// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (host type): only what OmniControl calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    /** Host link: the client-side copy of this menu that broadcastChanges() keeps in step (null when none). */
    public AbstractContainerMenu remote;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { this.carried = stack; }

    /** What a slot-content packet does on the receiving side. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    /** What a data-slot packet does on the receiving side. */
    public void setData(int id, int value) { dataSlots.get(id).set(value); }

    /** Sends changed slots, the carried stack and changed data slots to the remote (client) menu. */
    public void broadcastChanges() {
        // No packets are involved in this stub: changed values are copied straight into the linked
        // remote menu object. The game sends them to the client through the menu's synchronizer.
        AbstractContainerMenu client = remote;
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            // The game's set-data packet carries a short.
            if (slot.checkAndClearUpdateFlag() && client != null && i < client.dataSlots.size()) client.setData(i, (short) slot.get());
        }
        if (client == null) return;
        for (int i = 0; i < slots.size() && i < client.slots.size(); i++) {
            ItemStack here = slots.get(i).getItem();
            if (!ItemStack.matches(here, client.slots.get(i).getItem())) client.setItem(i, stateId, here.copy());
        }
        if (!ItemStack.matches(carried, client.carried)) client.setCarried(carried.copy());
    }

    /** Sends every slot, the carried stack and every data slot to the remote menu. */
    public void broadcastFullState() {
        AbstractContainerMenu client = remote;
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            slot.checkAndClearUpdateFlag();
            if (client != null && i < client.dataSlots.size()) client.setData(i, (short) slot.get());
        }
        if (client == null) return;
        for (int i = 0; i < slots.size() && i < client.slots.size(); i++) client.setItem(i, stateId, slots.get(i).getItem().copy());
        client.setCarried(carried.copy());
    }

    /**
     * In this stub doClick runs unguarded; the game wraps it so that an exception becomes a crash
     * report naming the menu and click.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        switch (clickType) {
            case PICKUP -> {
                if (button != 0 && button != 1) return;
                if (slotId == SLOT_CLICKED_OUTSIDE) {
                    if (!carried.isEmpty()) {
                        if (button == 0) { player.drop(carried, true); setCarried(ItemStack.EMPTY); }
                        else player.drop(carried.split(1), true);
                    }
                    return;
                }
                if (slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                ItemStack inSlot = slot.getItem();
                if (inSlot.isEmpty()) {
                    if (!carried.isEmpty()) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                } else if (slot.mayPickup(player)) {
                    if (carried.isEmpty()) {
                        int count = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                        Optional<ItemStack> taken = slot.tryRemove(count, Integer.MAX_VALUE, player);
                        taken.ifPresent(stack -> { setCarried(stack); slot.onTake(player, stack); });
                    } else if (slot.mayPlace(carried)) {
                        if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                            setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                        } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                            ItemStack held = carried;
                            setCarried(inSlot);
                            slot.setByPlayer(held);
                        }
                    } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                        Optional<ItemStack> taken = slot.tryRemove(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                        taken.ifPresent(stack -> { carried.grow(stack.getCount()); slot.onTake(player, stack); });
                    }
                }
                slot.setChanged();
            }
            case QUICK_MOVE -> {
                if (slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            }
            case SWAP -> {
                if (slotId < 0 || slotId >= slots.size()) return;
                if (!(button >= 0 && button < 9 || button == Inventory.SLOT_OFFHAND)) return;
                Slot slot = slots.get(slotId);
                ItemStack fromInventory = inventory.getItem(button);
                ItemStack inSlot = slot.getItem();
                if (fromInventory.isEmpty() && inSlot.isEmpty()) return;
                if (fromInventory.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        inventory.setItem(button, inSlot);
                        slot.setByPlayer(ItemStack.EMPTY);
                        slot.onTake(player, inSlot);
                    }
                } else if (inSlot.isEmpty()) {
                    if (slot.mayPlace(fromInventory)) {
                        int max = slot.getMaxStackSize(fromInventory);
                        if (fromInventory.getCount() > max) slot.setByPlayer(fromInventory.split(max));
                        else { inventory.setItem(button, ItemStack.EMPTY); slot.setByPlayer(fromInventory); }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(fromInventory)) {
                    int max = slot.getMaxStackSize(fromInventory);
                    if (fromInventory.getCount() > max) {
                        slot.setByPlayer(fromInventory.split(max));
                        slot.onTake(player, inSlot);
                        if (!inventory.add(inSlot)) player.drop(inSlot, true);
                    } else {
                        inventory.setItem(button, inSlot);
                        slot.setByPlayer(fromInventory);
                        slot.onTake(player, inSlot);
                    }
                }
            }
            case CLONE -> {
                if (slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                if (player.getAbilities().instabuild && carried.isEmpty() && slot.hasItem())
                    setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
            }
            case THROW -> {
                if (slotId < 0 || slotId >= slots.size() || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                int count = button == 0 ? 1 : slot.getItem().getCount();
                ItemStack thrown = slot.safeTake(count, Integer.MAX_VALUE, player);
                if (!thrown.isEmpty()) player.drop(thrown, true);
            }
            case PICKUP_ALL -> {
                if (slotId < 0 || slotId >= slots.size() || carried.isEmpty()) return;
                Slot clickedSlot = slots.get(slotId);
                if (clickedSlot.hasItem() && clickedSlot.mayPickup(player)) return;
                // Both passes always walk the slots from first to last, whatever the button. The
                // game walks from the last slot backwards when the button is not 0.
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = 0; i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i++) {
                        Slot slot = slots.get(i);
                        ItemStack here = slot.getItem();
                        if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, carried)) continue;
                        if (pass == 0 && here.getCount() == here.getMaxStackSize()) continue;
                        ItemStack taken = slot.safeTake(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(taken.getCount());
                    }
                }
            }
            // In this stub a drag (quick craft) click does nothing; the game uses these clicks to
            // spread the carried stack over the dragged slots.
            case QUICK_CRAFT -> { }
        }
    }

    /**
     * Moves stack into the slots [start, end): first onto matching stacks, then into the first
     * empty slot that accepts it. Returns whether anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int total = here.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(here);
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

    /** Called when the menu closes: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (player instanceof ServerPlayer && !carried.isEmpty()) {
            if (player.isAlive()) player.getInventory().placeItemBackInInventory(carried);
            else player.drop(carried, false);
            setCarried(ItemStack.EMPTY);
        }
    }
}
