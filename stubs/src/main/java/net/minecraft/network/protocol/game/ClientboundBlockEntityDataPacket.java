// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket (host type): only what OmniControl calls.
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity's update tag, sent from the server to the client. */
public class ClientboundBlockEntityDataPacket implements Packet {
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(CompoundTag tag) {
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity entity, BiFunction<BlockEntity, RegistryAccess, CompoundTag> tagMaker) {
        // Without a level this stub falls back to RegistryAccess.BUILTIN, while the game reads the
        // level's registries without a check and throws.
        RegistryAccess access = entity.getLevel() != null ? entity.getLevel().registryAccess() : RegistryAccess.BUILTIN;
        return new ClientboundBlockEntityDataPacket(tagMaker.apply(entity, access));
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity entity) {
        return create(entity, BlockEntity::getUpdateTag);
    }

    public CompoundTag getTag() { return tag; }
}
