// Stand-in for Minecraft's net.minecraft.world.level.block.CommandBlock (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

/** OmniControl only tests blocks against this class. */
public class CommandBlock extends Block {
    public CommandBlock(Properties properties) { super(properties); }
}
