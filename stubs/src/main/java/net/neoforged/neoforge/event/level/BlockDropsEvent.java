// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockDropsEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Posted on the server when a broken block's drops were made as item entities, before they are added to the
 * level; listeners may change the list. Cancelling drops nothing.
 */
public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    private final BlockEntity blockEntity;
    private final List<ItemEntity> drops;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity,
            List<ItemEntity> drops) {
        super(level, pos, state);
        this.blockEntity = blockEntity;
        this.drops = drops;
    }

    @Override public ServerLevel getLevel() { return (ServerLevel) super.getLevel(); }

    /** The item entities to spawn, modifiable. */
    public List<ItemEntity> getDrops() { return drops; }

    public BlockEntity getBlockEntity() { return blockEntity; }
}
