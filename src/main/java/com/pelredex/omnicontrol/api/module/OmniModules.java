/*
 * Static registry of module providers keyed by id and kept in registration order. Every method
 * locks on the class, so registration and lookups share one lock.
 */
package com.pelredex.omnicontrol.api.module;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class OmniModules {
    private static final Map<ResourceLocation,OmniModuleProvider> PROVIDERS=new LinkedHashMap<>();
    private OmniModules(){}
    public static synchronized void register(OmniModuleProvider provider){
        Objects.requireNonNull(provider);
        // Fails on a missing id or context, a schema version below 1, or a blank display name;
        // nothing is stored when it fails, and duplicates are refused next.
        if(provider.id()==null||provider.contextId()==null||provider.schemaVersion()<1
                ||provider.displayName()==null||provider.displayName().isBlank())throw new IllegalArgumentException("Invalid Omni Module provider");
        if(PROVIDERS.containsKey(provider.id()))throw new IllegalArgumentException("Duplicate Omni Module: "+provider.id());
        PROVIDERS.put(provider.id(),provider);
    }
    public static synchronized OmniModuleProvider get(ResourceLocation id){
        return PROVIDERS.get(id);
    }
    public static synchronized OmniModuleProvider forItem(Item item){
        // Linear scan that compares items by identity; if two providers share an item, the first
        // one registered wins, and null means none matched.
        return PROVIDERS.values().stream().filter(provider->provider.driveItem()==item).findFirst().orElse(null);
    }
    public static synchronized Collection<OmniModuleProvider> all(){
        // Returns a snapshot, so later registrations never show up in a list that was already
        // returned.
        return List.copyOf(PROVIDERS.values());
    }
}
