// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket (host type): only what OmniControl calls.
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A block entity's update tag, sent from the server to the client. */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity entity, BiFunction<BlockEntity, RegistryAccess, CompoundTag> tagMaker) {
        RegistryAccess access = entity.getLevel() != null ? entity.getLevel().registryAccess() : RegistryAccess.BUILTIN;
        return new ClientboundBlockEntityDataPacket(entity.getBlockPos(), entity.getType(), tagMaker.apply(entity, access));
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity entity) {
        return create(entity, BlockEntity::getUpdateTag);
    }

    public BlockPos getPos() { return pos; }
    public BlockEntityType<?> getType() { return type; }
    public CompoundTag getTag() { return tag; }
}
