/*
 * Drives a running game through the Module Array as a player would. Two test drives are registered
 * once, then each test places the array, uses items on it, ticks the world and reads the block
 * entity, the player's overlay text and the client screen. The emerald drive grants the one
 * capability the leather drive requires, so which drives are installed decides which bays count as
 * valid. After every test the screen is closed, sneaking and the inventory are reset and the three
 * test positions go back to air, so each test starts from an empty spot and an empty inventory.
 */
package com.pelredex.omnicontrol.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.module.ModuleProcessingRecipe;
import com.pelredex.omnicontrol.api.module.OmniModuleProvider;
import com.pelredex.omnicontrol.api.module.OmniModules;
import com.pelredex.omnicontrol.api.nodeworks.VisualMachineBlock;
import com.pelredex.omnicontrol.module.client.ModuleArrayScreen;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.GameLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Module Array: bays filled by using Module drives on it, its panel, its processing and the legacy block's migration. */
class ModuleArrayTest {
    /**
     * Fixed positions shared by the tests; cleanUp resets exactly these spots, plus the block
     * above LEGACY_FLOOR, to air.
     */
    private static final BlockPos ARRAY = new BlockPos(-420, 100, 50);
    private static final BlockPos LEGACY_FLOOR = new BlockPos(-424, 99, 50);
    /**
     * The only capability id: the emerald drive grants it and the leather drive requires it.
     */
    private static final ResourceLocation CAPABILITY = ResourceLocation.fromNamespaceAndPath("t6", "smelting");

    /** Module drives as an add-on registers them: emerald grants a capability and turns 2 coal into a diamond; leather needs it. */
    @BeforeAll
    static void registerDrives() {
        // Starts the game first, since registration and every test use its level, player and
        // client.
        GameLauncher.start();
        // Anonymous subclass so that only the coal press gets a processing recipe.
        register(new Drive("t6:coal_press", Items.EMERALD, "Coal Press", Set.of(CAPABILITY), Set.of()) {
            @Override public Optional<ModuleProcessingRecipe> processingRecipe(ItemStack input) {
                // Any coal input yields a recipe of 2, a diamond and 3. The processing test reads
                // the 2 as coal used per job and the 3 as work steps: six ticks with work on even
                // ticks give three steps, turning 3 coal into 1 coal plus one diamond.
                return input.is(Items.COAL) ? Optional.of(new ModuleProcessingRecipe(2, new ItemStack(Items.DIAMOND), 3)) : Optional.empty();
            }
        });
        // Grants nothing and needs CAPABILITY, so it only goes in while a drive granting that
        // capability is installed.
        register(new Drive("t6:press_upgrade", Items.LEATHER, "Press Upgrade", Set.of(), Set.of(CAPABILITY)));
    }

    /**
     * JUnit runs this after each test, failed ones included, so no screen, sneaking flag, item or
     * test block carries over to the next test.
     */
    @AfterEach
    void cleanUp() {
        // Closes any panel a test left open; screen is null when none is open.
        if (GameLauncher.client().screen != null) GameLauncher.client().screen.onClose();
        ServerPlayer player = GameLauncher.player();
        player.setShiftKeyDown(false);
        player.getInventory().clearContent();
        for (BlockPos pos : List.of(ARRAY, LEGACY_FLOOR, LEGACY_FLOOR.above()))
            GameLauncher.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        // One tick lets the block removals take effect before the next test starts.
        GameLauncher.tick(1);
    }

    @Test
    void arrayStoresAModuleAndItsPanelShowsAndEjectsIt() {
        ServerPlayer player = standNear(ARRAY, 0);
        placeArray();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 2));

        // Using a stack of two emeralds installs one drive into bay 0 and takes one emerald from
        // the stack.
        GameLauncher.useItemOn(ARRAY, Direction.UP);
        ModuleArrayEntity array = array();
        assertEquals("t6:coal_press", array.bays().get(0).id().toString());
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals("Installed: Coal Press", player.overlayMessages.getLast().getString());

        // With an empty hand the same use opens the panel instead of installing a drive.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        GameLauncher.useItemOn(ARRAY, Direction.UP);
        // The tick gives the client time to open the screen before it is checked.
        GameLauncher.tick(1);
        ModuleArrayScreen screen = assertInstanceOf(ModuleArrayScreen.class, GameLauncher.client().screen);
        List<String> text = frame();
        assertTrue(text.contains("Coal Press"), text::toString);
        // Eight bays in all: one filled and seven shown as empty.
        assertEquals(7, text.stream().filter("Empty bay"::equals).count());

        press("Eject");
        GameLauncher.tick(1);
        // The ejected bay is null again, not an empty drive.
        assertNull(array.bays().get(0));
        // The ejected drive returns to the player as its emerald drive item.
        assertTrue(player.getInventory().contains(new ItemStack(Items.EMERALD)));
        text = frame();
        assertEquals(8, text.stream().filter("Empty bay"::equals).count(), text::toString);
    }

    @Test
    void installedModuleProcessesItsInputAndThePanelTakesTheOutput() {
        ServerPlayer player = standNear(ARRAY, 0);
        placeArray();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        GameLauncher.useItemOn(ARRAY, Direction.UP);
        ModuleArrayEntity array = array();
        // Three coal go straight into bay 0's input slot, without going through the panel.
        array.items().setStackInSlot(array.inputSlot(0), new ItemStack(Items.COAL, 3));

        GameLauncher.tick(6); // work runs on even ticks: three steps
        // 3 coal minus the 2 taken by one job leaves 1.
        assertEquals(1, array.items().getStackInSlot(array.inputSlot(0)).getCount());
        assertTrue(array.items().getStackInSlot(array.outputSlot(0)).is(Items.DIAMOND));
        GameLauncher.tick(6); // one coal left: not enough for another job
        // Still a single diamond, so the leftover coal started no job.
        assertEquals(1, array.items().getStackInSlot(array.outputSlot(0)).getCount());

        // The hand is empty here because the single emerald went into the bay, so this use opens
        // the panel.
        GameLauncher.useItemOn(ARRAY, Direction.UP);
        GameLauncher.tick(1);
        assertInstanceOf(ModuleArrayScreen.class, GameLauncher.client().screen);
        press("Take output");
        GameLauncher.tick(1);
        assertTrue(array.items().getStackInSlot(array.outputSlot(0)).isEmpty());
        assertTrue(player.getInventory().contains(new ItemStack(Items.DIAMOND)));
    }

    @Test
    void drivesNeedTheirCapabilityAndAFreeBay() {
        ServerPlayer player = standNear(ARRAY, 0);
        placeArray();
        ModuleArrayEntity array = array();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LEATHER, 8));
        GameLauncher.useItemOn(ARRAY, Direction.UP);
        assertEquals(0, array.occupiedBayMask(), "needs the capability no installed drive grants");

        // Emerald first into bay 0, so that the leather drives have their capability.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        GameLauncher.useItemOn(ARRAY, Direction.UP);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LEATHER, 8));
        // Eight uses with eight leather fill bays 1 to 7; the eighth use is refused.
        for (int i = 0; i < 8; i++) GameLauncher.useItemOn(ARRAY, Direction.UP);
        // 0xFF has one bit per bay, so all eight bays are full.
        assertEquals(0xFF, array.occupiedBayMask());
        // Seven leather went in, which leaves 1 of the 8.
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals("Module Array has no free bay", player.overlayMessages.getLast().getString());
        // All eight are valid while the emerald drive supplies the capability.
        assertEquals(8, array.validModules());

        // Shift-use ejects the selected drive (the last installed); taking out the granting one invalidates the rest.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        GameLauncher.useItemOn(ARRAY, Direction.UP);
        assertNull(array.bays().get(7));
        // The ejected drive lands in the empty main hand.
        assertTrue(player.getMainHandItem().is(Items.LEATHER));
        // Empty the hand again, because a held drive would be installed by the next use rather
        // than trigger an eject.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Selects bay 0 through the same network action the panel sends; the tick lets the server
        // handle it before the shift-use.
        PacketDistributor.sendToServer(new ModuleArrayNet.Action(ARRAY, "select", 0));
        GameLauncher.tick(1);
        GameLauncher.useItemOn(ARRAY, Direction.UP);
        assertNull(array.bays().get(0));
        // With the emerald drive gone, none of the remaining leather drives has its capability, so
        // the valid count drops to 0 and bay 1 reports invalid.
        assertEquals(0, array.validModules());
        assertFalse(array.valid(1));
    }

    @Test
    void legacyArrayBecomesTheCurrentOneWithItsModulesAndFacing() {
        // Yaw 90 makes the placed block face somewhere other than north, which the facing check
        // below relies on.
        ServerPlayer player = standNear(LEGACY_FLOOR.above(), 90);
        GameLauncher.level().setBlockAndUpdate(LEGACY_FLOOR, Blocks.STONE.defaultBlockState());
        // The legacy block's item is looked up by its registry id in the omnifabrication
        // namespace.
        Item legacyItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse("omnifabrication:module_array"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(legacyItem));
        // Used on the stone floor, the item places the legacy block one above it.
        GameLauncher.useItemOn(LEGACY_FLOOR, Direction.UP);
        BlockPos legacy = LEGACY_FLOOR.above();
        assertTrue(GameLauncher.level().getBlockState(legacy).is(OmniControl.LEGACY_MODULE_ARRAY.get()));
        Direction facing = GameLauncher.level().getBlockState(legacy).getValue(VisualMachineBlock.FACING);
        assertNotEquals(Direction.NORTH, facing, "placed facing the player, not the default");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        // A drive is installed in the legacy block so that migration has bay contents to carry
        // over.
        GameLauncher.useItemOn(legacy, Direction.UP);

        // One tick is enough for the legacy block to be replaced by the current one.
        GameLauncher.tick(1);
        assertTrue(GameLauncher.level().getBlockState(legacy).is(OmniControl.MODULE_ARRAY.get()));
        // The replacement keeps the facing chosen at placement.
        assertEquals(facing, GameLauncher.level().getBlockState(legacy).getValue(VisualMachineBlock.FACING));
        ModuleArrayEntity migrated = (ModuleArrayEntity) GameLauncher.level().getBlockEntity(legacy);
        assertEquals(OmniControl.MODULE_ARRAY_ENTITY.get(), migrated.getType());
        assertEquals("t6:coal_press", migrated.bays().get(0).id().toString());
        // The client level also shows the new block, so the swap reached the client.
        assertTrue(GameLauncher.client().level.getBlockState(legacy).is(OmniControl.MODULE_ARRAY.get()));
    }

    /**
     * A fixed OmniModuleProvider: every answer comes from the constructor arguments, and the
     * drive's id also serves as its context id.
     */
    private static class Drive implements OmniModuleProvider {
        private final ResourceLocation id;
        private final Item item;
        private final String name;
        private final Set<ResourceLocation> grants, needs;

        Drive(String id, Item item, String name, Set<ResourceLocation> grants, Set<ResourceLocation> needs) {
            // ResourceLocation.parse needs the namespace:path form and throws on a malformed id.
            this.id = ResourceLocation.parse(id);
            this.item = item;
            this.name = name;
            this.grants = grants;
            this.needs = needs;
        }

        @Override public ResourceLocation id() { return id; }
        @Override public Item driveItem() { return item; }
        @Override public String displayName() { return name; }
        @Override public ResourceLocation contextId() { return id; }
        @Override public Set<ResourceLocation> capabilities() { return grants; }
        @Override public Set<ResourceLocation> requiredCapabilities() { return needs; }
    }

    /**
     * Registers only when the id is still unknown, so calling registerDrives again in the same
     * game does not register a drive twice.
     */
    private static void register(OmniModuleProvider provider) {
        if (OmniModules.get(provider.id()) == null) OmniModules.register(provider);
    }

    /**
     * Puts the player at the centre line of pos in x and one and a half blocks north of it, at the
     * given yaw, within reach of the block.
     */
    private static ServerPlayer standNear(BlockPos pos, float yaw) {
        ServerPlayer player = GameLauncher.player();
        player.teleportTo(GameLauncher.level(), pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5, yaw, 0);
        return player;
    }

    /**
     * Sets the block directly, then ticks once before any test reads the array.
     */
    private static void placeArray() {
        GameLauncher.level().setBlockAndUpdate(ARRAY, OmniControl.MODULE_ARRAY.get().defaultBlockState());
        GameLauncher.tick(1);
    }

    /**
     * Returns null when the position has no block entity; any other block entity type throws
     * ClassCastException.
     */
    private static ModuleArrayEntity array() {
        return (ModuleArrayEntity) GameLauncher.level().getBlockEntity(ARRAY);
    }
}
