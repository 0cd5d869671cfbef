// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The vanilla blocks OmniControl names, registered as minecraft:<name> (AIR first). */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of().air().replaceable().noCollission()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block COPPER_BLOCK = register("copper_block", new Block(BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block EMERALD_BLOCK = register("emerald_block", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new RedstoneLampBlock(BlockBehaviour.Properties.of().strength(0.3F)));
    /**
     * Plain blocks here, unlike Minecraft's BeehiveBlock, so these have no block entity and no
     * honey level.
     */
    public static final Block BEE_NEST = register("bee_nest", new Block(BlockBehaviour.Properties.of().strength(0.3F)));
    public static final Block BEEHIVE = register("beehive", new Block(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.8F).noOcclusion()));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(BlockBehaviour.Properties.of().replaceable().noCollission()));
    public static final Block VOID_AIR = register("void_air", new AirBlock(BlockBehaviour.Properties.of().air().replaceable().noCollission()));
    public static final Block CAVE_AIR = register("cave_air", new AirBlock(BlockBehaviour.Properties.of().air().replaceable().noCollission()));

    private static Block register(String name, Block block) {
        BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
        return block;
    }
}
