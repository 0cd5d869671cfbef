/*
 * Block of the material processor: it creates a MaterialProcessorEntity, ticks it on the server
 * only, and on use asks MachineNet to open the machine for a server player.
 */
package com.pelredex.omnicontrol.material;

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

public final class MaterialProcessorBlock extends VisualMachineBlock implements EntityBlock {
    public MaterialProcessorBlock(BlockBehaviour.Properties p) { super(p); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MaterialProcessorEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A null ticker on the client, or for any other block entity type, means the cast below is
        // reached only for the processor's own entity type.
        return level.isClientSide || type != OmniControl.MATERIAL_PROCESSOR_ENTITY.get() ? null : (l, p, s, e) -> ((MaterialProcessorEntity) e).tick();
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server-side player triggers MachineNet. sidedSuccess reports success on the
        // client and consume on the server.
        if (player instanceof ServerPlayer p) MachineNet.open(p, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
