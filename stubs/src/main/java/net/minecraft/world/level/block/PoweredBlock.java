// Stand-in for Minecraft's net.minecraft.world.level.block.PoweredBlock (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A block that gives full redstone power on every side (the block of redstone). */
public class PoweredBlock extends Block {
    public PoweredBlock(Properties properties) { super(properties); }

    @Override protected boolean isSignalSource(BlockState state) { return true; }

    @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 15; }
}
