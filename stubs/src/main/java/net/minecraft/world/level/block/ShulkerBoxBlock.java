// Stand-in for Minecraft's net.minecraft.world.level.block.ShulkerBoxBlock (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

/** OmniControl only tests blocks against this class. */
public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(Properties properties) { super(properties); }
}
