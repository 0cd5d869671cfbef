/*
 * Makes the coal generator a block that owns a CoalGeneratorEntity at its position. The level asks
 * it for that entity on placement and for a ticker each time an entity is set up. A server ticker
 * drives the entity's tick, and a bare-hand use hands the player to the entity to open its menu.
 * Client levels get no ticker, so burning and energy only advance on the server.
 */
package com.pelredex.omnicontrol.coal;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.nodeworks.VisualMachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class CoalGeneratorBlock extends VisualMachineBlock implements EntityBlock {
    public CoalGeneratorBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * A fresh entity per position; the fuel handler and stored energy live there, which is why the
     * menu looks the entity up by position.
     */
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new CoalGeneratorEntity(pos, state); }

    /**
     * Returning null for client levels or any other entity type installs no ticker at all for
     * them.
     */
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Burns and pushes energy on the server only; the type check makes the cast valid.
        return !level.isClientSide && type == OmniControl.COAL_GENERATOR_ENTITY.get() ? (world, pos, blockState, entity) -> ((CoalGeneratorEntity) entity).tick() : null;
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu opens on the server; both sides treat the click as handled.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof CoalGeneratorEntity generator) generator.open(sp);
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server, even when no menu was opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
