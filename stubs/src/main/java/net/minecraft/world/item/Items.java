// Stand-in for Minecraft's net.minecraft.world.item.Items (host type): only what OmniControl calls.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Vanilla items OmniControl names, registered as "minecraft:<name>" (AIR first). */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STONE = register("stone", Blocks.STONE);
    /**
     * A plain item here, not a block item as in the game, so it has no BY_BLOCK entry and places
     * no block.
     */
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()));
    public static final Item CHEST = register("chest", Blocks.CHEST);
    public static final Item REDSTONE_BLOCK = register("redstone_block", Blocks.REDSTONE_BLOCK);
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item IRON_BLOCK = register("iron_block", Blocks.IRON_BLOCK);
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item GOLD_BLOCK = register("gold_block", Blocks.GOLD_BLOCK);
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item COPPER_BLOCK = register("copper_block", Blocks.COPPER_BLOCK);
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIAMOND_BLOCK = register("diamond_block", Blocks.DIAMOND_BLOCK);
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item EMERALD_BLOCK = register("emerald_block", Blocks.EMERALD_BLOCK);
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    /** A pickaxe of a tier that needs no higher one: the correct tool for every block in minecraft:mineable/pickaxe. */
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(new Item.Properties().stacksTo(1)) {
        private static final TagKey<Block> MINEABLE = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/pickaxe"));

        @Override public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return state.is(MINEABLE); }
    });

    /** Furnace fuel values in ticks (the game keeps them in a data map). */
    private static final Map<Item, Integer> FUELS = Map.of(COAL, 1600);

    private Items() {}

    private static Item register(String name, Block block) {
        return register(name, new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    /**
     * Only coal is fuel here and every other item gives 0, while the game's fuel table also lists
     * items such as planks and sticks.
     */
    static int fuelBurnTime(Item item) { return FUELS.getOrDefault(item, 0); }
}
