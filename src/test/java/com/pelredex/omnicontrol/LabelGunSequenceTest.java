/*
 * Drives the label gun through the real screens of a launched game. Setup runs once: it places a
 * controller, a cable and a chest in a row and puts the chest on the default cable colour. Each
 * test then binds a fresh gun to the controller, uses it on the chest and switches the label
 * screen to its Sequence tab. One test checks that saved settings reach the gun's tooltip and that
 * applying labels the chest and advances the number. The other checks that a step of zero is
 * refused by both the screen and the server.
 */
package com.pelredex.omnicontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import java.util.List;

import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.GunState;
import com.pelredex.omnicontrol.network.Labels;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The label gun's numbered sequence, set from the label screen's Sequence tab and applied to a cabled chest. */
class LabelGunSequenceTest {
    /**
     * Positive z, apart from the x 200..260, z -260..-200 area that MachinesTest uses.
     */
    private static final BlockPos CONTROLLER = new BlockPos(230, 100, 230);
    private static final BlockPos CHEST = CONTROLLER.east(2);

    /** A controller, a cable and a chest; the chest joins the controller's colour through the wrench's endpoint screen. */
    @BeforeAll
    static void cableAChestToAController() {
        GameLauncher.start();
        GameLauncher.level().setBlockAndUpdate(CONTROLLER, OmniControl.CONTROLLER.get().defaultBlockState());
        GameLauncher.level().setBlockAndUpdate(CONTROLLER.east(), OmniControl.CABLE.get().defaultBlockState());
        GameLauncher.level().setBlockAndUpdate(CHEST, Blocks.CHEST.defaultBlockState());
        // The player stands at x+1.5, z+2.5, above the cable's column and two blocks south, within
        // reach of both controller and chest.
        GameLauncher.player().moveTo(CONTROLLER.getX() + 1.5, 100, CONTROLLER.getZ() + 2.5, 0, 0);
        holdSynced(new ItemStack(OmniControl.WRENCH.get()));
        GameLauncher.useItemOn(CHEST, Direction.UP);
        GameLauncher.tick(1);
        send(CHEST, "endpoint_change", colourChange(CableColor.DEFAULT));
        // Closes the endpoint screen so the first test starts with no screen open.
        GameLauncher.client().setScreen(null);
    }

    @AfterEach
    void putAway() {
        // Each test leaves the label screen open and a gun in hand; clearing both keeps the next
        // openSequenceTab check independent of the previous test.
        GameLauncher.client().setScreen(null);
        holdSynced(ItemStack.EMPTY);
    }

    @Test
    void sequenceTabSavesTheSettingsAndApplyNextLabelsTheDevice() {
        Screen screen = openSequenceTab();
        click(screen, "Armed: OFF");
        field(screen, "Base name").setValue("Hive ");
        field(screen, "Next number").setValue("5");
        field(screen, "Step").setValue("10");
        // Base "Hive ", next 5 and step 10, so the tooltip should read "Hive 5" and "+10".
        click(screen, "Save settings");
        List<String> tooltip = tooltip();
        assertTrue(tooltip.contains("Next Label: Hive 5"), tooltip.toString());
        assertTrue(tooltip.contains("Increment: +10"), tooltip.toString());

        // The chest gets number 5 and the next number advances by the step: 5 + 10 = 15.
        click(screen, "Apply next");
        assertTrue(Labels.get(GameLauncher.level()).at(CHEST).contains("Hive 5"));
        assertEquals("Hive 15", GunState.read(GameLauncher.player().getMainHandItem()).current());
        assertTrue(tooltip().contains("Next Label: Hive 15"));
    }

    @Test
    void aStepOfZeroIsRefusedAndTheGunKept() {
        Screen screen = openSequenceTab();
        // Copied so the stack can be compared with its state from before the save attempt.
        ItemStack before = GameLauncher.player().getMainHandItem().copy();
        field(screen, "Step").setValue("0");
        click(screen, "Save settings");
        assertTrue(ItemStack.matches(before, GameLauncher.player().getMainHandItem()), "step 0 was stored from the screen");
        assertTrue(frame().contains("Invalid sequence settings"));

        // The server checks too: the mod's own payload with step 0, as a modified client could send it.
        GunState zero = new GunState();
        zero.armed = true;
        zero.step = 0;
        // The same action the screen's save would send, aimed at the chest, with step 0 in its
        // JSON.
        send(CHEST, "gun_config", Program.JSON.toJson(zero));
        assertTrue(ItemStack.matches(before, GameLauncher.player().getMainHandItem()), "the server stored step 0");
    }

    /** A fresh label gun bound to the controller, used on the chest, then the Sequence tab. */
    private static Screen openSequenceTab() {
        holdSynced(new ItemStack(OmniControl.LABELER.get()));
        GameLauncher.useItemOn(CONTROLLER, Direction.UP);
        GameLauncher.tick(1);
        // Using the gun on the controller binds it; a failed bind stops here rather than at the
        // screen check.
        assertTrue(GunState.read(GameLauncher.player().getMainHandItem()).isBound());
        GameLauncher.useItemOn(CHEST, Direction.UP);
        GameLauncher.tick(2); // the screen opens, then its security status arrives
        Screen screen = GameLauncher.client().screen;
        // Matched by title, so any other screen left open fails with a clear message.
        assertTrue(screen != null && screen.getTitle().getString().equals("Omni Label Gun"), "label screen did not open");
        click(screen, "Sequence");
        return screen;
    }
}
