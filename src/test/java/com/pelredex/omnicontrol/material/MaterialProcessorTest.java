/*
 * Tests the material processor the way a player uses it: place it, use it to open its screen and
 * menu, shift-click items in, press the screen's buttons, tick the server, then read the machine's
 * handlers and the client's menu. A test item standing for another mod's planks is registered in
 * the static block right after the launcher starts, so it exists before any test runs. Other tests
 * cover the mod's own game tests, the tint of oak fiber, and the world's dust yield, which is
 * pinned in a lock file at server start and restored after a live config edit.
 */
package com.pelredex.omnicontrol.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.material.FeedstockKey;
import com.pelredex.omnicontrol.material.client.MachineScreen;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.GameLauncher;
import net.neoforged.fml.loading.GameLauncher.GameTestResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The material processor as a player uses it, and the world's pinned dust yield it converts with. */
class MaterialProcessorTest {
    private static final BlockPos PROCESSOR = new BlockPos(410, 100, 10);
    /** Another mod's planks: wood, which the processor makes into fiber. */
    private static final Item PLANKS = new Item(new Item.Properties());

    static {
        // Started in the static block rather than a @BeforeAll, so the registration below runs
        // after it, once per class load.
        GameLauncher.start();
        // Registered under the omnicontrol_test namespace; the fiber test expects the processor to
        // offer fiber for it.
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("omnicontrol_test", "oak_planks"), PLANKS);
    }

    @AfterEach
    void cleanUp() {
        putAway();
    }

    @Test
    void modGameTestsPass() {
        List<GameTestResult> results = GameLauncher.runGameTests();
        // At least two results are required, so an empty run, which the loop below would pass,
        // fails here.
        assertTrue(results.size() >= 2, "game tests found: " + results);
        for (GameTestResult result : results) assertTrue(result.passed(), result.name() + ": " + result.message());
    }

    @Test
    void ironIngotPutInTheMenuBecomesPixelDustAtTheWorldYield() {
        ServerPlayer player = GameLauncher.player();
        GameLauncher.level().setBlockAndUpdate(PROCESSOR, OmniControl.MATERIAL_PROCESSOR.get().defaultBlockState());
        // Stands the player two blocks south of the processor's centre, on a level with its top.
        player.moveTo(PROCESSOR.getX() + 0.5, PROCESSOR.getY() + 1, PROCESSOR.getZ() + 2.5, 0, 0);
        player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 3));

        // Using the block must open the screen on the client and the menu on the server; both are
        // checked.
        GameLauncher.useItemOn(PROCESSOR, Direction.UP);
        MachineScreen screen = assertInstanceOf(MachineScreen.class, GameLauncher.client().screen);
        ProcessorMenu menu = assertInstanceOf(ProcessorMenu.class, player.containerMenu);

        // Shift-click the hotbar stack (menu slot 30) into the processor's input.
        GameLauncher.client().gameMode.handleInventoryMouseClick(menu.containerId, 30, 0, ClickType.QUICK_MOVE, GameLauncher.client().player);
        // One tick lets the click reach the server; then all 3 ingots must be in the machine's
        // first input slot.
        GameLauncher.tick(1);
        MaterialProcessorEntity machine = (MaterialProcessorEntity) GameLauncher.level().getBlockEntity(PROCESSOR);
        assertEquals(3, machine.manualInput().getStackInSlot(0).getCount());

        // The Pixel Dust choice is made first, with a tick between, before PROCESS is read and
        // pressed.
        button(screen, "Pixel Dust").onPress();
        GameLauncher.tick(1);
        Button process = button(screen, "PROCESS");
        assertTrue(process.active, "PROCESS is usable by the processor's user");
        process.onPress();
        GameLauncher.tick(1);
        // One tick sends the press, then 21 more pass before the output is checked.
        GameLauncher.tick(21);

        // Read from the config at run time because the yield is pinned per world rather than
        // fixed.
        int yield = MaterialConfig.PIXEL_DUST_YIELD.get();
        ItemStack out = machine.manualOutput().getStackInSlot(0);
        assertEquals(new FeedstockKey(ResourceLocation.withDefaultNamespace("iron"), FeedstockItems.DUST), FeedstockItems.key(out));
        assertEquals(yield, out.getCount(), "one ingot gives the world's yield of dust");
        // One run uses one ingot: 3 − 1 = 2 remain.
        assertEquals(2, machine.manualInput().getStackInSlot(0).getCount());
        // The client's menu shows the output, and the screen reads the machine's status.
        assertEquals(yield, screen.getMenu().slots.get(1).getItem().getCount());
        assertTrue(frame().contains("Output ready"));
    }

    @Test
    void fiberChoiceIsNamedPixelFiber() {
        // Thirty blocks south of the first test's processor, so the two machines never take the
        // same spot.
        BlockPos pos = PROCESSOR.south(30);
        ServerPlayer player = GameLauncher.player();
        GameLauncher.level().setBlockAndUpdate(pos, OmniControl.MATERIAL_PROCESSOR.get().defaultBlockState());
        player.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 2.5, 0, 0);
        player.getInventory().setItem(0, new ItemStack(PLANKS, 16));
        GameLauncher.useItemOn(pos, Direction.UP);
        MachineScreen screen = assertInstanceOf(MachineScreen.class, GameLauncher.client().screen);
        GameLauncher.client().gameMode.handleInventoryMouseClick(player.containerMenu.containerId, 30, 0, ClickType.QUICK_MOVE, GameLauncher.client().player);
        GameLauncher.tick(1);
        // The frame is rendered into the message only when the button is missing.
        assertNotNull(button(screen, "Pixel Fiber"), frame()::toString);
    }

    @Test
    void oakFiberIsTintedWithOaksColour() {
        ItemStack fiber = FeedstockItems.create(ResourceLocation.withDefaultNamespace("oak"), FeedstockItems.FIBER, 1);
        // The colour is taken from the client's item colours for tint index 0.
        assertEquals(0xFF835436, GameLauncher.client().getItemColors().getColor(fiber, 0));
    }

    @Test
    void worldYieldIsPinnedAtServerStartAndLiveEditsAreReverted() throws Exception {
        Path lock = GameLauncher.server().getWorldPath(LevelResource.ROOT).resolve("serverconfig").resolve(MaterialYieldLock.FILE);
        int pinned = MaterialMigration.pinnedWorldYield();
        // The lock file holds exactly one line, yield=<pinned>, ending in a newline.
        assertEquals("yield=" + pinned + "\n", Files.readString(lock));

        // Picks a value other than the pinned one: pinned + 1, or 1 when pinned is 128; for
        // example pinned 8 sets 9.
        MaterialConfig.PIXEL_DUST_YIELD.set(pinned == 128 ? 1 : pinned + 1);
        GameLauncher.tick(1);
        assertEquals(pinned, MaterialConfig.PIXEL_DUST_YIELD.get(), "a live yield edit is reverted within a tick");
        // An existing lock wins over whatever the config asks for.
        assertEquals(pinned, MaterialYieldLock.pin(lock.getParent(), pinned == 128 ? 1 : pinned + 1, List.of()));
    }
}
