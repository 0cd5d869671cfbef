/*
 * Runs the controller's node-graph program end to end on a test world: a controller with a cable
 * on each side and a chest beyond each cable, joined to the network and labeled INPUT and OUTPUT
 * through the player-facing helpers. Graphs are built as the editor wires them, saved to the
 * controller, run by ticks or single runs, and judged by the item counts in the two chests. The
 * network is built once and then reused, so each test fills or clears the chests itself, and
 * cleanup disables the program so an enabled graph stops acting on later tests. One test works on
 * ProgramStorage alone: the compressed round trip, the size limit and the errors for bad
 * compressed data.
 */
package com.pelredex.omnicontrol.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.Play;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.network.Labels;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The controller's node-graph program moving items between two labeled chests on its cable network. */
class ProgramFlowTest {
    /**
     * The controller's fixed spot; buildNetwork puts a cable on each side of it and the two chests
     * one block further out.
     */
    private static final BlockPos CONTROLLER = new BlockPos(-230, 100, -230);
    private static final BlockPos INPUT = CONTROLLER.west(2);
    private static final BlockPos OUTPUT = CONTROLLER.east(2);
    /**
     * Set only after the build's label checks pass; static, so later tests in the same run skip
     * the rebuild while the controller is still found.
     */
    private static boolean built;

    /**
     * Empties the hand and closes screens so every test starts from the same player state; the
     * controller is null-checked because a test may never have built the network.
     */
    @AfterEach
    void cleanUp() {
        hold(ItemStack.EMPTY);
        closeScreens();
        // Without this, an enabled graph would keep running on later ticks against chests another
        // test has refilled.
        if (controller() != null) controller().program.enabled = false;
    }

    @Test
    void enabledMoveProgramSavedFromTheEditorMovesItemsOnServerTicks() {
        buildNetwork();
        // Two kinds of item go in, 32 cobblestone and 16 iron, so the all filter has to pass both.
        fill(INPUT, new ItemStack(Items.COBBLESTONE, 32), new ItemStack(Items.IRON_INGOT, 16));
        chest(OUTPUT).clearContent();

        Program graph = new Program();
        Program.Node in = add(graph, "inventory_input");
        in.inventoryLabel = "INPUT";
        Program.Node all = add(graph, "all");
        Program.Node move = add(graph, "move");
        Program.Node out = add(graph, "inventory_output");
        out.inventoryLabel = "OUTPUT";
        // Port names follow the editor: the filter feeds the move's first source port, and the
        // move's first destination route leads to the output inventory node.
        graph.connect(in.id, "flow", all.id, "flow");
        graph.connect(all.id, "flow", move.id, "source_0");
        graph.connect(move.id, "dest_0_route", out.id, "flow");
        graph.enabled = true;
        saveGraph(CONTROLLER, graph);
        // Checks the saved flag reached the controller's live program, not only the local graph.
        assertTrue(controller().program.enabled);

        // After twenty server ticks all 48 items must have moved, none left in the input.
        GameLauncher.tick(20);

        assertEquals(0, count(INPUT, Items.COBBLESTONE) + count(INPUT, Items.IRON_INGOT));
        assertEquals(32, count(OUTPUT, Items.COBBLESTONE));
        assertEquals(16, count(OUTPUT, Items.IRON_INGOT));
    }

    @Test
    void programStorageRoundTripsAndRejectsOversizedOrCorruptGraphs() throws IOException {
        // An exact filter with a value and a move with only a source wired, so the round trip
        // carries a node field and a partly wired graph.
        Program graph = new Program();
        Program.Node in = add(graph, "inventory_input");
        in.inventoryLabel = "INPUT";
        Program.Node exact = add(graph, "exact");
        exact.value = "minecraft:cobblestone";
        Program.Node move = add(graph, "move");
        graph.connect(in.id, "flow", exact.id, "flow");
        graph.connect(exact.id, "flow", move.id, "source_0");
        graph.enabled = true;
        CompoundTag tag = new CompoundTag();
        // A stale plain-text entry is planted first, so the test can see the compressed write
        // remove it.
        tag.putString("program", "stale plain graph");
        ProgramStorage.write(tag, graph);
        // Both graphs are compared through their encoded form.
        assertEquals(graph.encode(), ProgramStorage.read(tag).encode());
        assertFalse(tag.contains("program"), "the plain key goes once the compressed graph is written");

        Program huge = new Program();
        // The labels alone come to 1000 × 128 = 128,000 characters, above the limit named in the
        // expected message.
        for (int i = 0; i < 1000; i++) {
            // Nodes go straight into the list with ids 0 to 999, not through the editor helper.
            Program.Node node = new Program.Node(i, Program.Kind.DEBUG, 0, 0);
            node.debugLabel = "x".repeat(128);
            huge.nodes.add(node);
        }
        CompoundTag untouched = new CompoundTag();
        // Only the plain key is present here, so the read after the failed write also shows that
        // read falls back to the plain key when no compressed one exists.
        untouched.putString("program", graph.encode());
        assertEquals("Graph exceeds 100 KB", assertThrows(IllegalArgumentException.class, () -> ProgramStorage.write(untouched, huge)).getMessage());
        assertEquals(graph.encode(), ProgramStorage.read(untouched).encode(), "a failed write leaves the tag as it was");

        // Each bad payload has its own message: an empty array, five bytes that are not gzip data,
        // and a valid gzip stream of 400,001 zero bytes.
        assertEquals("Invalid compressed Controller graph", readError(new byte[0]));
        assertEquals("Cannot decompress Controller graph", readError(new byte[] {1, 2, 3, 4, 5}));
        ByteArrayOutputStream bomb = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the gzip trailer before the bytes are
        // taken; the zeros compress to far fewer bytes than they expand to, so only a limit on
        // decompressed size rejects them.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bomb)) {
            gzip.write(new byte[400_001]);
        }
        assertEquals("Controller graph decompressed beyond limit", readError(bomb.toByteArray()));
    }

    @Test
    void exactFilterMovesOnlyItsItemAndAnUnknownItemIdStopsTheMove() {
        buildNetwork();
        fill(INPUT, new ItemStack(Items.COBBLESTONE, 32), new ItemStack(Items.IRON_INGOT, 16));
        chest(OUTPUT).clearContent();
        // The filter's value is set on the returned graph before saving.
        Program graph = pipeline("exact", null);
        Program.Node exact = byKind(graph, Program.Kind.EXACT);
        exact.value = "minecraft:iron_ingot";
        saveGraph(CONTROLLER, graph);
        // One run: only the 16 iron ingots match, so all 32 cobblestone stay in the input.
        runOnce(CONTROLLER);
        assertEquals(16, count(OUTPUT, Items.IRON_INGOT));
        assertEquals(0, count(OUTPUT, Items.COBBLESTONE));
        assertEquals(32, count(INPUT, Items.COBBLESTONE));

        // The same graph object is edited and saved again; the iron is already gone, so the status
        // line and the unchanged cobblestone are what show the move was refused.
        exact.value = "minecraft:no_such_item";
        saveGraph(CONTROLLER, graph);
        runOnce(CONTROLLER);
        int moveId = byKind(graph, Program.Kind.MOVE).id;
        assertTrue(controller().status.contains("Move #" + moveId + ": Invalid item filter: minecraft:no_such_item"), controller().status.toString());
        assertEquals(32, count(INPUT, Items.COBBLESTONE));
    }

    @Test
    void stockTargetFillsUpToItsKeepAndReserveLeavesItsKeepInTheSource() {
        buildNetwork();
        // Input 32, output already 2, keep 10: the target wants 8 more, so the output ends at 10
        // and the input at 32 − 8 = 24; the second run must add nothing.
        fill(INPUT, new ItemStack(Items.COBBLESTONE, 32));
        fill(OUTPUT, new ItemStack(Items.COBBLESTONE, 2));
        Program stock = pipeline("all", "keep");
        byKind(stock, Program.Kind.KEEP).keep = 10;
        saveGraph(CONTROLLER, stock);
        runOnce(CONTROLLER);
        runOnce(CONTROLLER);
        assertEquals(10, count(OUTPUT, Items.COBBLESTONE), "the stock target tops the output up to its keep, counting what was there");
        assertEquals(24, count(INPUT, Items.COBBLESTONE));

        fill(INPUT, new ItemStack(Items.COBBLESTONE, 32));
        chest(OUTPUT).clearContent();
        Program reserve = pipeline("all", null);
        // The reserve node is placed between the input and the all filter by two extra
        // connections.
        Program.Node kept = add(reserve, "reserve");
        kept.keep = 20;
        Program.Node input = byKind(reserve, Program.Kind.INVENTORY_INPUT);
        reserve.connect(input.id, "flow", kept.id, "flow");
        reserve.connect(kept.id, "flow", byKind(reserve, Program.Kind.ALL).id, "flow");
        saveGraph(CONTROLLER, reserve);
        // With keep 20 and 32 in the input, one run moves 32 − 20 = 12 and leaves 20 behind.
        runOnce(CONTROLLER);
        assertEquals(20, count(INPUT, Items.COBBLESTONE));
        assertEquals(12, count(OUTPUT, Items.COBBLESTONE));
    }

    // ---- the player's way: wrench joins chests to the network, the labeler labels them, the editor saves ----

    private static void buildNetwork() {
        ServerLevel level = GameLauncher.level();
        // Runs before the early return, so every test puts the player at the controller even when
        // the network is reused.
        standBy(CONTROLLER);
        // Rebuilds unless an earlier test built the network and the controller block entity is
        // still found.
        if (built && controller() != null) return;
        level.setBlockAndUpdate(CONTROLLER, OmniControl.CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(CONTROLLER.west(), OmniControl.CABLE.get().defaultBlockState());
        level.setBlockAndUpdate(CONTROLLER.east(), OmniControl.CABLE.get().defaultBlockState());
        level.setBlockAndUpdate(INPUT, Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(OUTPUT, Blocks.CHEST.defaultBlockState());
        GameLauncher.tick(1);

        // The chests are joined, the labeler bound to this controller and the labels sent the way
        // a player does it; the results are then read from the level's Labels data.
        joinNetwork(INPUT);
        joinNetwork(OUTPUT);
        bindLabeler(CONTROLLER);
        send(INPUT, "label", "INPUT");
        send(OUTPUT, "label", "OUTPUT");
        hold(ItemStack.EMPTY);
        assertTrue(Labels.get(level).at(INPUT).contains("INPUT"), "labeled through the labeler: " + Labels.get(level).names);
        assertTrue(Labels.get(level).at(OUTPUT).contains("OUTPUT"));
        // Set last, so a build whose checks failed is tried again by the next test.
        built = true;
    }

    /** INPUT -> filter -> pipeline Move -> [Stock Target] -> OUTPUT, as the editor wires it. */
    private static Program pipeline(String filter, String stock) {
        Program graph = new Program();
        Program.Node in = add(graph, "inventory_input");
        in.inventoryLabel = "INPUT";
        Program.Node f = add(graph, filter);
        Program.Node move = add(graph, "move");
        Program.Node out = add(graph, "inventory_output");
        out.inventoryLabel = "OUTPUT";
        graph.connect(in.id, "flow", f.id, "flow");
        graph.connect(f.id, "flow", move.id, "source_0");
        // With no stock node the move's route goes straight to OUTPUT; otherwise the named node
        // sits between the route and OUTPUT.
        if (stock == null) {
            graph.connect(move.id, "dest_0_route", out.id, "flow");
        } else {
            Program.Node keep = add(graph, stock);
            graph.connect(move.id, "dest_0_route", keep.id, "flow");
            graph.connect(keep.id, "flow", out.id, "flow");
        }
        return graph;
    }

    /**
     * Can be null before the network exists, which cleanUp and buildNetwork both check.
     */
    private static ControllerEntity controller() {
        return Play.controller(CONTROLLER);
    }

    private static String readError(byte[] compressed) {
        CompoundTag tag = new CompoundTag();
        // Only the compressed key is set, so read has no plain graph to fall back on and must
        // throw; the message is returned for comparison.
        tag.putByteArray("programCompressed", compressed);
        return assertThrows(IllegalArgumentException.class, () -> ProgramStorage.read(tag)).getMessage();
    }
}
