package com.pelredex.omnicontrol;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelredex.omnicontrol.graph.NodeCatalog;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.network.ToolMode;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.fml.loading.GameLauncher;
import net.neoforged.neoforge.network.PacketDistributor;

/** What the tests do as the player: hold items, send the mod's payloads, click screens, read chests. Shared by the test classes. */
public final class Play {
    private Play() {}

    // ---- the player ----

    /** Closes an open menu on the server, then the client's screen. */
    public static void closeScreens() {
        ServerPlayer player = GameLauncher.player();
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        GameLauncher.client().setScreen(null);
    }

    /** Closes the screen and menu, empties the inventory and sends the player back to the spawn point. */
    public static void putAway() {
        ServerPlayer player = GameLauncher.player();
        if (GameLauncher.client().screen != null) GameLauncher.client().screen.onClose();
        player.closeContainer();
        player.getInventory().clearContent();
        player.moveTo(0.5, 100, 0.5, 0, 0);
        GameLauncher.tick(1);
    }

    public static void hold(ItemStack stack) {
        GameLauncher.player().setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    public static void hold(Item item) {
        hold(new ItemStack(item));
    }

    /** Holds the stack and ticks once, so the client's player holds it too. */
    public static void holdSynced(ItemStack stack) {
        hold(stack);
        GameLauncher.tick(1);
    }

    /** Stands 3 blocks south of pos, facing it and looking down a little. */
    public static void standBy(BlockPos pos) {
        GameLauncher.player().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5, 180, 25);
    }

    public static ItemStack tool(ToolMode mode) {
        ItemStack tool = new ItemStack(OmniControl.OMNI_TOOL.get());
        while (ToolMode.read(tool) != mode) ToolMode.cycle(tool);
        return tool;
    }

    // ---- the mod's payloads ----

    /** A Net.Action from the client; one tick for the server to handle it. */
    public static void send(BlockPos pos, String action, String json) {
        PacketDistributor.sendToServer(new Net.Action(pos, action, json));
        GameLauncher.tick(1);
    }

    /** A Net.Action from the client; two ticks: the server handles it and the client gets its answer. */
    public static void roundTrip(BlockPos pos, String action, String json) {
        PacketDistributor.sendToServer(new Net.Action(pos, action, json));
        GameLauncher.tick(2);
    }

    /** The endpoint_change payload of the wrench's network swatch. */
    public static String colourChange(CableColor colour) {
        return Program.JSON.toJson(new Net.EndpointChange("color", colour.ordinal()));
    }

    /** The wrench joins the device to the default network colour. */
    public static void joinNetwork(BlockPos device) {
        hold(OmniControl.WRENCH.get());
        send(device, "endpoint_change", colourChange(CableColor.DEFAULT));
    }

    /** A fresh label gun in hand, bound to the controller. */
    public static void bindLabeler(BlockPos controller) {
        hold(OmniControl.LABELER.get());
        send(controller, "gun_bind", "");
    }

    /** The editor's save: the graph's encoding in a save_graph action; the server answers with the controller state. */
    public static void saveGraph(BlockPos controllerPos, Program graph) {
        ControllerEntity controller = controller(controllerPos);
        controller.status.clear();
        send(controllerPos, "save_graph", graph.encode());
        // An enabled program may already have run in the tick that saved it and replaced the status.
        assertTrue(controller.status.contains("Graph saved") || graph.enabled && controller.program.enabled, controller.status.toString());
    }

    /** The editor's "Run once" button. */
    public static void runOnce(BlockPos controllerPos) {
        send(controllerPos, "step", "");
    }

    // ---- screens ----

    /** The controller used with an empty hand opens its editor. */
    public static Screen openEditor(BlockPos controllerPos) {
        hold(ItemStack.EMPTY);
        GameLauncher.useItemOn(controllerPos, Direction.NORTH);
        GameLauncher.tick(2);
        Screen screen = GameLauncher.client().screen;
        assertTrue(screen != null && button(screen, "Run once") != null, "the editor did not open");
        return screen;
    }

    /** The screen's button with this label, or null. */
    public static Button button(Screen screen, String label) {
        return screen.children().stream().filter(child -> child instanceof Button b && b.getMessage().getString().equals(label))
                .map(Button.class::cast).findFirst().orElse(null);
    }

    /** Presses the open screen's button with this label. */
    public static void press(String label) {
        Button button = button(GameLauncher.client().screen, label);
        if (button == null) throw new AssertionError("no " + label + " button in " + frame());
        button.onPress();
    }

    /** The player clicks the middle of the button with this label; one tick. */
    public static void click(Screen screen, String label) {
        Button button = button(screen, label);
        if (button == null) throw new AssertionError("no button " + label);
        assertTrue(screen.mouseClicked(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, 0), label);
        GameLauncher.tick(1);
    }

    public static EditBox field(Screen screen, String name) {
        return screen.children().stream().filter(child -> child instanceof EditBox box && box.getMessage().getString().equals(name))
                .map(EditBox.class::cast).findFirst().orElseThrow(() -> new AssertionError("no field " + name));
    }

    /** The text the client draws in one frame. */
    public static List<String> frame() {
        return GameLauncher.client().renderFrame(0, 0, 0).drawnText;
    }

    /** The held item's tooltip lines, as the client shows them. */
    public static List<String> tooltip() {
        ItemStack stack = GameLauncher.client().player.getMainHandItem();
        List<Component> lines = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    public static String lastOverlay() {
        return GameLauncher.player().overlayMessages.getLast().getString();
    }

    // ---- the world ----

    public static ControllerEntity controller(BlockPos pos) {
        return GameLauncher.level().getBlockEntity(pos) instanceof ControllerEntity c ? c : null;
    }

    public static Program.Group deviceGroup(ControllerEntity controller, String key) {
        return controller.program.groups.stream().filter(g -> g.systemDevice && key.equals(g.deviceKey)).findFirst().orElse(null);
    }

    public static ChestBlockEntity chest(BlockPos pos) {
        return (ChestBlockEntity) GameLauncher.level().getBlockEntity(pos);
    }

    /** Empties the chest, then puts the stacks in its first slots. */
    public static void fill(BlockPos pos, ItemStack... stacks) {
        chest(pos).clearContent();
        for (int i = 0; i < stacks.length; i++) chest(pos).setItem(i, stacks[i]);
    }

    public static int count(BlockPos pos, Item item) {
        return chest(pos).countItem(item);
    }

    /** The stack of an item entity of that item dropped at pos; the entity is picked up (discarded). */
    public static ItemStack droppedAt(BlockPos pos, Item item) {
        for (Entity entity : GameLauncher.level().getAllEntities())
            if (entity instanceof ItemEntity drop && drop.isAlive() && drop.blockPosition().equals(pos) && drop.getItem().is(item)) {
                drop.discard();
                return drop.getItem().copy();
            }
        throw new AssertionError("no " + item + " dropped at " + pos);
    }

    // ---- programs ----

    /** A catalog node added at (x, y) with the next free id, as the editor adds it. */
    public static Program.Node node(Program graph, String catalogId, int x, int y) {
        NodeCatalog.Definition definition = NodeCatalog.ENTRIES.stream().filter(e -> e.id().equals(catalogId)).findFirst().orElseThrow();
        Program.Node node = definition.create(graph.nodes.stream().mapToInt(n -> n.id).max().orElse(-1) + 1, x, y);
        graph.nodes.add(node);
        return node;
    }

    /** A catalog node added in a row, 150 apart. */
    public static Program.Node add(Program graph, String catalogId) {
        return add(graph, catalogId, 150);
    }

    /** A catalog node added in a row: its x is its id times the spacing. */
    public static Program.Node add(Program graph, String catalogId, int spacing) {
        int id = graph.nodes.stream().mapToInt(n -> n.id).max().orElse(-1) + 1;
        return node(graph, catalogId, id * spacing, 0);
    }

    public static Program.Node byKind(Program graph, Program.Kind kind) {
        return graph.nodes.stream().filter(n -> n.kind == kind).findFirst().orElseThrow();
    }
}
