/*
 * Opens an inspector for a node, given callbacks that refresh it and close it.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.graph.Program;

@FunctionalInterface
public interface InspectorFactory {
    void open(Program graph,Program.Node node,Runnable refresh,Runnable close);
}
