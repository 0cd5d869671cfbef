/*
 * Contract for a store that reports media presence, lists designs and stores envelopes, each per
 * artifact type.
 */
package com.pelredex.omnicontrol.api.blueprint;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public interface BlueprintStorage {
    boolean hasMedia(ResourceLocation artifactType);
    List<BlueprintEnvelope> designs(ResourceLocation artifactType);
    boolean storeDesign(ResourceLocation artifactType, BlueprintEnvelope envelope);
}
