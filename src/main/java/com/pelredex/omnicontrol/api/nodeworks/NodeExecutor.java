/*
 * Runs a node's action on a controller's cable network and returns a message plus whether the
 * current run should stop; continueWith and stopWith build those two kinds of result.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableNetwork;

import net.minecraft.server.level.ServerLevel;

@FunctionalInterface
public interface NodeExecutor {
	record Result(String message, boolean stopCurrentRun) {
		public static Result continueWith(String message) { return new Result(message, false); }
		public static Result stopWith(String message) { return new Result(message, true); }
	}
	Result execute(ControllerEntity controller, ServerLevel level, CableNetwork network, Program.Node node);
}
