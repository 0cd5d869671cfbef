package com.pelredex.omnicontrol.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.Play;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.GunState;
import com.pelredex.omnicontrol.network.Labels;
import com.pelredex.omnicontrol.network.ToolMode;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** What the client draws over aimed blocks while an OmniTool, wrench or label gun is held, and the label gun's modifier keys. */
class OverlayTest {
    private static final BlockPos CONTROLLER = new BlockPos(850, 100, 50);
    private static final BlockPos CHEST = CONTROLLER.east(2);

    /** A controller, a cable and a chest that joins the controller's colour. */
    @BeforeAll
    static void cableAChestToAController() {
        GameLauncher.start();
        GameLauncher.level().setBlockAndUpdate(CONTROLLER, OmniControl.CONTROLLER.get().defaultBlockState());
        GameLauncher.level().setBlockAndUpdate(CONTROLLER.east(), OmniControl.CABLE.get().defaultBlockState());
        GameLauncher.level().setBlockAndUpdate(CHEST, Blocks.CHEST.defaultBlockState());
        GameLauncher.player().moveTo(CHEST.getX() + 0.5, 100, CHEST.getZ() + 3.5, 180, 0);
        holdSynced(tool(ToolMode.CONFIGURE));
        send(CHEST, "endpoint_change", colourChange(CableColor.DEFAULT));
        holdSynced(ItemStack.EMPTY);
        GameLauncher.client().setScreen(null); // the endpoint screen the change sent back
    }

    @AfterEach
    void putAway() {
        Minecraft client = GameLauncher.client();
        client.heldKeys.clear();
        holdSynced(ItemStack.EMPTY);
        client.setScreen(null);
        GameLauncher.tick(1);
        client.hitResult = null;
    }

    @Test
    void omniToolAimedAtADeviceShowsItsNameFaceAndNetworks() {
        holdSynced(tool(ToolMode.CONFIGURE));
        aim(CHEST, Direction.SOUTH);
        GameLauncher.tick(12); // the tool's request every 10 client ticks, the server's answer
        List<String> text = frame();
        assertEquals(List.of("[ " + Blocks.CHEST.getName().getString() + " ]", "[ FACE: SOUTH ]",
                "[ Networks: " + CableColor.DEFAULT.name() + " ]", "[ Storage Exposure: On ]"), text);
        assertEquals(1 << CableColor.DEFAULT.ordinal(), ClientOverlay.aimedNetworkColors());

        // Putting the tool away drops what was received.
        holdSynced(ItemStack.EMPTY);
        assertTrue(frame().isEmpty(), frame()::toString);
    }

    @Test
    void wrenchesShowTheFrontAndTheFacingTheNextClickGives() {
        holdSynced(tool(ToolMode.WRENCH));
        aim(CONTROLLER, Direction.UP);
        GameLauncher.tick(12);
        assertEquals(List.of("[ " + OmniControl.CONTROLLER.get().getName().getString() + " ]", "[ FACE: UP ]",
                "[ Network: " + CableColor.DEFAULT.name() + " ]", "[ FRONT: NORTH ]", "[ CLICK -> EAST ]"), frame());

        // The plain wrench needs no answer from the server; its click turns the front toward the player.
        holdSynced(new ItemStack(OmniControl.WRENCH.get()));
        aim(CONTROLLER, Direction.WEST);
        assertEquals(List.of("[ FACE: WEST ]", "[ FRONT: NORTH ]", "[ CLICK -> SOUTH ]"), frame());
        GameLauncher.player().moveTo(CONTROLLER.getX() - 2.5, 100, CONTROLLER.getZ() + 0.5, -90, 0); // facing east
        GameLauncher.tick(1);
        aim(CONTROLLER, Direction.WEST);
        assertEquals(List.of("[ FACE: WEST ]", "[ FRONT: NORTH ]", "[ CLICK -> WEST ]"), frame());
        GameLauncher.useItemOn(CONTROLLER, Direction.WEST);
        assertEquals(Direction.WEST, GameLauncher.level().getBlockState(CONTROLLER).getValue(BlockStateProperties.HORIZONTAL_FACING));
        GameLauncher.player().moveTo(CHEST.getX() + 0.5, 100, CHEST.getZ() + 3.5, 180, 0);
    }

    /** The bound label gun shows a device's labels; the aimed face's caption leads only on the aimed block. */
    @Test
    void labelGunShowsLabelsWithTheFaceCaptionOnlyOnTheAimedBlock() {
        bindLabelGunAndLabelTheChest();
        aim(CONTROLLER, Direction.UP);
        GameLauncher.tick(12);
        assertEquals(List.of("[ CRATE ]"), frame());
        aim(CHEST, Direction.UP);
        assertEquals(List.of("[ FACE: UP ]", "[ CRATE ]"), frame());
    }

    /** One modifier key picks the label gun's action; two at once are refused by the server. */
    @Test
    void labelGunModifierKeysChooseCopyClearOrConflict() {
        bindLabelGunAndLabelTheChest();
        ServerPlayer player = GameLauncher.player();
        clickChestHolding(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_ALT);
        assertEquals("Use only one Label Gun modifier at a time.", lastOverlay());
        assertTrue(Labels.get(GameLauncher.level()).at(CHEST).contains("CRATE"));

        clickChestHolding(GLFW.GLFW_KEY_LEFT_SHIFT);
        assertEquals(List.of("CRATE"), GunState.read(player.getMainHandItem()).activeLabels);

        clickChestHolding(GLFW.GLFW_KEY_LEFT_ALT);
        assertEquals("Cleared 1 labels from " + Blocks.CHEST.getName().getString(), lastOverlay());
        assertFalse(Labels.get(GameLauncher.level()).at(CHEST).contains("CRATE"));
    }

    private static void bindLabelGunAndLabelTheChest() {
        GameLauncher.player().moveTo(CHEST.getX() + 0.5, 100, CHEST.getZ() + 3.5, 180, 0);
        holdSynced(new ItemStack(OmniControl.LABELER.get()));
        GameLauncher.useItemOn(CONTROLLER, Direction.UP);
        GameLauncher.tick(1);
        send(CHEST, "label", "CRATE");
        assertTrue(Labels.get(GameLauncher.level()).at(CHEST).contains("CRATE"));
    }

    private static void clickChestHolding(int... keys) {
        Minecraft client = GameLauncher.client();
        for (int key : keys) client.heldKeys.add(key);
        GameLauncher.useItemOn(CHEST, Direction.UP);
        client.heldKeys.clear();
        GameLauncher.tick(1);
    }

    /** The crosshair on a face of the block; the camera at the player's eyes. */
    private static void aim(BlockPos pos, Direction face) {
        Minecraft client = GameLauncher.client();
        Vec3 location = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        client.hitResult = new BlockHitResult(location, face, pos, false);
        client.mainCamera().setPosition(client.player.getEyePosition());
    }

    /** The overlay's bracketed lines of one frame (other HUD panels, such as a survey scan's, are left out). */
    private static List<String> frame() {
        return Play.frame().stream().filter(line -> line.startsWith("[ ")).toList();
    }
}
