/*
 * Menu contract that exposes the block position of the machine it shows.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import net.minecraft.core.BlockPos;

public interface MachinePanelMenu {
	BlockPos machinePos();
}
