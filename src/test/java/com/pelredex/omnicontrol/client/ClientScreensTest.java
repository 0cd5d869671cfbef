/*
 * Places a controller on a stone block in the launched game, then drives client screens: the
 * controller's graph editor, the Omni Guide item, and a catalog-mode tool's overlay. The last test
 * presses Run near the controller and Pause from far away, then reads the server-side program to
 * see which save was accepted. After each test the hand is emptied, any screen is closed and the
 * player is moved back beside the controller, so that no test depends on the one before.
 */
package com.pelredex.omnicontrol.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.GuideContent;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.network.ToolMode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Screens the client opens from the mod's payloads and items: the graph editor and the Omni Guide. */
class ClientScreensTest {
    private static final BlockPos CONTROLLER = new BlockPos(-240, 100, 240);

    @BeforeAll
    static void placeController() {
        GameLauncher.start();
        standNearController();
        // The stone gives the held controller a top face to be placed on.
        GameLauncher.level().setBlockAndUpdate(CONTROLLER.below(), Blocks.STONE.defaultBlockState());
        hold(new ItemStack(OmniControl.CONTROLLER.get()));
        GameLauncher.useItemOn(CONTROLLER.below(), Direction.UP);
        assertTrue(GameLauncher.level().getBlockState(CONTROLLER).is(OmniControl.CONTROLLER.get()));
    }

    @AfterEach
    void cleanUp() {
        hold(ItemStack.EMPTY);
        // setScreen(null) closes whatever screen the test left open.
        GameLauncher.client().setScreen(null);
        // savedEditReachesTheControllerOnlyFromNearby moves the player 20 blocks away, so the
        // position is reset for the next test.
        standNearController();
    }

    @Test
    void controllerUsedWithEmptyHandOpensItsGraphEditor() {
        openEditor(CONTROLLER);
        assertEquals(CONTROLLER, ClientScreens.currentEditorController());
    }

    @Test
    void omniGuideOpensOnTheInstalledChapters() {
        hold(new ItemStack(OmniControl.OMNI_GUIDE.get()));
        GameLauncher.useItem();
        List<String> text = frame();
        List<GuideContent.Chapter> chapters = GuideContent.installed();
        assertFalse(chapters.isEmpty());
        // The heading pairs "Omni Guide · " with the first installed chapter's mod id.
        assertTrue(text.contains("Omni Guide · " + chapters.getFirst().modId()), text.toString());
        for (GuideContent.Chapter chapter : chapters) assertTrue(text.contains(chapter.modId()), chapter.modId() + " in " + text);
        // The first topic of the first chapter must appear as its id in upper case.
        assertTrue(text.contains(chapters.getFirst().topics().getFirst().id().toUpperCase()), text.toString());
    }

    /** The guide's paragraphs and the OmniTool's catalog message read as text, not translation keys. */
    @Test
    void omniGuideParagraphsAndCatalogedBlockNamesShowAsText() {
        hold(new ItemStack(OmniControl.OMNI_GUIDE.get()));
        GameLauncher.useItem();
        Set<String> rows = new LinkedHashSet<>();
        // Thirty frames are read, scrolling down one step after each to reach rows below the first
        // view; the set drops rows seen in several frames.
        for (int i = 0; i < 30; i++) { rows.addAll(frame()); GameLauncher.client().screen.mouseScrolled(0, 0, 0, -1); }
        assertTrue(rows.stream().noneMatch(row -> row.contains("guide.omnicontrol.")), rows.toString());
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("The Controller runs")), rows.toString());
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("An OmniTool crafted with")), rows.toString());

        // The Omni Block is set directly, so it needs no floor, and it is removed at the end so
        // other tests don't see it.
        GameLauncher.level().setBlockAndUpdate(CONTROLLER.east(3), OmniControl.OMNI_BLOCK.get().defaultBlockState());
        hold(tool(ToolMode.CATALOG));
        GameLauncher.useItemOn(CONTROLLER.east(3), Direction.UP);
        assertTrue(lastOverlay().startsWith("Omni Block · "), lastOverlay());
        GameLauncher.level().removeBlock(CONTROLLER.east(3), false);
    }

    /** Run saves the graph through the mod's payload; the server takes it only from a player at the controller. */
    @Test
    void savedEditReachesTheControllerOnlyFromNearby() {
        openEditor(CONTROLLER);
        press("Run");
        GameLauncher.tick(1);
        // The server-side program shows whether the Run save arrived.
        assertTrue(program().enabled, "the running graph was saved on the server");

        // This puts the player 20 blocks east of the controller.
        GameLauncher.player().moveTo(CONTROLLER.getX() + 20.5, 101, CONTROLLER.getZ() + 0.5, 0, 0);
        press("Pause");
        GameLauncher.tick(1);
        // Pause would turn the program off, so enabled staying true means the far save was not
        // applied.
        assertTrue(program().enabled, "a save from out of range is rejected");
    }

    private static com.pelredex.omnicontrol.graph.Program program() {
        return ((ControllerEntity) GameLauncher.level().getBlockEntity(CONTROLLER)).program;
    }

    private static void standNearController() {
        // The +0.5 centres the player on the block; the −2.5 places them 2.5 blocks north of the
        // controller.
        GameLauncher.player().moveTo(CONTROLLER.getX() + 0.5, 101, CONTROLLER.getZ() - 2.5, 0, 0);
    }
}
