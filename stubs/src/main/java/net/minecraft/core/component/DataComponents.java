// Stand-in for Minecraft's net.minecraft.core.component.DataComponents (host type): only what OmniControl calls.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            DataComponentType.<CustomData>builder().persistent(CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag)));
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data",
            DataComponentType.<CustomData>builder().persistent(CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag)));
    /**
     * Both this and BLOCK_STATE get no codec, so codec() gives null and they are not saved; in the
     * game both are persistent.
     */
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container",
            DataComponentType.<ItemContainerContents>builder());
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state",
            DataComponentType.<BlockItemStateProperties>builder());

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build());
    }
}
