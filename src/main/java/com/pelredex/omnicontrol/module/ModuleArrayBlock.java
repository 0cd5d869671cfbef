/*
 * Runs the Module Array block's world interactions and hands its state to ModuleArrayEntity.
 * Holding an item that has a Module provider installs one of it into the first free bay, once
 * SecurityService allows the player to modify the position. An empty-hand shift-click ejects the
 * selected Module, and a plain click opens the screen through ModuleArrayNet. Placement and
 * removal are passed to the parent only while ModuleArrayMigration is not converting, and ticking
 * is wired for both the current and the legacy entity type on the server only.
 */
package com.pelredex.omnicontrol.module;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.module.OmniModules;
import com.pelredex.omnicontrol.api.nodeworks.VisualMachineBlock;
import com.pelredex.omnicontrol.security.SecurityService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Eight-bay Module Array block.  Bays are filled by using a Module item on it and managed via its screen. */
public final class ModuleArrayBlock extends VisualMachineBlock implements EntityBlock {
    public ModuleArrayBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ModuleArrayEntity(pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        // While a migration is converting blocks, the parent's placement handling is skipped, so
        // swapping a legacy block for the new one is not treated as a fresh placement.
        if (!ModuleArrayMigration.converting()) super.onPlace(state, level, pos, old, moving);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Removal is skipped the same way during conversion, so the parent's removal handling does
        // not run for a block that is only being replaced.
        if (!ModuleArrayMigration.converting()) super.onRemove(state, level, pos, next, moving);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. Both entity types are built as ModuleArrayEntity by its
        // constructor, so the cast in the lambda holds for either type.
        return !level.isClientSide && (type == OmniControl.MODULE_ARRAY_ENTITY.get()
                        || type == OmniControl.LEGACY_MODULE_ARRAY_ENTITY.get())
                ? (world, pos, blockState, entity) -> ((ModuleArrayEntity)entity).serverTick()
                : null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        var driveProvider = OmniModules.forItem(held.getItem());
        // Items with no Module provider fall through to the default block interaction, so
        // useWithoutItem still runs for them: shift-click ejects and a plain click opens the
        // screen.
        if (driveProvider == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ModuleArrayEntity array) {
            // A player who may not modify this position still gets SUCCESS. The click is consumed
            // without installing anything and without falling through to the screen.
            if (!(player instanceof ServerPlayer serverPlayer) || !SecurityService.canModify(serverPlayer, pos)) {
                return ItemInteractionResult.SUCCESS;
            }
            if (driveProvider != null) {
                // On success install has already taken one item from the held stack and selected
                // the new bay, so selected() names the Module just installed.
                if (array.install(held)) {
                    player.displayClientMessage(Component.literal("Installed: " + array.selected().label()), true);
                } else {
                    player.displayClientMessage(Component.literal("Module Array has no free bay"), true);
                }
            }
        }
        // This is reached on both sides, so the client also reports success for a Module item even
        // though only the server installs it.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ModuleArrayEntity array) {
            // Shift-click ejects the selected Module; a plain click opens the screen.
            if (player.isShiftKeyDown()) {
                // Ejecting needs the same modify permission as installing. A refused shift-click
                // is consumed and does nothing.
                if (!(player instanceof ServerPlayer serverPlayer) || !SecurityService.canModify(serverPlayer, pos)) {
                    return InteractionResult.SUCCESS;
                }
                var ejected = array.ejectSelected();
                // The ejected stack goes into the player's inventory first and is dropped at the
                // block only if it does not fit there. An empty result, such as a bay with an
                // active fabrication job, gives nothing.
                if (!ejected.isEmpty() && !player.addItem(ejected)) {
                    popResource(level, pos, ejected);
                }
            } else if (player instanceof ServerPlayer serverPlayer) {
                ModuleArrayNet.open(serverPlayer, pos);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
