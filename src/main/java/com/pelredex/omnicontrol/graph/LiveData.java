/*
 * Holds the record types for live node readouts and the set of node kinds that can produce them. A
 * Provider builds a Snapshot for one node from a controller; a Snapshot can hold Groups, each
 * listing its Devices with their resolved side, accessibility and matching count.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.ControllerEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Données live des nœuds : instantanés et types de nœuds pris en charge. */
public final class LiveData {
    private LiveData() {}

    public record Device(
            String name, String registry, String position, String resolvedSide,
            boolean accessible, long matching) {}

    public record Group(
            String role, int destinationId, String label, String configuredSide,
            String controlledBy, int deviceCount, long matching,
            List<Device> devices, int inaccessibleCount) {}

    public record Snapshot(
            int nodeId, String kind, String summary, List<String> rows,
            List<Group> groups) {}

    @FunctionalInterface
    public interface Provider {
        Snapshot collect(ControllerEntity controller, Program.Node node);
    }

    /**
     * Node kinds outside this set have no live readout.
     */
    private static final Set<Program.Kind> SUPPORTED = EnumSet.of(
            Program.Kind.MOVE, Program.Kind.COUNT_ITEMS, Program.Kind.HAS_ITEMS,
            Program.Kind.IS_EMPTY, Program.Kind.IS_FULL, Program.Kind.FREE_SPACE,
            Program.Kind.COMPARE, Program.Kind.AND, Program.Kind.OR, Program.Kind.NOT,
            Program.Kind.GET_VARIABLE, Program.Kind.EVERY_INTERVAL,
            Program.Kind.INVENTORY_INPUT, Program.Kind.INVENTORY_OUTPUT, Program.Kind.RESERVE,
            Program.Kind.ALL, Program.Kind.EXACT, Program.Kind.TAG, Program.Kind.MOD,
            Program.Kind.LIST, Program.Kind.ROUND_ROBIN, Program.Kind.PRIORITY,
            Program.Kind.SPLIT_EVENLY,
            Program.Kind.RESOURCE_INPUT, Program.Kind.RESOURCE_OUTPUT,
            Program.Kind.RESOURCE_FILTER, Program.Kind.RESOURCE_RESERVE,
            Program.Kind.RESOURCE_STOCK, Program.Kind.MOVE_RESOURCE,
            Program.Kind.RESOURCE_QUERY,
            Program.Kind.REDSTONE_INPUT, Program.Kind.REDSTONE_OUTPUT,
            Program.Kind.READ_SIGNAL, Program.Kind.SET_SIGNAL, Program.Kind.PULSE_SIGNAL);

    /**
     * A null kind returns false before the EnumSet lookup.
     */
    public static boolean supports(Program.Kind kind) {
        return kind != null && SUPPORTED.contains(kind);
    }
}
