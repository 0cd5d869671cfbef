// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (host type): only what OmniControl calls.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final DefaultedMappedRegistry<Block> BLOCK = new DefaultedMappedRegistry<>("minecraft:air", Registries.BLOCK);
    public static final DefaultedMappedRegistry<Item> ITEM = new DefaultedMappedRegistry<>("minecraft:air", Registries.ITEM);
    public static final DefaultedMappedRegistry<Fluid> FLUID = new DefaultedMappedRegistry<>("minecraft:empty", Registries.FLUID);
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE);
    public static final MappedRegistry<MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU);
    public static final MappedRegistry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.CREATIVE_MODE_TAB);
    public static final MappedRegistry<RecipeSerializer<?>> RECIPE_SERIALIZER = new MappedRegistry<>(Registries.RECIPE_SERIALIZER);
    public static final MappedRegistry<DataComponentType<?>> DATA_COMPONENT_TYPE = new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE);

    private BuiltInRegistries() {}

    /** Host: the registry (built in, or any MappedRegistry made since, such as NeoForge's) with that key, or null. */
    public static Registry<?> byKey(ResourceKey<?> key) { return RegistryAccess.registryByKey(key); }
}
