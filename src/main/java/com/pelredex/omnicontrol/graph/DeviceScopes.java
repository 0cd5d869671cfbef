/*
 * Merges the server's list of reachable devices into a graph, checks graphs sent back for saving,
 * and removes a device's whole scope. reconcile gives each device one system Device Group. It
 * finds, adopts or places the device's required machine node, and for a locator it wires in a
 * target node. It also pulls the device's local groups and nodes into the group, and marks groups
 * of devices that were not reported as offline. protect compares an incoming graph with the
 * previous one: it carries over layout reservations and server-owned fields, and it rejects
 * forged, altered or removed system groups and nodes. All three share two suppression sets, filled
 * by GraphDeletion: device keys, and "deviceKey|typeId" strings for machine nodes.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.material.MaterialNodes;
import com.pelredex.omnicontrol.security.PlayerAccessNodes;
import com.pelredex.omnicontrol.security.SecurityGraphs;
import com.pelredex.omnicontrol.security.SecurityNodes;
import com.pelredex.omnicontrol.survey.LocatorNodes;
import com.pelredex.omnicontrol.survey.SurveyLoadouts;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** Server-refreshed Device Group metadata and required machine-node ownership. */
public final class DeviceScopes {
    /**
     * One reachable machine. requiredNode is null when the device needs no machine node; the
     * group's deviceType then falls back to the view's typeId.
     */
    public record Device(LocalNodeContext.View view, ResourceLocation requiredNode,
                         BlockPos position, String dimension, String machineName) {
        public String key() { return view.key(); }
    }

    private DeviceScopes() {}

    /**
     * Returns whether anything in the graph changed; the graph is validated only in that case.
     */
    public static boolean reconcile(Program graph, List<Device> reachable) {
        // Seeds the result with whether layout initialization itself changed the graph.
        boolean changed = WorkspaceLayout.initialize(graph);
        Set<String> live = new HashSet<>();
        for (Device device : reachable) {
            // Skips devices with no view, every repeat of a key already seen, and devices whose
            // group was deleted. A suppressed device is still added to live, so the offline sweep
            // at the end leaves its state alone.
            if (device.view() == null || !live.add(device.key())
                    || graph.suppressedDeviceGroups.contains(device.key())) continue;
            // Adoption is skipped once the "key|requiredNode" pair has been suppressed by deleting
            // that machine node.
            if (device.requiredNode() != null && !graph.suppressedMachineNodes.contains(device.key()
                    + "|" + device.requiredNode())) changed |= MaterialNodes.adoptRequired(graph, device, reachable);
            Program.Group group = graph.groups.stream().filter(candidate ->
                    candidate.systemDevice && candidate.deviceKey.equals(device.key())).findFirst().orElse(null);
            if (group == null) {
                // With 128 or more groups, a device that has no group yet gets none, and the rest
                // of its work is skipped this pass.
                if (graph.groups.size() >= 128) continue;
                group = new Program.Group();
                // A name-based UUID built from the device key, so the same device gets the same
                // group id on every refresh and after a restore.
                group.id = "device-" + UUID.nameUUIDFromBytes(device.key().getBytes(StandardCharsets.UTF_8));
                group.systemDevice = true;
                group.deviceKey = device.key();
                group.localContext = device.key();
                // Locator groups are twice as wide; the required node is then placed in the right
                // half (x offset 262 instead of 42).
                group.width = LocatorNodes.ID.equals(device.requiredNode()) ? 520 : 260;
                group.height = 190;
                WorkspaceLayout.allocate(graph, group);
                graph.groups.add(group);
                changed = true;
            }
            // Name order: machine name, else the type id with underscores as spaces, then " — "
            // plus the alphabetically first label. A user alias replaces all of this, and the
            // result is cut to 80 chars. Example: typeId "storage_terminal" with labels [b, a]
            // gives "storage terminal — a".
            String displayName = device.machineName();
            if (displayName == null || displayName.isBlank())
                displayName = device.view().typeId().replace('_', ' ');
            if (device.view().labels() != null && !device.view().labels().isEmpty())
                displayName += " — " + device.view().labels()
                    .stream().sorted().findFirst().orElse("");
            if (!group.alias.isBlank()) displayName = group.alias;
            if (displayName.length() > 80) displayName = displayName.substring(0, 80);
            String position = device.position().toShortString();
            String typeId = device.requiredNode() == null
                    ? device.view().typeId() : device.requiredNode().toString();
            // Writes only on a difference, so an unchanged refresh returns false. A returning
            // device is brought back online and its absentSince is cleared.
            if (!group.name.equals(displayName) || !group.deviceType.equals(typeId)
                    || !group.dimension.equals(device.dimension())
                    || !group.position.equals(position) || !group.online || group.absentSince != 0L) {
                group.name = displayName;
                group.deviceType = typeId;
                group.dimension = device.dimension();
                group.position = position;
                group.online = true;
                group.absentSince = 0L;
                changed = true;
            }
            Program.Node required = null;
            // A deleted machine keeps its group but is not silently recreated.
            if (device.requiredNode() != null && !graph.suppressedMachineNodes.contains(device.key()
                    + "|" + device.requiredNode())) {
                // First lookup: a node already owned by this device with the required type.
                required = graph.nodes.stream()
                        .filter(n -> device.key().equals(n.systemDeviceKey)
                                && device.requiredNode().toString().equals(n.typeId))
                        .findFirst().orElse(null);
                // Second lookup: a node of that type that is unowned or owned by this device and
                // that the view already references.
                if (required == null) required = graph.nodes.stream()
                        .filter(n -> device.requiredNode().toString().equals(n.typeId))
                        .filter(n -> n.systemDeviceKey.isEmpty()
                                || device.key().equals(n.systemDeviceKey))
                        .filter(device.view()::references).findFirst().orElse(null);
                // Third lookup: such a node whose localDevice equals the device's short position
                // string.
                if (required == null) required = graph.nodes.stream()
                        .filter(n -> device.requiredNode().toString().equals(n.typeId)
                                && (n.systemDeviceKey.isEmpty()
                                || device.key().equals(n.systemDeviceKey))
                                && device.position().toShortString().equals(n.localDevice))
                        .findFirst().orElse(null);
                // A node is placed only when the registry knows the type and the graph is below
                // Program.MAX_NODES.
                if (required == null
                        && NodeWorksRegistry.node(device.requiredNode()) != null
                        && graph.nodes.size() < Program.MAX_NODES) {
                    // The new node goes below the lowest member, ignoring security and player-list
                    // nodes, with a 32 gap. Example: group.y 100 and a member at y 150 with height
                    // 60 give y = max(142, 242) = 242.
                    int x = group.x + (LocatorNodes.ID.equals(device.requiredNode()) ? 262 : 42), y = group.y + 42;
                    for (int id : group.members) {
                        Program.Node member = graph.node(id);
                        if (member != null && !SecurityNodes.isSecurity(member)
                                && !PlayerAccessNodes.isList(member)) y = Math.max(y, member.y
                                + GroupLayout.nodeHeight(member) + 32);
                    }
                    // A rejected placement leaves required null, so this device has no machine
                    // node until a later refresh succeeds.
                    try {
                        required = NodeWorksRegistry.place(graph, device.requiredNode(), x, y);
                        changed = true;
                    } catch (IllegalArgumentException ignored) {}
                }
            }
            if (required != null) {
                // Ownership, type or view binding is rewritten if any of them has drifted, for
                // example when a node was adopted by the second or third lookup.
                if (!device.key().equals(required.systemDeviceKey)
                        || !device.requiredNode().toString().equals(required.typeId)
                        || !device.view().references(required)) {
                    required.systemDeviceKey = device.key();
                    required.typeId = device.requiredNode().toString();
                    device.view().bind(required);
                    changed = true;
                }
                // The machine node may sit in one group only. A top-level group that loses it is
                // nested under this Device Group.
                for (Program.Group other : graph.groups) {
                    if (other != group && other.members.remove(Integer.valueOf(required.id))) {
                        if (other.parentId.isEmpty()) other.parentId = group.id;
                        changed = true;
                    }
                }
                if (!group.members.contains(required.id)) {
                    group.members.add(required.id); changed = true; }
                if (LocatorNodes.ID.equals(device.requiredNode())) {
                    // A locator gets a target feeding slot_1 only while that input is empty and
                    // the user has not deleted the target.
                    if (graph.input(required.id, "slot_1") == null
                            && !graph.suppressedMachineNodes.contains(device.key()
                                    + "|" + SurveyLoadouts.TARGET)) {
                        // An existing target is matched by localDevice equal to the device key,
                        // which is the same key set on a newly placed target.
                        Program.Node target = graph.nodes.stream()
                                .filter(n -> SurveyLoadouts.TARGET.toString().equals(n.typeId)
                                        && device.key().equals(n.localDevice))
                                .findFirst().orElse(null);
                        if (target == null && graph.nodes.size() < Program.MAX_NODES) {
                            try {
                                target = NodeWorksRegistry.place(graph, SurveyLoadouts.TARGET,
                                        required.x - 220, required.y);
                                // Tags the target with the device key so later passes reuse it,
                                // and so deleting it records "key|target type" as suppressed.
                                target.localDevice = device.key();
                                changed = true;
                            } catch (IllegalArgumentException ignored) {}
                        }
                        if (target != null) {
                            int targetId = target.id;
                            // The target joins this group only if no group already holds it.
                            if (graph.groups.stream().noneMatch(current ->
                                    current.members.contains(targetId)))
                                group.members.add(targetId);
                            // Links the target's "target" output to the locator's slot_1 input,
                            // which is why slot_1 is checked before this branch.
                            graph.connections.add(new Program.Connection(
                                    target.id, "target", required.id, "slot_1"));
                            changed = true;
                        }
                    }
                }
            }
            // Top-level user groups whose localContext is this device are nested under its Device
            // Group.
            for (Program.Group other : graph.groups) {
                if (other != group && !other.systemDevice && other.parentId.isEmpty()
                        && device.key().equals(other.localContext)) {
                    other.parentId = group.id;
                    changed = true;
                }
            }
            // Ungrouped local nodes of this device join its Device Group.
            for (Program.Node other : graph.nodes) {
                // Every node with this device's localDevice that is in no group joins it; the
                // required node is skipped because it was handled above.
                if (other == required || !device.key().equals(other.localDevice)) continue;
                if (graph.groups.stream().noneMatch(current -> current.members.contains(other.id))) {
                    group.members.add(other.id);
                    changed = true;
                }
            }
        }
        for (Program.Group group : graph.groups) {
            // System groups whose device was not reported go offline; absentSince is left
            // unchanged here.
            if (!group.systemDevice || live.contains(group.deviceKey)) continue;
            if (group.online) { group.online = false; changed = true; }
        }
        changed |= WorkspaceLayout.update(graph);
        if (changed) graph.validate();
        return changed;
    }

    /** Validate an incoming graph against the previous one and keep server-owned Device Group state. */
    public static void protect(Program previous, Program incoming) {
        // Index of incoming groups by id; if two share an id, the later one wins.
        Map<String, Program.Group> incomingGroups = new HashMap<>();
        for (Program.Group group : incoming.groups) incomingGroups.put(group.id, group);
        // Carry layout reservations over from the previous graph unless already validated.
        if (!incoming.workspaceMetadataValidated) {
            // Previous graph filtered to nodes the incoming graph still holds; its group positions
            // are the baseline for measuring manual moves, and the full previous group is the
            // fallback.
            Program visiblePrevious = SecurityGraphs.filter(previous,
                    node -> incoming.node(node.id) != null);
            for (Program.Group group : incoming.groups) {
                Program.Group old = previous.groups.stream()
                        .filter(candidate -> candidate.id.equals(group.id)).findFirst().orElse(null);
                if (old == null && group.systemDevice
                        && previous.suppressedDeviceGroups.contains(group.deviceKey)) {
                    // A restored Device Group is checked below.
                    continue;
                }
                if (old == null) {
                    // New groups start without a layout reservation.
                    group.layoutSlot = -1; group.layoutManaged = false;
                    group.reserveHeight = 0; group.reserveWidth = 0;
                    group.reserveY = 0; group.reserveX = 0; continue;
                }
                // Read before layoutManaged is overwritten. A group stays managed only if both the
                // previous and incoming copies say so.
                boolean wasManual = !group.layoutManaged;
                group.layoutManaged = old.layoutManaged && group.layoutManaged;
                // A manual move shifts the reservation by the offset from the visible previous position.
                Program.Group visibleOld = visiblePrevious.groups.stream()
                        .filter(candidate -> candidate.id.equals(group.id)).findFirst().orElse(old);
                // Example: reserveX 300, visible previous x 100, incoming x 140 and a manual move
                // give reserveX 340, clamped to ±100000.
                int deltaX = wasManual ? group.x - visibleOld.x : 0;
                int deltaY = wasManual ? group.y - visibleOld.y : 0;
                // Slot and reserve sizes always come from the previous, server-side copy.
                group.layoutSlot = old.layoutSlot;
                group.reserveWidth = old.reserveWidth; group.reserveHeight = old.reserveHeight;
                group.reserveX = Math.clamp(old.reserveX + deltaX, -100_000, 100_000);
                group.reserveY = Math.clamp(old.reserveY + deltaY, -100_000, 100_000);
            }
        }
        for (Program.Group old : previous.groups) {
            if (!old.systemDevice) continue;
            Program.Group next = incomingGroups.get(old.id);
            // Each previous system group must survive unless the incoming graph suppresses its
            // key, and its systemDevice flag, deviceKey and localContext are fixed.
            if ((next == null && !incoming.suppressedDeviceGroups.contains(old.deviceKey))
                    || (next != null && (!next.systemDevice
                            || !old.deviceKey.equals(next.deviceKey)
                            || !old.localContext.equals(next.localContext))))
                throw new IllegalArgumentException("Refresh graph: machine "
                        + "Device Group is system-managed");
            if (next == null) continue;
            // Server-owned fields override whatever the incoming copy holds.
            next.deviceType = old.deviceType;
            next.dimension = old.dimension;
            next.position = old.position;
            next.online = old.online;
            next.absentSince = old.absentSince;
            if (next == null) continue;
            // Any machine node of the group, meaning one with a non-empty systemDeviceKey, must
            // stay a member unless "deviceKey|typeId" is newly suppressed.
            for (int id : old.members) if (previous.node(id) != null
                    && !previous.node(id).systemDeviceKey.isEmpty()
                    && !next.members.contains(id)
                    && !incoming.suppressedMachineNodes.contains(old.deviceKey
                            + "|" + previous.node(id).typeId))
                throw new IllegalArgumentException("Required machine "
                        + "node cannot leave its Device Group");
        }
        for (Program.Node old : previous.nodes) {
            if (old.systemDeviceKey.isEmpty()) continue;
            Program.Node next = incoming.node(old.id);
            // A machine node may vanish only with its group's or its own suppression. A surviving
            // node keeps its owner, type, localDevice, a payload, and the payload identity.
            if (next == null && !incoming.suppressedDeviceGroups.contains(old.systemDeviceKey)
                    && !incoming.suppressedMachineNodes.contains(old.systemDeviceKey + "|" + old.typeId)
                    || (next != null && (!old.systemDeviceKey.equals(next.systemDeviceKey)
                    || !old.typeId.equals(next.typeId)
                    || !old.localDevice.equals(next.localDevice)
                    || next.addonPayload == null
                    || !identity(old).equals(identity(next)))))
                throw new IllegalArgumentException("Required machine node "
                        + "is system-managed");
        }
        for (Program.Group next : incoming.groups) {
            // A system group not in the previous graph is accepted only as a restore: its key was
            // suppressed before, and the incoming graph drops that suppression.
            if (next.systemDevice && previous.groups.stream().noneMatch(old ->
                    old.id.equals(next.id) && old.systemDevice)
                    && (!previous.suppressedDeviceGroups.contains(next.deviceKey)
                    || incoming.suppressedDeviceGroups.contains(next.deviceKey)))
                throw new IllegalArgumentException("Device Groups may only "
                        + "be created by the server or restored from deletion");
        }
        for (Program.Node next : incoming.nodes) {
            // Because && binds tighter than ||, a new machine node passes only if its group or
            // node key was suppressed before, and the incoming graph suppresses neither.
            if (!next.systemDeviceKey.isEmpty() && previous.nodes.stream().noneMatch(old ->
                    old.id == next.id && old.systemDeviceKey.equals(next.systemDeviceKey))
                    && (!previous.suppressedDeviceGroups.contains(next.systemDeviceKey)
                    && !previous.suppressedMachineNodes
                    .contains(next.systemDeviceKey + "|" + next.typeId)
                    || incoming.suppressedDeviceGroups.contains(next.systemDeviceKey)
                    || incoming.suppressedMachineNodes
                    .contains(next.systemDeviceKey + "|" + next.typeId)))
                throw new IllegalArgumentException("Required machine nodes "
                        + "may only be created by the server or restored from deletion");
        }
        // A new suppression is only accepted for a Device Group or machine node
        // that this save deletes.
        for (String key : incoming.suppressedDeviceGroups) {
            // Suppressions that were already present pass without checks.
            if (previous.suppressedDeviceGroups.contains(key)) continue;
            // A new group suppression needs a previous system group with that key and none in the
            // incoming graph.
            if (previous.groups.stream().noneMatch(group -> group.systemDevice
                    && key.equals(group.deviceKey)) || incoming.groups.stream()
                    .anyMatch(group -> group.systemDevice && key.equals(group.deviceKey)))
                throw new IllegalArgumentException("Delete a present Device "
                        + "Group before suppressing it");
        }
        for (String key : incoming.suppressedMachineNodes) {
            if (previous.suppressedMachineNodes.contains(key)) continue;
            // separator < 1 rejects keys with no '|' or with an empty device part. The key is
            // built the way GraphDeletion.nodes records it: owner key, else localDevice.
            int separator = key.indexOf('|');
            if (separator < 1 || previous.nodes.stream().noneMatch(node ->
                    key.equals((node.systemDeviceKey.isEmpty()
                            ? node.localDevice : node.systemDeviceKey)
                            + "|" + node.typeId) && incoming.node(node.id) == null))
                throw new IllegalArgumentException("Delete a present machine "
                        + "node before suppressing it");
        }
        // Later protect calls on this same object skip the layout carry-over.
        incoming.workspaceMetadataValidated = true;
    }

    /** Machine identifier from the node's addon payload, or empty. */
    private static String identity(Program.Node node) {
        // Picks the payload field by node type, with "deviceId" for all other types. Returns ""
        // when the payload is null or lacks the field.
        String field = node.typeId != null && node.typeId.equals("omnicontrol:locator_device")
                ? "stationId" : node.typeId != null
                && node.typeId.equals("omnidisplay:led_array")
                ? "arrayId" : node.typeId != null
                && node.typeId.equals("omnistorage:storage_terminal")
                ? "terminalId" : "deviceId";
        return node.addonPayload != null && node.addonPayload.has(field)
                ? node.addonPayload.get(field).getAsString() : "";
    }

    /**
     * Remove a Device Group, its nested groups, their member nodes and the
     * device's own nodes, along with every link to them.
     */
    public static void retire(Program graph, String deviceKey) {
        // Without a system group for the key nothing is removed, not even the device's loose
        // nodes.
        Program.Group deviceRoot = graph.groups.stream()
                .filter(group -> group.systemDevice && deviceKey.equals(group.deviceKey))
                .findFirst().orElse(null);
        if (deviceRoot == null) return;
        Set<String> removedGroups = new HashSet<>();
        removedGroups.add(deviceRoot.id);
        boolean changed;
        // Repeats until a full pass adds nothing, so nesting of any depth in any list order is
        // found. Example: with B under A, A under root, and B listed first, pass 1 adds A, pass 2
        // adds B, and pass 3 stops.
        do {
            changed = false;
            for (Program.Group group : graph.groups) {
                if (removedGroups.contains(group.parentId))
                    changed |= removedGroups.add(group.id);
            }
        } while (changed);
        Set<Integer> removedNodes = new HashSet<>();
        for (Program.Group group : graph.groups) {
            if (removedGroups.contains(group.id)) removedNodes.addAll(group.members);
        }
        // Include the device's nodes even when they are not group members.
        for (Program.Node node : graph.nodes) {
            if (deviceKey.equals(node.systemDeviceKey) || deviceKey.equals(node.localDevice))
                removedNodes.add(node.id);
        }
        // Nodes, then links whose either end is gone, then groups; surviving groups then drop
        // removed members and bindings.
        graph.nodes.removeIf(node -> removedNodes.contains(node.id));
        graph.connections.removeIf(connection -> removedNodes.contains(connection.from())
                || removedNodes.contains(connection.to()));
        graph.edges.removeIf(edge -> removedNodes.contains(edge.filter())
                || removedNodes.contains(edge.move()));
        graph.groups.removeIf(group -> removedGroups.contains(group.id));
        for (Program.Group group : graph.groups) {
            group.members.removeIf(removedNodes::contains);
            group.bindings.removeIf(binding -> removedNodes.contains(binding.nodeId));
        }
        for (Program.Node node : graph.nodes) {
            // -1 marks a cleared node reference.
            if (removedNodes.contains(node.sourceSideNode)) node.sourceSideNode = -1;
            if (removedNodes.contains(node.routingNode)) node.routingNode = -1;
            for (Program.Destination destination : node.destinations) {
                if (removedNodes.contains(destination.sideNode)) destination.sideNode = -1;
                if (removedNodes.contains(destination.keepNode)) destination.keepNode = -1;
            }
        }
        graph.validate();
    }
}
