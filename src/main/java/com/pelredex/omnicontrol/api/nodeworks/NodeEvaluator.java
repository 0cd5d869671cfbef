/*
 * Computes a node's output values from its input values within a graph.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.graph.Program;

import java.util.Map;

@FunctionalInterface
public interface NodeEvaluator {
	Map<String, Object> evaluate(Program graph, Program.Node node, Map<String, Object> inputs);
}
