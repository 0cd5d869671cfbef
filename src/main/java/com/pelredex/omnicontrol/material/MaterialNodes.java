/*
 * Defines the Material Processor node under both the omnicontrol and the omnifabrication ids, and
 * finds the processor block entity that a node acts on. The node's evaluator and executor both
 * resolve their processor through executableProcessor. The evaluator only reads the processor's
 * counts, while the executor applies the node's chosen forms. adoptRequired binds an existing
 * graph node to a device that demands this node type, rewriting an old-id node to the current id.
 * The chosen forms live in the payload as one comma-joined string, edited by the inspector's
 * toggle buttons and parsed again on each execution.
 */
package com.pelredex.omnicontrol.material;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.api.material.MaterialConversions;
import com.pelredex.omnicontrol.api.nodeworks.CoreNodeWorks;
import com.pelredex.omnicontrol.api.nodeworks.LocalDevices;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeExecutor;
import com.pelredex.omnicontrol.api.nodeworks.NodeRuntimeScope;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.api.nodeworks.TypedLists;
import com.pelredex.omnicontrol.graph.DeviceScopes;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableNetwork;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** Registers the Material Processor node and resolves the processor a node is bound to. */
public final class MaterialNodes {
    public static final ResourceLocation PROCESSOR = ResourceLocation.parse("omnicontrol:material_processor");

    /**
     * Throws IllegalArgumentException instead of returning null, so any unusable binding surfaces
     * as the node's error message.
     */
    public static MaterialProcessorEntity executableProcessor(ControllerEntity controller, ServerLevel level,
                                                              CableNetwork network, Program.Node node) {
        // Requires a controller in the same level and a cable network that reports no errors.
        if (controller == null || controller.getLevel() != level || !network.errors.isEmpty())
            throw new IllegalArgumentException("Missing Controller — NodeWorks automation inactive");
        MaterialProcessorEntity explicit = null;
        // An explicit binding, meaning a device key or a deviceId in the payload, is accepted only
        // for the node instance held by the controller's own program. The found processor must
        // also allow this controller, and its identity must equal the node's device key.
        if (!node.systemDeviceKey.isEmpty() || node.addonPayload.has("deviceId")) {
            if (controller.program.node(node.id) != node)
                throw new IllegalArgumentException("Missing Controller — NodeWorks automation inactive");
            explicit = LocalDevices.find(level, controller, node, MaterialProcessorEntity.class);
            if (explicit == null || !explicit.allowsController(controller)
                    || !explicit.nodeIdentity().equals(node.systemDeviceKey))
                throw new IllegalArgumentException("Missing Controller — NodeWorks automation inactive");
        }
        // An explicit binding without a label is returned as is; once a label is set, the label
        // must resolve as well.
        if (explicit != null && node.inventoryLabel.isBlank()) return explicit;
        var matches = network.devicesFor(node.inventoryLabel);
        // The label must name exactly one network device, and that device must be a Material
        // Processor. A label shared by two devices therefore falls through to "Bind one Material
        // Processor", even when an explicit binding exists.
        if (matches != null && matches.size() == 1
                && level.getBlockEntity(matches.getFirst().pos()) instanceof MaterialProcessorEntity processor) {
            // When both an explicit binding and a label are present, they must point to the same
            // block entity.
            if (explicit != null && explicit != processor)
                throw new IllegalArgumentException("Policy label must identify this Material Processor");
            return processor;
        }
        throw new IllegalArgumentException("Bind one Material Processor");
    }

    /** Binds one matching processor node, including the legacy node id, to a device that requires it. */
    public static boolean adoptRequired(Program graph, DeviceScopes.Device device,
                                        List<DeviceScopes.Device> reachable) {
        // Only devices whose required node is the Material Processor are handled, and a processor
        // node already tied to this device prevents a second bind.
        if (!PROCESSOR.equals(device.requiredNode())) return false;
        if (graph.nodes.stream().anyMatch(n -> PROCESSOR.toString().equals(n.typeId)
                && (device.key().equals(n.systemDeviceKey) || device.view().references(n)))) return false;
        for (Program.Node node : graph.nodes) {
            // Both current-id and old-id nodes are candidates. A node tied to another device key,
            // or to another deviceId, is skipped.
            if (!PROCESSOR.toString().equals(node.typeId)
                    && !"omnifabrication:material_processor".equals(node.typeId)) continue;
            if (!node.systemDeviceKey.isEmpty() && !device.key().equals(node.systemDeviceKey)) continue;
            String id = node.addonPayload.has("deviceId") ? node.addonPayload.get("deviceId").getAsString() : "";
            if (!id.isBlank() && !id.equals(device.view().id())) continue;
            boolean targeted = id.equals(device.view().id()) || node.localDevice.equals(device.key())
                    || node.localDevice.equals(device.position().toShortString());
            // An unbound node counts as unique when its label is on this device and exactly one
            // reachable device carries that label. For example, label "ore" on two reachable
            // devices gives a count of 2, so the node is not adopted.
            boolean unique = node.localDevice.isEmpty() && !node.inventoryLabel.isBlank()
                    && device.view().labels().contains(node.inventoryLabel)
                    && reachable.stream().filter(d -> d.view() != null && d.view().labels().contains(node.inventoryLabel)).count() == 1;
            if (!targeted && !unique) continue;
            // The first qualifying node is rewritten to the current type id and bound, and the
            // search stops there.
            node.typeId = PROCESSOR.toString();
            device.view().bind(node);
            return true;
        }
        return false;
    }

    private static PortDefinition number(String id, String label) { return new PortDefinition(id, label, CoreNodeWorks.NUMBER, Program.PinDirection.OUT); }

    public static void register() {
        // Registers the same definition under both ids, so nodes of either type id get the same
        // ports, inspector and executor.
        register(PROCESSOR); register(ResourceLocation.parse("omnifabrication:material_processor"));
    }

    private static void register(ResourceLocation id) {
        NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(id, "Material Processor", "Materials")
                        .compatibleWith(context -> true).defaultPayload(() -> { var p = new JsonObject(); p.addProperty("forms", ""); return p; })
                        .ports(node -> List.of(new PortDefinition("exec", "Apply Policy", CoreNodeWorks.EXEC, Program.PinDirection.IN),
                                new PortDefinition("then", "Then", CoreNodeWorks.EXEC, Program.PinDirection.OUT),
                                number("input_count", "Input Quantity"), number("output_count", "Output Quantity"),
                                number("ticks_remaining", "Ticks Remaining"), number("possible_forms", "Possible Forms")))
                        .inlineInspector((graph, node, context) -> {
                            context.text("Device label", node.inventoryLabel, value -> node.inventoryLabel = value);
                            context.label("Material Forms: " + node.addonPayload.get("forms").getAsString());
                            for (String form : MaterialConversions.formNames().stream().sorted().toList()) context.button("Toggle " + form, () -> {
                                // A toggle parses the current forms against the known form names,
                                // removes the clicked form if present or appends it otherwise,
                                // then rejoins them. For example, "a,b" toggled on b becomes "a".
                                var active = new ArrayList<>(TypedLists.parse(node.addonPayload.get("forms").getAsString(), MaterialConversions.formNames()));
                                if (!active.remove(form)) active.add(form);
                                node.addonPayload.addProperty("forms", String.join(",", active)); context.changed();
                            });
                        })
                        .evaluator((graph, node, inputs) -> {
                            // The evaluator takes the controller and level from the active runtime
                            // scope and reports the processor's counts and the number of manual
                            // choices.
                            var runtime = NodeRuntimeScope.current();
                            var processor = executableProcessor(runtime.controller(), runtime.level(), runtime.controller().network(), node);
                            return Map.of("input_count", processor.inputCount(), "output_count", processor.outputCount(),
                                    "ticks_remaining", processor.ticksRemaining(), "possible_forms", processor.manualChoices().size());
                        })
                        .executor((controller, level, network, node) -> {
                            var processor = executableProcessor(controller, level, network, node);
                            // The stored form string is parsed against the currently discovered
                            // names and handed to the processor. The node then continues with the
                            // processor's status.
                            processor.forms(TypedLists.parse(node.addonPayload.get("forms").getAsString(), MaterialConversions.formNames()));
                            return NodeExecutor.Result.continueWith(processor.status());
                        }).build());
    }
}
