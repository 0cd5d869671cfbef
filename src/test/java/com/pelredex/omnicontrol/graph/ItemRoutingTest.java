/*
 * Runs Move pipelines in a real server level and checks where the items end up. The first test
 * that calls buildNetwork places a controller, a line of cable, four labeled chests and a
 * test-only sided box, and later tests reuse them. Each test builds a Program the way the editor
 * wires it, saves it to the controller through save, runs it once, then reads chest counts,
 * handler slots or the controller's status lines. The static block registers the sided box block,
 * its block entity type and an item handler capability per face before any test, so the box can be
 * placed and read. After each test the player's hand is emptied and screens are closed, and each
 * scenario refills the chests it depends on.
 */
package com.pelredex.omnicontrol.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.Play;
import com.pelredex.omnicontrol.network.Labels;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.GameLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules a pipeline Move routes items by: routing policies over several outputs, several source ports with their own
 * filter chains and reserves, Tag/List/Mod filters, Stock Target and Reserve counting per item or combined, access faces
 * of sided inventories, and the flow shapes a save refuses (area x 1200..1260, z -60..0, y 100).
 */
class ItemRoutingTest {
    /**
     * Every test uses the same world positions, so scenarios fill or clear the chests they rely on
     * instead of assuming them empty.
     */
    private static final BlockPos CONTROLLER = new BlockPos(1205, 100, -30);
    // North of the cable line: the outputs; south of it: the sources and a sided box.
    private static final BlockPos A = CONTROLLER.east(2).north(), B = CONTROLLER.east(4).north();
    /**
     * Cables run from east 1 to east 6 of the controller, so each chest and the box sits beside a
     * cable block on the north or south side.
     */
    private static final BlockPos SRC = CONTROLLER.east(2).south(), SRC2 = CONTROLLER.east(4).south(), BOX = CONTROLLER.east(6).south();

    private static final BlockEntityType<SidedBox> BOX_TYPE;
    private static final Block BOX_BLOCK;

    static {
        // The game has to be started before blocks and block entity types can be registered.
        GameLauncher.start();
        BOX_BLOCK = new SidedBoxBlock();
        BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("omnicontrol_test", "sided_box"), BOX_BLOCK);
        BOX_TYPE = BlockEntityType.Builder.of(SidedBox::new, BOX_BLOCK).build(null);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("omnicontrol_test", "sided_box"), BOX_TYPE);
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        // The top face opens the top handler, the bottom none, every other face (and no face) one shared side handler.
        capabilities.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BOX_TYPE,
                (box, side) -> side == Direction.UP ? box.top : side == Direction.DOWN ? null : box.side);
    }

    /**
     * With the controller check in buildNetwork, this skips rebuilding the network on later tests
     * while the controller block entity is still there.
     */
    private static boolean built;

    @AfterEach
    void cleanUp() {
        // Empties the hand left by the wrench or labeler and closes any open screen, so the next
        // test starts the same way.
        hold(ItemStack.EMPTY);
        closeScreens();
    }

    @Test
    void roundRobinRotatesAcrossRunsWhileSplitEvenlyStartsOverEachRun() {
        buildNetwork();
        for (Program.Kind policy : new Program.Kind[] {Program.Kind.ROUND_ROBIN, Program.Kind.SPLIT_EVENLY}) {
            // SRC and both outputs are reset on each pass, but the controller is shared, so save's
            // empty save is what keeps the first policy's cursor from reaching the second.
            fill(SRC, new ItemStack(Items.COBBLESTONE, 64));
            chest(A).clearContent();
            chest(B).clearContent();
            Program graph = routed(policy);
            // With amount 3, the first run goes A, B, A, giving 2 and 1. Round robin then goes on
            // at B (B, A, B, for 3 and 3), while split evenly starts again at A (A, B, A, for 4
            // and 2).
            byKind(graph, Program.Kind.MOVE).amount = 3;
            save(graph);
            runOnce(CONTROLLER);
            assertEquals(2, count(A, Items.COBBLESTONE), policy + " gives one item at a time, in turn");
            assertEquals(1, count(B, Items.COBBLESTONE), policy.name());
            runOnce(CONTROLLER);
            boolean resumes = policy == Program.Kind.ROUND_ROBIN;
            assertEquals(resumes ? 3 : 4, count(A, Items.COBBLESTONE), policy + (resumes ? " resumes after B" : " starts again at A"));
            assertEquals(resumes ? 3 : 2, count(B, Items.COBBLESTONE), policy.name());
        }
    }

    @Test
    void priorityOverflowsFirstAvailableLocksOnItsFirstTargetAndFirstOutputTriesOnlyTheFirst() {
        buildNetwork();
        // A has room for 10 cobblestone: PRIORITY tops it up and sends the rest on; FIRST_AVAILABLE stays with A.
        assertEquals(List.of(10, 54), routeInto(Program.Kind.PRIORITY, 10));
        assertEquals(List.of(10, 0), routeInto(Program.Kind.FIRST_AVAILABLE, 10));
        // A full: FIRST_AVAILABLE passes over it to B; FIRST_OUTPUT never looks past A.
        assertEquals(List.of(0, 64), routeInto(Program.Kind.FIRST_AVAILABLE, 0));
        // With A full, first output moves nothing, the Move reports no items or destination full,
        // and SRC keeps all 64.
        assertEquals(List.of(0, 0), routeInto(Program.Kind.FIRST_OUTPUT, 0));
        int move = byKind(controller().program, Program.Kind.MOVE).id;
        assertTrue(controller().status.contains("Move #" + move + ": No matching items or destination full"), controller().status.toString());
        assertEquals(64, count(SRC, Items.COBBLESTONE));
    }

    @Test
    void eachSourcePortMovesThroughItsOwnFilterAndReserveAndANoneSourceIsSkipped() {
        buildNetwork();
        fill(SRC, new ItemStack(Items.COBBLESTONE, 20), new ItemStack(Items.IRON_INGOT, 20));
        fill(SRC2, new ItemStack(Items.COBBLESTONE, 20), new ItemStack(Items.IRON_INGOT, 20));
        chest(A).clearContent();
        Program graph = new Program();
        Program.Node move = add(graph, "move");
        // Three source ports mean three chains feeding source_0 to source_2. Port 2's input is
        // labeled "none", which matches no device and is skipped.
        move.sourcePorts = List.of(0, 1, 2);
        // Port 0: SRC -> Exact iron. Port 1: SRC2 -> Reserve 10 -> All. Port 2: a source set to "none".
        Program.Node exact = add(graph, "exact");
        exact.value = "minecraft:iron_ingot";
        chainInto(graph, move, 0, input(graph, "SRC"), exact);
        Program.Node reserve = add(graph, "reserve");
        reserve.keep = 10;
        chainInto(graph, move, 1, input(graph, "SRC2"), reserve, add(graph, "all"));
        chainInto(graph, move, 2, input(graph, "none"), add(graph, "all"));
        graph.connect(move.id, "dest_0_route", output(graph, "A").id, "flow");
        save(graph);
        runOnce(CONTROLLER);
        assertEquals(20, count(SRC, Items.COBBLESTONE), "SRC's chain lets only iron through");
        assertEquals(0, count(SRC, Items.IRON_INGOT));
        // The reserve keeps 10 of each item in SRC2, so 10 cobblestone and 10 iron leave it.
        assertEquals(10, count(SRC2, Items.COBBLESTONE), "SRC2's chain moves everything down to its reserve, item by item");
        assertEquals(10, count(SRC2, Items.IRON_INGOT));
        assertEquals(10, count(A, Items.COBBLESTONE));
        // A gets SRC's 20 iron and SRC2's 10 iron, 30 in all, plus 10 cobblestone, so the status
        // line reports 40 items moved.
        assertEquals(30, count(A, Items.IRON_INGOT));
        assertTrue(controller().status.contains("Move #" + move.id + ": 40 items moved"), controller().status.toString());
    }

    @Test
    void tagListAndModFiltersMatchTheirItemsChainedFiltersMustAllMatchAndBadSettingsStopTheMove() {
        buildNetwork();
        TagKey<Item> ingots = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "ingots"));
        ((MappedRegistry<Item>) BuiltInRegistries.ITEM).bindTags(Map.of(ingots, List.<Holder<Item>>of(
                Items.IRON_INGOT.builtInRegistryHolder(), Items.GOLD_INGOT.builtInRegistryHolder(), Items.COPPER_INGOT.builtInRegistryHolder())));
        fill(SRC, new ItemStack(Items.COBBLESTONE, 5), new ItemStack(Items.IRON_INGOT, 5), new ItemStack(Items.GOLD_INGOT, 5),
                new ItemStack(OmniControl.WRENCH.get()));
        chest(A).clearContent();
        Program.Node tag = filterNode("tag", "#c:ingots", List.of());
        Program.Node list = filterNode("list", "", List.of("minecraft:iron_ingot", "minecraft:cobblestone"));
        // Chained filters must all match: iron passes both, gold fails the list, and cobblestone
        // fails the tag.
        save(filtered(tag, list));
        runOnce(CONTROLLER);
        assertEquals(5, count(A, Items.IRON_INGOT), "iron is both an ingot and on the list");
        assertEquals(0, count(A, Items.GOLD_INGOT) + count(A, Items.COBBLESTONE), "gold is not listed, cobblestone is no ingot");

        save(filtered(filterNode("mod", "omnicontrol", List.of())));
        runOnce(CONTROLLER);
        assertEquals(1, count(A, OmniControl.WRENCH.get()), "only the mod's own item");
        // The earlier runs left SRC's 5 cobblestone and 5 gold in place. The failing filters below
        // must leave the same 10.
        assertEquals(10, count(SRC, Items.COBBLESTONE) + count(SRC, Items.GOLD_INGOT));

        assertFilterError(filterNode("tag", "minecraft:no_such_tag", List.of()), "Unknown item tag: minecraft:no_such_tag");
        assertFilterError(filterNode("list", "", List.of("minecraft:cobblestone", "minecraft:no_such_item")), "Invalid List item: minecraft:no_such_item");
        assertFilterError(filterNode("list", "", List.of()), "List filter has no items");
        assertFilterError(filterNode("mod", "no_such_mod", List.of()), "Invalid mod namespace: no_such_mod");
        assertEquals(10, count(SRC, Items.COBBLESTONE) + count(SRC, Items.GOLD_INGOT));
    }

    @Test
    void stockTargetAndReserveCountEveryFilteredItemWhenCombinedAndEachItemAloneOtherwise() {
        buildNetwork();
        // The same List node is reused on every pass, and filtered gives it a fresh id in each new
        // graph.
        Program.Node list = filterNode("list", "", List.of("minecraft:cobblestone", "minecraft:iron_ingot"));
        for (Program.KeepMode mode : Program.KeepMode.values()) {
            // A already holds 4 iron and stone the filter does not pass; the stock target keeps 10.
            fill(SRC, new ItemStack(Items.COBBLESTONE, 32), new ItemStack(Items.IRON_INGOT, 32));
            fill(A, new ItemStack(Items.IRON_INGOT, 4), new ItemStack(Items.STONE, 20));
            Program graph = filtered(list);
            Program.Node keep = add(graph, "keep");
            keep.keep = 10;
            keep.keepMode = mode;
            graph.connect(byKind(graph, Program.Kind.MOVE).id, "dest_0_route", keep.id, "flow");
            graph.connect(keep.id, "flow", byKind(graph, Program.Kind.INVENTORY_OUTPUT).id, "flow");
            save(graph);
            runOnce(CONTROLLER);
            boolean combined = mode == Program.KeepMode.COMBINED;
            // Per item, cobblestone and iron are each brought up to 10. Combined, A's 4 iron count
            // toward the one target of 10, so only 6 more arrive as cobblestone, and the stone is
            // never counted.
            assertEquals(combined ? 6 : 10, count(A, Items.COBBLESTONE), mode + " stock target");
            assertEquals(combined ? 4 : 10, count(A, Items.IRON_INGOT), mode + " stock target");
        }
        for (Program.KeepMode mode : Program.KeepMode.values()) {
            // SRC holds 16 + 16 the filter passes and 30 stone it does not; the reserve keeps 20.
            fill(SRC, new ItemStack(Items.COBBLESTONE, 16), new ItemStack(Items.IRON_INGOT, 16), new ItemStack(Items.STONE, 30));
            chest(A).clearContent();
            Program graph = filtered(list);
            Program.Node reserve = add(graph, "reserve");
            reserve.keep = 20;
            reserve.keepMode = mode;
            // Rewires the chain so it runs Input -> Reserve -> List, which means the reserve sees
            // SRC's items before the list filter.
            graph.disconnect(list.id, "flow");
            graph.connect(byKind(graph, Program.Kind.INVENTORY_INPUT).id, "flow", reserve.id, "flow");
            graph.connect(reserve.id, "flow", list.id, "flow");
            save(graph);
            runOnce(CONTROLLER);
            boolean combined = mode == Program.KeepMode.COMBINED;
            // Combined, the 32 passing items minus the reserve of 20 leaves 12 to move. Per item,
            // 16 cobblestone and 16 iron are each below 20, so nothing moves. The 30 stone never
            // counts.
            assertEquals(combined ? 12 : 0, count(A, Items.COBBLESTONE) + count(A, Items.IRON_INGOT), mode + " reserve");
            assertEquals(30, count(SRC, Items.STONE));
        }
    }

    @Test
    void accessFacesChooseTheSidedHandlersEachHandlerOnceAndNeverMoveItemsBackIntoTheirSource() {
        buildNetwork();
        SidedBox box = box();
        // Into the top face only.
        fill(SRC, new ItemStack(Items.COBBLESTONE, 64));
        Program top = pipeline(input(new Program(), "SRC"), 5, "BOX", Program.AccessSide.UP);
        save(top);
        runOnce(CONTROLLER);
        // Output through UP fills only the top handler, and the side handler stays empty.
        assertEquals(List.of(5, 0), List.of(box.top.getStackInSlot(0).getCount(), box.side.getStackInSlot(0).getCount()));

        // UP, NORTH and SOUTH: NORTH and SOUTH open the same handler, so round robin has two targets, not three.
        box.clear();
        Program faces = pipeline(input(new Program(), "SRC"), 3, "BOX", Program.AccessSide.SOUTH, Program.AccessSide.UP, Program.AccessSide.NORTH);
        byKind(faces, Program.Kind.MOVE).routingPolicy = Program.Kind.ROUND_ROBIN;
        save(faces);
        runOnce(CONTROLLER);
        // Three faces resolve to two distinct handlers, so round robin splits the 3 items 2 and 1
        // between them.
        assertEquals(List.of(2, 1), List.of(box.top.getStackInSlot(0).getCount(), box.side.getStackInSlot(0).getCount()));

        // Out of the top face only.
        chest(A).clearContent();
        box.clear();
        box.top.setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 7));
        box.side.setStackInSlot(0, new ItemStack(Items.GOLD_INGOT, 9));
        Program.Node fromTop = input(new Program(), "BOX");
        fromTop.sides = List.of(Program.AccessSide.UP);
        // Reading BOX through UP sees only the top handler's 7 iron. The 9 gold behind the side
        // handler stays put.
        save(pipeline(fromTop, -1, "A"));
        runOnce(CONTROLLER);
        assertEquals(7, count(A, Items.IRON_INGOT));
        assertEquals(0, count(A, Items.GOLD_INGOT));
        assertEquals(9, box.side.getStackInSlot(0).getCount());

        // SRC read through its top face and listed first among the priority targets: its items still go to A only.
        fill(SRC, new ItemStack(Items.COBBLESTONE, 64));
        chest(A).clearContent();
        Program.Node fromSrcTop = input(new Program(), "SRC");
        fromSrcTop.sides = List.of(Program.AccessSide.UP);
        // SRC is listed as a priority target ahead of A, yet the Move never sends items back into
        // the inventory it takes them from, so all 64 end up in A.
        Program back = routedFrom(fromSrcTop, Program.Kind.PRIORITY, "SRC", "A");
        byKind(back, Program.Kind.MOVE).amount = 64;
        save(back);
        runOnce(CONTROLLER);
        assertEquals(64, count(A, Items.COBBLESTONE));
        assertEquals(0, count(SRC, Items.COBBLESTONE));

        // A face with no item handler stops the Move with its reason.
        fill(SRC, new ItemStack(Items.COBBLESTONE, 64));
        Program bottom = pipeline(input(new Program(), "SRC"), -1, "BOX", Program.AccessSide.DOWN);
        save(bottom);
        runOnce(CONTROLLER);
        int move = byKind(bottom, Program.Kind.MOVE).id;
        // DOWN opens no handler, so the Move stops with this reason and nothing leaves SRC.
        assertTrue(controller().status.contains("Move #" + move + ": BOX has no item capability on DOWN"), controller().status.toString());
        assertEquals(64, count(SRC, Items.COBBLESTONE));
    }

    @Test
    void anItemCountQueryReadsOnlyItsChosenFace() {
        buildNetwork();
        SidedBox box = box();
        box.clear();
        box.top.setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 3));
        box.side.setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 7));
        fill(SRC, new ItemStack(Items.COBBLESTONE, 64));
        chest(A).clearContent();
        Program graph = pipeline(input(new Program(), "SRC"), -1, "A");
        Program.Node query = add(graph, "count_items");
        query.inventoryLabel = "BOX";
        query.side = Program.AccessSide.UP;
        // The query's value feeds the Move's Amount pin, so the amount moved equals the count read
        // on BOX's top face.
        graph.connect(query.id, "value", byKind(graph, Program.Kind.MOVE).id, "amount");
        save(graph);
        runOnce(CONTROLLER);
        assertEquals(3, count(A, Items.COBBLESTONE), "the top face holds 3; the automatic face would have read 7");
    }

    @Test
    void routingShapesTheEngineCannotResolveAreRefusedOnSave() {
        buildNetwork();
        // Each refused shape next to the one-node-different shape that saves.
        assertRefused(secondDestinationBehind("priority"), secondDestinationBehind("round_robin"));
        assertRefused(behindRoundRobin("priority"), behindRoundRobin("keep"));
        assertRefused(behindRoundRobin("keep", "keep"), behindRoundRobin("keep"));
    }

    // ---- programs, as the editor wires them ----

    /** SRC -> All -> Move -> routing node -> out_0: A, out_1: B. */
    private static Program routed(Program.Kind policy) {
        return routedFrom(input(new Program(), "SRC"), policy, "A", "B");
    }

    /** The input node (already in its graph) -> All -> Move -> routing node of that policy -> one output per label. */
    private static Program routedFrom(Program.Node in, Program.Kind policy, String... outputs) {
        Program graph = graphOf(in);
        Program.Node all = add(graph, "all");
        Program.Node move = add(graph, "move");
        graph.connect(in.id, "flow", all.id, "flow");
        graph.connect(all.id, "flow", move.id, "source_0");
        // The routing node's catalog id is the policy name in lower case, for example ROUND_ROBIN
        // becomes "round_robin". Its out_i pins go to the outputs in the order they are given.
        Program.Node route = add(graph, policy.name().toLowerCase());
        graph.connect(move.id, "dest_0_route", route.id, "flow");
        for (int i = 0; i < outputs.length; i++) graph.connect(route.id, "out_" + i, output(graph, outputs[i]).id, "flow");
        return graph;
    }

    /** routed(ROUND_ROBIN) plus a second Move destination through a routing node of that catalog id into B. */
    private static Program secondDestinationBehind(String routing) {
        Program graph = routed(Program.Kind.ROUND_ROBIN);
        Program.Node move = byKind(graph, Program.Kind.MOVE);
        // A second destination entry is needed before the dest_1_route pin can be wired.
        move.destinations.add(new Program.Destination(1, ""));
        Program.Node route = add(graph, routing);
        graph.connect(move.id, "dest_1_route", route.id, "flow");
        graph.connect(route.id, "out_0", output(graph, "B").id, "flow");
        return graph;
    }

    /** routed(ROUND_ROBIN) with these nodes (keep or routing) between its second output and B. */
    private static Program behindRoundRobin(String... between) {
        Program graph = routed(Program.Kind.ROUND_ROBIN);
        Program.Node tail = byKind(graph, Program.Kind.ROUND_ROBIN);
        String pin = "out_1";
        for (String catalogId : between) {
            Program.Node next = add(graph, catalogId);
            graph.connect(tail.id, pin, next.id, "flow");
            tail = next;
            // After a routing node the chain continues from its out_0 pin, and after any other
            // node from its flow pin.
            pin = Program.isRouting(next.kind) ? "out_0" : "flow";
        }
        graph.connect(tail.id, pin, output(graph, "B").id, "flow");
        return graph;
    }

    /** The input node -> All -> Move (amount) -> an output on these faces. */
    private static Program pipeline(Program.Node in, int amount, String to, Program.AccessSide... faces) {
        Program graph = graphOf(in);
        Program.Node all = add(graph, "all");
        Program.Node move = add(graph, "move");
        move.amount = amount;
        Program.Node out = output(graph, to);
        // With no faces given, the output keeps whatever sides the catalog node had.
        if (faces.length > 0) out.sides = List.of(faces);
        graph.connect(in.id, "flow", all.id, "flow");
        graph.connect(all.id, "flow", move.id, "source_0");
        graph.connect(move.id, "dest_0_route", out.id, "flow");
        return graph;
    }

    /** SRC -> the filters in order -> Move -> A. */
    private static Program filtered(Program.Node... filters) {
        Program graph = new Program();
        Program.Node move = add(graph, "move");
        Program.Node[] chain = new Program.Node[filters.length + 1];
        chain[0] = input(graph, "SRC");
        for (int i = 0; i < filters.length; i++) {
            // Filter nodes come from filterNode in their own throwaway graph, so each one gets the
            // next id above this graph's largest id before it joins.
            filters[i].id = graph.nodes.stream().mapToInt(n -> n.id).max().orElse(-1) + 1;
            graph.nodes.add(filters[i]);
            chain[i + 1] = filters[i];
        }
        chainInto(graph, move, 0, chain);
        graph.connect(move.id, "dest_0_route", output(graph, "A").id, "flow");
        return graph;
    }

    /** Wires the nodes in order by their flow pins, the last into the Move's source port. */
    private static void chainInto(Program graph, Program.Node move, int port, Program.Node... nodes) {
        for (int i = 0; i + 1 < nodes.length; i++) graph.connect(nodes[i].id, "flow", nodes[i + 1].id, "flow");
        // Needs at least one node, because the last one is always wired into the Move's source
        // port.
        graph.connect(nodes[nodes.length - 1].id, "flow", move.id, "source_" + port);
    }

    private static Program graphOf(Program.Node in) {
        Program graph = new Program();
        // The input node keeps the id it got in the graph it was made in, and the nodes added
        // afterwards follow it.
        graph.nodes.add(in);
        return graph;
    }

    private static Program.Node input(Program graph, String label) {
        Program.Node node = add(graph, "inventory_input");
        node.inventoryLabel = label;
        return node;
    }

    private static Program.Node output(Program graph, String label) {
        Program.Node node = add(graph, "inventory_output");
        node.inventoryLabel = label;
        return node;
    }

    /** A filter node of that catalog entry, not yet in a graph. */
    private static Program.Node filterNode(String catalogId, String value, List<String> items) {
        Program.Node node = node(new Program(), catalogId, 0, 0);
        node.value = value;
        node.items = items;
        return node;
    }

    // ---- running ----

    /** Saves an empty program first (which drops the old Moves' round-robin cursors), then the graph. */
    private static void save(Program graph) {
        // A single save would keep round-robin cursors from the previous program alive into the
        // next run.
        saveGraph(CONTROLLER, new Program());
        saveGraph(CONTROLLER, graph);
    }

    /** Cobblestone from SRC through the policy into A (with room for that much cobblestone) and an empty B: what each got. */
    private static List<Integer> routeInto(Program.Kind policy, int room) {
        fill(SRC, new ItemStack(Items.COBBLESTONE, 64));
        chest(A).clearContent();
        // A's other slots are filled with stone, so only slot 0 takes cobblestone, and only room
        // more of it. With room 10, slot 0 starts at 54.
        chest(A).setItem(0, new ItemStack(Items.COBBLESTONE, 64 - room));
        for (int slot = 1; slot < chest(A).getContainerSize(); slot++) chest(A).setItem(slot, new ItemStack(Items.STONE, 64));
        chest(B).clearContent();
        save(routed(policy));
        runOnce(CONTROLLER);
        // The preloaded cobblestone is subtracted, so the first number is what the run itself put
        // into A.
        return List.of(count(A, Items.COBBLESTONE) - (64 - room), count(B, Items.COBBLESTONE));
    }

    private static void assertFilterError(Program.Node filter, String reason) {
        Program graph = filtered(filter);
        save(graph);
        runOnce(CONTROLLER);
        int move = byKind(graph, Program.Kind.MOVE).id;
        assertTrue(controller().status.contains("Move #" + move + ": " + reason), controller().status.toString());
    }

    /** The graph's save is refused (the controller keeps the program it had) and the near-same graph saves. */
    private static void assertRefused(Program refused, Program accepted) {
        save(accepted);
        // The status is cleared before sending, so a "Graph saved" line can only come from the
        // refused save.
        controller().status.clear();
        // The encoded graph goes through the same "save_graph" message the editor sends, so the
        // controller's own save checks decide whether it is accepted.
        send(CONTROLLER, "save_graph", refused.encode());
        // Comparing encodings shows the refused save left the accepted program exactly as it was.
        assertEquals(accepted.encode(), controller().program.encode(), "the refused save changed the program");
        assertTrue(!controller().status.contains("Graph saved"), controller().status.toString());
    }

    // ---- the player's way: wrench joins devices, the labeler labels them ----

    private static void buildNetwork() {
        ServerLevel level = GameLauncher.level();
        // The player is moved next to the controller on every call, even when the network is
        // already built.
        GameLauncher.player().moveTo(CONTROLLER.getX() + 3.5, CONTROLLER.getY(), CONTROLLER.getZ() + 3.5, 180, 25);
        if (built && controller() != null) return;
        level.setBlockAndUpdate(CONTROLLER, OmniControl.CONTROLLER.get().defaultBlockState());
        for (int i = 1; i <= 6; i++) level.setBlockAndUpdate(CONTROLLER.east(i), OmniControl.CABLE.get().defaultBlockState());
        for (BlockPos chest : new BlockPos[] {A, B, SRC, SRC2}) level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(BOX, BOX_BLOCK.defaultBlockState());
        // One tick runs before joining, after the blocks are placed.
        GameLauncher.tick(1);
        for (BlockPos device : new BlockPos[] {A, B, SRC, SRC2, BOX}) joinNetwork(device);
        // Labels are set through the labeler bound to the controller, the same way a player sets
        // them, and the check below confirms BOX got its label.
        bindLabeler(CONTROLLER);
        send(A, "label", "A");
        send(B, "label", "B");
        send(SRC, "label", "SRC");
        send(SRC2, "label", "SRC2");
        send(BOX, "label", "BOX");
        hold(ItemStack.EMPTY);
        assertTrue(Labels.get(level).at(BOX).contains("BOX"), "labeled through the labeler: " + Labels.get(level).names);
        built = true;
    }

    private static ControllerEntity controller() {
        return Play.controller(CONTROLLER);
    }

    private static SidedBox box() {
        return (SidedBox) GameLauncher.level().getBlockEntity(BOX);
    }

    // ---- a test-only sided inventory (the mod has none): a top handler and one side handler ----

    private static final class SidedBoxBlock extends Block implements EntityBlock {
        SidedBoxBlock() { super(BlockBehaviour.Properties.of()); }

        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SidedBox(pos, state); }
    }

    static final class SidedBox extends BlockEntity {
        /**
         * Each handler has a single slot, so the tests read and set slot 0 directly.
         */
        final ItemStackHandler top = new ItemStackHandler(1), side = new ItemStackHandler(1);

        SidedBox(BlockPos pos, BlockState state) { super(BOX_TYPE, pos, state); }

        void clear() {
            top.setStackInSlot(0, ItemStack.EMPTY);
            side.setStackInSlot(0, ItemStack.EMPTY);
        }
    }
}
