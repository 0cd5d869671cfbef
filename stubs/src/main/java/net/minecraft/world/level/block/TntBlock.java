// Stand-in for Minecraft's net.minecraft.world.level.block.TntBlock (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

/** OmniControl only tests blocks against this class. */
public class TntBlock extends Block {
    public TntBlock(Properties properties) { super(properties); }
}
