/*
 * Drives the graph editor screen through its own mouse and key handlers, then checks the Program
 * the server stored on the controller's block entity. Each test calls openNewEditor, which places
 * a fresh controller and opens its editor. It then edits with click, drag, key and addNode, and
 * sends the graph with save or by letting ticks pass. program() and saved() read the stored result
 * back from the server side. cleanUp clears held keys, the screen and the hand so no modifier or
 * open editor carries into the next test.
 */
package com.pelredex.omnicontrol.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.graph.NodeCatalog;
import com.pelredex.omnicontrol.graph.Program;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The NodeWorks graph editor driven as a player drives it: right-click catalog and search, pin drags,
 * marquee and Delete with Ctrl+Z/Ctrl+Y, Group selection with collapse and header drag, Shift-drag wire
 * cuts, and the saves that carry the edited graph to the controller.
 *
 * Each test places its own controller (its default graph holds the Security group in the middle of
 * the canvas), so new nodes go in the free band along the top of the canvas. The catalog always opens
 * at y 69 with this many categories, rows 20 px below a 27 px search header.
 */
class GraphEditorTest {
    /**
     * Middle of the first row under the search header: 69 + 27 puts the row's top at 96, and 10
     * more is half a 20 px row, giving 106. Row i of the category list is at 106 + 20 * i, as the
     * Filters click computes.
     */
    private static final int MENU_ROW = 69 + 27 + 10;
    /**
     * Static, so it keeps counting across the tests of one run and gives each test a controller 8
     * blocks further along x, with a fresh default graph.
     */
    private static int nextController;
    private BlockPos controller;

    @AfterEach
    void cleanUp() {
        // Held keys are cleared even when a test fails between adding Ctrl or Shift and clearing
        // it, so the next test's clicks are not read as modified.
        GameLauncher.client().heldKeys.clear();
        GameLauncher.client().setScreen(null);
        hold(ItemStack.EMPTY);
    }

    @Test
    void nodesAreAddedFromTheCatalogCategoriesAndFromSearchThenSaved() {
        openNewEditor();
        click(10, 90, 1);
        assertTrue(frame().contains("Filters  >"), "right-click on the canvas opens the catalog");
        // Row of the Filters category: its index times 20 px below the first row's middle.
        click(20, 69 + 27 + 20 * NodeCatalog.categories().indexOf("Filters") + 10, 0);
        // Clicks 155 px to the right of where the catalog opened at x 10, in the first row; the
        // next assertion shows this adds the Everything filter as ALL #3.
        click(10 + 155 + 10, MENU_ROW, 0);
        // Nodes added to a new controller's default graph are numbered from 3, so the first added
        // is #3 and the second #4.
        assertTrue(frame().contains("ALL #3"), frame().toString());

        addNode(200, 90, "integer");
        assertTrue(frame().contains("INTEGER #4"), frame().toString());

        save();
        // Screen and graph positions differ by a fixed offset. The right-click at (10, 90) stores
        // (-9, 8) and the one at x 200 stores 181, so x shifts by 19 and y by 82, with no scaling.
        assertEquals(-9, saved(Program.Kind.ALL).x, "placed where the catalog was opened");
        assertEquals(8, saved(Program.Kind.ALL).y);
        assertEquals(181, saved(Program.Kind.NUMBER).x);
        assertTrue(frame().contains("PAUSED  \u2022 SAVED"), frame().toString());
    }

    @Test
    void draggingBetweenPinsWiresThemAndAnIncompatiblePinIsRefusedWithItsReason() {
        openNewEditor();
        addNode(10, 90, "inventory input");
        addNode(200, 90, "everything");

        drag(170, 90 + 45 + 16, 200, 90 + 45); // Inventory (device) -> Items In
        assertTrue(frame().contains("Connection rejected: Incompatible pin types or missing pin"), frame().toString());

        drag(170, 90 + 45, 200, 90 + 45); // Items -> Items In
        assertTrue(frame().contains("Connected Items In"), frame().toString());
        save();
        assertEquals(List.of(new Program.Connection(saved(Program.Kind.INVENTORY_INPUT).id, "flow", saved(Program.Kind.ALL).id, "flow")),
                program().connections.stream().filter(c -> c.to() == saved(Program.Kind.ALL).id).toList());
    }

    @Test
    void aMarqueeSelectionIsDeletedWithItsWiresAndCtrlZCtrlYUndoAndRedoIt() {
        openNewEditor();
        addNode(10, 90, "inventory input");
        addNode(200, 90, "everything");
        drag(170, 135, 200, 135);

        // The drag starts at (8, 170), on empty canvas below and left of both nodes, so it draws a
        // marquee instead of moving a node. The box runs to (380, 95) and covers the nodes added
        // at x 10 and x 200.
        drag(8, 170, 380, 95); // marquee over both nodes from the empty canvas
        assertTrue(frame().contains("2 nodes selected"), frame().toString());
        key(GLFW.GLFW_KEY_DELETE, 0);
        // Both selected nodes vanish together, and the wire between them goes with them, as the
        // later undo check relies on.
        assertFalse(frame().contains("INVENTORY INPUT #3") || frame().contains("ALL #4"), frame().toString());

        key(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        assertTrue(frame().contains("ALL #4") && frame().contains("Edit undone"), frame().toString());
        key(GLFW.GLFW_KEY_Y, GLFW.GLFW_MOD_CONTROL);
        assertFalse(frame().contains("ALL #4"), "redone");
        // The second undo brings the nodes back again, so the save below stores them with their
        // restored wire.
        key(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);

        save();
        Program.Node all = saved(Program.Kind.ALL);
        assertTrue(program().connections.contains(new Program.Connection(saved(Program.Kind.INVENTORY_INPUT).id, "flow", all.id, "flow")),
                "undo brings the deleted wire back with its nodes");
    }

    @Test
    void selectedNodesAreGroupedAndTheCollapsedGroupMovesWithItsMembers() {
        openNewEditor();
        addNode(10, 110, "inventory input");
        addNode(200, 110, "everything");
        // A plain click on the first node's body selects it alone; the second click, made while
        // left Ctrl is held, adds the other node.
        click(90, 150, 0);
        GameLauncher.client().heldKeys.add(GLFW.GLFW_KEY_LEFT_CONTROL);
        click(280, 150, 0);
        // Ctrl is released before the button press, so the press is not read as a modified click.
        GameLauncher.client().heldKeys.clear();
        press("Group selection");
        assertTrue(frame().contains("GROUP  \u2022  2 nodes"), frame().toString());

        press("Collapse Group");
        List<String> collapsed = frame();
        assertTrue(collapsed.contains("New Group  [2]") && collapsed.contains("Expand Group"), collapsed.toString());
        assertFalse(collapsed.contains("ALL #4"), "members are hidden while the group is collapsed");

        // The header drag moves by (+550, +30), and each member moves by the same amount, as the
        // two saved coordinates check.
        drag(60, 85, 610, 115); // by the collapsed group's header
        save();
        // Placed at screen x 10, stored as -9, then moved 550 with the group.
        assertEquals(-9 + 550, saved(Program.Kind.INVENTORY_INPUT).x);
        // Placed at screen y 110, stored as 110 - 82 = 28, then moved down 30.
        assertEquals(28 + 30, saved(Program.Kind.ALL).y);
        Program.Group group = program().groups.stream().filter(g -> g.name.equals("New Group")).findFirst().orElseThrow();
        assertTrue(group.collapsed);
        assertEquals(2, group.members.size());
        assertTrue(group.parentId.isEmpty());
    }

    @Test
    void aShiftDragAcrossAWireCutsIt() {
        openNewEditor();
        addNode(10, 90, "inventory input");
        addNode(200, 90, "everything");
        drag(170, 135, 200, 135);
        save();
        // The two wires of the default Security group plus the one just drawn.
        assertEquals(3, program().connections.size());

        GameLauncher.client().heldKeys.add(GLFW.GLFW_KEY_LEFT_SHIFT);
        // A vertical stroke at x 185, between the output pin at 170 and the input pin at 200,
        // crosses only the new wire.
        drag(185, 100, 185, 165);
        GameLauncher.client().heldKeys.clear();
        assertTrue(frame().contains("Cut 1 wire \u00b7 Ctrl+Z to undo"), frame().toString());
        save();
        assertEquals(2, program().connections.size(), "only the Security wires remain");
    }

    @Test
    void escapeWithUnsavedEditsSavesThenCloses() {
        openNewEditor();
        addNode(10, 90, "everything");
        key(GLFW.GLFW_KEY_ESCAPE, 0);
        // Two ticks carry the save to the server and its confirmation back; the editor closes only
        // after that.
        GameLauncher.tick(2);
        assertNull(GameLauncher.client().screen, "the editor closes once its save is confirmed");
        // Id 3 shows that the Escape save stored the node just added.
        assertEquals(3, saved(Program.Kind.ALL).id);
    }

    @Test
    void idleEditsAreSavedWithoutPressingSave() {
        openNewEditor();
        addNode(10, 90, "everything");
        // Forty-five ticks after the last edit nothing is stored yet; by 55 ticks the idle save
        // has run.
        GameLauncher.tick(45);
        assertTrue(program().nodes.stream().noneMatch(n -> n.kind == Program.Kind.ALL), "not while the player is still editing");
        GameLauncher.tick(10);
        assertEquals(3, saved(Program.Kind.ALL).id);
    }

    // ---- the player's inputs ----

    /** Places a controller of its own in this helper's area and opens its editor with an empty hand. */
    private void openNewEditor() {
        // Controllers start at x 605 and are spaced 8 blocks apart, so no test reuses another
        // test's block entity or graph.
        controller = new BlockPos(605 + 8 * nextController++, 100, 630);
        // The player stands 2.5 blocks toward negative z from the controller's centre with yaw 0,
        // facing it, so the later use on its north face reaches it.
        GameLauncher.player().moveTo(controller.getX() + 0.5, 101, controller.getZ() - 2.5, 0, 0);
        // Stone under the controller's spot gives the placing click a solid top face to use.
        GameLauncher.level().setBlockAndUpdate(controller.below(), Blocks.STONE.defaultBlockState());
        hold(new ItemStack(OmniControl.CONTROLLER.get()));
        GameLauncher.useItemOn(controller.below(), Direction.UP);
        // An empty hand makes the second use open the controller's editor instead of placing
        // another block.
        hold(ItemStack.EMPTY);
        GameLauncher.useItemOn(controller, Direction.NORTH);
        // Two ticks for the open request to reach the server and for the editor screen to come
        // back.
        GameLauncher.tick(2);
        assertEquals(controller, ClientScreens.currentEditorController());
    }

    /** Right-click on empty canvas, type in the catalog's search field, click the first match. */
    private static void addNode(int x, int y, String query) {
        click(x, y, 1);
        ((EditBox) screen().getFocused()).setValue(query);
        // The first match lies in MENU_ROW, 10 px right of the click's x, with x capped at 729 for
        // clicks far to the right.
        click(Math.min(x, 960 - 241) + 10, MENU_ROW, 0);
    }

    private static void click(double x, double y, int button) {
        screen().mouseClicked(x, y, button);
        screen().mouseReleased(x, y, button);
    }

    private static void drag(double x, double y, double toX, double toY) {
        screen().mouseClicked(x, y, 0);
        // One drag event carrying the full offset as its delta, between the press and the release.
        screen().mouseDragged(toX, toY, 0, toX - x, toY - y);
        screen().mouseReleased(toX, toY, 0);
    }

    private static void key(int key, int modifiers) {
        screen().keyPressed(key, 0, modifiers);
    }

    /** The Save button, then one tick for the payload to reach the server and one for its answer. */
    private static void save() {
        press("Save");
        GameLauncher.tick(2);
    }

    private static Screen screen() { return GameLauncher.client().screen; }

    /**
     * Reads the server-side block entity, so assertions see what the saves stored rather than the
     * editor's own copy.
     */
    private Program program() { return ((ControllerEntity) GameLauncher.level().getBlockEntity(controller)).program; }

    private Program.Node saved(Program.Kind kind) {
        // The failure message carries the whole encoded program, so a missing node can be traced.
        return program().nodes.stream().filter(n -> n.kind == kind).findFirst().orElseThrow(() -> new AssertionError("no saved " + kind + " in " + program().encode()));
    }
}
