/*
 * Immutable description of one node port, checked when it is constructed.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.graph.Program;

import net.minecraft.resources.ResourceLocation;

public record PortDefinition(String id, String label, ResourceLocation typeId,
                             Program.PinDirection direction) {
    public PortDefinition {
        // An ID is a lowercase letter followed by up to 31 lowercase letters, digits or
        // underscores. Blank labels and null parts are rejected.
        if (id == null || !id.matches("[a-z][a-z0-9_]{0,31}")) throw new IllegalArgumentException("Invalid port ID");
        if (label == null || label.isBlank() || typeId == null || direction == null) {
            throw new IllegalArgumentException("Incomplete port");
        }
    }
}
