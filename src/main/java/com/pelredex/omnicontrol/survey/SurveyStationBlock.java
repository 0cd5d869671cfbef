/*
 * Defines the Survey Station block, backed by SurveyStationEntity, which is ticked only on the
 * server. Using it without an item opens the station for the server player unless the player holds
 * the Omni tool.
 */
package com.pelredex.omnicontrol.survey;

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

public final class SurveyStationBlock extends VisualMachineBlock implements EntityBlock {
    public SurveyStationBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SurveyStationEntity(pos, state); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only on the server and only for the station entity type, which is
        // what keeps the cast valid; clients get none.
        return !level.isClientSide && type == OmniControl.STATION_ENTITY.get() ? (world, pos, blockState, entity) -> ((SurveyStationEntity) entity).tick() : null;
    }
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Holding the Omni tool in either hand passes the click on instead of opening the station.
        if (player.getMainHandItem().is(OmniControl.OMNI_TOOL.get()) || player.getOffhandItem().is(OmniControl.OMNI_TOOL.get())) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof SurveyStationEntity station) station.open(sp);
        // The client reports success and the server consumes the interaction, even when no station
        // entity is found.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
