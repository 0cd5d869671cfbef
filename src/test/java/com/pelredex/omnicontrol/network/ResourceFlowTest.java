/*
 * Drives fluid and energy transfer through two controller networks that are built in the world on
 * first use and reused by later tests. One is a power line where a coal generator feeds a survey
 * station. The other is a resource line whose tanks, generator and chests are joined and labeled
 * as a player would do it. The resource tests assemble Program graphs from catalog nodes, save
 * them through the editor's payload, run the controller once, and check tank contents, chest
 * counts and the controller's status lines. Because the networks persist, tests reset the tanks
 * first; the tanks are a test-only block entity registered in the static initializer with fluid
 * and energy capabilities.
 */
package com.pelredex.omnicontrol.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.Play;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.coal.CoalGeneratorEntity;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.survey.SurveyStationEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.loading.GameLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Fluids and energy on a controller network: PowerNetworks feeding a machine from the coal generator, and
 * Move Fluid / Move Energy programs with their filters, reserves, stock targets, routing and queries
 * (area x -660..-600, z 600..660, y 100).
 */
class ResourceFlowTest {
    // Power network: generator and survey station on one cable line.
    private static final BlockPos POWER = new BlockPos(-650, 100, 610);
    /**
     * Both devices sit north of the cable line, the generator beside the first cable and the
     * station beside the third.
     */
    private static final BlockPos GENERATOR = POWER.east().north(), STATION = POWER.east(3).north();
    // Resource network: three tanks north of the cable line, a generator south of it.
    private static final BlockPos CONTROLLER = new BlockPos(-630, 100, 640);
    /**
     * The cable runs six blocks east; each device touches a different cable block from the north
     * or the south.
     */
    private static final BlockPos TANK_A = CONTROLLER.east().north(), TANK_B = CONTROLLER.east(3).north(),
            TANK_C = CONTROLLER.east(5).north(), SOURCE_GENERATOR = CONTROLLER.east().south();
    private static final BlockPos CHEST_IN = CONTROLLER.east(3).south(), CHEST_OUT = CONTROLLER.east(5).south();

    private static final TankBlock TANK_BLOCK;
    private static final BlockEntityType<Tank> TANK_TYPE;

    static {
        GameLauncher.start();
        TANK_BLOCK = new TankBlock();
        BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("omnicontrol_test", "tank"), TANK_BLOCK);
        // The type has no data-fixer type because it exists only for these tests.
        TANK_TYPE = BlockEntityType.Builder.of(Tank::new, TANK_BLOCK).build(null);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("omnicontrol_test", "tank"), TANK_TYPE);
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        // A query from the west side reaches the separate one-tank store, while every other side,
        // null included, reaches the two-tank store.
        capabilities.registerBlockEntity(Capabilities.FluidHandler.BLOCK, TANK_TYPE, (tank, side) -> side == Direction.WEST ? tank.west : tank.fluid);
        // Energy is exposed the same way on every side.
        capabilities.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, TANK_TYPE, (tank, side) -> tank.power);
    }

    /**
     * These flags let each network be built once and reused; the builders still rebuild if the
     * controller's block entity has gone.
     */
    private static boolean powerBuilt, resourcesBuilt;

    @AfterEach
    void cleanUp() {
        hold(ItemStack.EMPTY);
        GameLauncher.client().setScreen(null);
    }

    // ---- jobs ----

    @Test
    void coalGeneratorEnergyReachesAStationOnTheSameControllerNetwork() {
        buildPowerNetwork();
        charge(GENERATOR, 5000);
        int before = station().fe();
        GameLauncher.tick(1);
        // A single tick moves exactly the generator's IO amount, neither more nor less.
        assertEquals(before + CoalGeneratorEntity.IO, station().fe(), "one tick moves the generator's IO budget");
        assertEquals(5000 - CoalGeneratorEntity.IO, generator(GENERATOR).stored());
        GameLauncher.tick(4);
        // Four more ticks move the rest, so all 5000 have reached the station after five ticks in
        // all.
        assertEquals(before + 5000, station().fe());
        assertEquals(0, generator(GENERATOR).stored());
    }

    @Test
    void moveFluidAndMoveEnergyProgramPumpsFromLabeledDevicesIntoATank() {
        buildResourceNetwork();
        resetTanks();
        tank(TANK_A).fluids[0] = new FluidStack(Fluids.WATER, 5000);
        charge(SOURCE_GENERATOR, 5000);
        Program graph = new Program();
        // The fluid route and the energy route share one graph, and a single run executes both.
        Program.Node fluid = chain(graph, node(graph, "fluid_input", "A"), node(graph, "move_fluid", null), node(graph, "fluid_output", "B"));
        Program.Node energy = chain(graph, node(graph, "energy_input", "GEN"), node(graph, "move_energy", null), node(graph, "energy_output", "B"));
        save(graph);
        runOnce(CONTROLLER);
        assertTrue(controller().status.contains("Move #" + fluid.id + ": 5000 resource units moved"), controller().status.toString());
        assertEquals(5000, stored(TANK_B, Fluids.WATER));
        assertEquals(0, stored(TANK_A, Fluids.WATER));
        // Energy moves in the same run as the fluid, but only 1000 of the generator's 5000 leave
        // it.
        assertTrue(controller().status.contains("Move #" + energy.id + ": 1000 resource units moved"), controller().status.toString());
        assertEquals(1000, tank(TANK_B).energy);
        assertEquals(4000, generator(SOURCE_GENERATOR).stored());
    }

    // ---- rules ----

    @Test
    void powerFlowsOnlyToJoinedEndpointsOfAHealthyNetwork() {
        buildPowerNetwork();
        int before = station().fe();
        // This is the payload the wrench sends to toggle an endpoint's membership, reused for the
        // off and on steps below.
        String toggle = colourChange(CableColor.DEFAULT);
        // The wrench toggles the station off the network: the power links are rebuilt without it.
        hold(OmniControl.WRENCH.get());
        send(STATION, "endpoint_change", toggle);
        charge(GENERATOR, 3000);
        GameLauncher.tick(2);
        assertEquals(before, station().fe(), "a station off the network gets nothing");

        // A second controller on the cable pauses the network: nothing moves until it goes.
        BlockPos second = POWER.east(2).south();
        GameLauncher.level().setBlockAndUpdate(second, OmniControl.CONTROLLER.get().defaultBlockState());
        // The station rejoins while the second controller is present, so rejoining by itself does
        // not resume the flow.
        send(STATION, "endpoint_change", toggle);
        GameLauncher.tick(21);
        assertEquals(before, station().fe(), "a network with two controllers moves no energy");
        assertEquals(3000, generator(GENERATOR).stored());
        GameLauncher.level().setBlockAndUpdate(second, Blocks.AIR.defaultBlockState());
        GameLauncher.tick(21);
        // Once the extra controller is removed, the 3000 held back all arrive.
        assertEquals(before + 3000, station().fe());
    }

    @Test
    void stockTargetReserveAndAmountLimitWhatAResourceMoveTakes() {
        buildResourceNetwork();
        resetTanks();
        tank(TANK_A).fluids[0] = new FluidStack(Fluids.WATER, 5000);
        Program stock = new Program();
        Program.Node target = node(stock, "fluid_stock_target", null);
        // keep is the fill target at the destination.
        target.keep = 1200;
        // The target sits on the Move's route, between the Move and the output.
        Program.Node move = chain(stock, node(stock, "fluid_input", "A"), node(stock, "move_fluid", null), target, node(stock, "fluid_output", "B"));
        save(stock);
        runOnce(CONTROLLER);
        // The second run finds B already at its keep, so it moves nothing and reports failure, as
        // the status check below shows.
        runOnce(CONTROLLER);
        assertEquals(1200, stored(TANK_B, Fluids.WATER), "the stock target fills only up to its keep");
        assertEquals(3800, stored(TANK_A, Fluids.WATER));
        assertTrue(controller().status.contains("Move #" + move.id + ": No matching resource or destination full"), controller().status.toString());

        Program reserve = new Program();
        Program.Node kept = node(reserve, "reserve_fluid", null);
        // The reserve sits before the Move and keeps 3500 in A; the Move's own amount caps each
        // run at 200.
        kept.keep = 3500;
        Program.Node limited = node(reserve, "move_fluid", null);
        limited.amount = 200;
        chain(reserve, node(reserve, "fluid_input", "A"), kept, limited, node(reserve, "fluid_output", "B"));
        save(reserve);
        runOnce(CONTROLLER);
        // A held 3800 from the first part, and one capped run takes 200.
        assertEquals(3600, stored(TANK_A, Fluids.WATER), "the amount caps one run");
        runOnce(CONTROLLER);
        // The second run may take only the 100 above the reserve, and the third takes nothing; B
        // ends at 1200 plus 300.
        runOnce(CONTROLLER);
        assertEquals(3500, stored(TANK_A, Fluids.WATER), "the reserve keeps its amount in the source");
        assertEquals(1500, stored(TANK_B, Fluids.WATER));
    }

    @Test
    void fluidFiltersPickTheirFluidAndAnUnknownModeStopsTheMove() {
        buildResourceNetwork();
        resetTanks();
        tank(TANK_A).fluids[0] = new FluidStack(Fluids.WATER, 3000);
        tank(TANK_A).fluids[1] = new FluidStack(Fluids.LAVA, 2000);
        Program graph = new Program();
        Program.Node filter = node(graph, "fluid_filter", null);
        filter.resourceFilter = "EXACT";
        filter.resourceId = "minecraft:lava";
        // Only the lava in A's second internal tank matches the EXACT filter.
        Program.Node move = chain(graph, node(graph, "fluid_input", "A"), filter, node(graph, "move_fluid", null), node(graph, "fluid_output", "B"));
        save(graph);
        runOnce(CONTROLLER);
        assertEquals(2000, stored(TANK_B, Fluids.LAVA));
        assertEquals(0, stored(TANK_B, Fluids.WATER));
        assertEquals(3000, stored(TANK_A, Fluids.WATER));

        // The node object is edited in place and saved again, because the controller runs only the
        // saved copy.
        filter.resourceFilter = "LIST";
        filter.items.add("minecraft:water");
        // The first run drained A's lava, so it is put back to show a LIST filter still leaves it
        // behind.
        tank(TANK_A).fluids[1] = new FluidStack(Fluids.LAVA, 2000);
        save(graph);
        runOnce(CONTROLLER);
        // B's first tank already holds the lava, so the water goes into its second tank.
        assertEquals(3000, stored(TANK_B, Fluids.WATER), "a list filter passes its listed fluid");
        assertEquals(2000, stored(TANK_A, Fluids.LAVA), "and only that");

        filter.resourceFilter = "NEWEST";
        // A fresh 100 of water shows the unknown mode moves nothing at all.
        tank(TANK_A).fluids[0] = new FluidStack(Fluids.WATER, 100);
        save(graph);
        runOnce(CONTROLLER);
        assertTrue(controller().status.contains("Move #" + move.id + ": Unknown resource filter: NEWEST"), controller().status.toString());
        assertEquals(100, stored(TANK_A, Fluids.WATER));
    }

    @Test
    void aTwoFaceEndpointMovesWhatEachOfItsFacesReaches() {
        buildResourceNetwork();
        resetTanks();
        tank(TANK_A).fluids[0] = new FluidStack(Fluids.WATER, 3000);
        tank(TANK_A).westFluids[0] = new FluidStack(Fluids.LAVA, 2000);
        Program graph = new Program();
        Program.Node in = node(graph, "fluid_input", "A"), out = node(graph, "fluid_output", "B");
        // UP reaches the main two-tank store and WEST reaches the separate west store, so A's
        // water and lava each come out through a different face.
        in.sides = out.sides = List.of(Program.AccessSide.UP, Program.AccessSide.WEST);
        chain(graph, in, node(graph, "move_fluid", null), out);
        save(graph);
        runOnce(CONTROLLER);
        assertEquals(3000, stored(TANK_B, Fluids.WATER));
        // stored() reads only the main tanks, so both fluids landed in B's main store.
        assertEquals(2000, stored(TANK_B, Fluids.LAVA), "the lava behind A's west face moves too");
    }

    @Test
    void fullDestinationsTakeOnlyWhatFitsAndARefusedInsertGoesBackToTheSource() {
        buildResourceNetwork();
        resetTanks();
        tank(TANK_A).fluids[0] = new FluidStack(Fluids.WATER, 5000);
        // B: one tank nearly full of water, the other full of lava, so 500 mB of water fit.
        tank(TANK_B).fluids[0] = new FluidStack(Fluids.WATER, Tank.CAPACITY - 500);
        tank(TANK_B).fluids[1] = new FluidStack(Fluids.LAVA, Tank.CAPACITY);
        Program graph = new Program();
        chain(graph, node(graph, "fluid_input", "A"), node(graph, "move_fluid", null), node(graph, "fluid_output", "B"));
        save(graph);
        runOnce(CONTROLLER);
        // Of the 5000 offered, fill puts 500 into the water tank and skips the lava tank.
        assertEquals(Tank.CAPACITY, stored(TANK_B, Fluids.WATER));
        assertEquals(4500, stored(TANK_A, Fluids.WATER));

        // C says it would take the fluid, then refuses the real fill: what was drained returns to A.
        tank(TANK_C).refuseExecute = true;
        Program refused = new Program();
        Program.Node lying = chain(refused, node(refused, "fluid_input", "A"), node(refused, "move_fluid", null), node(refused, "fluid_output", "C"));
        save(refused);
        runOnce(CONTROLLER);
        assertEquals(4500, stored(TANK_A, Fluids.WATER), "nothing is lost when the destination refuses after simulating");
        assertEquals(0, stored(TANK_C, Fluids.WATER));
        // The drained water went back into A, and the run is reported as moving nothing.
        assertTrue(controller().status.contains("Move #" + lying.id + ": No matching resource or destination full"), controller().status.toString());
    }

    @Test
    void roundRobinResumesAfterTheLastTargetOnTheNextRun() {
        buildResourceNetwork();
        resetTanks();
        tank(TANK_A).fluids[0] = new FluidStack(Fluids.WATER, 100);
        Program graph = new Program();
        Program.Node move = node(graph, "move_fluid", null);
        move.amount = 3;
        move.routingPolicy = Program.Kind.ROUND_ROBIN;
        // The Move now has a second destination, number 1, wired to C on the line below.
        move.destinations.add(new Program.Destination(1, ""));
        chain(graph, node(graph, "fluid_input", "A"), move, node(graph, "fluid_output", "B"));
        graph.connect(move.id, "dest_1_route", node(graph, "fluid_output", "C").id, "flow");
        save(graph);
        // Three units alternate B, C, B, so B gets 2 and C gets 1.
        runOnce(CONTROLLER);
        assertEquals(2, stored(TANK_B, Fluids.WATER));
        assertEquals(1, stored(TANK_C, Fluids.WATER));
        // The next run starts after the last target: C, B, C, which brings both to 3.
        runOnce(CONTROLLER);
        assertEquals(3, stored(TANK_B, Fluids.WATER), "the second run starts where the first stopped");
        assertEquals(3, stored(TANK_C, Fluids.WATER));
    }

    @Test
    void fluidQueryFeedsTheMoveAmountAndAnEmptyQueryStopsIt() {
        buildResourceNetwork();
        resetTanks();
        tank(TANK_A).fluids[0] = new FluidStack(Fluids.WATER, 5000);
        tank(TANK_C).fluids[0] = new FluidStack(Fluids.WATER, 700);
        Program graph = new Program();
        Program.Node query = node(graph, "fluid_amount", "C");
        // STORED reads C's 700 of water into the Move's amount port.
        query.resourceFilter = "STORED";
        Program.Node move = chain(graph, node(graph, "fluid_input", "A"), node(graph, "move_fluid", null), node(graph, "fluid_output", "B"));
        graph.connect(query.id, "value", move.id, "amount");
        save(graph);
        runOnce(CONTROLLER);
        assertEquals(700, stored(TANK_B, Fluids.WATER), "the move takes the queried amount");

        tank(TANK_C).fluids[0] = FluidStack.EMPTY;
        // Only C changed, so no save is needed; an amount of 0 falls outside 1..1000000 and the
        // Move refuses.
        runOnce(CONTROLLER);
        assertTrue(controller().status.contains("Move #" + move.id + ": Move amount input must be 1..1000000"), controller().status.toString());
        assertEquals(700, stored(TANK_B, Fluids.WATER));

        // FREE_SPACE on B gives 16000 minus 700, which is 15300, far more than A's 4300.
        query.resourceFilter = "FREE_SPACE";
        query.inventoryLabel = "B";
        save(graph);
        runOnce(CONTROLLER);
        // B holds 700 of its 2 x 8000 mB, so A's remaining 4300 all fit.
        assertEquals(5000, stored(TANK_B, Fluids.WATER));
    }

    @Test
    void itemCountAndFreeSpaceQueriesSizeAMoveByTheirFilterItem() {
        buildResourceNetwork();
        ChestBlockEntity in = (ChestBlockEntity) GameLauncher.level().getBlockEntity(CHEST_IN);
        ChestBlockEntity out = (ChestBlockEntity) GameLauncher.level().getBlockEntity(CHEST_OUT);
        in.clearContent();
        out.clearContent();
        in.setItem(0, new ItemStack(Items.COBBLESTONE, 40));
        in.setItem(1, new ItemStack(Items.IRON_INGOT, 10));
        // Count Items with an Exact filter counts only that item: 10 of the 50.
        Program graph = itemMoveSizedBy("count_items");
        save(graph);
        runOnce(CONTROLLER);
        assertEquals(10, out.countItem(Items.COBBLESTONE));

        // Free Space for cobblestone: room left in its own slot (34), none in the iron or stone slots.
        for (int slot = 2; slot < in.getContainerSize(); slot++) in.setItem(slot, new ItemStack(Items.STONE, 64));
        in.setItem(0, new ItemStack(Items.COBBLESTONE, 30));
        out.clearContent();
        save(itemMoveSizedBy("free_space"));
        runOnce(CONTROLLER);
        // All three items are summed because the query only sizes the move; the All filter decides
        // which items go.
        assertEquals(34, out.countItem(Items.COBBLESTONE) + out.countItem(Items.IRON_INGOT) + out.countItem(Items.STONE));
    }

    @Test
    void storageExposureTogglesOnlyOnBlocksThatSupportIt() {
        buildResourceNetwork();
        ServerLevel level = GameLauncher.level();
        BlockPos chest = CONTROLLER.east(3).south(4);
        level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        BlockPos station = CONTROLLER.east(5).south(4);
        level.setBlockAndUpdate(station, OmniControl.STATION.get().defaultBlockState());
        hold(OmniControl.WRENCH.get());
        // The same toggle payload is sent to both blocks.
        String toggle = Program.JSON.toJson(new Net.EndpointChange("exposure", 0));
        assertTrue(EndpointNetworks.get(level).at(level, chest).storageExposure(), "chests are exposed by default");
        send(chest, "endpoint_change", toggle);
        assertFalse(EndpointNetworks.get(level).at(level, chest).storageExposure());
        send(station, "endpoint_change", toggle);
        assertFalse(EndpointNetworks.get(level).at(level, station).storageExposure(), "an endpoint that does not opt in is never exposed");
        // Both blocks are removed so they do not stay in the world for later tests.
        level.setBlockAndUpdate(chest, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(station, Blocks.AIR.defaultBlockState());
    }

    // ---- the player's way: wrench joins devices, the labeler labels them, the editor saves and runs once ----

    private static void buildPowerNetwork() {
        ServerLevel level = GameLauncher.level();
        // The player is moved even when the network already exists, so later wrench uses happen
        // from this spot.
        GameLauncher.player().moveTo(POWER.getX() + 2.5, POWER.getY(), POWER.getZ() + 3.5, 180, 25);
        // The network is reused only while the controller's block entity is still there.
        if (powerBuilt && level.getBlockEntity(POWER) instanceof ControllerEntity) return;
        level.setBlockAndUpdate(POWER, OmniControl.CONTROLLER.get().defaultBlockState());
        for (int i = 1; i <= 3; i++) level.setBlockAndUpdate(POWER.east(i), OmniControl.CABLE.get().defaultBlockState());
        level.setBlockAndUpdate(GENERATOR, OmniControl.COAL_GENERATOR.get().defaultBlockState());
        level.setBlockAndUpdate(STATION, OmniControl.STATION.get().defaultBlockState());
        // A tick after placing lets the new blocks settle before the wrench joins them.
        GameLauncher.tick(1);
        joinNetwork(GENERATOR);
        joinNetwork(STATION);
        hold(ItemStack.EMPTY);
        powerBuilt = true;
    }

    private static void buildResourceNetwork() {
        ServerLevel level = GameLauncher.level();
        GameLauncher.player().moveTo(CONTROLLER.getX() + 3.5, CONTROLLER.getY(), CONTROLLER.getZ() + 3.5, 180, 25);
        // The early return is skipped if a controller can no longer be found at CONTROLLER.
        if (resourcesBuilt && controller() != null) return;
        level.setBlockAndUpdate(CONTROLLER, OmniControl.CONTROLLER.get().defaultBlockState());
        for (int i = 1; i <= 6; i++) level.setBlockAndUpdate(CONTROLLER.east(i), OmniControl.CABLE.get().defaultBlockState());
        for (BlockPos tank : new BlockPos[] {TANK_A, TANK_B, TANK_C}) level.setBlockAndUpdate(tank, TANK_BLOCK.defaultBlockState());
        level.setBlockAndUpdate(SOURCE_GENERATOR, OmniControl.COAL_GENERATOR.get().defaultBlockState());
        level.setBlockAndUpdate(CHEST_IN, Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(CHEST_OUT, Blocks.CHEST.defaultBlockState());
        GameLauncher.tick(1);
        for (BlockPos device : new BlockPos[] {TANK_A, TANK_B, TANK_C, SOURCE_GENERATOR, CHEST_IN, CHEST_OUT}) joinNetwork(device);
        // The labeler must be bound to this controller before the label requests below are sent.
        bindLabeler(CONTROLLER);
        send(TANK_A, "label", "A");
        send(TANK_B, "label", "B");
        send(TANK_C, "label", "C");
        send(SOURCE_GENERATOR, "label", "GEN");
        send(CHEST_IN, "label", "IN");
        send(CHEST_OUT, "label", "OUT");
        hold(ItemStack.EMPTY);
        // The message prints the store's names so a failed labeling can be seen.
        assertTrue(Labels.get(level).at(TANK_A).contains("A"), "labeled through the labeler: " + Labels.get(level).names);
        assertTrue(Labels.get(level).at(SOURCE_GENERATOR).contains("GEN"));
        resourcesBuilt = true;
    }

    /** IN -> All -> Move -> OUT, its amount read from a query node on IN filtered to one item. */
    private static Program itemMoveSizedBy(String query) {
        Program graph = new Program();
        Program.Node in = node(graph, "inventory_input", "IN");
        Program.Node all = node(graph, "all", null);
        Program.Node move = node(graph, "move", null);
        Program.Node out = node(graph, "inventory_output", "OUT");
        graph.connect(in.id, "flow", all.id, "flow");
        graph.connect(all.id, "flow", move.id, "source_0");
        graph.connect(move.id, "dest_0_route", out.id, "flow");
        // The query reads from IN itself, and its exact filter comes in through the filter port.
        Program.Node amount = node(graph, query, "IN");
        Program.Node exact = node(graph, "exact", null);
        // Count looks for iron and free space looks for cobblestone, which gives the 10 and 34
        // that the item test expects.
        exact.value = query.equals("count_items") ? "minecraft:iron_ingot" : "minecraft:cobblestone";
        graph.connect(exact.id, "filter", amount.id, "filter");
        graph.connect(amount.id, "value", move.id, "amount");
        return graph;
    }

    private static Program.Node node(Program graph, String catalogId, String label) {
        Program.Node node = add(graph, catalogId);
        // A null label leaves the node's label at whatever add produced.
        if (label != null) node.inventoryLabel = label;
        return node;
    }

    /** Wires nodes in order as the editor does (into a Move's source port, out of its first route); returns the Move. */
    private static Program.Node chain(Program graph, Program.Node... nodes) {
        // This stays null unless a Move is followed by another node, for example when fewer than
        // two nodes are given.
        Program.Node move = null;
        for (int i = 0; i + 1 < nodes.length; i++) {
            Program.Node from = nodes[i], to = nodes[i + 1];
            if (from.kind == Program.Kind.MOVE_RESOURCE) move = from;
            // For input, Move and output, this wires input.flow to Move.source_0 and
            // Move.dest_0_route to output.flow.
            graph.connect(from.id, from.kind == Program.Kind.MOVE_RESOURCE ? "dest_0_route" : "flow",
                    to.id, to.kind == Program.Kind.MOVE_RESOURCE ? "source_0" : "flow");
        }
        return move;
    }

    private static void save(Program graph) {
        // Clearing first means the check below, and the later status checks, see only messages
        // from this save onward.
        controller().status.clear();
        send(CONTROLLER, "save_graph", graph.encode());
        assertTrue(controller().status.contains("Graph saved"), controller().status.toString());
    }

    private static void resetTanks() {
        for (BlockPos pos : new BlockPos[] {TANK_A, TANK_B, TANK_C}) {
            Tank tank = tank(pos);
            // The networks are reused across tests, so every tank slot, the stored energy and the
            // refusal switch are reset.
            tank.fluids[0] = tank.fluids[1] = tank.westFluids[0] = FluidStack.EMPTY;
            tank.energy = 0;
            tank.refuseExecute = false;
        }
    }

    /** Sets the generator's stored energy as a saved generator would load it. */
    private static void charge(BlockPos pos, int energy) {
        CoalGeneratorEntity generator = generator(pos);
        CompoundTag tag = generator.saveWithoutMetadata(GameLauncher.level().registryAccess());
        // The count is written under the generator's "energy" key and reloaded, so it goes through
        // the generator's own load path.
        tag.putInt("energy", energy);
        generator.loadWithComponents(tag, GameLauncher.level().registryAccess());
    }

    private static ControllerEntity controller() {
        return Play.controller(CONTROLLER);
    }

    private static CoalGeneratorEntity generator(BlockPos pos) {
        return (CoalGeneratorEntity) GameLauncher.level().getBlockEntity(pos);
    }

    private static SurveyStationEntity station() {
        return (SurveyStationEntity) GameLauncher.level().getBlockEntity(STATION);
    }

    private static Tank tank(BlockPos pos) {
        return (Tank) GameLauncher.level().getBlockEntity(pos);
    }

    private static int stored(BlockPos pos, Fluid fluid) {
        int total = 0;
        // Only the two main tanks are summed; the west store is never counted.
        for (FluidStack stack : tank(pos).fluids) if (!stack.isEmpty() && stack.getFluid() == fluid) total += stack.getAmount();
        return total;
    }

    // ---- a test-only two-tank fluid and energy store, with a one-tank west face (the mod has no tank of its own) ----

    private static final class TankBlock extends Block implements EntityBlock {
        TankBlock() { super(BlockBehaviour.Properties.of()); }

        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Tank(pos, state); }
    }

    static final class Tank extends BlockEntity {
        /**
         * Each internal tank holds 8000, so the two main tanks together hold 16000.
         */
        static final int CAPACITY = 8000;
        final FluidStack[] fluids = {FluidStack.EMPTY, FluidStack.EMPTY}, westFluids = {FluidStack.EMPTY};
        int energy;
        boolean refuseExecute;

        Tank(BlockPos pos, BlockState state) { super(TANK_TYPE, pos, state); }

        /**
         * These must stay declared after the arrays, because field initializers run in order and
         * the handlers keep the arrays passed in.
         */
        final IFluidHandler fluid = handler(fluids), west = handler(westFluids);

        IFluidHandler handler(FluidStack[] fluids) { return new IFluidHandler() {
            @Override public int getTanks() { return fluids.length; }
            @Override public FluidStack getFluidInTank(int tank) { return fluids[tank]; }
            @Override public int getTankCapacity(int tank) { return CAPACITY; }

            @Override public int fill(FluidStack resource, FluidAction action) {
                // Simulated fills still report room, so a caller can be told a fill will work and
                // then receive 0.
                if (refuseExecute && action.execute()) return 0;
                int left = resource.getAmount();
                for (int t = 0; t < fluids.length && left > 0; t++) {
                    // A tank is skipped when it holds a different fluid; empty tanks take any
                    // fluid, so one fluid can spread over both tanks.
                    if (!fluids[t].isEmpty() && fluids[t].getFluid() != resource.getFluid()) continue;
                    // With 7500 water in tank 0, 500 fits there, and a lava-filled tank 1 is
                    // skipped, so fill returns 500.
                    int added = Math.min(left, CAPACITY - fluids[t].getAmount());
                    if (action.execute() && added > 0) fluids[t] = new FluidStack(resource.getFluid(), fluids[t].getAmount() + added);
                    left -= added;
                }
                return resource.getAmount() - left;
            }

            @Override public FluidStack drain(FluidStack resource, FluidAction action) {
                int left = resource.getAmount();
                for (int t = 0; t < fluids.length && left > 0; t++) {
                    // Only tanks with the requested fluid are drained, and both may give some.
                    if (fluids[t].isEmpty() || fluids[t].getFluid() != resource.getFluid()) continue;
                    int taken = Math.min(left, fluids[t].getAmount());
                    // A tank drained to zero becomes EMPTY instead of a zero-amount stack.
                    if (action.execute()) fluids[t] = taken == fluids[t].getAmount() ? FluidStack.EMPTY : new FluidStack(resource.getFluid(), fluids[t].getAmount() - taken);
                    left -= taken;
                }
                // When nothing was taken, the result is EMPTY, not a zero-amount stack of the
                // fluid.
                return left == resource.getAmount() ? FluidStack.EMPTY : new FluidStack(resource.getFluid(), resource.getAmount() - left);
            }
        }; }

        final IEnergyStorage power = new IEnergyStorage() {
            @Override public int receiveEnergy(int amount, boolean simulate) {
                // The store caps at 10 000, so a request of 3000 with 9000 stored accepts 1000.
                int accepted = Math.min(amount, 10_000 - energy);
                if (!simulate) energy += accepted;
                return accepted;
            }
            // Nothing can be taken out, so the tank only ever receives energy.
            @Override public int extractEnergy(int amount, boolean simulate) { return 0; }
            @Override public int getEnergyStored() { return energy; }
            @Override public int getMaxEnergyStored() { return 10_000; }
            @Override public boolean canExtract() { return false; }
            @Override public boolean canReceive() { return true; }
        };
    }
}
