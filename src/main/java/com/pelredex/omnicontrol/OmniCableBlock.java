package com.pelredex.omnicontrol;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Jacketed Omni cable. Routes live in OmniCableEntity and are rebuilt by a scheduled block tick;
 * SIGNAL is the redstone level a program drives onto the cable.
 */
public final class OmniCableBlock extends Block implements EntityBlock {
    public static final IntegerProperty SIGNAL = IntegerProperty.create("signal", 0, 15);
    private final CableJacket jacket;

    public OmniCableBlock(BlockBehaviour.Properties properties) {
        this(properties, CableJacket.BLACK);
    }

    public OmniCableBlock(BlockBehaviour.Properties properties, CableJacket jacket) {
        // The cable fills only part of its space, so it never hides the faces beside it.
        super(properties.noOcclusion());
        this.jacket = jacket;
        registerDefaultState(stateDefinition.any().setValue(SIGNAL, 0));
    }

    public CableJacket jacket() { return jacket; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(SIGNAL); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new OmniCableEntity(pos, state); }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Without the entity only the hub is left; covers add their plates to the cable's shape.
        if (!(level.getBlockEntity(pos) instanceof OmniCableEntity cable)) return RubberCableGeometry.shape(0, 0);
        return cable.covers().shape(RubberCableGeometry.shape(cable.physicalMask(), cable.deviceMask()));
    }

    @Override public boolean isSignalSource(BlockState state) { return true; }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(SIGNAL);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos, boolean moved) {
        super.neighborChanged(state, level, pos, neighbor, neighborPos, moved);
        // A neighbour placed, broken or changed may join or split the run, so routes are rebuilt.
        if (level instanceof ServerLevel server) CableRoutes.schedule(server, pos);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The tick CableRoutes.schedule queued.
        CableRoutes.refresh(level, pos);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        return CableCovers.drops(super.getDrops(state, builder), builder);
    }
}
