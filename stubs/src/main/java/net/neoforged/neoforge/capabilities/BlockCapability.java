// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability (host type): only what OmniControl calls.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A capability of blocks; holds its own lookup table, filled by RegisterCapabilitiesEvent:
 * providers for block entity types, asked in registration order.
 */
public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final List<Registration<T, C>> providers = new CopyOnWriteArrayList<>();

    private BlockCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return new BlockCapability<>(name);
    }

    /**
     * Host lookup used by Level.getCapability: the first non-null answer of the providers registered for the
     * block entity's type at pos. state and blockEntity may be null; they are read from the level then.
     */
    @SuppressWarnings("unchecked")
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || blockEntity.isRemoved()) return null;
        for (Registration<T, C> registration : providers) {
            if (registration.type() != blockEntity.getType()) continue;
            T result = ((ICapabilityProvider<BlockEntity, C, T>) registration.provider()).getCapability(blockEntity, context);
            if (result != null) return result;
        }
        return null;
    }

    void register(BlockEntityType<?> type, ICapabilityProvider<?, C, T> provider) {
        providers.add(new Registration<>(type, provider));
    }

    private record Registration<T, C>(BlockEntityType<?> type, ICapabilityProvider<?, C, T> provider) {}

    @Override public String toString() { return "BlockCapability[" + name + "]"; }
}
