/*
 * Plays the Survey Station block and the OmniTool's survey mode inside GameLauncher's running
 * game, sharing one player and one level across all tests. Each test places blocks, teleports the
 * player with standAt, and acts through client calls, server calls or packets. It then advances
 * ticks and checks the tool's charge and cells through LocatorState and the text or vertices of a
 * rendered frame. surveyTool builds a tool already in SURVEY mode with a chosen charge and cells.
 * cleanUp runs after every test and undoes the screen, shift, inventory and station changes so the
 * next test starts from the same world.
 */
package com.pelredex.omnicontrol.survey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.network.ToolMode;
import com.pelredex.omnicontrol.survey.client.SurveyStationScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.GameLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The Survey Station and the OmniTool's survey mode (the locator), played through the launcher's game. */
class SurveyTest {
    private static final BlockPos STATION = new BlockPos(-450, 100, 10);
    private static final BlockPos SCAN_FROM = new BlockPos(-430, 100, 30);

    /**
     * Undoes each test's leftovers in the shared game: any open screen is closed, the shift state
     * some tests set is released, the inventory is emptied, and the station block is removed. The
     * final tick lets those changes take effect before the next test runs.
     */
    @AfterEach
    void cleanUp() {
        Minecraft client = GameLauncher.client();
        if (client.screen != null) client.screen.onClose();
        ServerPlayer player = GameLauncher.player();
        player.setShiftKeyDown(false);
        player.getInventory().clearContent();
        GameLauncher.level().setBlockAndUpdate(STATION, Blocks.AIR.defaultBlockState());
        GameLauncher.tick(1);
    }

    @Test
    void stationOpensOnUseDocksTheToolAndChargesIt() {
        ServerLevel level = GameLauncher.level();
        ServerPlayer player = standAt(STATION.above());
        place(STATION, OmniControl.STATION.get().defaultBlockState());
        player.getInventory().setItem(1, new ItemStack(OmniControl.OMNI_TOOL.get()));

        // Using the station's top face must open its screen on the client and its menu on the
        // server player, as the two asserts below require.
        GameLauncher.useItemOn(STATION, Direction.UP);
        SurveyStationScreen screen = assertInstanceOf(SurveyStationScreen.class, GameLauncher.client().screen);
        assertInstanceOf(SurveyStationMenu.class, player.containerMenu);

        // Shift-click the tool from hotbar slot 1 (menu slot 29) into the dock.
        GameLauncher.client().gameMode.handleInventoryMouseClick(screen.getMenu().containerId, 29, 0, ClickType.QUICK_MOVE,
                GameLauncher.client().player);
        // The tool must now be in the dock and hotbar slot 1 empty, so the quick-move moved the
        // tool rather than copying it.
        SurveyStationEntity station = (SurveyStationEntity) level.getBlockEntity(STATION);
        assertTrue(station.dock().getStackInSlot(0).is(OmniControl.OMNI_TOOL.get()));
        assertTrue(player.getInventory().getItem(1).isEmpty());

        // A cable feeds the station; the station feeds the docked tool at 400 FE a tick.
        assertEquals(1600, level.getCapability(Capabilities.EnergyStorage.BLOCK, STATION, null).receiveEnergy(1600, false));
        // Two ticks at 400 FE move 800 FE, so the tool reads 800 and the station keeps 1600 - 800
        // = 800.
        GameLauncher.tick(2);
        int toolFe = LocatorState.read(station.dock().getStackInSlot(0)).fe();
        assertEquals(800, toolFe);
        assertEquals(800, station.fe());
        // The station screen's frame text must show the charging state and the tool's 800 FE out
        // of its 100000 capacity.
        List<String> text = frame();
        assertTrue(text.contains("CHARGING"), text::toString);
        assertTrue(text.contains("OMNITOOL  800 / 100000 FE"), text::toString);
    }

    @Test
    void stationEnergyIsCappedPerOfferAndShowsAmountsAbove16Bits() {
        ServerLevel level = GameLauncher.level();
        standAt(STATION.above());
        place(STATION, OmniControl.STATION.get().defaultBlockState());
        var energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, STATION, null);
        // An offer of 5000 is cut to 1600, and a negative offer adds nothing, so neither throws.
        assertEquals(1600, energy.receiveEnergy(5000, false));
        assertEquals(0, energy.receiveEnergy(-5, false));
        // Sixty-one more capped offers plus the first make 62 × 1600 = 99200 FE.
        for (int i = 1; i < 62; i++) energy.receiveEnergy(5000, false);

        // 99200 FE travels to the menu in two 16-bit halves (the low one above 32767) and must come back whole.
        GameLauncher.useItemOn(STATION, Direction.UP);
        List<String> text = frame();
        // 99200 = 65536 + 33664, so the high half is 1 and the low half is 33664.
        assertTrue(text.contains("STATION  99200 / 200000 FE"), text::toString);

        // The loop offers until the station accepts nothing, which leaves it exactly at CAPACITY,
        // shown on screen as 200000.
        while (energy.receiveEnergy(5000, false) > 0) { }
        assertEquals(SurveyStationEntity.CAPACITY, energy.getEnergyStored());
    }

    @Test
    void locatorSamplesABlockScansForItAndTheClientGetsTheHighlight() {
        ServerPlayer player = standAt(SCAN_FROM);
        // The gold block sits six blocks along +z and one up. standAt gives yaw 0, which faces +z,
        // so the block lies ahead of the player.
        BlockPos gold = SCAN_FROM.offset(0, 1, 6);
        place(gold, Blocks.GOLD_BLOCK.defaultBlockState());
        // The tool starts with 10000 FE and a HIGHLIGHT cell in slot 0. The sampled block goes
        // into whichever cell selectedTargetCell names.
        ItemStack tool = surveyTool(10_000, new LocatorState.Cell(LocatorState.Kind.HIGHLIGHT, "", 40));
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);

        // Shift + right-click the block: it becomes the tool's target.
        player.setShiftKeyDown(true);
        GameLauncher.useItemOn(gold, Direction.NORTH);
        player.setShiftKeyDown(false);
        LocatorState sampled = LocatorState.read(player.getMainHandItem());
        assertEquals("minecraft:gold_block", sampled.cell(sampled.selectedTargetCell()).target());

        // Right-click the air: scan, pay for the scan and the highlight, answer the client.
        long verticesBefore = frameVertices();
        GameLauncher.useItem();
        GameLauncher.tick(1);
        // A hit takes both SCAN_FE and HIGHLIGHT_FE out of the 10000.
        assertEquals(10_000 - LocatorItem.SCAN_FE - LocatorItem.HIGHLIGHT_FE, LocatorState.read(player.getMainHandItem()).fe());
        String name = Blocks.GOLD_BLOCK.getName().getString();
        List<String> hud = frame();
        assertTrue(hud.contains("OMNITOOL SURVEY · SIGNAL"), hud::toString);
        assertTrue(hud.contains(name + "   AHEAD"), hud::toString);
        // Twelve box edges drawn as lines need two vertices each, and 12 × 2 = 24.
        assertEquals(verticesBefore + 24, frameVertices(), "the highlight box (12 edges) is drawn");
    }

    @Test
    void scanWithoutChargeOrWithoutTargetInRangeTellsThePlayer() {
        ServerPlayer player = standAt(SCAN_FROM);
        // With only 100 FE the scan is refused: the overlay reports No FE and the charge stays at
        // 100.
        ItemStack empty = surveyTool(100, new LocatorState.Cell(LocatorState.Kind.TARGET, "minecraft:emerald_block", 0));
        player.setItemInHand(InteractionHand.MAIN_HAND, empty);
        GameLauncher.useItem();
        GameLauncher.tick(1);
        assertEquals("OmniTool Survey — No FE", lastOverlay());
        assertEquals(100, LocatorState.read(player.getMainHandItem()).fe());

        // A miss still costs the scan and the client shows NO SIGNAL.
        player.setItemInHand(InteractionHand.MAIN_HAND,
                surveyTool(5_000, new LocatorState.Cell(LocatorState.Kind.TARGET, "minecraft:emerald_block", 0)));
        // This test places no emerald block, so the scan is expected to find none in range of
        // SCAN_FROM.
        GameLauncher.useItem();
        GameLauncher.tick(1);
        assertEquals(5_000 - LocatorItem.SCAN_FE, LocatorState.read(player.getMainHandItem()).fe());
        List<String> hud = frame();
        assertTrue(hud.contains("OMNITOOL SURVEY · NO SIGNAL"), hud::toString);
        assertTrue(hud.contains(Blocks.EMERALD_BLOCK.getName().getString() + "   OUT OF RANGE"), hud::toString);

        // The scan cooldown blocks a second scan right away.
        GameLauncher.useItem();
        GameLauncher.tick(1);
        // One tick after the first scan the cooldown still holds, so the charge stays at 5000 -
        // SCAN_FE.
        assertEquals(5_000 - LocatorItem.SCAN_FE, LocatorState.read(player.getMainHandItem()).fe());
    }

    @Test
    void wheelCyclesTheTargetOneStepAndOtherStepsAreDropped() {
        ServerPlayer player = standAt(SCAN_FROM);
        // Cell 0 targets emerald and cell 1 targets gold. The 1000 FE shows as 1% of the tool's
        // 100000 capacity in the overlay below.
        player.setItemInHand(InteractionHand.MAIN_HAND, surveyTool(1_000,
                new LocatorState.Cell(LocatorState.Kind.TARGET, "minecraft:emerald_block", 0),
                new LocatorState.Cell(LocatorState.Kind.TARGET, "minecraft:gold_block", 0)));
        GameLauncher.tick(1);
        // Shift + mouse wheel on the client sends one step.
        Minecraft client = GameLauncher.client();
        // Shift is added to the client's held keys only around the posted event. The finally block
        // removes it even if the post throws, so later tests see shift released.
        client.heldKeys.add(GLFW.GLFW_KEY_LEFT_SHIFT);
        try {
            // A wheel delta of -3 still moves the selection by exactly one, from cell 0 to cell 1.
            NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, -3));
        } finally {
            client.heldKeys.remove(GLFW.GLFW_KEY_LEFT_SHIFT);
        }
        GameLauncher.tick(1);
        assertEquals(1, LocatorState.read(player.getMainHandItem()).selectedTargetCell());
        assertEquals("TARGET 2 · minecraft:gold_block · FE 1%", lastOverlay());
        // A Cycle packet asking for two steps is dropped, so the selection stays at 1.
        PacketDistributor.sendToServer(new LocatorNet.Cycle(false, 2));
        GameLauncher.tick(1);
        assertEquals(1, LocatorState.read(player.getMainHandItem()).selectedTargetCell());
        // With its first field true, a one-step Cycle on this tool yields the NO ABILITIES
        // INSTALLED overlay instead of a target line.
        PacketDistributor.sendToServer(new LocatorNet.Cycle(true, 1));
        GameLauncher.tick(1);
        assertEquals("NO ABILITIES INSTALLED", lastOverlay());
    }

    /**
     * Builds an OmniTool by cycling its mode until it reads SURVEY, whatever mode a new tool
     * starts in. It then sets the charge and writes the given cells to indexes 0, 1 and so on in
     * order. The final write stores the edited LocatorState on the stack.
     */
    private static ItemStack surveyTool(int fe, LocatorState.Cell... cells) {
        ItemStack tool = new ItemStack(OmniControl.OMNI_TOOL.get());
        while (ToolMode.read(tool) != ToolMode.SURVEY) ToolMode.cycle(tool);
        LocatorState state = LocatorState.read(tool);
        state.fe(fe);
        for (int i = 0; i < cells.length; i++) state.cell(i, cells[i]);
        state.write(tool);
        return tool;
    }

    /**
     * Centres the player on the block with yaw and pitch 0, looking level along +z. It also clears
     * the OmniTool cooldown so a scan from an earlier test cannot block this one.
     */
    private static ServerPlayer standAt(BlockPos pos) {
        ServerPlayer player = GameLauncher.player();
        player.teleportTo(GameLauncher.level(), pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        player.getCooldowns().removeCooldown(OmniControl.OMNI_TOOL.get());
        return player;
    }

    /**
     * The tick after placing lets the new block and any block entity settle before the test uses
     * them.
     */
    private static void place(BlockPos pos, BlockState state) {
        GameLauncher.level().setBlockAndUpdate(pos, state);
        GameLauncher.tick(1);
    }

    /** The vertices one frame draws, seen from the player's eyes. */
    private static long frameVertices() {
        Minecraft client = GameLauncher.client();
        // The camera is moved to the player's eyes so the frame is drawn from the player's view.
        client.mainCamera().setPosition(client.player.getEyePosition());
        // The flushed-vertex counter only grows, so the frame's own count is the value after
        // rendering minus the value before.
        long before = client.renderBuffers().bufferSource().flushedVertices();
        client.renderFrame(0, 0, 0);
        return client.renderBuffers().bufferSource().flushedVertices() - before;
    }
}
