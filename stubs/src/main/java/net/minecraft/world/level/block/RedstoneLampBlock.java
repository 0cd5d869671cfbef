// Stand-in for Minecraft's net.minecraft.world.level.block.RedstoneLampBlock (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A redstone receiver: lit while a neighbour gives it power, turning off 4 ticks after the power goes. */
public class RedstoneLampBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public RedstoneLampBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }

    /**
     * No placement state is set in this stub, so a lamp placed beside a powered block stays unlit
     * until a neighbour changes, unlike the game, which lights it on placement from its
     * neighbours' signal.
     */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (level.isClientSide) return;
        boolean powered = powered(level, pos);
        if (state.getValue(LIT) && !powered) level.scheduleTick(pos, this, 4);
        else if (!state.getValue(LIT) && powered) level.setBlock(pos, state.setValue(LIT, true), UPDATE_CLIENTS);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(LIT) && !powered(level, pos)) level.setBlock(pos, state.setValue(LIT, false), UPDATE_CLIENTS);
    }

    private static boolean powered(Level level, BlockPos pos) {
        for (Direction direction : Direction.values()) if (level.getSignal(pos.relative(direction), direction) > 0) return true;
        return false;
    }
}
