/*
 * Exercises device labels end to end. A one-time setup cables two chests to a controller and joins
 * them. Each test starts with a label gun bound to that controller, and teardown closes any
 * screen, empties the hand and clears both chests' labels so the next test starts from unlabeled
 * chests. The screen tests type into the gun's fields, click its rows, and then check both the
 * stored Labels for the level and the rendered frame. The last two tests call the Labels store
 * directly to cover network-scoped deletion across a save and reload, and the rules on names and
 * per-device counts.
 */
package com.pelredex.omnicontrol.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.OmniControl;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Labels put on devices from the label gun's screen: per device, from the network's library, and deleted network-wide. */
class LabelsTest {
    private static final BlockPos CONTROLLER = new BlockPos(-830, 100, 20);
    /**
     * Each chest sits two blocks from the controller, leaving room for exactly one cable block
     * between them.
     */
    private static final BlockPos EAST = CONTROLLER.east(2);
    private static final BlockPos WEST = CONTROLLER.west(2);

    /** A controller with a cabled chest on each side, both joined to its colour with the wrench. */
    @BeforeAll
    static void cableTwoChests() {
        GameLauncher.start();
        GameLauncher.level().setBlockAndUpdate(CONTROLLER, OmniControl.CONTROLLER.get().defaultBlockState());
        for (BlockPos chest : List.of(EAST, WEST)) GameLauncher.level().setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        GameLauncher.level().setBlockAndUpdate(CONTROLLER.east(), OmniControl.CABLE.get().defaultBlockState());
        GameLauncher.level().setBlockAndUpdate(CONTROLLER.west(), OmniControl.CABLE.get().defaultBlockState());
        // Every later item use happens from this fixed spot two and a half blocks south of the
        // controller's centre.
        GameLauncher.player().moveTo(CONTROLLER.getX() + 0.5, 100, CONTROLLER.getZ() + 2.5, 0, 0);
        joinNetwork(EAST);
        joinNetwork(WEST);
    }

    /** A fresh label gun, bound to the controller by using it there. */
    @BeforeEach
    void bindAGun() {
        // The player is put back each time so every test uses the gun from the same position and
        // facing.
        GameLauncher.player().moveTo(CONTROLLER.getX() + 0.5, 100, CONTROLLER.getZ() + 2.5, 0, 0);
        hold(new ItemStack(OmniControl.LABELER.get()));
        // Using the fresh gun on the controller binds it, and the one-tick wait lets that binding
        // land before the test opens a chest.
        GameLauncher.useItemOn(CONTROLLER, Direction.UP);
        GameLauncher.tick(1);
    }

    @AfterEach
    void putAway() {
        // Closing the screen first means a confirm or label screen left by a failed test does not
        // carry over.
        GameLauncher.client().setScreen(null);
        hold(ItemStack.EMPTY);
        // Only the two chests are cleared; the direct-store tests use their own positions further
        // off.
        Labels labels = Labels.get(GameLauncher.level());
        labels.clear(EAST);
        labels.clear(WEST);
    }

    @Test
    void labelTypedOnTheAssignedTabGoesOnTheDeviceAndRemoveTakesItOff() {
        Screen screen = openLabelScreen(EAST);
        // The surrounding spaces are there to show that the Add path trims before storing.
        field(screen, "New label").setValue("  T12 Ore ");
        click(screen, "Add label");
        assertEquals(Set.of("T12 Ore"), labels().at(EAST));
        assertTrue(frame().contains("T12 Ore"), "the Assigned tab lists the new label");

        // Twenty pixels into row 0 is left of the Delete column, and on the Assigned tab that
        // click removes the row's label.
        clickRow(screen, 0, 20);
        assertEquals(Set.of(), labels().at(EAST));
        assertTrue(frame().contains("No labels assigned"));
    }

    @Test
    void labelLibraryTabAssignsANetworkLabelToAnotherDevice() {
        // EAST carries the label first, so the library can offer it while WEST has none.
        send(EAST, "label", "T12 Shared");
        Screen screen = openLabelScreen(WEST);
        click(screen, "Label Library");
        // The query is lower case and shorter than the label, yet the label is still listed.
        field(screen, "Search existing labels").setValue("t12 sh");
        assertTrue(frame().contains("T12 Shared"), "the network's labels are listed in the library");

        clickRow(screen, 0, 20);
        assertEquals(Set.of("T12 Shared"), labels().at(WEST));
        // Assigning from the library adds the label to WEST and leaves EAST's copy in place.
        assertEquals(Set.of("T12 Shared"), labels().at(EAST));
    }

    @Test
    void deleteFromTheLibraryAsksFirstThenClearsTheLabelFromEveryDeviceOnTheNetwork() {
        send(EAST, "label", "T12 Doomed");
        send(WEST, "label", "T12 Doomed");
        Screen screen = openLabelScreen(EAST);
        click(screen, "Label Library");
        field(screen, "Search existing labels").setValue("T12 Doomed");

        // An offset of 310 lands right of 298, on row 0's Delete control.
        clickRow(screen, 0, 310);
        ConfirmScreen confirm = assertInstanceOf(ConfirmScreen.class, GameLauncher.client().screen);
        assertTrue(frame().contains("Delete label 'T12 Doomed' from this network?"));
        click(confirm, "No");
        // Answering No must restore the very same screen instance, not a new one.
        assertEquals(screen, GameLauncher.client().screen, "the label screen comes back");
        assertTrue(labels().at(WEST).contains("T12 Doomed"), "No keeps the label");

        clickRow(screen, 0, 310);
        click(GameLauncher.client().screen, "Yes");
        // The tick lets the deletion's result reach the client before the frame is read.
        GameLauncher.tick(1);
        assertEquals(Set.of(), labels().at(EAST));
        assertEquals(Set.of(), labels().at(WEST));
        // The count 2 is the two chests, EAST and WEST, that both carried the label.
        assertTrue(frame().contains("Deleted from 2 blocks on this network"), frame().toString());
        assertTrue(frame().contains("No matching labels"), "the library no longer lists it");
    }

    /** What the server refuses when asked to delete, as the mod's own payload carries it. */
    @Test
    void networkDeleteRefusesLabelsNotOnTheNetworkOrNotSpelledExactly() {
        send(EAST, "label", "T12 Kept");
        Screen screen = openLabelScreen(EAST);
        // The label exists on no device, so the server refuses the delete.
        send(EAST, "label_delete_library", "T12 Nowhere");
        assertTrue(frame().contains("Label is no longer on this network"), frame().toString());
        // The leading space makes the name differ from the stored one; unlike Add, this path
        // refuses instead of trimming.
        send(EAST, "label_delete_library", " T12 Kept");
        assertTrue(frame().contains("Label is no longer on this network"));
        assertEquals(Set.of("T12 Kept"), labels().at(EAST));
        // A refusal reports in the frame but leaves the label screen open.
        assertEquals(screen, GameLauncher.client().screen);
    }

    /** Deletion on one controller's network hides the label there only, until re-added there; this survives a reload. */
    @Test
    void networkDeletionIsScopedToItsControllerAndSurvivesReload() {
        Labels labels = labels();
        // These positions are away from the chests, so the store is tested without any network or
        // screen.
        BlockPos a = new BlockPos(-850, 90, 50), b = a.east();
        UUID mine = UUID.randomUUID(), other = UUID.randomUUID();
        labels.add(a, "T12 Scoped", Direction.NORTH);
        labels.add(b, "T12 Scoped");
        // Nothing carries the label at a.below(), so the call returns 0 and records no hidden
        // label for mine.
        assertEquals(0, labels.deleteFromNetwork(mine, List.of(a.below()), "T12 Scoped"), "nothing there: no deletion recorded");
        assertTrue(labels.atForNetwork(a, mine).contains("T12 Scoped"));

        // The label is taken off a itself and hidden for mine at b, which still carries it.
        assertEquals(1, labels.deleteFromNetwork(mine, List.of(a), "T12 Scoped"));
        assertFalse(labels.at(a).contains("T12 Scoped"));
        assertEquals(Set.of(), labels.atForNetwork(b, mine), "hidden at every device for that controller");
        assertEquals(Set.of("T12 Scoped"), labels.atForNetwork(b, other));
        assertTrue(labels.library().contains("T12 Scoped"), "still on a device: kept in the library");

        // The label was already on b and only hidden, yet re-adding returns true, shows it again
        // for mine, and records the new face UP.
        assertTrue(labels.addForNetwork(b, "T12 Scoped", Direction.UP, mine), "re-adding an already-present hidden label shows it");
        assertEquals(Set.of("T12 Scoped"), labels.atForNetwork(b, mine));
        assertEquals(Direction.UP, labels.face(b, "T12 Scoped"));
        // The re-add is for other, so the label stays hidden at a for mine, as the next line
        // checks.
        assertTrue(labels.addForNetwork(a, "T12 Scoped", null, other));
        assertEquals(Set.of(), labels.atForNetwork(a, mine), "a re-add for another controller does not count");

        // Save the level's data and read it back, as reopening the world does.
        GameLauncher.level().getDataStorage().save();
        // Dropping the cached entry under the labels' key makes the next labels() call read what
        // save() just wrote.
        GameLauncher.level().getDataStorage().set("omnicontrol_labels", null);
        Labels reloaded = labels();
        assertEquals(Set.of("T12 Scoped"), reloaded.atForNetwork(b, mine));
        assertEquals(Set.of(), reloaded.atForNetwork(a, mine));
        assertEquals(Set.of("T12 Scoped"), reloaded.atForNetwork(a, other));
        assertEquals(Direction.UP, reloaded.face(b, "T12 Scoped"));

        // The label is on both a and b for other, so the call returns 2, and with no device left
        // carrying it the library entry goes.
        assertEquals(2, reloaded.deleteFromNetwork(other, List.of(a, b), "T12 Scoped"));
        assertFalse(reloaded.library().contains("T12 Scoped"), "the library forgets a label no device carries");
    }

    @Test
    void labelNamesAreTrimmedCheckedAndAtMostSixteenPerDevice() {
        Labels labels = labels();
        BlockPos pos = new BlockPos(-850, 90, 40);
        // Clearing first keeps any labels left at this position from counting toward the sixteen.
        labels.clear(pos);
        assertEquals("Hive 7", Labels.normalized(" Hive 7 "));
        assertEquals("Enter a label", assertThrows(IllegalArgumentException.class, () -> labels.add(pos, "   ")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> labels.add(pos, "a/b"));
        // Thirty-three characters are too many for a name.
        assertThrows(IllegalArgumentException.class, () -> labels.add(pos, "x".repeat(33)));
        // Accented letters, an underscore, a dot and a dash are all accepted.
        assertTrue(labels.add(pos, "Ünïcode_1.2-3"));

        // Fifteen more names on top of the accented one fill the device to sixteen.
        for (int i = 1; i < 16; i++) labels.add(pos, "T12 n" + i);
        assertEquals("Maximum 16 labels per device", assertThrows(IllegalArgumentException.class, () -> labels.add(pos, "T12 n16")).getMessage());
        // An existing name on a full device returns false instead of throwing, so only new names
        // hit the limit.
        assertFalse(labels.add(pos, "T12 n3"), "a full device may re-add its own label");
        assertTrue(labels.remove(pos, "T12 n3"));
        assertTrue(labels.library().contains("T12 n3"), "removing keeps the library entry");

        // put replaces everything on the device, so after the second call only "t12 beta" remains.
        labels.put(pos, "T12 only");
        labels.put(pos, "t12 beta");
        assertEquals(List.of("t12 beta"), List.copyOf(labels.at(pos)));
        labels.put(pos, "");
        assertEquals(Set.of(), labels.at(pos));
        List<String> library = labels.library();
        // A case-insensitive order puts "t12 beta" before "T12 n1", and "T12 n1" before "T12
        // only".
        assertTrue(library.indexOf("t12 beta") < library.indexOf("T12 n1") && library.indexOf("T12 n1") < library.indexOf("T12 only"),
                "sorted without regard to case: " + library);
    }

    // ---- the player's way ----

    private static Labels labels() {
        return Labels.get(GameLauncher.level());
    }

    /** The bound label gun used on a chest opens the label screen. */
    private static Screen openLabelScreen(BlockPos chest) {
        GameLauncher.useItemOn(chest, Direction.UP);
        // Two ticks leave time for the use to reach the server and for the screen to open on the
        // client.
        GameLauncher.tick(2);
        Screen screen = GameLauncher.client().screen;
        assertTrue(screen != null && screen.getTitle().getString().equals("Omni Label Gun"), "label screen did not open");
        return screen;
    }

    /** A click on a row of the label list, dx pixels into the panel (Delete sits at 298 and right of it). */
    private static void clickRow(Screen screen, int row, int dx) {
        // The panel is centred, 348 by 210 from these offsets; with a 480 by 270 window, left is
        // 66 and top is 30.
        int left = screen.width / 2 - 174, top = screen.height / 2 - 105;
        // Rows start 88 pixels below the panel top and are 18 pixels apart, and the extra 8 lands
        // inside the row; row 0 on that window is clicked at y 126.
        assertTrue(screen.mouseClicked(left + dx, top + 88 + row * 18 + 8, 0), "row " + row);
        GameLauncher.tick(1);
    }
}
