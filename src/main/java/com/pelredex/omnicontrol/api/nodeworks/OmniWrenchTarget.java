/*
 * Lets a type handle a wrench used at a position, returning a boolean.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface OmniWrenchTarget {
    boolean wrench(ServerLevel level, BlockPos position);
}
