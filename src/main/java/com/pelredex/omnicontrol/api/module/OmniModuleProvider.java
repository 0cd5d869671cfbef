/*
 * Contract for a pluggable module tied to one drive item. Implementers supply only the id, item,
 * display name and context; the defaults give empty sets and maps, no telemetry, no storage
 * exposure and no processing recipe. OmniModules checks the id, context, name and schema version
 * at registration.
 */
package com.pelredex.omnicontrol.api.module;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface OmniModuleProvider {
    ResourceLocation id();
    Item driveItem();
    String displayName();
    ResourceLocation contextId();
    default String owner(){
        return id().getNamespace();
    }
    default int schemaVersion(){
        return 1;
    }
    default Set<ResourceLocation> capabilities(){
        return Set.of();
    }
    default Set<ResourceLocation> requiredCapabilities(){
        return Set.of();
    }
    default Set<ResourceLocation> blueprintTypes(){
        return Set.of();
    }
    default Map<String,String> metadata(){
        return Map.of();
    }
    default Map<String,Long> telemetry(ItemStack installed,CompoundTag state){
        return Map.of();
    }
    default boolean storageExposure(){
        return false;
    }
    /**
     * Matching goes by item type alone, so stack count and data are ignored, and valid falls back
     * to this unless it is overridden.
     */
    default boolean accepts(ItemStack stack){
        return stack.is(driveItem());
    }
    default boolean valid(ItemStack stack){
        return accepts(stack);
    }
    default Optional<ModuleProcessingRecipe> processingRecipe(ItemStack input){
        return Optional.empty();
    }
}
