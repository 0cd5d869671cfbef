/*
 * Endpoint that reports positions for a server level, with a configuration-change hook that does
 * nothing by default.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface NodeWorksLabelGroup extends NodeWorksEndpoint {
    List<BlockPos> labelGroup(ServerLevel level);

    default void configurationChanged(ServerLevel level) {}
}
