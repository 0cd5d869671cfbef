/*
 * Checks in a live game how values move between add-on nodes registered through NodeWorksRegistry
 * and core nodes, together with Live Data, resource telemetry, value codecs, add-on payload checks
 * and typed lists. The setup registers two probe nodes once and, only when no controller stands
 * there yet, builds one network: a controller, three cables east of it, and a coal generator, a
 * chest and a redstone block, each joined and labeled. That network and its devices are shared by
 * every test. Most tests take fresh() from the controller's graph, add nodes, save with saveGraph,
 * and then either run the program once or ask Live Data and telemetry directly. The rule tests
 * build their own Program and never touch the controller.
 */
package com.pelredex.omnicontrol.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.Play;
import com.pelredex.omnicontrol.api.nodeworks.CoreNodeWorks;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeExecutor;
import com.pelredex.omnicontrol.api.nodeworks.NodeRuntimeScope;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksValues;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.api.nodeworks.TypedLists;
import com.pelredex.omnicontrol.api.nodeworks.ValueCodec;
import com.pelredex.omnicontrol.api.nodeworks.VisualFrame;
import com.pelredex.omnicontrol.api.target.BlockTarget;
import com.pelredex.omnicontrol.coal.CoalGeneratorEntity;
import com.pelredex.omnicontrol.graph.LiveData;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.NodeLiveData;
import com.pelredex.omnicontrol.network.ToolMode;
import com.pelredex.omnicontrol.network.resource.ResourceTelemetry;
import com.pelredex.omnicontrol.survey.CatalogBlockNodes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Values flowing between add-on (NodeWorks) nodes in a running program, the Catalog Block node, the value codecs, and the
 * editor's Live Data for query, resource and redstone nodes (area x 1200..1260, z 60..120, y 100).
 */
class NodeValuesTest {
    private static final BlockPos CONTROLLER = new BlockPos(1210, 100, 100);
    /**
     * GEN sits beside the first cable to the north; BOX and POWER sit north and south of the third
     * cable, so all three touch the cable line.
     */
    private static final BlockPos GEN = CONTROLLER.east().north(), BOX = CONTROLLER.east(3).north(), POWER = CONTROLLER.east(3).south();
    private static final BlockPos EMERALD = new BlockPos(1240, 100, 70);
    private static final int ORIGIN_X = 7 + 12, ORIGIN_Y = 70 + 12; // the editor's canvas origin plus its starting pan

    /** Test add-on nodes, as an add-on registers them: a pure doubler, and an exec node reporting the values it reads. */
    private static final ResourceLocation DOUBLE = ResourceLocation.fromNamespaceAndPath("t16probe", "double");
    private static final ResourceLocation REPORT = ResourceLocation.fromNamespaceAndPath("t16probe", "report");
    private static final ResourceLocation NUMBER = CoreNodeWorks.NUMBER;

    @BeforeAll
    static void registerAddonAndBuildNetwork() {
        GameLauncher.start();
        // Only a missing DOUBLE triggers registration, so a second setup in the same game
        // registers neither probe again.
        if (NodeWorksRegistry.node(DOUBLE) == null) {
            // The evaluator reads "value", taking 0L when nothing is linked, and returns twice it:
            // 21 gives 42.
            NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(DOUBLE, "Double", "T16").contexts(CoreNodeWorks.CONTROLLER)
                    .ports(node -> List.of(new PortDefinition("value", "Value", NUMBER, Program.PinDirection.IN),
                            new PortDefinition("doubled", "Doubled", NUMBER, Program.PinDirection.OUT)))
                    .evaluator((graph, node, inputs) -> Map.of("doubled", 2 * ((Number) inputs.getOrDefault("value", 0L)).longValue()))
                    .build());
            // The executor puts the evaluated inputs in a TreeMap, so keys print sorted and status
            // lines can be matched exactly, then adds whether the runtime scope holds the
            // controller running the step.
            NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(REPORT, "Report", "T16").contexts(CoreNodeWorks.CONTROLLER)
                    .ports(node -> List.of(new PortDefinition("exec", "Exec", CoreNodeWorks.EXEC, Program.PinDirection.IN),
                            new PortDefinition("amount", "Amount", NUMBER, Program.PinDirection.IN),
                            new PortDefinition("target", "Target", CatalogBlockNodes.TYPE, Program.PinDirection.IN),
                            new PortDefinition("then", "Then", CoreNodeWorks.EXEC, Program.PinDirection.OUT)))
                    .executor((controller, level, network, node) -> NodeExecutor.Result.continueWith("Report "
                            + new TreeMap<>(NodeWorksValues.evaluateInputs(controller.program, node))
                            + (NodeRuntimeScope.current().controller() == controller ? " in scope" : " out of scope")))
                    .build());
        }
        ServerLevel level = GameLauncher.level();
        standBy(CONTROLLER);
        // The network is built only when no controller is found, so the world keeps it between
        // runs.
        if (controller() == null) {
            level.setBlockAndUpdate(CONTROLLER, OmniControl.CONTROLLER.get().defaultBlockState());
            for (int i = 1; i <= 3; i++) level.setBlockAndUpdate(CONTROLLER.east(i), OmniControl.CABLE.get().defaultBlockState());
            level.setBlockAndUpdate(GEN, OmniControl.COAL_GENERATOR.get().defaultBlockState());
            level.setBlockAndUpdate(BOX, Blocks.CHEST.defaultBlockState());
            level.setBlockAndUpdate(POWER, Blocks.REDSTONE_BLOCK.defaultBlockState());
            GameLauncher.tick(1);
            joinNetwork(GEN);
            joinNetwork(BOX);
            joinNetwork(POWER);
            // The labeler is bound to this controller first; the three label messages then name
            // the devices that the queries use.
            bindLabeler(CONTROLLER);
            send(GEN, "label", "T16 GEN");
            send(BOX, "label", "T16 BOX");
            send(POWER, "label", "T16 POWER");
        }
        hold(ItemStack.EMPTY);
    }

    @AfterEach
    void cleanUp() {
        hold(ItemStack.EMPTY);
        closeScreens();
    }

    // ---- one test per job ----

    /** Number 21 -> add-on Double -> a core Debug node and an add-on Report step, in a program run once. */
    @Test
    void anAddonValueNodeFeedsCoreAndAddonNodesInARunningProgram() {
        Program graph = fresh();
        Program.Node tick = add(graph, "program_tick");
        Program.Node number = add(graph, "number");
        // 21 goes through Double as 42, both to Report's amount and to Debug's number pin.
        number.numberValue = 21;
        Program.Node twice = NodeWorksRegistry.place(graph, DOUBLE, 0, -300);
        Program.Node report = NodeWorksRegistry.place(graph, REPORT, 200, -300);
        Program.Node log = add(graph, "debug");
        log.debugLabel = "doubled";
        graph.connect(number.id, "value", twice.id, "value");
        graph.connect(twice.id, "doubled", report.id, "amount");
        graph.connect(twice.id, "doubled", log.id, "number");
        // Execution runs Tick, then Report, then Debug, so the Debug line shows that Report's Then
        // was followed.
        graph.connect(tick.id, "then", report.id, "exec");
        graph.connect(report.id, "then", log.id, "exec");
        saveGraph(CONTROLLER, graph);

        runOnce(CONTROLLER);
        List<String> status = controller().status;
        // Only amount appears, because Report's target pin is not linked.
        assertTrue(status.contains("Report {amount=42} in scope"), status.toString());
        assertEquals("doubled: 42", controller().debugHistory.peekLast(), "Report's Then went on to the core Debug node");
    }

    /** The player catalogs a block, picks it in the Catalog Block node's inspector, saves, and the program reads it. */
    @Test
    void aCatalogBlockNodePickedInTheEditorGivesItsBlockToTheNodeItFeeds() {
        GameLauncher.level().setBlockAndUpdate(EMERALD, Blocks.EMERALD_BLOCK.defaultBlockState());
        standBy(EMERALD);
        hold(tool(ToolMode.CATALOG));
        // Using the catalog tool on the emerald block adds it to the catalog that the node's
        // inspector searches.
        GameLauncher.useItemOn(EMERALD, Direction.UP);
        hold(ItemStack.EMPTY);
        standBy(CONTROLLER);

        Program graph = fresh();
        Program.Node tick = add(graph, "program_tick");
        Program.Node catalog = NodeWorksRegistry.place(graph, CatalogBlockNodes.NODE, 0, 0);
        Program.Node report = NodeWorksRegistry.place(graph, REPORT, 200, -300);
        graph.connect(tick.id, "then", report.id, "exec");
        graph.connect(catalog.id, "target", report.id, "target");
        saveGraph(CONTROLLER, graph);

        Screen editor = openEditor(CONTROLLER);
        // Clicking the node opens its inspector, where the filter narrows the catalog to emerald
        // before an entry is picked.
        clickNode(editor, catalog);
        field(GameLauncher.client().screen, "Search catalog").setValue("emerald");
        press("Apply catalog filter");
        String name = Blocks.EMERALD_BLOCK.getName().getString();
        Button entry = GameLauncher.client().screen.children().stream()
                .filter(c -> c instanceof Button b && b.getMessage().getString().startsWith(name)).map(Button.class::cast)
                .findFirst().orElseThrow(() -> new AssertionError("no catalog entry for " + name + " in " + frame()));
        entry.onPress();
        press("Save");
        // Two ticks pass before the stored payload is checked.
        GameLauncher.tick(2);

        // The picked block is kept as its id in the node's add-on payload.
        assertEquals("minecraft:emerald_block", controller().program.node(catalog.id).addonPayload.get("block").getAsString());
        runOnce(CONTROLLER);
        // The node's target output evaluates to a BlockTarget that carries that block id.
        assertTrue(controller().status.contains("Report {target=BlockTarget[blockId=minecraft:emerald_block]} in scope"),
                controller().status.toString());
    }

    /** Selecting an Energy Stored node in the editor shows what the labeled generator holds. */
    @Test
    void selectingAnEnergyQueryShowsTheStoredEnergyOfItsLabel() {
        // The generator starts each energy test at exactly 500 FE.
        charge(500);
        Program graph = fresh();
        Program.Node stored = Play.node(graph, "energy_stored", 0, 0);
        stored.inventoryLabel = "T16 GEN";
        saveGraph(CONTROLLER, graph);

        Screen editor = openEditor(CONTROLLER);
        clickNode(editor, stored);
        GameLauncher.tick(2); // the editor asks on its tick; the server answers

        List<String> text = frame();
        assertTrue(text.contains("T16 GEN: 500 FE"), text.toString());
        // The generator's capacity is shown as a second line.
        assertTrue(text.contains("Capacity: " + CoalGeneratorEntity.CAPACITY + " FE"), text.toString());
    }

    // ---- rules the jobs rest on ----

    /** Live Data of the inventory queries follows their filter and amount, and a bad label becomes an error row. */
    @Test
    void inventoryQueryLiveDataCountsWhatTheFilterPassesAndReportsAMissingLabel() {
        // The chest holds 8 items: 5 cobblestone and 3 iron ingots.
        fill(BOX, new ItemStack(Items.COBBLESTONE, 5), new ItemStack(Items.IRON_INGOT, 3));
        Program graph = fresh();
        Program.Node exact = add(graph, "exact");
        exact.value = "minecraft:iron_ingot";
        // Count and Has read through the iron filter; Is Empty has no filter and counts everything
        // in the chest.
        Program.Node count = query(graph, "count_items", exact), has = query(graph, "has_items", exact), empty = query(graph, "is_empty", null);
        // Has Items needs 4, and only 3 iron ingots match, so its result is false.
        has.numberValue = 4;
        Program.Node lost = add(graph, "count_items");
        lost.inventoryLabel = "T16 NOWHERE";
        saveGraph(CONTROLLER, graph);

        assertTrue(live(count.id).rows().contains("Matching: 3"), live(count.id).rows().toString());
        assertTrue(live(has.id).rows().containsAll(List.of("Required: 4", "Result: false")), live(has.id).rows().toString());
        // Unfiltered, all 8 items match, so the chest is not empty.
        assertTrue(live(empty.id).rows().containsAll(List.of("Matching: 8", "Result: false")), live(empty.id).rows().toString());
        assertTrue(live(lost.id).summary().startsWith("Live Data: "), live(lost.id).summary());
        // For a label that resolves to nothing, the rows hold one error line, whose text is the
        // summary after its "Live Data: " prefix.
        assertEquals(List.of("Error: " + live(lost.id).summary().substring("Live Data: ".length())), live(lost.id).rows());
    }

    /** Live Data of signals, variables and intervals: what each reads before the program ever ran. */
    @Test
    void signalVariableAndIntervalLiveDataShowTheirCurrentState() {
        Program graph = fresh();
        // A number variable "level" with initial value 7.
        graph.variables.add(new Program.Variable("level", Program.VariableType.NUMBER, 7, false));
        Program.Node power = add(graph, "redstone_input");
        power.inventoryLabel = "T16 POWER";
        Program.Node channel = add(graph, "read_signal");
        channel.channelName = "t16";
        Program.Node known = add(graph, "get_variable");
        known.variableName = "level";
        Program.Node every = add(graph, "every_interval");
        saveGraph(CONTROLLER, graph);
        // Set straight on the controller after the save, so the read below sees strength 9 without
        // any program run.
        controller().signalChannels.put("t16", 9);

        assertEquals("T16 POWER: 15", live(power.id).summary(), "the strongest face of the labeled redstone block");
        assertEquals(List.of("Channel / endpoint: t16", "Strength: 9", "Active: true"), live(channel.id).rows());
        assertEquals("level = 7", live(known.id).summary(), "the initial value before any Set Variable");
        assertEquals("Not scheduled yet", live(every.id).summary());
        // Taken off again so the channel does not carry into later tests.
        controller().signalChannels.remove("t16");
    }

    /** Resource queries: stored, capacity and free space of a label; an unlabeled or unknown query is refused. */
    @Test
    void resourceQueriesSumTheLabelAndRefuseWhatTheyCannotAnswer() {
        charge(500);
        Program graph = fresh();
        Program.Node added = add(graph, "energy_stored");
        added.inventoryLabel = "T16 GEN";
        Program.Node move = add(graph, "move_energy");
        saveGraph(CONTROLLER, graph);
        // Taken from the controller's program after the save, so the changes below act on the
        // saved node.
        Program.Node query = controller().program.node(added.id);

        // The "all" filter returns the 500 FE stored under the label.
        assertEquals(500, query(query, "all"));
        assertEquals(CoalGeneratorEntity.CAPACITY, query(query, "CAPACITY"));
        // Free space is capacity minus the stored 500.
        assertEquals(CoalGeneratorEntity.CAPACITY - 500, query(query, "FREE_SPACE"));
        assertEquals("Unknown resource query: bogus", refused(() -> query(query, "bogus")));
        query.side = Program.AccessSide.UP;
        assertEquals(new ResourceTelemetry.Totals(500, CoalGeneratorEntity.CAPACITY, 1, 1), ResourceTelemetry.totals(controller(), query));
        query.resourceProviderId = "t16probe:none";
        assertEquals(new ResourceTelemetry.Totals(0, 0, 1, 0), ResourceTelemetry.totals(controller(), query), "a named provider never falls back to the capability");
        query.inventoryLabel = "";
        // With no label the capacity comes back as -1, and the CAPACITY query below refuses that
        // instead of returning it.
        assertEquals(new ResourceTelemetry.Totals(0, -1, 0, 0), ResourceTelemetry.totals(controller(), query));
        assertEquals("Provider does not report capacity", refused(() -> query(query, "CAPACITY")));

        LiveData.Snapshot moving = live(move.id);
        // A Move Energy node that never ran reports 0 moved.
        assertEquals("Move ENERGY #" + move.id + ": 0 moved", moving.summary());
        assertTrue(moving.rows().containsAll(List.of("Amount: All", "State: No execution result yet")), moving.rows().toString());
    }

    /** Pure value evaluation: core fallbacks, and cycles, missing nodes, ports, providers and evaluators refused. */
    @Test
    void valueEvaluationUsesCoreFallbacksAndRefusesBrokenGraphs() {
        // A bare Program with no controller, since pure evaluation needs none.
        Program graph = new Program();
        Program.Node ten = add(graph, "number");
        ten.numberValue = 10;
        // Its value is left unset, which makes it the zero divisor and the clamp's max.
        Program.Node zero = add(graph, "number");
        Program.Node divide = add(graph, "divide");
        graph.connect(ten.id, "value", divide.id, "a");
        graph.connect(zero.id, "value", divide.id, "b");
        // Clamp 5 with min 10 and max 0 evaluates to 10.
        Program.Node clamp = add(graph, "clamp");
        clamp.numberValue = 5;
        graph.connect(ten.id, "value", clamp.id, "min");
        graph.connect(zero.id, "value", clamp.id, "max");
        Program.Node twice = NodeWorksRegistry.place(graph, DOUBLE, 0, 0);
        graph.connect(divide.id, "value", twice.id, "value");
        Program.Node report = NodeWorksRegistry.place(graph, REPORT, 0, 0);
        graph.connect(clamp.id, "value", report.id, "amount");

        // 10 divided by 0 gives 0, and Double turns 0 into 0.
        assertEquals(0L, NodeWorksValues.evaluate(graph, twice.id, "doubled"), "a pure division by zero gives 0, doubled 0");
        assertEquals(Map.of("amount", 10L), NodeWorksValues.evaluateInputs(graph, report), "min wins over a lower max; exec and unlinked inputs are left out");
        // An unset Color Picker gives -1, and an unset Color List gives a list holding only -1.
        assertEquals(-1, NodeWorksValues.evaluate(graph, NodeWorksRegistry.place(graph, CoreNodeWorks.COLOR_PICKER_NODE, 0, 0).id, "color"));
        assertEquals(List.of(-1), NodeWorksValues.evaluate(graph, NodeWorksRegistry.place(graph, CoreNodeWorks.COLOR_LIST_NODE, 0, 0).id, "colors"));

        // No node has id 999.
        assertEquals("Missing value node: 999", refused(() -> NodeWorksValues.evaluate(graph, 999, "value")));
        assertEquals("Missing output port nope on node " + twice.id, refused(() -> NodeWorksValues.evaluate(graph, twice.id, "nope")));
        // Program Tick is a core exec node with nothing to evaluate.
        assertEquals("Core node has no pure value evaluator: PROGRAM_TICK", refused(() -> NodeWorksValues.evaluate(graph, add(graph, "program_tick").id, "then")));
        Program.Node save = NodeWorksRegistry.place(graph, CoreNodeWorks.SAVE_BLUEPRINT_NODE, 0, 0);
        assertEquals("Node has no evaluator: " + CoreNodeWorks.SAVE_BLUEPRINT_NODE, refused(() -> NodeWorksValues.evaluate(graph, save.id, "then")));
        Program.Node gone = NodeWorksRegistry.place(graph, DOUBLE, 0, 0);
        // Moving the type id to an unregistered one leaves the node with no provider to look up.
        gone.typeId = "t16probe:gone";
        assertEquals("Missing NodeWorks provider: t16probe:gone", refused(() -> NodeWorksValues.evaluate(graph, gone.id, "doubled")));

        Program.Node loop = NodeWorksRegistry.place(graph, DOUBLE, 0, 0);
        // With the divide link gone, twice and loop feed each other, so evaluation reaches twice
        // again and reports the cycle there.
        graph.connections.add(new Program.Connection(loop.id, "doubled", twice.id, "value"));
        graph.connections.removeIf(c -> c.to() == twice.id && c.from() == divide.id);
        graph.connections.add(new Program.Connection(twice.id, "doubled", loop.id, "value"));
        assertEquals("NodeWorks data cycle at node " + twice.id, refused(() -> NodeWorksValues.evaluate(graph, twice.id, "doubled")));

        // A chain of 257 Doubles: one placed node, then 256 built by hand with consecutive ids,
        // each linked to the one before.
        Program chain = new Program();
        Program.Node previous = NodeWorksRegistry.place(chain, DOUBLE, 0, 0);
        for (int i = 0; i < 256; i++) {
            // Built directly rather than placed, so ids are just the previous id plus one; the
            // chain holds no other nodes to clash with.
            Program.Node next = new Program.Node(previous.id + 1, null, 0, 0);
            next.typeId = DOUBLE.toString();
            chain.nodes.add(next);
            chain.connections.add(new Program.Connection(previous.id, "doubled", next.id, "value"));
            previous = next;
        }
        int last = previous.id;
        // The last node pulls the whole chain, 257 nodes, over the budget; the one before it pulls
        // 256 and evaluates to 0, since the unlinked first node doubles 0.
        assertEquals("NodeWorks evaluation budget exceeded", refused(() -> NodeWorksValues.evaluate(chain, last, "doubled")), "257 nodes in one evaluation");
        assertEquals(0L, NodeWorksValues.evaluate(chain, last - 1, "doubled"), "256 fit");
    }

    /** An add-on step whose add-on is gone reports itself and the run goes on; runtime data exists only inside a run. */
    @Test
    void addonStepsRunInsideTheControllersScopeAndAMissingProviderIsReported() {
        Program graph = fresh();
        Program.Node tick = add(graph, "program_tick");
        Program.Node sequence = add(graph, "sequence");
        Program.Node gone = NodeWorksRegistry.place(graph, REPORT, 0, -300);
        Program.Node report = NodeWorksRegistry.place(graph, REPORT, 200, -300);
        graph.connect(tick.id, "then", sequence.id, "exec");
        // Sequence outputs are named then_ followed by each index.
        List<String> outputs = sequence.sequenceOutputs.stream().map(i -> "then_" + i).toList();
        graph.connect(sequence.id, outputs.get(0), gone.id, "exec");
        graph.connect(sequence.id, outputs.get(1), report.id, "exec");
        // The type changes after linking, so the links stay while the provider is missing.
        gone.typeId = "t16probe:gone";
        saveGraph(CONTROLLER, graph);

        runOnce(CONTROLLER);
        List<String> status = controller().status;
        // The missing provider is reported under its node id, and the second branch still runs.
        assertTrue(status.contains("Node #" + gone.id + ": Missing NodeWorks provider: t16probe:gone"), status.toString());
        assertTrue(status.contains("Report {} in scope"), status.toString());

        // Outside a controller's run no scope exists, and asking for one throws.
        assertEquals("Runtime data requires Controller execution", assertThrows(IllegalStateException.class, NodeRuntimeScope::current).getMessage());
        try (NodeRuntimeScope outer = NodeRuntimeScope.enter(controller(), GameLauncher.level())) {
            // The inner scope holds a null controller and hides the outer one while it is open.
            try (NodeRuntimeScope inner = NodeRuntimeScope.enter(null, GameLauncher.level())) {
                assertNull(NodeRuntimeScope.current().controller());
            }
            assertEquals(controller(), NodeRuntimeScope.current().controller(), "closing the inner scope restores the outer one");
        }
        assertThrows(IllegalStateException.class, NodeRuntimeScope::current);
    }

    /** The value codecs round-trip and refuse versions and ids they do not know; color and catalog payloads are checked on save. */
    @Test
    void valueCodecsAndAddonPayloadsRefuseWhatTheyCannotRead() {
        // Each core value type's codec gives back the value it was given.
        assertEquals(-16711936, roundTrip(CoreNodeWorks.COLOR, -16711936));
        assertEquals(List.of(1, 2, 3), roundTrip(CoreNodeWorks.COLOR_LIST, List.of(1, 2, 3)));
        assertEquals(true, roundTrip(CoreNodeWorks.BOOLEAN, true));
        assertEquals(7L, roundTrip(CoreNodeWorks.NUMBER, 7L));
        VisualFrame frame = new VisualFrame(1, 2, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, ResourceLocation.parse("minecraft:stone"), "shot");
        assertEquals(frame, roundTrip(CoreNodeWorks.VISUAL_FRAME, frame));
        VisualFrame anonymous = new VisualFrame(1, 1, new byte[4], null, null);
        assertEquals(anonymous, roundTrip(CoreNodeWorks.VISUAL_FRAME, anonymous));
        // The NBT form round-trips the same frame, apart from the JSON codec.
        assertEquals(anonymous, VisualFrame.decode(anonymous.encode()));
        JsonObject stored = codec(CoreNodeWorks.VISUAL_FRAME).encode(frame).getAsJsonObject();
        // Decoding with schema version 2 is refused.
        assertEquals("Unsupported Visual Frame value", refused(() -> codec(CoreNodeWorks.VISUAL_FRAME).decode(stored, 2)));
        // The source must parse as a resource id.
        stored.addProperty("source", "Not An Id!");
        assertEquals("Invalid Visual Frame source", refused(() -> codec(CoreNodeWorks.VISUAL_FRAME).decode(stored, 1)));
        CompoundTag tag = frame.encode();
        // The NBT form carries its own version, and 2 is refused there too.
        tag.putInt("version", 2);
        assertEquals("Unsupported Visual Frame version", refused(() -> VisualFrame.decode(tag)));
        BlockTarget emerald = new BlockTarget(ResourceLocation.parse("minecraft:emerald_block"));
        assertEquals(emerald, roundTrip(CatalogBlockNodes.TYPE, emerald));
        assertEquals("Unsupported Block Target value", refused(() -> codec(CatalogBlockNodes.TYPE).decode(new JsonPrimitive("minecraft:stone"), 2)));
        assertEquals("Invalid Block Target ID", refused(() -> codec(CatalogBlockNodes.TYPE).decode(new JsonPrimitive("Not An Id!"), 1)));

        // Each payload below is rejected by graph.validate, and the returned text is its message.
        assertEquals("Color Picker requires an ARGB value", refusedPayload(CoreNodeWorks.COLOR_PICKER_NODE, "{}"));
        assertTrue(refusedPayload(CoreNodeWorks.COLOR_PICKER_NODE, "{\"argb\":\"red\"}") != null, "a non-number ARGB is refused");
        assertEquals("Color List requires an array", refusedPayload(CoreNodeWorks.COLOR_LIST_NODE, "{\"colors\":5}"));
        JsonArray many = new JsonArray();
        // 257 colors, one past the 256 cap.
        for (int i = 0; i < 257; i++) many.add(i);
        assertEquals("Color List exceeds 256 swatches", refusedPayload(CoreNodeWorks.COLOR_LIST_NODE, "{\"colors\":" + many + "}"));
        assertEquals("Catalog target unavailable", refusedPayload(CatalogBlockNodes.NODE, "{}"));
        assertEquals("Catalog target unavailable", refusedPayload(CatalogBlockNodes.NODE, "{\"block\":\"Not An Id!\"}"));

        Program graph = new Program();
        Program.Node old = NodeWorksRegistry.place(graph, CatalogBlockNodes.NODE, 0, 0);
        // A schema-0 payload with an extra "cell" field; validation upgrades it to schema 1.
        old.addonSchemaVersion = 0;
        old.addonPayload = JsonParser.parseString("{\"block\":\"minecraft:stone\",\"cell\":3}").getAsJsonObject();
        graph.validate();
        assertEquals("{\"block\":\"minecraft:stone\"}", old.addonPayload.toString(), "an old payload keeps only its block");
        assertEquals(1, old.addonSchemaVersion);
        // An empty block id leaves the node without a target, so evaluation refuses it.
        old.addonPayload.addProperty("block", "");
        assertEquals("Catalog target unavailable", refused(() -> NodeWorksValues.evaluate(graph, old.id, "target")), "an unselected node resolves no block");
    }

    /** Typed lists: lowercased, blanks skipped, duplicates collapsed; unknown values and over-long lists refused. */
    @Test
    void typedListsParseStrictlyWithinTheirCaps() {
        Set<String> allowed = new HashSet<>(Set.of("a", "b"));
        // Entries are trimmed and lowercased, blanks skipped and the second b dropped, leaving
        // first-seen order: b, a.
        assertEquals(List.of("b", "a"), TypedLists.parse(" B,,a, b ", allowed));
        assertEquals("Unknown list value: c", refused(() -> TypedLists.parse("a,c", allowed)));
        // 513 characters, one past the 512 cap.
        assertEquals("List exceeds 512 characters", refused(() -> TypedLists.parse(String.join("", Collections.nCopies(513, "a")), allowed)));
        // Thirty-three more allowed values, so the entry cap is what fails and not an unknown
        // value.
        for (int i = 0; i < 33; i++) allowed.add("v" + i);
        StringBuilder thirtyThree = new StringBuilder();
        for (int i = 0; i < 33; i++) thirtyThree.append("v").append(i).append(',');
        assertEquals("List exceeds 32 entries", refused(() -> TypedLists.parse(thirtyThree.toString(), allowed)));
        // Cutting at "v32" leaves v0 to v31 with a trailing comma, whose blank is skipped: 32
        // entries, which are accepted.
        assertEquals(32, TypedLists.parse(thirtyThree.substring(0, thirtyThree.lastIndexOf("v32")), allowed).size());
    }

    // ---- helpers ----

    /** The controller's graph with only its Security nodes kept, so new nodes take ids after them as in the editor. */
    private static Program fresh() {
        // A copy, so the controller's program stays as it was until saveGraph sends the edited
        // one.
        Program graph = controller().program.copy();
        // Drops nodes without a type id and probe and catalog nodes, so nodes left by earlier
        // tests are gone.
        graph.nodes.removeIf(n -> n.typeId == null || n.typeId.startsWith("t16probe:") || CatalogBlockNodes.isCatalogNode(n));
        // Links whose end node was removed are dropped as well.
        graph.connections.removeIf(c -> graph.node(c.from()) == null || graph.node(c.to()) == null);
        graph.variables.clear();
        return graph;
    }

    private static Program.Node add(Program graph, String catalogId) {
        // Each new node goes 200 higher up the canvas than the last: with 3 nodes in the graph, y
        // is -300 - 600 = -900.
        return Play.node(graph, catalogId, 0, -300 - 200 * graph.nodes.size());
    }

    private static Program.Node query(Program graph, String catalogId, Program.Node filter) {
        Program.Node node = add(graph, catalogId);
        node.inventoryLabel = "T16 BOX";
        // The filter node's filter output feeds the query's filter pin.
        if (filter != null) graph.connect(filter.id, "filter", node.id, "filter");
        return node;
    }

    private static long query(Program.Node node, String filter) {
        // The filter is set on the node itself, then telemetry answers for this controller.
        node.resourceFilter = filter;
        return ResourceTelemetry.query(controller(), node);
    }

    private static LiveData.Snapshot live(int nodeId) {
        return NodeLiveData.collect(controller(), nodeId);
    }

    @SuppressWarnings("unchecked")
    private static <T> ValueCodec<T> codec(ResourceLocation type) {
        // The cast is unchecked; callers must pass values of the type's Java class.
        return (ValueCodec<T>) NodeWorksRegistry.valueType(type).codec();
    }

    private static <T> T roundTrip(ResourceLocation type, T value) {
        ValueCodec<T> codec = codec(type);
        // Re-parsing the encoded text makes decode read fresh JSON, as it would after storage, and
        // not the object encode built.
        JsonElement json = JsonParser.parseString(codec.encode(value).toString());
        return codec.decode(json, NodeWorksRegistry.valueType(type).schemaVersion());
    }

    /** The message a graph holding the add-on node with this payload is refused with on save, or null. */
    private static String refusedPayload(ResourceLocation type, String payload) {
        Program graph = new Program();
        // The placed node gets the payload, and validate decides whether the graph is accepted.
        NodeWorksRegistry.place(graph, type, 0, 0).addonPayload = JsonParser.parseString(payload).getAsJsonObject();
        try {
            graph.validate();
            return null;
        } catch (RuntimeException error) {
            // String.valueOf turns a missing message into "null", so a refusal never reads as the
            // accepted case.
            return String.valueOf(error.getMessage());
        }
    }

    private static String refused(org.junit.jupiter.api.function.Executable action) {
        // Any runtime exception counts, so both argument and state errors can be matched by
        // message.
        return assertThrows(RuntimeException.class, action).getMessage();
    }

    /** Sets the generator's stored energy as a saved generator would load it. */
    private static void charge(int energy) {
        CoalGeneratorEntity generator = (CoalGeneratorEntity) GameLauncher.level().getBlockEntity(GEN);
        // The generator's saved tag is edited and loaded back, so the energy is set the way a
        // saved generator would load it.
        CompoundTag tag = generator.saveWithoutMetadata(GameLauncher.level().registryAccess());
        tag.putInt("energy", energy);
        tag.putInt("burn", 0);
        generator.loadWithComponents(tag, GameLauncher.level().registryAccess());
    }

    /** A left click in the node's title band, then the release. */
    private static void clickNode(Screen editor, Program.Node node) {
        // The click lands 80 right and 10 down from the node's corner, inside its title band,
        // after adding the canvas origin and pan.
        double x = ORIGIN_X + node.x + 80, y = ORIGIN_Y + node.y + 10;
        // The editor must report the click as handled, or the node was not hit.
        assertTrue(editor.mouseClicked(x, y, 0));
        editor.mouseReleased(x, y, 0);
    }

    private static ControllerEntity controller() {
        return Play.controller(CONTROLLER);
    }
}
