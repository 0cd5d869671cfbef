/*
 * Endpoint that holds the node graph for one context and can replace it; it counts as online
 * unless this is overridden.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.graph.Program;

import net.minecraft.resources.ResourceLocation;

public interface GraphOwner extends NodeWorksEndpoint {
    ResourceLocation nodeWorksContext();
    Program nodeWorksGraph();
    void setNodeWorksGraph(Program graph);
    default boolean nodeWorksOnline(){return true;}
}
