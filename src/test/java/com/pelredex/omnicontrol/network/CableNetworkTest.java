/*
 * Builds cable networks in a running game the way a player does, by placing items, wrenching
 * colours onto blocks and ticking, then reads the controller's network and the cables' per-face
 * masks, shapes and covers on server and client. Masks are bit sets: routes, attachments, channels
 * and pixels use one bit per CableColor ordinal, and physical and device masks use one bit per
 * Direction ordinal. putAway resets only the player and screens, and built blocks stay in the
 * world, so each test builds at its own z in the area near X or X + 10. Placement, colouring,
 * tapping, reload and lookups go through the shared helpers at the end.
 */
package com.pelredex.omnicontrol.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.CableCellEntity;
import com.pelredex.omnicontrol.CableCoverGeometry;
import com.pelredex.omnicontrol.CableCovers;
import com.pelredex.omnicontrol.CableJacket;
import com.pelredex.omnicontrol.OmniCableEntity;
import com.pelredex.omnicontrol.OmniConnectorEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.RubberCableGeometry;
import com.pelredex.omnicontrol.api.nodeworks.VisualMachineEntity;
import com.pelredex.omnicontrol.graph.Program;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Cable networks as a player builds them, and the rules of their topology (area x -1060..-1000, z 1000..1060). */
class CableNetworkTest {
    /**
     * Shared x for most builds; each test takes its own z, and X + 10 gives a second column.
     */
    private static final int X = -1055;

    /**
     * Resets the player's sneaking, inventory and open screens; the blocks a test placed stay
     * where they are.
     */
    @AfterEach
    void putAway() {
        ServerPlayer player = GameLauncher.player();
        player.setShiftKeyDown(false);
        player.getInventory().clearContent();
        closeScreens();
        GameLauncher.tick(1);
    }

    // ---- one test per job ----

    @Test
    void cablePartsOfOneColourRunFromTheControllerToAChestJoinedToItsColour() {
        // Controller and chest four blocks apart leave exactly three cable spots between them.
        BlockPos controller = new BlockPos(X, 100, 1004), chest = controller.east(4);
        // Stone under all five positions, with the player standing near the middle.
        floor(controller, 5);
        placeWith(new ItemStack(OmniControl.CONTROLLER.get()), controller);
        colour(controller, CableColor.GREEN);
        // Three green cable parts, one for each placed position.
        hold(new ItemStack(OmniControl.CABLE_PART_ITEMS.get(CableColor.GREEN).get(), 3));
        for (int i = 1; i <= 3; i++) place(controller.east(i));
        placeWith(new ItemStack(Items.CHEST), chest);
        // The wrench toggles green onto the chest so that it joins the green network as a tap.
        colour(chest, CableColor.GREEN);
        // Two ticks let the network rebuild after the last change.
        GameLauncher.tick(2);

        // A placed green cable part becomes the green jacket cable block.
        assertTrue(level().getBlockState(controller.east()).is(OmniControl.JACKET_CABLES.get(CableJacket.GREEN).get()));
        CableNetwork network = controller(controller).network();
        assertEquals(CableColor.GREEN, network.color);
        assertEquals(List.of(), network.errors);
        assertTrue(network.members.containsAll(List.of(controller.east(), controller.east(2), controller.east(3))), network.members::toString);
        assertEquals(Set.of(chest), network.boundary);

        // A mask with only green's bit, which every per-face mask below is compared with.
        int green = 1 << CableColor.GREEN.ordinal();
        OmniCableEntity first = cable(controller.east()), last = cable(controller.east(3));
        assertEquals(green, first.attachmentMask(Direction.WEST), "the controller feeds its colour");
        assertEquals(green, first.routeMask(Direction.EAST));
        assertEquals(green, last.routeMask(Direction.WEST));
        assertEquals(green, last.attachmentMask(Direction.EAST), "the chest taps the green route");
        // maxX of 1.0 means the last cable's arm reaches the east edge of its block, where the
        // chest sits.
        assertEquals(1.0, shape(controller.east(3)).maxX, 1e-9, "the cable's shape reaches into the chest's socket");
    }

    @Test
    void controllerColourChosenWithTheWrenchShowsOnItsFrontAndTravelsWithItsItem() {
        // The connector sits right east of the controller, so its west tap faces the controller.
        BlockPos controller = new BlockPos(X, 100, 1012), connector = controller.east(), elsewhere = controller.east(4);
        floor(controller, 5);
        placeWith(new ItemStack(OmniControl.CONTROLLER.get()), controller);
        GameLauncher.tick(1);
        // The CHANNEL property stores colour ordinal + 1, as this check and the ones below show.
        assertEquals(CableColor.DEFAULT.ordinal() + 1, channel(controller), "a new controller shows the default colour");
        placeWith(new ItemStack(OmniControl.CONNECTOR.get()), connector);

        colour(controller, CableColor.RED);
        assertEquals(CableColor.RED.ordinal() + 1, channel(controller));
        // The client's copy of the block state shows the same channel.
        assertEquals(CableColor.RED.ordinal() + 1, GameLauncher.client().level.getBlockState(controller).getValue(OmniControl.ControllerBlock.CHANNEL));
        assertEquals(CableColor.RED, ((OmniConnectorEntity) level().getBlockEntity(connector)).channel(Direction.WEST), "the tap facing the controller follows");

        hold(ItemStack.EMPTY);
        GameLauncher.breakBlock(controller);
        // The controller's dropped item is taken from where it fell and placed four blocks east.
        placeWith(droppedAt(controller, OmniControl.CONTROLLER.get().asItem()), elsewhere);
        // Right after placing, the channel is still 0; the carried colour appears only after a
        // tick.
        assertEquals(0, channel(elsewhere));
        GameLauncher.tick(1);
        assertEquals(CableColor.RED, controller(elsewhere).cableColor);
        assertEquals(CableColor.RED.ordinal() + 1, channel(elsewhere), "the placed controller shows its carried colour");
    }

    @Test
    void visualMachinePixelsFollowTheNetworksItJoinsAndReturnAfterAReload() {
        BlockPos machine = new BlockPos(X, 100, 1020);
        floor(machine, 1);
        placeWith(new ItemStack(OmniControl.COAL_GENERATOR.get()), machine);
        // One bit per colour ordinal, so red | blue marks both colours.
        int red = 1 << CableColor.RED.ordinal(), blue = 1 << CableColor.BLUE.ordinal();
        colour(machine, CableColor.RED);
        // On a machine the wrench toggles colours: two calls add red and blue, and the third call
        // on red removes red again.
        colour(machine, CableColor.BLUE);
        assertEquals(red | blue, visual(level(), machine).networkPixelMask());
        assertEquals(red | blue, visual(GameLauncher.client().level, machine).networkPixelMask(), "the client shows the same pixels");
        colour(machine, CableColor.RED);
        assertEquals(blue, visual(level(), machine).networkPixelMask());
        assertEquals(blue, visual(GameLauncher.client().level, machine).networkPixelMask());

        // Swaps in a fresh block entity loaded from the saved tag.
        reload(machine);
        assertEquals(0, visual(level(), machine).networkPixelMask(), "pixels are not saved; the load brings them back");
        GameLauncher.tick(1);
        // After one tick the pixels are recomputed from the networks the machine is on.
        assertEquals(blue, visual(level(), machine).networkPixelMask());
    }

    @Test
    void sneakingWithTheWrenchTakesACoverBackIntoTheInventory() {
        BlockPos pos = new BlockPos(X, 100, 1028);
        // Placed directly with no controller, since only the cover matters here.
        level().setBlockAndUpdate(pos, OmniControl.CABLE.get().defaultBlockState());
        stand(pos);
        hold(CableCovers.item(Blocks.STONE.defaultBlockState(), 1));
        // Using the stone cover item on the north face fits the cover there.
        GameLauncher.useItemOn(pos, Direction.NORTH);
        // The client reads the cover from its own block entity, so the placement was synced.
        assertEquals(Blocks.STONE.defaultBlockState(), clientCable(pos).covers().at(Direction.NORTH), "the client learns the cover");

        hold(new ItemStack(OmniControl.WRENCH.get()));
        GameLauncher.player().setShiftKeyDown(true);
        // Sneaking with the wrench on the covered face removes that cover.
        GameLauncher.useItemOn(pos, Direction.NORTH);
        assertNull(cable(pos).covers().at(Direction.NORTH));
        assertNull(clientCable(pos).covers().at(Direction.NORTH));
        // Searches the main inventory slots for the returned cover; orElseThrow fails the test if
        // none came back.
        ItemStack back = GameLauncher.player().getInventory().items.stream().filter(s -> s.is(OmniControl.CABLE_COVER.get())).findFirst().orElseThrow();
        // The returned item carries its stone material as a data component.
        assertEquals(Blocks.STONE.defaultBlockState(), back.get(CableCovers.MATERIAL.get()));
        assertTrue(level().getBlockState(pos).is(OmniControl.CABLE.get()), "the cable stays");
    }

    // ---- rules the jobs rest on ----

    @Test
    void aRunJoiningTwoControllersOfOneColourIsAnErrorButAnotherColourSharesIt() {
        // Two default-colour controllers three blocks apart, with two plain cables between them,
        // form one run.
        BlockPos a = new BlockPos(X, 100, 1036), b = a.east(3);
        set(a, OmniControl.CONTROLLER.get().defaultBlockState());
        set(a.east(), OmniControl.CABLE.get().defaultBlockState());
        set(a.east(2), OmniControl.CABLE.get().defaultBlockState());
        set(b, OmniControl.CONTROLLER.get().defaultBlockState());
        stand(a);
        GameLauncher.tick(2);
        String error = "Multiple controllers on network; execution paused";
        assertEquals(List.of(error), controller(a).network().errors);
        assertEquals(List.of(error), controller(b).network().errors);
        // Running the program while the error stands puts the error into the controller's status.
        controller(a).execute();
        assertTrue(controller(a).status.contains(error), "execution stops with the error");

        // Recolouring b to red gives the run a cyan network and a red network, each with one
        // controller.
        colour(b, CableColor.RED);
        assertEquals(List.of(), controller(a).network().errors);
        CableNetwork red = controller(b).network();
        assertEquals(CableColor.RED, red.color);
        assertEquals(List.of(), red.errors);
        assertTrue(red.members.contains(a.east()), "both colours share the run");

        // Two controllers side by side, no cable: the same rule.
        BlockPos c = a.south(2);
        set(c, OmniControl.CONTROLLER.get().defaultBlockState());
        set(c.east(), OmniControl.CONTROLLER.get().defaultBlockState());
        // Touching controllers join without any cable and report the same error.
        assertEquals(List.of(error), controller(c).network().errors);

        // A network past 4096 blocks stops its walk and reports it (cables laid without block updates, then taken away).
        BlockPos big = new BlockPos(-1046, 110, 1005);
        set(big, OmniControl.CONTROLLER.get().defaultBlockState());
        List<BlockPos> cables = new ArrayList<>();
        // 40 × 10 × 11 = 4400 cables east of the controller, more than the 4096 limit.
        for (int x = 1; x <= 40; x++) for (int y = 0; y < 10; y++) for (int z = 0; z < 11; z++) cables.add(big.offset(x, y, z));
        // Flag 2 updates clients only, with no neighbour updates, so nothing rebuilds while the
        // cables go down one by one.
        for (BlockPos pos : cables) level().setBlock(pos, OmniControl.CABLE.get().defaultBlockState(), 2);
        // The network is read while the cables exist; they are removed right after, before the
        // checks.
        CableNetwork huge = controller(big).network();
        for (BlockPos pos : cables) level().setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        assertEquals(List.of("Network exceeds 4096 blocks; execution paused"), huge.errors);
        // 4097 members, one past the limit, so the walk halts as soon as the limit is exceeded.
        assertEquals(4097, huge.members.size());
    }

    @Test
    void jacketsJoinTheirOwnColourOrGrayAndDoNotChooseTheChannel() {
        // Controller, red jacket, blue jacket and chest in a row going east.
        BlockPos controller = new BlockPos(X, 100, 1044), red = controller.east(), other = red.east(), chest = other.east();
        set(controller, OmniControl.CONTROLLER.get().defaultBlockState());
        set(red, jacket(CableJacket.RED));
        set(other, jacket(CableJacket.BLUE));
        set(chest, Blocks.CHEST.defaultBlockState());
        stand(controller);
        // Toggles the default colour onto the chest so that it becomes a cyan tap.
        colour(chest, CableColor.DEFAULT);
        GameLauncher.tick(2);
        // east is a face bit for physicalMask; cyan is a colour bit for the route and attachment
        // masks.
        int east = 1 << Direction.EAST.ordinal(), cyan = 1 << CableColor.DEFAULT.ordinal();
        assertEquals(0, cable(red).physicalMask() & east, "red does not join blue");
        assertFalse(controller(controller).network().members.contains(other));
        assertFalse(controller(controller).network().boundary.contains(chest));

        set(other, jacket(CableJacket.GRAY));
        GameLauncher.tick(2);
        // Once the blue jacket is replaced by gray, red links east to it.
        assertEquals(east, cable(red).physicalMask() & east, "gray joins any jacket");
        assertTrue(controller(controller).network().boundary.contains(chest));
        assertEquals(cyan, cable(red).routeMask(Direction.EAST), "a red jacket carries the controller's cyan");
        assertEquals(cyan, cable(other).attachmentMask(Direction.EAST));

        // The chest on red only: no red controller, so nothing routes to it.
        colour(chest, CableColor.DEFAULT);
        // The first call toggles cyan off the chest and the second toggles red on, which leaves
        // red only.
        colour(chest, CableColor.RED);
        GameLauncher.tick(2);
        assertFalse(controller(controller).network().boundary.contains(chest));
        // The cable still shows the chest's red attachment even though no route leads there.
        assertEquals(1 << CableColor.RED.ordinal(), cable(other).attachmentMask(Direction.EAST));
        assertEquals(0, cable(red).routeMask(Direction.EAST), "a colour without a controller is not routed");
    }

    @Test
    void eachColourGetsOneLoopFreeRouteTreeFromItsControllerToEveryTap() {
        // Cyan controller, then a, b and c going east; the red controller is south of a, one chest
        // is north of c and another is east of c.
        BlockPos cyanController = new BlockPos(X + 10, 100, 1044), a = cyanController.east(), b = a.east(), c = b.east();
        BlockPos redController = a.south(), side = c.north(), end = c.east();
        set(cyanController, OmniControl.CONTROLLER.get().defaultBlockState());
        // The cables above a and b make a second path from a to b, so the cables form a loop.
        for (BlockPos pos : List.of(a, b, c, a.above(), b.above())) set(pos, OmniControl.CABLE.get().defaultBlockState());
        set(side, Blocks.CHEST.defaultBlockState());
        set(end, Blocks.CHEST.defaultBlockState());
        set(redController, OmniControl.CONTROLLER.get().defaultBlockState());
        stand(b);
        colour(redController, CableColor.RED);
        colour(side, CableColor.DEFAULT);
        colour(end, CableColor.DEFAULT);
        // side taps cyan; end gets cyan and then red, so it taps both colours.
        colour(end, CableColor.RED);
        GameLauncher.tick(2);

        int cyan = 1 << CableColor.DEFAULT.ordinal(), red = 1 << CableColor.RED.ordinal();
        // Each controller feeds a from its own side: cyan from the west, red from the south.
        assertEquals(cyan, cable(a).attachmentMask(Direction.WEST));
        assertEquals(red, cable(a).attachmentMask(Direction.SOUTH));
        // Both colours share the single path a–b–c.
        assertEquals(cyan | red, cable(a).routeMask(Direction.EAST));
        assertEquals(cyan | red, cable(b).routeMask(Direction.WEST));
        assertEquals(cyan | red, cable(b).routeMask(Direction.EAST));
        assertEquals(cyan | red, cable(c).routeMask(Direction.WEST));
        assertEquals(cyan, cable(c).attachmentMask(Direction.NORTH));
        assertEquals(cyan | red, cable(c).attachmentMask(Direction.EAST));
        for (Direction face : Direction.values()) {
            assertEquals(0, cable(a.above()).routeMask(face), "the loop's second path carries no route");
            assertEquals(0, cable(b.above()).routeMask(face));
        }
        // The cyan network reaches both chests, while red reaches only end.
        assertEquals(Set.of(side, end), controller(cyanController).network().boundary);
        assertEquals(Set.of(end), controller(redController).network().boundary);
    }

    @Test
    void connectorTapsDecideWhatPassesAndReachTheClient() {
        BlockPos controller = new BlockPos(X, 100, 1052), connector = controller.east(), chest = connector.east();
        set(controller, OmniControl.CONTROLLER.get().defaultBlockState());
        set(chest, Blocks.CHEST.defaultBlockState());
        set(connector, OmniControl.CONNECTOR.get().defaultBlockState());
        GameLauncher.tick(2);
        stand(connector);
        hold(new ItemStack(OmniControl.WRENCH.get()));
        // Before any tap is set, the connector passes nothing.
        assertFalse(controller(controller).network().members.contains(connector), "a connector without the controller's channel is cut off");

        // West tap cyan toward the controller, then east taps cyan and green toward the chest.
        tap(connector, Direction.WEST, CableColor.DEFAULT);
        tap(connector, Direction.EAST, CableColor.DEFAULT);
        tap(connector, Direction.EAST, CableColor.GREEN);
        int cyan = 1 << CableColor.DEFAULT.ordinal(), green = 1 << CableColor.GREEN.ordinal();
        OmniConnectorEntity entity = (OmniConnectorEntity) level().getBlockEntity(connector);
        assertEquals(cyan | green, entity.channelMask(Direction.EAST), "a device tap holds several channels");
        // The client's connector holds the same taps.
        assertEquals(cyan | green, ((OmniConnectorEntity) GameLauncher.client().level.getBlockEntity(connector)).channelMask(Direction.EAST));
        CableNetwork network = controller(controller).network();
        assertTrue(network.members.contains(connector));
        assertEquals(Set.of(chest), network.boundary);
        assertEquals(cyan | green, entity.attachmentMask(Direction.EAST));

        // A second cyan on the east face toggles it off.
        tap(connector, Direction.EAST, CableColor.DEFAULT);
        assertEquals(green, entity.channelMask(Direction.EAST), "choosing a channel again takes it off");
        // With cyan off the east tap, the cyan network no longer reaches the chest.
        assertFalse(controller(controller).network().boundary.contains(chest));

        // A world saved with the old one-byte-per-face taps: byte n is colour n-1, out of range is none.
        CompoundTag saved = entity.saveWithoutMetadata(level().registryAccess());
        // Removing the current tap fields makes the load read the old byte array instead.
        saved.remove("tapVersion");
        saved.remove("tapMasks");
        // Six bytes in Direction order (down, up, north, south, west, east): west holds the
        // default colour's ordinal + 1, and east holds 200, which is out of range.
        saved.putByteArray("taps", new byte[] {0, 0, 0, 0, (byte) (CableColor.DEFAULT.ordinal() + 1), (byte) 200});
        entity.loadWithComponents(saved, level().registryAccess());
        assertEquals(CableColor.DEFAULT, entity.channel(Direction.WEST));
        // The out-of-range byte loads as no channel at all.
        assertEquals(0, entity.channelMask(Direction.EAST));
    }

    @Test
    void aSettledConnectorBesideAirSendsNoMoreUpdatesAndABrokenChestClearsItsTap() {
        // Controller, cable, connector and chest in a row going east.
        BlockPos controller = new BlockPos(X + 10, 100, 1012), connector = controller.east(2), chest = connector.east();
        // Four stone blocks of floor under the row.
        floor(controller, 4);
        placeWith(new ItemStack(OmniControl.CONTROLLER.get()), controller);
        placeWith(new ItemStack(OmniControl.CABLE.get()), controller.east());
        placeWith(new ItemStack(OmniControl.CONNECTOR.get()), connector);
        placeWith(new ItemStack(Items.CHEST), chest);
        GameLauncher.tick(2);
        hold(new ItemStack(OmniControl.WRENCH.get()));
        tap(connector, Direction.EAST, CableColor.DEFAULT);
        // Three ticks let the routes settle before recording starts.
        GameLauncher.tick(3);
        List<BlockPos> updates = new ArrayList<>();
        var client = level().changeListener;
        // Wraps the level's change listener so every changed position is recorded while still
        // being passed on.
        level().changeListener = pos -> { updates.add(pos); client.accept(pos); };
        GameLauncher.tick(10);
        // Puts the original listener back before the asserts, so a failure does not leave the
        // wrapper in place.
        level().changeListener = client;
        assertFalse(updates.contains(connector), "the routes settled: " + updates);
        assertEquals(Set.of(chest), controller(controller).network().boundary);

        hold(ItemStack.EMPTY);
        // An empty hand here rather than the wrench, which the earlier tap needed.
        GameLauncher.breakBlock(chest);
        GameLauncher.tick(2);
        // The connector's east tap is cleared once its chest is gone.
        assertEquals(0, ((OmniConnectorEntity) level().getBlockEntity(connector)).channelMask(Direction.EAST));
    }

    @Test
    void cableCellsCarryOnlyTheColoursOfTheirLanes() {
        BlockPos controller = new BlockPos(X + 10, 100, 1052), cell = controller.east(), chest = cell.east();
        set(controller, OmniControl.CONTROLLER.get().defaultBlockState());
        set(cell, OmniControl.CABLE_CELL.get().defaultBlockState());
        set(chest, Blocks.CHEST.defaultBlockState());
        // The cell starts empty; a red lane with an east branch gives it red toward the chest.
        CableCellEntity lanes = (CableCellEntity) level().getBlockEntity(cell);
        lanes.add(CableColor.RED);
        lanes.setBranch(CableColor.RED, Direction.EAST, true);
        stand(controller);
        colour(controller, CableColor.RED);
        CableNetwork network = controller(controller).network();
        assertEquals(CableColor.RED, network.color);
        assertTrue(network.members.contains(cell));
        assertEquals(Set.of(chest), network.boundary);

        // Switching the controller to green leaves the cell with no green lane.
        colour(controller, CableColor.GREEN);
        network = controller(controller).network();
        assertFalse(network.members.contains(cell), "a cell without a green lane does not carry green");
        assertEquals(Set.of(), network.boundary);

        // A lane's signal leaves through its branch faces only.
        set(cell.above(), Blocks.REDSTONE_LAMP.defaultBlockState());
        set(cell.below(), Blocks.REDSTONE_LAMP.defaultBlockState());
        lanes.setBranch(CableColor.RED, Direction.UP, true);
        // With the up branch added, a red signal of 9 lights the upper lamp but not the lower one,
        // which has no branch.
        lanes.signal(CableColor.RED, 9);
        assertTrue(level().getBlockState(cell.above()).getValue(RedstoneLampBlock.LIT), "the lamp on the branch face is lit");
        assertFalse(level().getBlockState(cell.below()).getValue(RedstoneLampBlock.LIT));
    }

    @Test
    void cableAndCoverStateSurvivesAReload() {
        BlockPos controller = new BlockPos(X + 10, 100, 1036), pos = controller.east(), chest = pos.east();
        set(controller, OmniControl.CONTROLLER.get().defaultBlockState());
        set(pos, OmniControl.CABLE.get().defaultBlockState());
        set(chest, Blocks.CHEST.defaultBlockState());
        stand(pos);
        colour(chest, CableColor.DEFAULT);
        GameLauncher.tick(2);
        hold(CableCovers.item(Blocks.STONE.defaultBlockState(), 1));
        GameLauncher.useItemOn(pos, Direction.UP);
        OmniCableEntity before = cable(pos);
        // Face bits of the cable's device faces, kept to compare after the reload.
        int devices = before.deviceMask();
        int cyan = 1 << CableColor.DEFAULT.ordinal();

        reload(pos);
        OmniCableEntity after = cable(pos);
        // The reload created a new entity object, so the checks below read loaded state, not the
        // same object.
        assertFalse(before == after);
        assertEquals(devices, after.deviceMask());
        assertEquals(cyan, after.attachmentMask(Direction.EAST));
        assertEquals(Blocks.STONE.defaultBlockState(), after.covers().at(Direction.UP));
        // With the top cover loaded, the shape reaches the block's top at 1.0.
        assertEquals(1.0, shape(pos).maxY, 1e-9, "the loaded cover is part of the shape");

        // A saved tag with stray bits above the six faces loads only the face bits.
        CompoundTag saved = after.saveWithoutMetadata(level().registryAccess());
        // Bit 9 lies above the six face bits 0 to 5.
        saved.putInt("devices", devices | 1 << 9);
        after.loadWithComponents(saved, level().registryAccess());
        assertEquals(devices, after.deviceMask());
    }

    @Test
    void coversKeepTheConnectionTakeOneMaterialPerFaceAndTrimAroundEachOther() {
        BlockPos controller = new BlockPos(X + 10, 100, 1028), pos = controller.east(), chest = pos.east();
        set(controller, OmniControl.CONTROLLER.get().defaultBlockState());
        set(pos, OmniControl.CABLE.get().defaultBlockState());
        set(chest, Blocks.CHEST.defaultBlockState());
        stand(pos);
        colour(chest, CableColor.DEFAULT);
        GameLauncher.tick(2);
        // Device faces before any cover, to compare once the east face is covered.
        int devices = cable(pos).deviceMask();

        hold(CableCovers.item(Blocks.STONE.defaultBlockState(), 3));
        // The first of three stone covers goes on the east face, the one toward the chest.
        GameLauncher.useItemOn(pos, Direction.EAST);
        GameLauncher.tick(2);
        assertEquals(devices, cable(pos).deviceMask(), "a cover over the chest's face keeps the tap");
        assertTrue(controller(controller).network().boundary.contains(chest));

        GameLauncher.useItemOn(pos, Direction.EAST);
        assertEquals("This cable face already has a cover", lastOverlay());
        // The stack went from 3 to 2 with the first cover and stays at 2.
        assertEquals(2, GameLauncher.player().getMainHandItem().getCount(), "a refused cover is not used up");

        GameLauncher.useItemOn(pos, Direction.DOWN);
        // Floor plate first, then north, so that each later plate is trimmed by the earlier ones.
        GameLauncher.useItemOn(pos, Direction.NORTH);
        CableCovers covers = cable(pos).covers();
        // Cover plate thickness, 1/16 of a block.
        double plate = 1.0 / 16;
        // The north plate spans the full x range, starts above the floor plate at 1/16 in y and is
        // 1/16 thick in z.
        assertEquals(new AABB(0, plate, 0, 1, 1, plate), covers.bounds(Direction.NORTH), "a side plate stops at the floor plate");
        // The east plate takes the last 1/16 of x and is trimmed in y by the floor plate and in z
        // by the north plate.
        assertEquals(new AABB(1 - plate, plate, plate, 1, 1, 1), covers.bounds(Direction.EAST), "an X plate also stops at the north plate");

        // A cover item with no material set.
        hold(new ItemStack(OmniControl.CABLE_COVER.get()));
        assertEquals(InteractionResult.FAIL, GameLauncher.useItemOn(pos, Direction.UP));
        assertEquals("No material — craft covers from a block first", lastOverlay());
        assertNull(cable(pos).covers().at(Direction.UP));
    }

    @Test
    void collisionShapesFollowTheMasksAndCoverFacesHideWhereTheyTouch() {
        // Face bits by Direction ordinal, for the connection and device masks.
        int down = 1 << Direction.DOWN.ordinal(), up = 1 << Direction.UP.ordinal(), east = 1 << Direction.EAST.ordinal();
        // With no faces set, only the 0.3–0.7 hub remains.
        assertBox(new AABB(0.3, 0.3, 0.3, 0.7, 0.7, 0.7), RubberCableGeometry.shape(0, 0), "a lone hub");
        // Half the collar width, 0.17625, taken from the centre at 0.5.
        double collar = 0.5 - 0.17625;
        assertBox(new AABB(collar, 0, collar, 1 - collar, 1, 1 - collar), RubberCableGeometry.shape(down | up, 0), "a straight run with its seam collar");
        // A down-and-east corner keeps the hub's width and reaches y 0 and x 1.
        assertBox(new AABB(0.3, 0, 0.3, 1, 0.7, 0.7), RubberCableGeometry.shape(down | east, 0), "a corner keeps its hub");
        // A device on the east face alone: arm to x 1 and socket from 4.55/16 to 11.45/16 in y and
        // z.
        assertBox(new AABB(0.3, 4.55 / 16, 4.55 / 16, 1, 11.45 / 16, 11.45 / 16), RubberCableGeometry.shape(0, east), "a device arm ends in a socket");
        // assertSame shows that bit 6 is dropped before the shape is chosen, so both calls return
        // the very same object.
        assertSame(RubberCableGeometry.shape(east, 0), RubberCableGeometry.shape(east | 1 << 6, 1 << 6), "bits above the six faces are ignored");

        // A floor plate and a north plate, each 1/16 thick.
        AABB floor = new AABB(0, 0, 0, 1, 1.0 / 16, 1), north = new AABB(0, 0, 0, 1, 1, 1.0 / 16);
        // Tested with itself as the only neighbour, the box keeps all six faces.
        List<CableCoverGeometry.Patch> alone = CableCoverGeometry.exposed(floor, List.of(floor));
        assertEquals(6, alone.size(), "a box never hides its own faces");
        // Only the UP patches of the floor plate while the north plate stands on it.
        List<CableCoverGeometry.Patch> top = CableCoverGeometry.exposed(floor, List.of(north)).stream().filter(p -> p.face() == Direction.UP).toList();
        // The single remaining top patch starts at 1/16, so the strip under the north plate is
        // gone.
        assertEquals(List.of(new CableCoverGeometry.Patch(Direction.UP, new CableCoverGeometry.Rect(1.0 / 16, 0, 1, 1))), top, "the north plate hides the strip it stands on");
        // A rect that covers the whole square leaves nothing after subtraction.
        assertEquals(List.of(), CableCoverGeometry.subtract(new CableCoverGeometry.Rect(0, 0, 1, 1), new CableCoverGeometry.Rect(-1, -1, 2, 2)));
    }

    // ---- helpers ----

    private static ServerLevel level() {
        return GameLauncher.level();
    }

    private static void set(BlockPos pos, BlockState state) {
        // setBlockAndUpdate, with neighbour and client updates, unlike the flag-2 setBlock in the
        // large network check.
        level().setBlockAndUpdate(pos, state);
    }

    private static BlockState jacket(CableJacket jacket) {
        return OmniControl.JACKET_CABLES.get(jacket).get().defaultBlockState();
    }

    private static void floor(BlockPos from, int length) {
        // Stone under each of length positions going east from from, then the player stands by the
        // middle one.
        for (int i = 0; i < length; i++) set(from.below().east(i), Blocks.STONE.defaultBlockState());
        stand(from.east(length / 2));
    }

    private static void stand(BlockPos near) {
        // Three and a half blocks south of near, at yaw 180 (north), facing back toward it.
        GameLauncher.player().moveTo(near.getX() + 0.5, near.getY(), near.getZ() + 3.5, 180, 0);
    }

    /** Uses the held item on the floor under pos, as a player places a block there. */
    private static void place(BlockPos pos) {
        GameLauncher.useItemOn(pos.below(), Direction.UP);
    }

    private static void placeWith(ItemStack stack, BlockPos pos) {
        hold(stack);
        place(pos);
    }

    /** The wrench's network swatch: a controller takes the colour, another device toggles it. */
    private static void colour(BlockPos pos, CableColor colour) {
        // The held stack is copied and put back afterwards, so that swapping in the wrench leaves
        // the test's held item as it was.
        ItemStack held = GameLauncher.player().getMainHandItem().copy();
        hold(new ItemStack(OmniControl.WRENCH.get()));
        // Sends the wrench's endpoint_change request for this block and colour.
        roundTrip(pos, "endpoint_change", colourChange(colour));
        hold(held);
    }

    private static void tap(BlockPos connector, Direction face, CableColor colour) {
        // The tap request carries the face name and colour ordinal as JSON.
        roundTrip(connector, "connector_tap", Program.JSON.toJson(new Net.ConnectorTap(face.getName(), colour.ordinal())));
    }

    /** As a chunk load does: a fresh block entity read from the saved one takes its place. */
    private static void reload(BlockPos pos) {
        BlockEntity old = level().getBlockEntity(pos);
        // Saves without metadata, then builds a new entity from the block itself for the same
        // state and loads the tag into it.
        CompoundTag saved = old.saveWithoutMetadata(level().registryAccess());
        BlockEntity fresh = ((EntityBlock) level().getBlockState(pos).getBlock()).newBlockEntity(pos, level().getBlockState(pos));
        fresh.loadWithComponents(saved, level().registryAccess());
        // setBlockEntity puts the fresh entity at pos in place of the old one.
        level().setBlockEntity(fresh);
    }

    private static OmniCableEntity cable(BlockPos pos) {
        return (OmniCableEntity) level().getBlockEntity(pos);
    }

    private static OmniCableEntity clientCable(BlockPos pos) {
        return (OmniCableEntity) GameLauncher.client().level.getBlockEntity(pos);
    }

    private static VisualMachineEntity visual(net.minecraft.world.level.Level level, BlockPos pos) {
        return (VisualMachineEntity) level.getBlockEntity(pos);
    }

    private static int channel(BlockPos controller) {
        // The raw CHANNEL property: 0 before a colour is shown, otherwise colour ordinal + 1.
        return level().getBlockState(controller).getValue(OmniControl.ControllerBlock.CHANNEL);
    }

    private static AABB shape(BlockPos pos) {
        // The outline shape under an empty collision context, reduced to its bounding box.
        return level().getBlockState(pos).getShape(level(), pos, CollisionContext.empty()).bounds();
    }

    private static void assertBox(AABB expected, VoxelShape shape, String message) {
        AABB bounds = shape.bounds();
        // Each of the six bounds is compared within 1e-5, since the expected edges come from
        // double arithmetic such as 4.55 / 16.
        double e = 1e-5;
        assertTrue(Math.abs(expected.minX - bounds.minX) < e && Math.abs(expected.minY - bounds.minY) < e && Math.abs(expected.minZ - bounds.minZ) < e
                && Math.abs(expected.maxX - bounds.maxX) < e && Math.abs(expected.maxY - bounds.maxY) < e && Math.abs(expected.maxZ - bounds.maxZ) < e,
                message + ": " + bounds);
    }
}
