// Stand-in for Minecraft's net.minecraft.world.level.block.BarrelBlock (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

/** OmniControl only tests blocks against this class. */
public class BarrelBlock extends Block {
    public BarrelBlock(Properties properties) { super(properties); }
}
