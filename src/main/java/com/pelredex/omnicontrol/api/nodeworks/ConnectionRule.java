/*
 * Check applied to a wire from one node's port to another's.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.graph.Program;

@FunctionalInterface
public interface ConnectionRule {
    void validate(Program graph,Program.Node from,String fromPort,Program.Node to,String toPort);
}
