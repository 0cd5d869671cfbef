/*
 * Checks what the graph editor shows for a running program by acting as a player would and reading
 * the rendered text or querying the controller directly. The world network is built once in
 * buildNetwork. Before each test, saveThePipeline saves a four-node pipeline and then rebinds the
 * graph and node fields to the server's decoded copy, so later edits and saves reuse server-side
 * ids. cleanUp switches debug off and closes the screen so no editor state carries into the next
 * test. Edits made inside a test take effect only once save resends the graph.
 */
package com.pelredex.omnicontrol.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.Play;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.network.NodeLiveData;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the graph editor shows while a program runs: the selected node's Live Data and the Live Trace pulses on its wires. */
class LiveDataTest {
    private static final BlockPos CONTROLLER = new BlockPos(-815, 100, 50);
    private static final BlockPos INPUT = CONTROLLER.west(2);
    private static final BlockPos OUTPUT = CONTROLLER.east(2);
    /**
     * This works out to 19 and 82. It converts node coordinates into screen coordinates in
     * clickNode and pin.
     */
    private static final int ORIGIN_X = 7 + 12, ORIGIN_Y = 70 + 12; // the editor's canvas origin plus its starting pan

    /**
     * These fields are reassigned before every test, so a test may change them freely.
     */
    private Program graph;
    private Program.Node in, all, move, out;

    /** A controller with two cabled chests, joined with the wrench and labeled with the label gun. */
    @BeforeAll
    static void buildNetwork() {
        ServerLevel level = GameLauncher.level();
        level.setBlockAndUpdate(CONTROLLER, OmniControl.CONTROLLER.get().defaultBlockState());
        // The cables bridge the one-block gap between the controller and each chest, which sits
        // two blocks away.
        level.setBlockAndUpdate(CONTROLLER.west(), OmniControl.CABLE.get().defaultBlockState());
        level.setBlockAndUpdate(CONTROLLER.east(), OmniControl.CABLE.get().defaultBlockState());
        level.setBlockAndUpdate(INPUT, Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(OUTPUT, Blocks.CHEST.defaultBlockState());
        standBy(CONTROLLER);
        joinNetwork(INPUT);
        joinNetwork(OUTPUT);
        bindLabeler(CONTROLLER);
        // Inventory nodes find a chest by this label through their inventoryLabel.
        send(INPUT, "label", "T12 LIVE IN");
        send(OUTPUT, "label", "T12 LIVE OUT");
        hold(ItemStack.EMPTY);
    }

    /** INPUT -> All -> Move -> OUTPUT, laid out in one row, saved paused; 32 cobblestone wait in INPUT. */
    @BeforeEach
    void saveThePipeline() {
        standBy(CONTROLLER);
        graph = new Program();
        in = add("inventory_input", 0);
        in.inventoryLabel = "T12 LIVE IN";
        all = add("all", 180);
        move = add("move", 360);
        out = add("inventory_output", 540);
        out.inventoryLabel = "T12 LIVE OUT";
        graph.connect(in.id, "flow", all.id, "flow");
        // Move takes items on source_0 and sends them out through dest_0_route.
        graph.connect(all.id, "flow", move.id, "source_0");
        graph.connect(move.id, "dest_0_route", out.id, "flow");
        send(CONTROLLER, "save_graph", graph.encode());
        // Continue from the graph as the server keeps it (it adds its Security nodes).
        graph = Program.decode(controller().program.encode());
        in = graph.node(in.id);
        all = graph.node(all.id);
        move = graph.node(move.id);
        out = graph.node(out.id);
        // Every test starts with exactly 32 cobblestone in INPUT slot 0 and an empty OUTPUT.
        chest(INPUT).clearContent();
        chest(OUTPUT).clearContent();
        chest(INPUT).setItem(0, new ItemStack(Items.COBBLESTONE, 32));
    }

    @AfterEach
    void cleanUp() {
        Screen screen = GameLauncher.client().screen;
        // The button label reads "Debug: ON" only after a test toggled it, so clicking it switches
        // debug back off.
        if (screen != null && button(screen, "Debug: ON") != null) click(screen, "Debug: ON");
        GameLauncher.client().setScreen(null);
        hold(ItemStack.EMPTY);
    }

    @Test
    void selectingAMoveNodeShowsItsLiveDataFromTheServer() {
        Screen editor = openEditor(CONTROLLER);
        clickNode(editor, move);
        GameLauncher.tick(2); // the editor asks on its tick; the server answers

        List<String> text = frame();
        // "32 matching" counts the cobblestone from setup, and "Last moved: 0" holds because
        // nothing has run yet.
        assertTrue(text.contains("Move #" + move.id + " | 32 matching | Last moved: 0"), text.toString());
    }

    @Test
    void liveDataNumbersAMovesOutputsAsItsPinsDo() {
        // This second output reuses the input chest's label, so the two destinations show
        // different names.
        Program.Node second = node(graph, "inventory_output", 540, 150);
        second.inventoryLabel = "T12 LIVE IN";
        // Destination 1 creates the dest_1_route pin wired on the next line.
        move.destinations.add(new Program.Destination(1, ""));
        graph.connect(move.id, "dest_1_route", second.id, "flow");
        save();
        Screen editor = openEditor(CONTROLLER);
        clickNode(editor, move);
        GameLauncher.tick(2);
        for (int i = 0; i < 30; i++) editor.mouseScrolled(editor.width - 10, 200, 0, -1); // down the inspector to its Live Data
        String text = String.join(" | ", frame()); // the rows are cut to the inspector's width
        // Live Data counts outputs from 1, while the pins count from 0: dest_0_route is "Output 1"
        // and dest_1_route is "Output 2".
        assertTrue(text.contains("Output 1: T12 LIVE OUT") && text.contains("Output 2: T12 LIVE IN"), text);
    }

    @Test
    void liveTraceShowsWhatAMoveCarriedOnTheWiresItTook() {
        Screen editor = openEditor(CONTROLLER);
        click(editor, "Debug: OFF");
        GameLauncher.tick(2); // the first trace request only sets the editor's cursor
        click(editor, "Run once");
        GameLauncher.tick(6); // the next trace poll brings the run's events
        // All 32 cobblestone must have arrived before the trace is read.
        assertEquals(32, chest(OUTPUT).countItem(Items.COBBLESTONE));

        int[] from = pin(in, "flow", Program.PinDirection.OUT), to = pin(all, "flow", Program.PinDirection.IN);
        // The mouse is placed at the wire's midpoint so its hover text is drawn. If flow is each
        // node's first pin in its direction, this is ((179 + 199) / 2, 127) = (189, 127).
        List<String> text = GameLauncher.client().renderFrame((from[0] + to[0]) / 2, (from[1] + to[1]) / 2, 0).drawnText;
        assertTrue(text.contains("32 × minecraft:cobblestone  T12 LIVE IN → T12 LIVE OUT"), text.toString());
    }

    /** The server keeps trace events only while someone watches, and serves the newest after a cursor. */
    @Test
    void traceIsRecordedOnlyForWatchersAndServedNewestFirstAfterTheCursor() {
        ControllerEntity controller = controller();
        // This records the current sequence, so the test does not depend on events logged by
        // earlier runs.
        long before = controller.traceSince(0, 96).latestSequence();
        controller.recordTrace(LiveTrace.Event.debug(move.id, "unwatched"));
        assertEquals(before, controller.traceSince(0, 96).latestSequence(), "no watcher: nothing recorded");

        UUID viewer = UUID.randomUUID();
        controller.subscribeTrace(viewer);
        for (int i = 0; i < 5; i++) controller.recordTrace(LiveTrace.Event.debug(move.id, "e" + i));
        // The five events get sequences before+1 through before+5. With a limit of 2, only the two
        // newest remain, still listed oldest first.
        LiveTrace.Batch batch = controller.traceSince(before + 1, 2);
        assertEquals(List.of("e3", "e4"), batch.events().stream().map(LiveTrace.Event::message).toList());
        assertEquals(before + 5, batch.latestSequence());
        assertEquals(GameLauncher.level().getGameTime(), batch.events().getLast().gameTick());
        // Asking from the latest sequence returns nothing new.
        assertTrue(controller.traceSince(before + 5, 10).events().isEmpty());

        // 101 ticks is past the 100-tick subscription, so the next event is dropped.
        GameLauncher.tick(101);
        controller.recordTrace(LiveTrace.Event.debug(move.id, "expired"));
        assertEquals(before + 5, controller.traceSince(0, 96).latestSequence(), "a subscription lapses after 100 ticks");
        controller.unsubscribeTrace(viewer);

        LiveTrace.Event moved = LiveTrace.Event.move(move.id, 0, 4, "minecraft:stone", "A", "B");
        // Output index 0 maps to the dest_0_route pin.
        assertEquals("dest_0_route", moved.output());
        assertEquals("Moved 4 items", moved.message());
        assertEquals("IF chose false", LiveTrace.Event.branch(1, "false").message());
    }

    /** Live Data along an item flow: what a Reserve holds back, an unknown label, and errors turned into a snapshot. */
    @Test
    void liveDataFollowsTheFlowAndReportsProblemsInsteadOfFailing() {
        ControllerEntity controller = controller();
        assertNull(NodeLiveData.collect(controller, 999), "no such node");
        assertFalse(LiveData.supports(null));

        // Reserve sits at x 0 like INPUT. Only its wiring matters here, not its position.
        Program.Node reserve = add("reserve", 0);
        reserve.keep = 20;
        reserve.keepMode = Program.KeepMode.COMBINED;
        graph.disconnect(all.id, "flow");
        graph.connect(in.id, "flow", reserve.id, "flow");
        graph.connect(reserve.id, "flow", all.id, "flow");
        save();
        // Incoming is 32 + 5 = 37. COMBINED holds back 20 in total, which leaves 37 - 20 = 17
        // transferable.
        chest(INPUT).setItem(1, new ItemStack(Items.IRON_INGOT, 5));
        LiveData.Snapshot reserved = NodeLiveData.collect(controller, reserve.id);
        assertTrue(reserved.rows().containsAll(List.of("Incoming: 37", "Combined: source 37 / reserved 20 / transferable 17",
                "minecraft:cobblestone: source 32", "minecraft:iron_ingot: source 5")), reserved.rows().toString());
        // EACH_ITEM applies keep 20 per item, so iron's 5 are all reserved, leaving 0
        // transferable.
        reserve.keepMode = Program.KeepMode.EACH_ITEM;
        save();
        assertTrue(NodeLiveData.collect(controller, reserve.id).rows().contains("minecraft:iron_ingot: source 5 / reserved 5 / transferable 0"));

        // The new label takes effect only when save runs below, together with the Exact node.
        in.inventoryLabel = "T12 NOWHERE";
        Program.Node exact = add("exact", 0);
        // An unknown item id makes the snapshot report the error instead of throwing.
        exact.value = "minecraft:no_such_item";
        graph.disconnect(all.id, "flow");
        graph.connect(reserve.id, "flow", exact.id, "flow");
        graph.connect(exact.id, "flow", all.id, "flow");
        save();
        assertTrue(NodeLiveData.collect(controller, reserve.id).rows().contains("Incoming: 0"), "a label on no device matches nothing");
        LiveData.Snapshot broken = NodeLiveData.collect(controller, exact.id);
        assertEquals("Live Data: Invalid item filter: minecraft:no_such_item", broken.summary());
        assertEquals(List.of("Error: Invalid item filter: minecraft:no_such_item"), broken.rows());
    }

    /**
     * Unlike saveThePipeline, this does not reload the server copy, so the local nodes stay the
     * ones edited.
     */
    private void save() {
        send(CONTROLLER, "save_graph", graph.encode());
    }

    // ---- the player's way ----

    private Program.Node add(String catalogId, int x) {
        // Every added node sits at y 0.
        return node(graph, catalogId, x, 0);
    }

    /** A left click in the node's title band, then the release. */
    private static void clickNode(Screen editor, Program.Node node) {
        // With a node 160 wide, +80 is its horizontal centre and +10 falls in the title band. For
        // move at x 360, the click lands at (459, 92).
        double x = ORIGIN_X + node.x + 80, y = ORIGIN_Y + node.y + 10;
        // The editor must report the click as handled, or the node was missed.
        assertTrue(editor.mouseClicked(x, y, 0));
        editor.mouseReleased(x, y, 0);
    }

    /** Where the editor draws a pin: outputs on the right edge, inputs on the left, 16 apart from 45 down. */
    private static int[] pin(Program.Node node, String id, Program.PinDirection direction) {
        // A pin's row is its position among the node's pins of the same direction, in catalog
        // order.
        List<String> ids = NodeCatalog.pins(node).stream().filter(p -> p.direction() == direction).map(p -> p.id()).toList();
        assertTrue(ids.contains(id), id + " in " + ids);
        return new int[] {ORIGIN_X + node.x + (direction == Program.PinDirection.OUT ? 160 : 0), ORIGIN_Y + node.y + 45 + ids.indexOf(id) * 16};
    }

    private static ControllerEntity controller() {
        return Play.controller(CONTROLLER);
    }
}
