// Stand-in for Minecraft's net.minecraft.world.level.block.BigDripleafBlock (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

/** OmniControl only tests blocks against this class. */
public class BigDripleafBlock extends Block {
    public BigDripleafBlock(Properties properties) { super(properties); }
}
