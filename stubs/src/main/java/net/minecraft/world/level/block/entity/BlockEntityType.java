// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType (host type): only what OmniControl calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import com.mojang.datafixers.types.Type;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", Builder.of(ChestBlockEntity::new, Blocks.CHEST));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    /**
     * The dataType argument is ignored in this stub, unlike the game, which keeps it on the type.
     */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, Type<?> dataType) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, Builder<T> builder) {
        // This stub builds with a null data type, unlike the game, which fetches the type from its
        // data fixers by name.
        BlockEntityType<T> type = builder.build(null);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }

    public static ResourceLocation getKey(BlockEntityType<?> type) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type); }

    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    @Override public String toString() {
        ResourceLocation id = getKey(this);
        return "BlockEntityType{" + (id == null ? "unregistered" : id) + "}";
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            // Set.of throws on a block listed twice, unlike the game, whose builder copies into an
            // immutable set that drops repeats.
            return new Builder<>(factory, Set.of(validBlocks));
        }

        public BlockEntityType<T> build(Type<?> dataType) { return new BlockEntityType<>(factory, validBlocks, dataType); }
    }
}
