// Stand-in for Minecraft's net.minecraft.world.level.block.RedstoneLampBlock (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

/** OmniControl only tests blocks against this class. */
public class RedstoneLampBlock extends Block {
    public RedstoneLampBlock(Properties properties) { super(properties); }
}
