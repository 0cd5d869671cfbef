package com.pelredex.omnicontrol.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.GuideContent;
import com.pelredex.omnicontrol.OmniControl;

import java.util.List;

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
        GameLauncher.level().setBlockAndUpdate(CONTROLLER.below(), Blocks.STONE.defaultBlockState());
        hold(new ItemStack(OmniControl.CONTROLLER.get()));
        GameLauncher.useItemOn(CONTROLLER.below(), Direction.UP);
        assertTrue(GameLauncher.level().getBlockState(CONTROLLER).is(OmniControl.CONTROLLER.get()));
    }

    @AfterEach
    void cleanUp() {
        hold(ItemStack.EMPTY);
        GameLauncher.client().setScreen(null);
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
        assertTrue(text.contains("Omni Guide · " + chapters.getFirst().modId()), text.toString());
        for (GuideContent.Chapter chapter : chapters) assertTrue(text.contains(chapter.modId()), chapter.modId() + " in " + text);
        assertTrue(text.contains(chapters.getFirst().topics().getFirst().id().toUpperCase()), text.toString());
    }

    /** Run saves the graph through the mod's payload; the server takes it only from a player at the controller. */
    @Test
    void savedEditReachesTheControllerOnlyFromNearby() {
        openEditor(CONTROLLER);
        press("Run");
        GameLauncher.tick(1);
        assertTrue(program().enabled, "the running graph was saved on the server");

        GameLauncher.player().moveTo(CONTROLLER.getX() + 20.5, 101, CONTROLLER.getZ() + 0.5, 0, 0);
        press("Pause");
        GameLauncher.tick(1);
        assertTrue(program().enabled, "a save from out of range is rejected");
    }

    private static com.pelredex.omnicontrol.graph.Program program() {
        return ((ControllerEntity) GameLauncher.level().getBlockEntity(CONTROLLER)).program;
    }

    private static void standNearController() {
        GameLauncher.player().moveTo(CONTROLLER.getX() + 0.5, 101, CONTROLLER.getZ() - 2.5, 0, 0);
    }
}
