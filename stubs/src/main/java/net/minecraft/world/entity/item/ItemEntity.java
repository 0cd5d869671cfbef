// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity (host type): only what OmniControl calls.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { this.item = stack; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    /**
     * Only the pickup delay, the age and removal when empty happen here; the game also moves,
     * merges, and despawns the item after 6000 ticks.
     */
    @Override public void tick() {
        if (pickupDelay > 0) pickupDelay--;
        age++;
        if (item.isEmpty()) discard();
    }

    @Override public Component getName() { return item.getHoverName(); }
}
