// Stand-in for Minecraft's net.minecraft.world.level.block.BaseRailBlock (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

/** OmniControl only tests blocks against this class. */
public abstract class BaseRailBlock extends Block {
    protected BaseRailBlock(Properties properties) { super(properties); }
}
