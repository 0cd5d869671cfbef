// Stand-in for Minecraft's net.minecraft.world.level.block.HopperBlock (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

/** OmniControl only tests blocks against this class. */
public class HopperBlock extends Block {
    public HopperBlock(Properties properties) { super(properties); }
}
