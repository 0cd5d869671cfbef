// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag (host type): only what OmniControl calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag.Default NORMAL = new TooltipFlag.Default(false);

    boolean isAdvanced();

    record Default(boolean advanced) implements TooltipFlag {
        @Override public boolean isAdvanced() { return advanced; }
    }
}
