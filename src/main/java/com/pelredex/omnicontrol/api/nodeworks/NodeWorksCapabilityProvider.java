/*
 * Implemented by boundary block entities to advertise the capability IDs that discover() collects.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface NodeWorksCapabilityProvider extends NodeWorksEndpoint {
    Set<ResourceLocation> nodeWorksCapabilities();
}
