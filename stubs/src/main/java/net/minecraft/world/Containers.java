// Stand-in for Minecraft's net.minecraft.world.Containers (host type): only what OmniControl calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    /** Spawns the stack as item entities of 10 to 30 items each; the given stack is emptied. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            ItemStack part = stack.split(10 + level.random.nextInt(21));
            level.addFreshEntity(new ItemEntity(level, x, y, z, part));
        }
    }
}
