/*
 * Event carrying the server level, position and block entity of a machine being removed, for
 * handlers on the event bus.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.Event;

public final class MachineRemovalEvent extends Event {
	public final ServerLevel level;
	public final BlockPos pos;
	public final BlockEntity machine;

	public MachineRemovalEvent(ServerLevel level, BlockPos pos, BlockEntity machine) {
		this.level = level;
		this.pos = pos;
		this.machine = machine;
	}
}
