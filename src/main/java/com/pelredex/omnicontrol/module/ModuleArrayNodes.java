/*
 * Registers a NodeWorks node that reports a Module Array's bay counts on five numeric output
 * ports, and it accepts every context. On evaluation, it finds the array through LocalDevices,
 * using the level and controller of the current runtime scope. Every port reports 0 when no array
 * is found.
 */
package com.pelredex.omnicontrol.module;

import com.pelredex.omnicontrol.api.nodeworks.CoreNodeWorks;
import com.pelredex.omnicontrol.api.nodeworks.LocalDevices;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeRuntimeScope;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.graph.Program;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ModuleArrayNodes {
    public static final ResourceLocation ARRAY = ResourceLocation.parse("omnifabrication:module_array_node");

    private ModuleArrayNodes() {}

    private static PortDefinition number(String id, String name) {
        return new PortDefinition(id, name, CoreNodeWorks.NUMBER, Program.PinDirection.OUT);
    }

    public static void register() {
        NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(ARRAY, "Module Array", "Omni")
            .compatibleWith(context -> true)
            .ports(node -> List.of(number("installed", "Installed Modules"),
                number("free_bays", "Free Bays"), number("valid", "Valid Modules"),
                number("invalid", "Missing/Invalid Modules"), number("capabilities", "Available Capabilities")))
            .evaluator((graph, node, inputs) -> {
                NodeRuntimeScope scope = NodeRuntimeScope.current();
                ModuleArrayEntity array = LocalDevices.find(scope.level(), scope.controller(), node, ModuleArrayEntity.class);
                // Installed is the number of set bits in the occupied-bay mask; for example, a
                // mask of 0b1011 gives 3. If 2 of those modules are valid, invalid is 3 - 2 = 1.
                int installed = array == null ? 0 : Integer.bitCount(array.occupiedBayMask());
                int valid = array == null ? 0 : array.validModules();
                // With no array, free_bays is 0 rather than BAYS, and invalid works out to 0 - 0 =
                // 0.
                return Map.of("installed", installed, "free_bays", array == null ? 0 : ModuleArrayEntity.BAYS - installed,
                    "valid", valid, "invalid", installed - valid,
                    "capabilities", array == null ? 0 : array.nodeWorksCapabilities().size());
            })
            .build());
    }
}
