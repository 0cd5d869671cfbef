// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag (host type): only what OmniControl calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag.Default NORMAL = new TooltipFlag.Default(false, false);

    boolean isAdvanced();

    boolean isCreative();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override public boolean isAdvanced() { return advanced; }

        @Override public boolean isCreative() { return creative; }
    }
}
