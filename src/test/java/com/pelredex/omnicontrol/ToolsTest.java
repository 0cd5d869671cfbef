/*
 * Drives the OmniTool, the wrench, the label gun's binding, cable parts and the colour editor
 * through a started game, then checks what the player would see or what the world stores: overlay
 * messages, open screens, block states, endpoint colour masks and dropped item data. One
 * controller, placed before any test at CONTROLLER, is shared by several tests; every other test
 * places its blocks at its own coordinates. Each test stands the player near its blocks, holds an
 * item, uses it through GameLauncher and then ticks, giving the server a tick to handle the use
 * and the client a tick to receive the answer. The helpers at the end compute click positions from
 * the endpoint screen's layout, build tool stacks with legacy mode tags and read the cable-part
 * data of dropped items.
 */
package com.pelredex.omnicontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.google.gson.JsonObject;
import com.pelredex.omnicontrol.client.ConnectorTapScreen;
import com.pelredex.omnicontrol.client.CoreColorEditorScreen;
import com.pelredex.omnicontrol.client.EndpointScreen;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.EndpointNetworks;
import com.pelredex.omnicontrol.network.GunState;
import com.pelredex.omnicontrol.network.ToolMode;
import com.pelredex.omnicontrol.survey.CatalogBlockNodes;
import com.pelredex.omnicontrol.survey.SurveyCatalog;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The OmniTool's four modes, the screens it opens, legacy connector conversion and coloured cable parts. */
class ToolsTest {
    /**
     * The controller that the first tests and the offhand test use; it is placed once and stays
     * for the whole class, so its colour and graph carry over from one test to the next.
     */
    private static final BlockPos CONTROLLER = new BlockPos(810, 100, 10);

    /**
     * Starts the game before any block is placed, then ticks once so the placed controller settles
     * before the first test uses it.
     */
    @BeforeAll
    static void placeController() {
        GameLauncher.start();
        GameLauncher.level().setBlockAndUpdate(CONTROLLER, OmniControl.CONTROLLER.get().defaultBlockState());
        GameLauncher.tick(1);
    }

    /**
     * Undoes the per-test changes to the player (sneaking, both hands, open menus and screens);
     * unlike Play.putAway it keeps the inventory and position, because each test moves the player
     * itself.
     */
    @AfterEach
    void putAway() {
        ServerPlayer player = GameLauncher.player();
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        closeScreens();
        GameLauncher.tick(1);
    }

    // ---- one test per job ----

    @Test
    void shiftUseInTheAirCyclesTheFourModesAndTheTooltipFollows() {
        // A fresh tool reads as CONFIGURE, as toolModeReadsLegacyValuesAndFallsBackToConfigure
        // checks, so the first cycle gives WRENCH and the fourth comes back to CONFIGURE.
        hold(new ItemStack(OmniControl.OMNI_TOOL.get()));
        GameLauncher.player().setShiftKeyDown(true);
        for (String mode : List.of("WRENCH", "CATALOG", "SURVEY", "CONFIGURE")) {
            // Each sneaking use in the air moves to the next mode; both the overlay and the first
            // tooltip line, read from the client player's held stack, must name that mode.
            GameLauncher.useItem();
            assertEquals("OmniTool: " + mode, lastOverlay());
            assertEquals("Mode: " + mode + " | Shift-right-click air to cycle", tooltip().getFirst());
        }
    }

    @Test
    void configureModeOnADeviceOpensItsEndpointScreenWhoseNetworkSwatchJoinsTheColour() {
        BlockPos chest = new BlockPos(820, 100, 10);
        place(chest, Blocks.CHEST.defaultBlockState());
        stand(chest);
        hold(tool(ToolMode.CONFIGURE));
        GameLauncher.useItemOn(chest, Direction.UP);
        GameLauncher.tick(2); // the screen opens, then its security status arrives
        Screen screen = assertInstanceOf(EndpointScreen.class, GameLauncher.client().screen);
        // The screen's title joins the tool's name with the clicked block's name, as drawn in one
        // frame.
        assertTrue(frame().contains("OMNITOOL — " + Blocks.CHEST.getName().getString()), frame()::toString);

        // 236 is the chest screen's panel height, which the click positions are derived from; the
        // controller's screen below uses 160.
        clickNetworkSwatch(screen, 236, CableColor.RED);
        // colors() is a mask with one bit per colour ordinal, so a value equal to RED's bit alone
        // means the chest joined red and nothing else.
        assertEquals(1 << CableColor.RED.ordinal(), EndpointNetworks.get(GameLauncher.level()).at(GameLauncher.level(), chest).colors());
    }

    @Test
    void configureModeOnTheControllerReplacesItsSingleColourAndBindsTheTool() {
        stand(CONTROLLER);
        hold(tool(ToolMode.CONFIGURE));
        GameLauncher.useItemOn(CONTROLLER, Direction.UP);
        GameLauncher.tick(2);
        Screen screen = assertInstanceOf(EndpointScreen.class, GameLauncher.client().screen);
        assertTrue(frame().contains("Select the Controller's single network color"), frame()::toString);

        // The controller stores one cableColor rather than a mask, so the second swatch must
        // replace green instead of adding cyan beside it.
        clickNetworkSwatch(screen, 160, CableColor.GREEN);
        assertEquals(CableColor.GREEN, controller().cableColor);
        clickNetworkSwatch(screen, 160, CableColor.CYAN);
        assertEquals(CableColor.CYAN, controller().cableColor, "a controller takes one colour, not a mask");

        // This press is the class's own, which ticks twice, so the server's bind and the client's
        // redrawn text have both arrived before the checks.
        press(GameLauncher.client().screen, "Bind OmniTool");
        assertEquals(CONTROLLER, GunState.read(GameLauncher.player().getMainHandItem()).boundController);
        assertTrue(frame().contains("OmniTool bound to this Controller"), frame()::toString);
    }

    @Test
    void wrenchModeTurnsAFacingBlockClockwiseAndRefusesOthers() {
        // The stone lies just east of the chest and has no facing, so it serves as the block that
        // cannot turn.
        BlockPos chest = new BlockPos(812, 100, 20), stone = chest.east();
        place(chest, Blocks.CHEST.defaultBlockState());
        place(stone, Blocks.STONE.defaultBlockState());
        stand(chest);
        hold(tool(ToolMode.WRENCH));
        // A placed chest's default facing is north; one clockwise turn gives east, and the wrench
        // use opens no screen.
        GameLauncher.useItemOn(chest, Direction.UP);
        assertEquals(Direction.EAST, GameLauncher.level().getBlockState(chest).getValue(BlockStateProperties.HORIZONTAL_FACING));
        assertEquals("Facing EAST", lastOverlay());
        assertNull(GameLauncher.client().screen);

        GameLauncher.useItemOn(stone, Direction.UP);
        // The refusal names the way to reach the block's own GUI, since the held tool takes the
        // use.
        assertEquals("This block cannot be rotated. Put away the OmniTool to open its GUI.", lastOverlay());
    }

    /** Catalog mode samples a block into the Omni Catalog; only then may a saved graph's Catalog Block node name it. */
    @Test
    void catalogModeAddsTheBlockThatACatalogNodeMayThenSelect() {
        BlockPos diamond = new BlockPos(815, 100, 25);
        place(diamond, Blocks.DIAMOND_BLOCK.defaultBlockState());
        stand(CONTROLLER);
        // The editor's save: the controller's graph with a Catalog Block node added.
        Program graph = controller().program.copy();
        Program.Node node = new Program.Node();
        node.id = graph.nodes.stream().mapToInt(n -> n.id).max().orElse(-1) + 1;
        node.typeId = CatalogBlockNodes.NODE.toString();
        node.addonPayload = new JsonObject();
        node.addonPayload.addProperty("block", "minecraft:diamond_block");
        graph.nodes.add(node);
        // The diamond block must be uncataloged here, or the refused save below would prove
        // nothing.
        assertFalse(SurveyCatalog.get(GameLauncher.level()).contains(null, "minecraft:diamond_block"));
        roundTrip(CONTROLLER, "save_graph", graph.encode());
        // The save is answered, but the node naming an uncataloged block is not kept in the
        // controller's program.
        assertFalse(hasCatalogNode(), "a node naming an uncataloged block was saved");

        hold(tool(ToolMode.CATALOG));
        GameLauncher.useItemOn(diamond, Direction.UP);
        // The first catalog use adds the block; the second, on the same block, reports it as
        // already cataloged.
        assertEquals(Blocks.DIAMOND_BLOCK.getName().getString() + " · Added to Omni Catalog", lastOverlay());
        GameLauncher.useItemOn(diamond, Direction.UP);
        assertEquals(Blocks.DIAMOND_BLOCK.getName().getString() + " · Already Cataloged or unavailable", lastOverlay());

        // The same encoded graph is sent again; now that the block is cataloged the node survives
        // the save.
        roundTrip(CONTROLLER, "save_graph", graph.encode());
        assertTrue(hasCatalogNode(), controller().status.toString());
    }

    /** A wrench tap on a legacy connector (its tap screen), then the Configure tool turns it into cable. */
    @Test
    void configureModeConvertsALegacyConnectorAndMovesItsTapIntoTheDevice() {
        // The connector sits west of the chest, so its east face is the one that touches the
        // device.
        BlockPos connector = new BlockPos(830, 100, 10), chest = connector.east();
        place(chest, Blocks.CHEST.defaultBlockState());
        place(connector, OmniControl.CONNECTOR.get().defaultBlockState());
        GameLauncher.tick(2);
        stand(connector);
        hold(new ItemStack(OmniControl.WRENCH.get()));
        // The plain wrench item, not the OmniTool, opens the tap screen of the clicked face.
        GameLauncher.useItemOn(connector, Direction.EAST);
        GameLauncher.tick(2);
        Screen tap = assertInstanceOf(ConnectorTapScreen.class, GameLauncher.client().screen);
        press(tap, "YELLOW");
        // Pressing YELLOW stores only YELLOW's bit as the east face's channel mask.
        assertEquals(1 << CableColor.YELLOW.ordinal(), ((OmniConnectorEntity) GameLauncher.level().getBlockEntity(connector)).channelMask(Direction.EAST));
        GameLauncher.tick(1);
        // The label with a dot marks the chosen channel; the screen stays open because the face
        // leads to a device and not to a controller.
        assertTrue(GameLauncher.client().screen.children().stream().anyMatch(c -> c instanceof Button b && b.getMessage().getString().equals("● YELLOW")),
                "a device tap stays open and shows the chosen channel");
        GameLauncher.client().setScreen(null);

        hold(tool(ToolMode.CONFIGURE));
        GameLauncher.useItemOn(connector, Direction.UP);
        // The Configure tool replaces the connector block with cable and reports how many
        // endpoints it moved.
        assertTrue(GameLauncher.level().getBlockState(connector).is(OmniControl.CABLE.get()));
        assertEquals("Converted legacy Connector to Omni Cable; 1 endpoints migrated", lastOverlay());
        // The connector's east-face mask is now the chest's endpoint colour mask.
        assertEquals(1 << CableColor.YELLOW.ordinal(), EndpointNetworks.get(GameLauncher.level()).at(GameLauncher.level(), chest).colors());
    }

    @Test
    void cablePartPlacesItsJacketCableOrJoinsACellAndTheBrokenCellDropsEveryPart() {
        ServerLevel level = GameLauncher.level();
        BlockPos floor = new BlockPos(840, 99, 10), cell = new BlockPos(842, 100, 10);
        place(floor, Blocks.STONE.defaultBlockState());
        stand(floor.above());
        // A stack of two lets the test check that a placement takes exactly one part.
        hold(new ItemStack(OmniControl.CABLE_PART_ITEMS.get(CableColor.RED).get(), 2));
        GameLauncher.useItemOn(floor, Direction.UP);
        // Used on the stone's top, a red part places the red jacket cable in the block above.
        assertTrue(level.getBlockState(floor.above()).is(OmniControl.JACKET_CABLES.get(CableJacket.RED).get()));
        assertEquals(1, GameLauncher.player().getMainHandItem().getCount());

        place(cell, OmniControl.CABLE_CELL.get().defaultBlockState());
        // The remaining red part goes into the cell as a red lane; the blue part is then added as
        // a second lane, emptying the hand.
        GameLauncher.useItemOn(cell, Direction.UP);
        hold(new ItemStack(OmniControl.CABLE_PART_ITEMS.get(CableColor.BLUE).get()));
        GameLauncher.useItemOn(cell, Direction.UP);
        assertTrue(GameLauncher.player().getMainHandItem().isEmpty());
        // Sneaking with a colour the cell holds opens a branch on the clicked face.
        hold(new ItemStack(OmniControl.CABLE_PART_ITEMS.get(CableColor.BLUE).get()));
        GameLauncher.player().setShiftKeyDown(true);
        // The cell already holds blue, so this sneaking use adds a north branch to the blue lane
        // instead of a lane.
        GameLauncher.useItemOn(cell, Direction.NORTH);
        GameLauncher.player().setShiftKeyDown(false);
        CableCellEntity entity = (CableCellEntity) level.getBlockEntity(cell);
        assertEquals(List.of(CableColor.RED, CableColor.BLUE), entity.parts().keySet().stream().sorted().toList());
        assertTrue(entity.branch(CableColor.BLUE, Direction.NORTH));
        // Facades are set directly; the mask uses Direction ordinals, so UP alone is 1 << 1 = 2.
        entity.facadeMask(1 << Direction.UP.ordinal());

        hold(ItemStack.EMPTY);
        // Breaking the cell drops one part item per lane, each with its own cable-part data.
        GameLauncher.breakBlock(cell);
        CompoundTag red = part(droppedAt(cell, OmniControl.CABLE_PART_ITEMS.get(CableColor.RED).get()));
        CompoundTag blue = part(droppedAt(cell, OmniControl.CABLE_PART_ITEMS.get(CableColor.BLUE).get()));
        // RED sorts before BLUE, and only that first part carries the facade mask; blue keeps its
        // branch mask, NORTH alone being 1 << 2 = 4.
        assertEquals(1 << Direction.UP.ordinal(), red.getInt("facades"), "the first part carries the facades");
        assertFalse(blue.contains("facades"), "facades drop once");
        assertEquals(1 << Direction.NORTH.ordinal(), blue.getInt("branches"));
    }

    @Test
    void sneakingWithAnEmptyHandTakesTheNearestLaneOutAndTheLastOneTakesTheCell() {
        ServerLevel level = GameLauncher.level();
        BlockPos cell = new BlockPos(845, 100, 20);
        place(cell, OmniControl.CABLE_CELL.get().defaultBlockState());
        CableCellEntity entity = (CableCellEntity) level.getBlockEntity(cell);
        // Two lanes and one branch: white gets an east arm, which puts it nearest the east face's
        // centre.
        entity.add(CableColor.RED);
        entity.add(CableColor.WHITE);
        entity.setBranch(CableColor.WHITE, Direction.EAST, true);
        stand(cell);
        GameLauncher.player().setShiftKeyDown(true);
        // The east face's centre is nearest the white lane's east arm.
        GameLauncher.useItemOn(cell, Direction.EAST);
        // Only the white lane comes out; it drops as a part whose branch mask holds EAST alone, 1
        // << 5 = 32.
        assertEquals(List.of(CableColor.RED), List.copyOf(entity.parts().keySet()));
        ItemStack white = droppedAt(cell, OmniControl.CABLE_PART_ITEMS.get(CableColor.WHITE).get());
        assertEquals(1 << Direction.EAST.ordinal(), part(white).getInt("branches"));

        // With red the last lane left, the sneaking use removes the whole cell and drops the red
        // part.
        GameLauncher.useItemOn(cell, Direction.UP);
        assertTrue(level.getBlockState(cell).isAir(), "the last lane out removes the cell");
        droppedAt(cell, OmniControl.CABLE_PART_ITEMS.get(CableColor.RED).get());

        // The dropped part used on a new cell brings its branch back.
        place(cell, OmniControl.CABLE_CELL.get().defaultBlockState());
        GameLauncher.player().setShiftKeyDown(false);
        hold(white);
        // The white part's saved branch mask is applied when it goes into a new cell.
        GameLauncher.useItemOn(cell, Direction.UP);
        assertTrue(((CableCellEntity) level.getBlockEntity(cell)).branch(CableColor.WHITE, Direction.EAST));
    }

    /** The graph editor's Color List inspector opens the colour editor; its hex field and buttons edit the saved palette. */
    @Test
    void colourEditorEditsTheColorListNodeItWasOpenedFor() {
        BlockPos controllerPos = new BlockPos(805, 100, 50);
        place(controllerPos.below(), Blocks.STONE.defaultBlockState());
        // The player stands south of the stone, facing south, so the controller item lands on the
        // stone's top.
        GameLauncher.player().moveTo(controllerPos.getX() + 0.5, 101, controllerPos.getZ() - 2.5, 0, 0);
        hold(new ItemStack(OmniControl.CONTROLLER.get()));
        GameLauncher.useItemOn(controllerPos.below(), Direction.UP);
        hold(ItemStack.EMPTY);
        GameLauncher.useItemOn(controllerPos, Direction.NORTH);
        GameLauncher.tick(2);
        Screen editor = GameLauncher.client().screen;
        // A right click at this point opens the canvas catalog with its search field focused.
        editor.mouseClicked(10, 90, 1); // the canvas's catalog, searched
        ((EditBox) editor.getFocused()).setValue("color list");
        // Clicks the row in the catalog's layout where the search's Color List entry is drawn,
        // which adds the node.
        editor.mouseClicked(20, 69 + 27 + 10, 0);
        editor.mouseClicked(90, 130, 0); // select the new node
        press(editor, "Edit Color List");
        Screen colours = assertInstanceOf(CoreColorEditorScreen.class, GameLauncher.client().screen);
        EditBox hex = field(colours, "ARGB hex");
        // 0xFF112233 read as a signed int is -15654349, the first value in the saved list.
        hex.setValue("#FF112233");
        press(colours, "Add Color");
        // An invalid hex only shows the format hint; it is not added.
        field(colours, "ARGB hex").setValue("#GG000000");
        assertTrue(frame().contains("Use #AARRGGBB"), frame()::toString);
        // This valid value is never added by button, yet the saved list holds it as -2130706433,
        // so Done keeps the value left in the field.
        field(colours, "ARGB hex").setValue("#80FFFFFF");
        press(colours, "Done");
        assertTrue(GameLauncher.client().screen == editor, "Done returns to the graph editor");

        // The editor's Save sends the graph; the palette is then read back from the controller's
        // stored program.
        press(editor, "Save");
        Program.Node list = ((ControllerEntity) GameLauncher.level().getBlockEntity(controllerPos)).program.nodes.stream()
                .filter(n -> "omnicontrol:color_list".equals(n.typeId)).findFirst().orElseThrow();
        assertEquals("[-15654349,-2130706433]", list.addonPayload.get("colors").toString());
    }

    // ---- rules the jobs rest on ----

    /** The offhand tool keeps the clicked block's own use from running (the controller's editor stays shut). */
    @Test
    void aToolInTheOffhandKeepsTheClickedBlockFromOpening() {
        stand(CONTROLLER);
        // With the tool in the offhand the controller's editor must stay shut; with the offhand
        // emptied the same use opens it.
        GameLauncher.player().setItemInHand(InteractionHand.OFF_HAND, tool(ToolMode.CATALOG));
        GameLauncher.useItemOn(CONTROLLER, Direction.UP);
        GameLauncher.tick(2);
        assertNull(GameLauncher.client().screen);

        GameLauncher.player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        GameLauncher.useItemOn(CONTROLLER, Direction.UP);
        GameLauncher.tick(2);
        assertTrue(GameLauncher.client().screen != null, "without the tool the controller opens its editor");
    }

    @Test
    void toolModeReadsLegacyValuesAndFallsBackToConfigure() {
        assertEquals(ToolMode.CONFIGURE, ToolMode.read(new ItemStack(OmniControl.OMNI_TOOL.get())));
        // Without the v2 marker the legacy int 2 means WRENCH and every other value CONFIGURE;
        // with the marker, 3 means SURVEY and an out-of-range 9 falls back to CONFIGURE.
        assertEquals(ToolMode.WRENCH, ToolMode.read(withModeTag(2, false)), "legacy 2 is the wrench");
        assertEquals(ToolMode.CONFIGURE, ToolMode.read(withModeTag(3, false)), "other legacy values are Configure");
        assertEquals(ToolMode.SURVEY, ToolMode.read(withModeTag(3, true)));
        assertEquals(ToolMode.CONFIGURE, ToolMode.read(withModeTag(9, true)));
        ItemStack legacy = withModeTag(2, false);
        // cycle returns the new mode and writes it into the stack; the unrelated "keep" flag must
        // survive that write.
        assertEquals(ToolMode.CATALOG, ToolMode.cycle(legacy), "cycling goes on from the legacy wrench");
        assertTrue(legacy.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean("keep"), "other custom data is kept");
    }

    /** A non-device gets a hint; a controller tap holds one channel; a tap that disagrees with its controller stops the whole conversion. */
    @Test
    void endpointScreenAndConversionRefusals() {
        ServerLevel level = GameLauncher.level();
        BlockPos stone = new BlockPos(825, 100, 30);
        place(stone, Blocks.STONE.defaultBlockState());
        stand(stone);
        hold(tool(ToolMode.CONFIGURE));
        GameLauncher.useItemOn(stone, Direction.UP);
        GameLauncher.tick(2);
        // On a block that is no device, the tool opens no screen and shows a hint instead.
        assertNull(GameLauncher.client().screen);
        assertEquals("Configure the connected device; cables route its selected networks automatically.", lastOverlay());

        // A controller face takes one channel: a second choice replaces the first.
        BlockPos controllerPos = new BlockPos(835, 100, 30), connector = controllerPos.east(), chest = connector.east();
        place(controllerPos, OmniControl.CONTROLLER.get().defaultBlockState());
        place(chest, Blocks.CHEST.defaultBlockState());
        place(connector, OmniControl.CONNECTOR.get().defaultBlockState());
        GameLauncher.tick(2);
        stand(connector);
        hold(new ItemStack(OmniControl.WRENCH.get()));
        // The west face touches the controller, so its tap screen closes after one choice.
        GameLauncher.useItemOn(connector, Direction.WEST);
        GameLauncher.tick(2);
        press(assertInstanceOf(ConnectorTapScreen.class, GameLauncher.client().screen), "RED");
        GameLauncher.tick(2);
        assertNull(GameLauncher.client().screen, "a controller face's screen closes after its one choice");
        GameLauncher.useItemOn(connector, Direction.WEST);
        GameLauncher.tick(2);
        press(assertInstanceOf(ConnectorTapScreen.class, GameLauncher.client().screen), "BLUE");
        // The second choice replaces the first: the mask holds BLUE's bit alone.
        assertEquals(1 << CableColor.BLUE.ordinal(), ((OmniConnectorEntity) level.getBlockEntity(connector)).channelMask(Direction.WEST));
        GameLauncher.client().setScreen(null);
        ((OmniConnectorEntity) level.getBlockEntity(connector)).setMask(Direction.EAST, 1 << CableColor.BLUE.ordinal());

        hold(tool(ToolMode.CONFIGURE));
        GameLauncher.useItemOn(connector, Direction.UP);
        assertEquals("Controller color disagrees with legacy tap; correct it before conversion", lastOverlay());
        // A refused conversion leaves the connector in place and writes no colour into the chest's
        // endpoint settings.
        assertTrue(level.getBlockState(connector).is(OmniControl.CONNECTOR.get()));
        assertEquals(0, EndpointNetworks.get(level).at(level, chest).colors(), "a refused conversion writes no settings");
    }

    /** Endpoint settings belong to the block entity they were set on: a new chest in the same place starts afresh. */
    @Test
    void endpointSettingsDoNotPassToAReplacedBlockEntity() {
        ServerLevel level = GameLauncher.level();
        BlockPos chest = new BlockPos(850, 100, 40);
        // The stone below lets the chest item be placed again in the same position later.
        place(chest.below(), Blocks.STONE.defaultBlockState());
        place(chest, Blocks.CHEST.defaultBlockState());
        stand(chest);
        hold(tool(ToolMode.CONFIGURE));
        // The colour payload is sent straight to the chest, and the answer has arrived before the
        // mask is read.
        roundTrip(chest, "endpoint_change", colourChange(CableColor.ORANGE));
        assertEquals(1 << CableColor.ORANGE.ordinal(), EndpointNetworks.get(level).at(level, chest).colors());

        hold(ItemStack.EMPTY);
        GameLauncher.breakBlock(chest);
        droppedAt(chest, Items.CHEST);
        hold(new ItemStack(Items.CHEST));
        GameLauncher.useItemOn(chest.below(), Direction.UP);
        assertTrue(level.getBlockState(chest).is(Blocks.CHEST));
        // The new chest at the same position reads 0, so settings are tied to the block entity
        // they were set on.
        assertEquals(0, EndpointNetworks.get(level).at(level, chest).colors());
    }

    // ---- helpers ----

    private static ItemStack withModeTag(int value, boolean marker) {
        // Builds a tool stack whose custom data holds the legacy mode int, the v2 marker only when
        // asked, and an unrelated flag that must survive a cycle.
        CompoundTag tag = new CompoundTag();
        tag.putInt("omnicontrol_tool_mode", value);
        if (marker) tag.putBoolean("omnicontrol_tool_mode_v2", true);
        tag.putBoolean("keep", true);
        ItemStack stack = new ItemStack(OmniControl.OMNI_TOOL.get());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    private static ControllerEntity controller() {
        return Play.controller(CONTROLLER);
    }

    private static boolean hasCatalogNode() {
        return controller().program.nodes.stream().anyMatch(CatalogBlockNodes::isCatalogNode);
    }

    /**
     * Opens the Network side tab of the endpoint screen and clicks a colour swatch, as the player does
     * (positions from the screen's layout: a panel of the given height centred, the tabs on its right).
     */
    private static void clickNetworkSwatch(Screen screen, int panelHeight, CableColor color) {
        // The panel is centred vertically but kept at least 2 from the top; a screen 300 high with
        // a 160-high panel gives top = 70.
        int top = Math.max(2, (screen.height - panelHeight) / 2);
        // Tabs sit right of the panel unless the screen is too narrow: a width of 400 gives
        // min(346, 341) = 341 for tabsX, and tabsY = top + 25.
        int tabsX = Math.min(screen.width / 2 + 142 + 4, Math.max(2, screen.width - 59)), tabsY = top + 25;
        // The Network tab is clicked only when its label is not drawn yet, since a second click
        // would hit the tab again rather than the swatches.
        if (!frame().contains("NETWORK")) assertTrue(screen.mouseClicked(tabsX + 28, tabsY + 25 + 11, 0), "network tab");
        // The swatch pane goes right of the tabs when 180 pixels fit, otherwise left: at width
        // 400, 341 + 180 > 400, so paneX = max(2, 218) = 218.
        int paneX = tabsX + 180 <= screen.width ? tabsX + 61 : Math.max(2, tabsX - 123);
        int i = color.ordinal();
        // Swatches lie four to a row, 27 apart across and 31 down; the click is at the swatch's
        // centre, so ordinal 5 is column 1 of row 1.
        assertTrue(screen.mouseClicked(paneX + 8 + i % 4 * 27 + 11, tabsY + 27 + i / 4 * 31 + 12, 0), "swatch " + color);
        GameLauncher.tick(2); // the server applies the change and sends the screen again
    }

    /** A click on the button, then one more tick for the server's answer. */
    private static void press(Screen screen, String text) {
        // click already ticks once; the extra tick gives the client the server's answer.
        click(screen, text);
        GameLauncher.tick(1);
    }

    private static void place(BlockPos pos, BlockState state) {
        GameLauncher.level().setBlockAndUpdate(pos, state);
    }

    private static void stand(BlockPos near) {
        // Unlike Play.standBy, the player stands 2.5 blocks south and looks straight ahead.
        GameLauncher.player().moveTo(near.getX() + 0.5, near.getY(), near.getZ() + 2.5, 180, 0);
    }

    private static CompoundTag part(ItemStack stack) {
        // Cable-part data lives in the stack's custom data under "omniCablePart"; copyTag reads a
        // copy, so changes to it do not reach the stack.
        return stack.get(DataComponents.CUSTOM_DATA).copyTag().getCompound("omniCablePart");
    }
}
