// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonBaseBlock (host type): only what OmniControl calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

/** OmniControl only tests blocks against this class. */
public class PistonBaseBlock extends Block {
    public PistonBaseBlock(Properties properties) { super(properties); }
}
