/*
 * Plays the mod's blocks in a launched game as a player would. Each test places blocks at its own
 * coordinates inside the stated area and stands the player beside them. It then uses held items or
 * breaks blocks through GameLauncher, ticks the game and reads server entities, dropped items and
 * the client's screen or level. Covered cases: picked-up machines keep their settings and
 * NodeWorks scope, and the coal generator burns coal and syncs it to its menu. The generator keeps
 * its energy when mined with a pickaxe and drops nothing by hand. Cables get routes and a cover
 * shape, the wrench opens a connector's tap, and the legacy module array item migrates.
 */
package com.pelredex.omnicontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import java.util.List;

import com.pelredex.omnicontrol.api.nodeworks.MachinePickup;
import com.pelredex.omnicontrol.api.nodeworks.VisualMachineBlock;
import com.pelredex.omnicontrol.client.ConnectorTapScreen;
import com.pelredex.omnicontrol.coal.CoalGeneratorEntity;
import com.pelredex.omnicontrol.coal.CoalGeneratorMenu;
import com.pelredex.omnicontrol.coal.client.CoalGeneratorScreen;
import com.pelredex.omnicontrol.material.MaterialProcessorEntity;
import com.pelredex.omnicontrol.module.LegacyModuleArrayItem;
import com.pelredex.omnicontrol.network.EndpointNetworks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's machine, cable and connector blocks as a player places, uses and breaks them (area x 200..260, z -260..-200). */
class MachinesTest {
    /**
     * Runs after every test, pass or fail, so held items and screens do not carry over.
     */
    @AfterEach
    void cleanUp() {
        putAway();
    }

    @Test
    void materialProcessorPickedUpKeepsItsSettingsAndDeviceScope() {
        ServerLevel level = GameLauncher.level();
        // Controller at x 200, cable east of it, processor two blocks east, so the processor
        // touches the cable's east end.
        BlockPos controllerPos = new BlockPos(200, 100, -260), pos = controllerPos.east(2);
        level.setBlockAndUpdate(controllerPos, OmniControl.CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(controllerPos.east(), OmniControl.CABLE.get().defaultBlockState());
        // Stone under the processor gives the held item a face to be placed on, now and again
        // after pickup.
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        stand(pos, 90); // facing west
        hold(new ItemStack(OmniControl.MATERIAL_PROCESSOR.get()));
        GameLauncher.useItemOn(pos.below(), Direction.UP);
        assertEquals(Direction.EAST, level.getBlockState(pos).getValue(VisualMachineBlock.FACING), "front turned toward the player");
        ControllerEntity controller = (ControllerEntity) level.getBlockEntity(controllerPos);
        // 1 << ordinal turns the controller's colour into a one-bit mask; 0b111111 has one bit for
        // each of the six directions.
        EndpointNetworks.Settings endpoint = new EndpointNetworks.Settings(1 << controller.cableColor.ordinal(), 0b111111, true);
        EndpointNetworks.get(level).set(level, pos, endpoint);
        GameLauncher.tick(21); // the controller takes the processor into its program as a device group

        MaterialProcessorEntity machine = (MaterialProcessorEntity) level.getBlockEntity(pos);
        // This key names the machine's device group in the controller's program, before and after
        // the pickup.
        String key = machine.localNodeView().key();
        assertNotNull(deviceGroup(controller, key), "device group made");
        // Alias and forms get non-default values so the round trip has something to carry.
        deviceGroup(controller, key).alias = "Smelter";
        machine.forms(List.of("fiber"));

        // No tick runs between the break and the check, so the group leaves at break time.
        assertTrue(GameLauncher.breakBlock(pos));
        assertNull(deviceGroup(controller, key), "the scope leaves the controller with the machine");
        ItemStack dropped = droppedAt(pos, OmniControl.MATERIAL_PROCESSOR.get().asItem());
        // The carried state sits under MachinePickup.KEY, then "state", in the item's custom data;
        // getCompound yields an empty tag for a missing key rather than null.
        CompoundTag state = dropped.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getCompound(MachinePickup.KEY).getCompound("state");
        assertEquals(key, state.getCompound("nodeWorksScope").getString("key"));

        // Placing the dropped item on the same stone puts the machine back at pos.
        hold(dropped);
        GameLauncher.useItemOn(pos.below(), Direction.UP);
        MaterialProcessorEntity placed = (MaterialProcessorEntity) level.getBlockEntity(pos);
        assertEquals(List.of("fiber"), placed.forms());
        assertEquals(key, placed.localNodeView().key());
        // The endpoint colours at pos match the ones set before the break.
        assertEquals(endpoint.colors(), EndpointNetworks.get(level).at(level, pos).colors());
        // 21 ticks, as after the first placement, before the alias is read from the rejoined
        // group.
        GameLauncher.tick(21);
        assertEquals("Smelter", deviceGroup(controller, key).alias, "the carried scope rejoined the controller");
    }

    @Test
    void pickedUpMachineShowsWhatItCarriesInItsTooltip() {
        ServerLevel level = GameLauncher.level();
        // The processor stands three blocks east of the generator, and only its dropped item is
        // used.
        BlockPos generator = new BlockPos(240, 100, -250), pos = generator.east(3);
        level.setBlockAndUpdate(pos, OmniControl.MATERIAL_PROCESSOR.get().defaultBlockState());
        assertTrue(GameLauncher.breakBlock(pos));
        level.setBlockAndUpdate(generator, OmniControl.COAL_GENERATOR.get().defaultBlockState());
        stand(generator, 0);
        // Hotbar slot 0 appears as menu slot 28, because 1-27 is the main inventory and 28-36 the
        // hotbar.
        GameLauncher.player().getInventory().setItem(0, droppedAt(pos, OmniControl.MATERIAL_PROCESSOR.get().asItem()));
        // Using the generator opens its menu even with the processor held, giving a screen that
        // shows the player's slots.
        GameLauncher.useItemOn(generator, Direction.SOUTH);
        GameLauncher.tick(1);
        CoalGeneratorScreen screen = assertInstanceOf(CoalGeneratorScreen.class, GameLauncher.client().screen);
        // Hovering hotbar slot 0 (menu slot 28) shows its tooltip; the screen is 176 by 194 and centred.
        Slot slot = screen.getMenu().slots.get(28);
        // Slot 28 sits at slot.x 8 and slot.y 170; on a 480 by 270 screen that gives x = 152 + 8 +
        // 8 = 168 and y = 38 + 170 + 8 = 216, the middle of the 16 px item square.
        int x = (screen.width - 176) / 2 + slot.x + 8, y = (screen.height - 194) / 2 + slot.y + 8;
        // Renders one frame with the mouse over the slot and collects every string drawn, the
        // tooltip included.
        List<String> text = GameLauncher.client().renderFrame(x, y, 0).drawnText;
        assertTrue(text.contains("Material forms and buffer stored") && text.contains("Local output stored"), text::toString);
    }

    @Test
    void coalGeneratorBurnsCoalIntoEnergyShownInItsMenu() {
        BlockPos pos = new BlockPos(210, 100, -250);
        GameLauncher.level().setBlockAndUpdate(pos, OmniControl.COAL_GENERATOR.get().defaultBlockState());
        stand(pos, 0);
        ServerPlayer player = GameLauncher.player();
        // Two coal go in hotbar slot 0, which is menu slot 28.
        player.getInventory().setItem(0, new ItemStack(Items.COAL, 2));

        GameLauncher.useItemOn(pos, Direction.SOUTH);
        CoalGeneratorScreen screen = assertInstanceOf(CoalGeneratorScreen.class, GameLauncher.client().screen);
        CoalGeneratorMenu menu = assertInstanceOf(CoalGeneratorMenu.class, player.containerMenu);
        // Shift-click the hotbar coal (menu slot 28) into the fuel slot.
        GameLauncher.client().gameMode.handleInventoryMouseClick(menu.containerId, 28, 0, ClickType.QUICK_MOVE, GameLauncher.client().player);
        CoalGeneratorEntity generator = (CoalGeneratorEntity) GameLauncher.level().getBlockEntity(pos);
        // The whole stack moves, since the fuel slot takes coal.
        assertEquals(2, generator.fuel().getStackInSlot(0).getCount());
        assertTrue(player.getInventory().getItem(0).isEmpty());

        // After ten ticks one coal has been taken to burn and 400 FE stored. The burn counter
        // falls from 1600 to 1590, so 10 ticks at 400 / 10 = 40 FE each.
        GameLauncher.tick(10);
        assertEquals(1, generator.fuel().getStackInSlot(0).getCount(), "one coal burning");
        assertEquals(400, generator.stored());
        CoalGeneratorMenu shown = screen.getMenu();
        // This is the client's menu, so these values came through the split 16-bit data slots.
        assertEquals(List.of(400, 1590, 1600), List.of(shown.value(0), shown.value(1), shown.value(2)));
        // 100000 is the capacity shown next to the stored amount.
        assertTrue(frame().contains("Energy: 400 / 100000 FE"));
    }

    @Test
    void coalGeneratorBrokenWithAPickaxeKeepsItsEnergyAndByHandDropsNothing() {
        ServerLevel level = GameLauncher.level();
        BlockPos pos = new BlockPos(220, 100, -210);
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(pos, OmniControl.COAL_GENERATOR.get().defaultBlockState());
        ((CoalGeneratorEntity) level.getBlockEntity(pos)).fuel().insertItem(0, new ItemStack(Items.COAL), false);
        GameLauncher.tick(10);
        int stored = ((CoalGeneratorEntity) level.getBlockEntity(pos)).stored();
        stand(pos, 0);
        // Broken with a diamond pickaxe, the generator drops itself with its energy; broken
        // bare-handed, it drops nothing, as checked at the end.
        hold(Items.DIAMOND_PICKAXE);
        assertTrue(GameLauncher.breakBlock(pos));
        ItemStack dropped = droppedAt(pos, OmniControl.COAL_GENERATOR.get().asItem());
        // The tooltip is read as plain strings; the drop must list the exact stored amount.
        List<String> tooltip = dropped.getTooltipLines(Item.TooltipContext.EMPTY, GameLauncher.client().player, TooltipFlag.NORMAL)
                .stream().map(Component::getString).toList();
        assertTrue(stored > 0 && tooltip.contains(stored + " FE stored"), tooltip::toString);

        hold(dropped);
        // Placing the drop on the same stone brings the stored energy back.
        GameLauncher.useItemOn(pos.below(), Direction.UP);
        assertEquals(stored, ((CoalGeneratorEntity) level.getBlockEntity(pos)).stored(), "placed again, it keeps its energy");
        hold(ItemStack.EMPTY);
        assertTrue(GameLauncher.breakBlock(pos));
        // droppedAt fails with AssertionError when no such item lies there, so expecting that
        // error shows nothing dropped.
        assertThrows(AssertionError.class, () -> droppedAt(pos, OmniControl.COAL_GENERATOR.get().asItem()), "broken by hand it drops nothing");
    }

    @Test
    void coalGeneratorMenuCarriesStoredEnergyAbove16Bits() {
        BlockPos pos = new BlockPos(214, 100, -250);
        GameLauncher.level().setBlockAndUpdate(pos, OmniControl.COAL_GENERATOR.get().defaultBlockState());
        CoalGeneratorEntity generator = (CoalGeneratorEntity) GameLauncher.level().getBlockEntity(pos);
        stand(pos, 0);
        GameLauncher.useItemOn(pos, Direction.SOUTH);
        CoalGeneratorMenu shown = ((CoalGeneratorScreen) GameLauncher.client().screen).getMenu();
        // 40000 sets the sign bit of a 16-bit half; 100000 needs the high half.
        for (int stored : new int[]{40000, 100000}) {
            // The stored amount is rewritten through a save/load round trip of the entity's NBT
            // under "energy".
            CompoundTag tag = generator.saveWithoutMetadata(GameLauncher.level().registryAccess());
            tag.putInt("energy", stored);
            generator.loadWithComponents(tag, GameLauncher.level().registryAccess());
            // One tick lets the changed data slots reach the client's menu.
            GameLauncher.tick(1);
            // 40000 is sent as low 40000 and high 0; as a signed short it reads -25536, and
            // value() masks it back. 100000 arrives as low 34464 and high 1.
            assertEquals(stored, shown.value(0));
        }
    }

    @Test
    void cablePlacedBetweenControllerAndDeviceGetsItsRoutes() {
        ServerLevel level = GameLauncher.level();
        // Controller, cable and chest run east in a row; the player places the cable last, between
        // neighbours that already exist.
        BlockPos controllerPos = new BlockPos(220, 100, -240), cablePos = controllerPos.east(), chestPos = cablePos.east();
        level.setBlockAndUpdate(controllerPos, OmniControl.CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(cablePos.below(), Blocks.STONE.defaultBlockState());
        // The chest's endpoint carries only the controller's colour bit, so both cable sides
        // should get that same mask.
        int color = 1 << ((ControllerEntity) level.getBlockEntity(controllerPos)).cableColor.ordinal();
        EndpointNetworks.get(level).set(level, chestPos, new EndpointNetworks.Settings(color, 0b111111, true));

        stand(cablePos, 0);
        hold(new ItemStack(OmniControl.CABLE.get()));
        GameLauncher.useItemOn(cablePos.below(), Direction.UP);
        GameLauncher.tick(2);

        OmniCableEntity cable = (OmniCableEntity) level.getBlockEntity(cablePos);
        // One bit per side: WEST has ordinal 4 and EAST ordinal 5, so 16 | 32 = 48.
        int sides = 1 << Direction.WEST.ordinal() | 1 << Direction.EAST.ordinal();
        assertEquals(sides, cable.deviceMask());
        assertEquals(color, cable.attachmentMask(Direction.WEST));
        assertEquals(color, cable.attachmentMask(Direction.EAST));
        // The client's cable learns the masks too.
        assertEquals(sides, ((OmniCableEntity) GameLauncher.client().level.getBlockEntity(cablePos)).deviceMask());
    }

    @Test
    void coveredCableGrowsItsShapeAndDropsTheCover() {
        ServerLevel level = GameLauncher.level();
        BlockPos pos = new BlockPos(230, 100, -240);
        level.setBlockAndUpdate(pos, OmniControl.CABLE.get().defaultBlockState());
        stand(pos, 0);
        // A maxY below 1 means the bare cable's shape ends under the block's top.
        assertTrue(shapeTop(pos) < 1, "a bare cable stays clear of the top face");
        hold(CableCovers.item(Blocks.STONE.defaultBlockState(), 1));
        // Using a stone cover on the top face adds a plate that reaches the full block height.
        GameLauncher.useItemOn(pos, Direction.UP);
        assertEquals(1.0, shapeTop(pos), 1e-9, "the top cover plate is part of the shape");

        // Breaking drops the cable and a cover item whose material is still stone.
        GameLauncher.breakBlock(pos);
        droppedAt(pos, OmniControl.CABLE.get().asItem());
        assertEquals(Blocks.STONE.defaultBlockState(), droppedAt(pos, OmniControl.CABLE_COVER.get()).get(CableCovers.MATERIAL.get()));
    }

    @Test
    void wrenchOnAConnectorOpensTheTapHitAndPassesOnAMiss() {
        ServerLevel level = GameLauncher.level();
        BlockPos controllerPos = new BlockPos(240, 100, -230), pos = controllerPos.east();
        level.setBlockAndUpdate(controllerPos, OmniControl.CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(pos, OmniControl.CONNECTOR.get().defaultBlockState());
        GameLauncher.tick(2);
        // After two ticks the connector sees the controller on its west side only: 1 << 4 = 16.
        assertEquals(1 << Direction.WEST.ordinal(), ((OmniConnectorEntity) level.getBlockEntity(pos)).deviceMask());
        stand(pos, 0);
        hold(new ItemStack(OmniControl.WRENCH.get()));

        // The top face has no socket: targetTap gives null and the wrench passes the use on.
        assertEquals(InteractionResult.PASS, GameLauncher.useItemOn(pos, Direction.UP));
        GameLauncher.tick(1);
        assertNull(GameLauncher.client().screen);
        // The west face, toward the controller, does hit a tap, so a tap screen opens.
        GameLauncher.useItemOn(pos, Direction.WEST);
        GameLauncher.tick(1); // the client handles the server's open request
        assertInstanceOf(ConnectorTapScreen.class, GameLauncher.client().screen);
    }

    @Test
    void legacyModuleArrayItemPlacesTheModuleArray() {
        ServerLevel level = GameLauncher.level();
        BlockPos pos = new BlockPos(250, 100, -220);
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        // Looked up by its old namespaced id, so saves that use that id still resolve to this
        // item.
        Item legacy = BuiltInRegistries.ITEM.get(ResourceLocation.parse("omnifabrication:module_array"));
        assertInstanceOf(LegacyModuleArrayItem.class, legacy);
        stand(pos, 0);
        hold(new ItemStack(legacy));
        // Placing gives the legacy block first; two ticks later it has become the current module
        // array.
        GameLauncher.useItemOn(pos.below(), Direction.UP);
        assertTrue(level.getBlockState(pos).is(OmniControl.LEGACY_MODULE_ARRAY.get()));
        GameLauncher.tick(2);
        assertTrue(level.getBlockState(pos).is(OmniControl.MODULE_ARRAY.get()), "migrated to the current module array");
    }

    /**
     * Puts the player 2.5 blocks south of the block's centre at its height; a yRot of 0 faces
     * south and 90 faces west.
     */
    private static void stand(BlockPos near, float yRot) {
        GameLauncher.player().moveTo(near.getX() + 0.5, near.getY(), near.getZ() + 2.5, yRot, 0);
    }

    /**
     * The top of the block's outline shape, in block units from 0 to 1, taken with an empty
     * collision context.
     */
    private static double shapeTop(BlockPos pos) {
        return GameLauncher.level().getBlockState(pos).getShape(GameLauncher.level(), pos, CollisionContext.empty()).bounds().maxY;
    }
}
