// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity (host type): only what OmniControl calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A 27-slot chest inventory, saved as an "Items" list of slot-numbered stacks. */
public class ChestBlockEntity extends BlockEntity implements Container {
    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
    }

    @Override public int getContainerSize() { return items.size(); }

    @Override public ItemStack getItem(int slot) { return items.get(slot); }

    /**
     * An out-of-range slot throws here, unlike the game, which returns an empty stack.
     */
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = items.get(slot).isEmpty() || amount <= 0 ? ItemStack.EMPTY : items.get(slot).split(amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    /**
     * The stack is stored as given, unlike the game, which caps its count at the container's
     * maximum stack size.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override public void clearContent() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            CompoundTag entry = (CompoundTag) stack.saveOptional(registries);
            entry.putByte("Slot", (byte) i);
            list.add(entry);
        }
        tag.put("Items", list);
    }

    /**
     * A loot table entry in the tag is not read in this stub, unlike the game, which loads it in
     * place of the items.
     */
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.parseOptional(registries, entry));
        }
    }
}
