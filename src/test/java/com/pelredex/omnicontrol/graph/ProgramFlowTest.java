package com.pelredex.omnicontrol.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.Labels;
import com.pelredex.omnicontrol.network.Net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.fml.loading.GameLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The controller's node-graph program moving items between two labeled chests on its cable network. */
class ProgramFlowTest {
    private static final BlockPos CONTROLLER = new BlockPos(-230, 100, -230);
    private static final BlockPos INPUT = CONTROLLER.west(2);
    private static final BlockPos OUTPUT = CONTROLLER.east(2);
    private static boolean built;

    @AfterEach
    void cleanUp() {
        ServerPlayer player = GameLauncher.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        GameLauncher.client().setScreen(null);
        if (controller() != null) controller().program.enabled = false;
    }

    @Test
    void enabledMoveProgramSavedFromTheEditorMovesItemsOnServerTicks() {
        buildNetwork();
        fill(INPUT, new ItemStack(Items.COBBLESTONE, 32), new ItemStack(Items.IRON_INGOT, 16));
        clear(OUTPUT);

        Program graph = new Program();
        Program.Node in = add(graph, "inventory_input");
        in.inventoryLabel = "INPUT";
        Program.Node all = add(graph, "all");
        Program.Node move = add(graph, "move");
        Program.Node out = add(graph, "inventory_output");
        out.inventoryLabel = "OUTPUT";
        graph.connect(in.id, "flow", all.id, "flow");
        graph.connect(all.id, "flow", move.id, "source_0");
        graph.connect(move.id, "dest_0_route", out.id, "flow");
        graph.enabled = true;
        save(graph);
        assertTrue(controller().program.enabled);

        GameLauncher.tick(20);

        assertEquals(0, count(INPUT, Items.COBBLESTONE) + count(INPUT, Items.IRON_INGOT));
        assertEquals(32, count(OUTPUT, Items.COBBLESTONE));
        assertEquals(16, count(OUTPUT, Items.IRON_INGOT));
    }

    @Test
    void programStorageRoundTripsAndRejectsOversizedOrCorruptGraphs() throws IOException {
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
        tag.putString("program", "stale plain graph");
        ProgramStorage.write(tag, graph);
        assertEquals(graph.encode(), ProgramStorage.read(tag).encode());
        assertFalse(tag.contains("program"), "the plain key goes once the compressed graph is written");

        Program huge = new Program();
        for (int i = 0; i < 1000; i++) {
            Program.Node node = new Program.Node(i, Program.Kind.DEBUG, 0, 0);
            node.debugLabel = "x".repeat(128);
            huge.nodes.add(node);
        }
        CompoundTag untouched = new CompoundTag();
        untouched.putString("program", graph.encode());
        assertEquals("Graph exceeds 100 KB", assertThrows(IllegalArgumentException.class, () -> ProgramStorage.write(untouched, huge)).getMessage());
        assertEquals(graph.encode(), ProgramStorage.read(untouched).encode(), "a failed write leaves the tag as it was");

        assertEquals("Invalid compressed Controller graph", readError(new byte[0]));
        assertEquals("Cannot decompress Controller graph", readError(new byte[] {1, 2, 3, 4, 5}));
        ByteArrayOutputStream bomb = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bomb)) {
            gzip.write(new byte[400_001]);
        }
        assertEquals("Controller graph decompressed beyond limit", readError(bomb.toByteArray()));
    }

    @Test
    void exactFilterMovesOnlyItsItemAndAnUnknownItemIdStopsTheMove() {
        buildNetwork();
        fill(INPUT, new ItemStack(Items.COBBLESTONE, 32), new ItemStack(Items.IRON_INGOT, 16));
        clear(OUTPUT);
        Program graph = pipeline("exact", null);
        Program.Node exact = byKind(graph, Program.Kind.EXACT);
        exact.value = "minecraft:iron_ingot";
        save(graph);
        step();
        assertEquals(16, count(OUTPUT, Items.IRON_INGOT));
        assertEquals(0, count(OUTPUT, Items.COBBLESTONE));
        assertEquals(32, count(INPUT, Items.COBBLESTONE));

        exact.value = "minecraft:no_such_item";
        save(graph);
        step();
        int moveId = byKind(graph, Program.Kind.MOVE).id;
        assertTrue(controller().status.contains("Move #" + moveId + ": Invalid item filter: minecraft:no_such_item"), controller().status.toString());
        assertEquals(32, count(INPUT, Items.COBBLESTONE));
    }

    @Test
    void stockTargetFillsUpToItsKeepAndReserveLeavesItsKeepInTheSource() {
        buildNetwork();
        fill(INPUT, new ItemStack(Items.COBBLESTONE, 32));
        fill(OUTPUT, new ItemStack(Items.COBBLESTONE, 2));
        Program stock = pipeline("all", "keep");
        byKind(stock, Program.Kind.KEEP).keep = 10;
        save(stock);
        step();
        step();
        assertEquals(10, count(OUTPUT, Items.COBBLESTONE), "the stock target tops the output up to its keep, counting what was there");
        assertEquals(24, count(INPUT, Items.COBBLESTONE));

        fill(INPUT, new ItemStack(Items.COBBLESTONE, 32));
        clear(OUTPUT);
        Program reserve = pipeline("all", null);
        Program.Node kept = add(reserve, "reserve");
        kept.keep = 20;
        Program.Node input = byKind(reserve, Program.Kind.INVENTORY_INPUT);
        reserve.connect(input.id, "flow", kept.id, "flow");
        reserve.connect(kept.id, "flow", byKind(reserve, Program.Kind.ALL).id, "flow");
        save(reserve);
        step();
        assertEquals(20, count(INPUT, Items.COBBLESTONE));
        assertEquals(12, count(OUTPUT, Items.COBBLESTONE));
    }

    // ---- the player's way: wrench joins chests to the network, the labeler labels them, the editor saves ----

    private static void buildNetwork() {
        ServerLevel level = GameLauncher.level();
        ServerPlayer player = GameLauncher.player();
        player.moveTo(CONTROLLER.getX() + 0.5, CONTROLLER.getY(), CONTROLLER.getZ() + 3.5, 180, 25);
        if (built && controller() != null) return;
        level.setBlockAndUpdate(CONTROLLER, OmniControl.CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(CONTROLLER.west(), OmniControl.CABLE.get().defaultBlockState());
        level.setBlockAndUpdate(CONTROLLER.east(), OmniControl.CABLE.get().defaultBlockState());
        level.setBlockAndUpdate(INPUT, Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(OUTPUT, Blocks.CHEST.defaultBlockState());
        GameLauncher.tick(1);

        hold(OmniControl.WRENCH.get());
        String joinDefault = Program.JSON.toJson(new Net.EndpointChange("color", CableColor.DEFAULT.ordinal()));
        send(INPUT, "endpoint_change", joinDefault);
        send(OUTPUT, "endpoint_change", joinDefault);
        hold(OmniControl.LABELER.get());
        send(CONTROLLER, "gun_bind", "");
        send(INPUT, "label", "INPUT");
        send(OUTPUT, "label", "OUTPUT");
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(Labels.get(level).at(INPUT).contains("INPUT"), "labeled through the labeler: " + Labels.get(level).names);
        assertTrue(Labels.get(level).at(OUTPUT).contains("OUTPUT"));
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
        if (stock == null) {
            graph.connect(move.id, "dest_0_route", out.id, "flow");
        } else {
            Program.Node keep = add(graph, stock);
            graph.connect(move.id, "dest_0_route", keep.id, "flow");
            graph.connect(keep.id, "flow", out.id, "flow");
        }
        return graph;
    }

    private static Program.Node add(Program graph, String catalogId) {
        NodeCatalog.Definition definition = NodeCatalog.ENTRIES.stream().filter(e -> e.id().equals(catalogId)).findFirst().orElseThrow();
        int id = graph.nodes.stream().mapToInt(n -> n.id).max().orElse(-1) + 1;
        Program.Node node = definition.create(id, id * 150, 0);
        graph.nodes.add(node);
        return node;
    }

    private static Program.Node byKind(Program graph, Program.Kind kind) {
        return graph.nodes.stream().filter(n -> n.kind == kind).findFirst().orElseThrow();
    }

    /** The editor's save: the graph's encoding in a save_graph action; the server answers with the controller state. */
    private static void save(Program graph) {
        controller().status.clear();
        send(CONTROLLER, "save_graph", graph.encode());
        // An enabled program may already have run in the tick that saved it and replaced the status.
        assertTrue(controller().status.contains("Graph saved") || graph.enabled && controller().program.enabled, controller().status.toString());
    }

    /** The editor's "Run once" button. */
    private static void step() {
        send(CONTROLLER, "step", "");
    }

    private static void send(BlockPos pos, String action, String json) {
        PacketDistributor.sendToServer(new Net.Action(pos, action, json));
        GameLauncher.tick(1);
    }

    private static void hold(Item item) {
        GameLauncher.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    private static ControllerEntity controller() {
        return GameLauncher.level().getBlockEntity(CONTROLLER) instanceof ControllerEntity c ? c : null;
    }

    private static ChestBlockEntity chest(BlockPos pos) {
        return (ChestBlockEntity) GameLauncher.level().getBlockEntity(pos);
    }

    private static void fill(BlockPos pos, ItemStack... stacks) {
        clear(pos);
        for (int i = 0; i < stacks.length; i++) chest(pos).setItem(i, stacks[i]);
    }

    private static void clear(BlockPos pos) {
        chest(pos).clearContent();
    }

    private static int count(BlockPos pos, Item item) {
        return chest(pos).countItem(item);
    }

    private static String readError(byte[] compressed) {
        CompoundTag tag = new CompoundTag();
        tag.putByteArray("programCompressed", compressed);
        return assertThrows(IllegalArgumentException.class, () -> ProgramStorage.read(tag)).getMessage();
    }
}
