package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.graph.DeviceScopeTransfer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Base of the mod's machines. A machine picked up keeps its settings and device scope in its
 * item (MachinePickup) and gets them back when placed again. Adds no state property.
 */
public abstract class OmniMachineBlock extends Block {
    protected OmniMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Restores at once, or waits for onPlace while the level captures block snapshots.
        if (level instanceof ServerLevel server) MachinePickup.placed(server, pos, stack, placer);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // A captured placement reaches onPlace only once it is confirmed.
        if (level instanceof ServerLevel server) MachinePickup.confirmed(server, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // A state change within the same block (rotation, channel) is no removal.
        if (level instanceof ServerLevel server && !state.is(next.getBlock())) {
            BlockEntity machine = level.getBlockEntity(pos);
            MachinePickup.removed(server, pos);
            // Stages the scope for getDrops, which runs after onRemove when a player breaks it.
            DeviceScopeTransfer.removed(server, pos, machine);
            NeoForge.EVENT_BUS.post(new MachineRemovalEvent(server, pos, machine));
        }
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        List<ItemStack> drops = new ArrayList<>(super.getDrops(state, builder));
        BlockEntity entity = builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        BlockPos pos = BlockPos.containing(builder.getParameter(LootContextParams.ORIGIN));
        ServerLevel level = builder.getLevel();
        // Only the machine's own item carries its settings; other drops stay plain.
        for (ItemStack drop : drops) if (drop.is(asItem())) MachinePickup.pack(level, pos, entity, drop);
        DeviceScopeTransfer.clearDrop(level, pos);
        return drops;
    }
}
