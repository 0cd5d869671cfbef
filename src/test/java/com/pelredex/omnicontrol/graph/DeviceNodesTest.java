/*
 * Drives a launched game to test how machines on a controller's cable network appear as Device
 * Groups and machine nodes in the controller's program, and how device scopes move between
 * controllers. Each test places controllers, cables and machines at its own coordinates in a
 * shared level, acts through client screens, button presses and packets, ticks the world, and then
 * inspects the controller's program, status and debug history and the DeviceLinks owner records.
 * The helpers at the end set up a network and open the editor the way a player would. The cleanup
 * after each test closes screens and empties the inventory, so every test starts from the same
 * player state.
 */
package com.pelredex.omnicontrol.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.Play;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.material.MachineNet;
import com.pelredex.omnicontrol.material.MaterialNodes;
import com.pelredex.omnicontrol.material.MaterialProcessorEntity;
import com.pelredex.omnicontrol.material.client.MachineScreen;
import com.pelredex.omnicontrol.material.client.ProcessorNodeScreen;
import com.pelredex.omnicontrol.module.ModuleArrayEntity;
import com.pelredex.omnicontrol.module.ModuleArrayNodes;
import com.pelredex.omnicontrol.survey.LocatorNodes;
import com.pelredex.omnicontrol.survey.LocatorState;
import com.pelredex.omnicontrol.survey.SurveyCatalog;
import com.pelredex.omnicontrol.survey.SurveyStationEntity;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.EndpointNetworks;
import com.pelredex.omnicontrol.security.PlayerAccessNodes;
import com.pelredex.omnicontrol.security.SecurityNodes;
import com.pelredex.omnicontrol.security.SecurityService;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.GameLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Machines as nodes in the controller's graph: device groups, their machine nodes, and device scopes (area x 1000..1060, z 1000..1060). */
class DeviceNodesTest {
    /**
     * clickNode adds a node's canvas x and y to these, so a node at (0, 0) is clicked at screen
     * (19 + 0 + 162, 82 + 0 + 10) = (181, 92).
     */
    private static final int ORIGIN_X = 7 + 12, ORIGIN_Y = 70 + 12; // the editor's canvas origin plus its starting pan

    @BeforeAll
    static void boot() {
        // Starts the game once for the whole class, so every test shares one level, player and
        // client.
        GameLauncher.start();
    }

    @AfterEach
    void cleanUp() {
        // Without this, a screen left open by one test would still be showing when the next test
        // presses buttons.
        closeScreens();
        GameLauncher.player().getInventory().clearContent();
        // One tick lets the closed screens and the emptied inventory take effect before the next
        // test starts.
        GameLauncher.tick(1);
    }

    @Test
    void processorJoinedToTheNetworkShowsAsADeviceGroupAndItsNodeSettingsEditedInTheEditorReachTheMachine() {
        BlockPos controllerPos = new BlockPos(1000, 100, 1000), machinePos = controllerPos.east(2);
        // Places the processor two blocks east of the controller, with one cable between them.
        ControllerEntity controller = network(controllerPos, machinePos, OmniControl.MATERIAL_PROCESSOR.get());
        MaterialProcessorEntity machine = (MaterialProcessorEntity) GameLauncher.level().getBlockEntity(machinePos);

        // Opening the editor is what makes the controller refresh its devices, so the Device Group
        // exists only after this call.
        Screen editor = openEditor(controllerPos);
        Program.Group group = deviceGroup(controller, machine.localNodeView().key());
        assertNotNull(group, "opening the editor refreshes the devices into a Device Group");
        // The machine node is found by matching systemDeviceKey to the machine's nodeIdentity, not
        // by its type.
        Program.Node node = controller.program.nodes.stream().filter(n -> machine.nodeIdentity().equals(n.systemDeviceKey)).findFirst().orElseThrow();
        assertEquals(MaterialNodes.PROCESSOR.toString(), node.typeId);
        assertTrue(group.members.contains(node.id));
        assertTrue(frame().stream().anyMatch(text -> text.contains(group.name)), "the editor draws the Device Group");

        // Wire a Program Tick into the node's Apply Policy so Run once drives it.
        Program graph = Program.decode(controller.program.encode());
        // The tick node is placed 200 units left of the machine node, so the two do not overlap on
        // the canvas.
        Program.Node tick = node(graph, "program_tick", node.x - 200, node.y);
        graph.connect(tick.id, "then", node.id, "exec");
        send(controllerPos, "save_graph", graph.encode());
        // The editor is opened again so it shows the graph just saved, including the tick node.
        editor = openEditor(controllerPos);

        // Clicking the node opens its inspector, which has the Toggle ingot and Save buttons used
        // next.
        clickNode(editor, node);
        press("Toggle ingot");
        press("Save");
        GameLauncher.tick(2);
        // Save stores the chosen forms in the node's addonPayload under "forms".
        assertEquals("ingot", controller.program.node(node.id).addonPayload.get("forms").getAsString());
        press("Run once");
        GameLauncher.tick(2);
        // Run once fires the tick, which drives Apply Policy on the machine. The controller status
        // is the failure message, to show why the forms did not arrive.
        assertEquals(List.of("ingot"), machine.forms(), controller.status.toString());
    }

    @Test
    void processorNodeScreenKeepsLocalSettingsUntilAControllerTakesThemOver() {
        ServerLevel level = GameLauncher.level();
        BlockPos machinePos = new BlockPos(1002, 100, 1010), controllerPos = machinePos.west(2);
        // The processor is placed on its own, so no controller owns its node yet.
        level.setBlockAndUpdate(machinePos, OmniControl.MATERIAL_PROCESSOR.get().defaultBlockState());
        MaterialProcessorEntity machine = (MaterialProcessorEntity) level.getBlockEntity(machinePos);
        standBy(machinePos);
        // With an empty hand, using the machine opens its screen rather than applying an item to
        // it.
        hold(ItemStack.EMPTY);
        GameLauncher.useItemOn(machinePos, Direction.UP);
        MachineScreen screen = assertInstanceOf(MachineScreen.class, GameLauncher.client().screen);
        // The side rail's first tab (Nodes) sits right of the 320 x 268 panel, 25 below its top.
        int tabX = Math.min((screen.width - 320) / 2 + 324, Math.max(2, screen.width - 59)), tabY = (screen.height - 268) / 2 + 25;
        // For a screen 854 wide, tabX is min(267 + 324, max(2, 795)) = 591. Adding 5 to each
        // coordinate puts the click inside the tab instead of on its edge.
        screen.mouseClicked(tabX + 5, tabY + 5, 0);
        GameLauncher.tick(2);

        ProcessorNodeScreen nodes = assertInstanceOf(ProcessorNodeScreen.class, GameLauncher.client().screen);
        // With no controller on its network, the node screen shows that automation is inactive.
        assertTrue(String.join(" ", frame()).contains("Missing Controller — NodeWorks automation inactive"), frame().toString());
        // The first edit box is the label and the second is the forms list, in the order the
        // screen adds them.
        List<EditBox> boxes = nodes.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        boxes.get(0).setValue("T13 SMELTER");
        boxes.get(1).setValue("sheet, ingot");
        press("Save node settings");
        GameLauncher.tick(2);
        assertEquals("T13 SMELTER", machine.pendingNode().inventoryLabel);
        // "sheet, ingot" is stored as "sheet,ingot": the space after the comma is dropped.
        assertEquals("sheet,ingot", machine.pendingNode().addonPayload.get("forms").getAsString());
        // The reopened screen shows the stored value, not the text that was typed.
        assertEquals("sheet,ingot", ((EditBox) GameLauncher.client().screen.children().stream().filter(EditBox.class::isInstance).toList().get(1)).getValue());

        // Cabled to a controller: its device refresh seeds the machine node from the local draft and adopts it.
        ControllerEntity controller = network(controllerPos, machinePos, null);
        // The world is ticked so that the controller's device refresh can run before the node is
        // looked up.
        GameLauncher.tick(21);
        Program.Node node = controller.program.nodes.stream().filter(n -> machine.nodeIdentity().equals(n.systemDeviceKey)).findFirst().orElseThrow();
        assertEquals("T13 SMELTER", node.inventoryLabel);
        assertEquals("sheet,ingot", node.addonPayload.get("forms").getAsString());
        // Once the controller has adopted the draft, the machine no longer keeps its own pending
        // node.
        assertNull(machine.pendingNode(), "the controller owns the node now");

        // The screen's Refresh now opens the owning controller's editor instead.
        GameLauncher.client().setScreen(nodes);
        standBy(machinePos);
        // The same button now hands over to the owning controller, because the machine is owned.
        press("Refresh / Controller");
        GameLauncher.tick(2);
        // Only the controller's editor has a Run once button, so finding one shows that the editor
        // opened.
        assertNotNull(button(GameLauncher.client().screen, "Run once"), "the controller's editor opened");
    }

    @Test
    void moduleArrayNodeReportsItsBaysToARunningProgram() {
        BlockPos controllerPos = new BlockPos(1000, 100, 1020), arrayPos = controllerPos.east(2);
        ControllerEntity controller = network(controllerPos, arrayPos, OmniControl.MODULE_ARRAY.get());
        openEditor(controllerPos);
        ModuleArrayEntity array = (ModuleArrayEntity) GameLauncher.level().getBlockEntity(arrayPos);
        assertNotNull(deviceGroup(controller, array.localNodeView().key()));
        Program graph = Program.decode(controller.program.encode());
        // The test looks for the array's node by type, because it is the only node of that type in
        // the program.
        Program.Node node = graph.nodes.stream().filter(n -> ModuleArrayNodes.ARRAY.toString().equals(n.typeId)).findFirst().orElseThrow();
        // localDevice holds the array's view key, which binds the node to this array.
        assertEquals(array.localNodeView().key(), node.localDevice);

        Program.Node tick = node(graph, "program_tick", node.x - 200, node.y + 200);
        Program.Node log = node(graph, "debug", node.x + 200, node.y + 200);
        log.debugLabel = "T13 BAYS";
        graph.connect(tick.id, "then", log.id, "exec");
        // The free_bays output feeds the debug node's number input, so each tick logs the bay
        // count under the T13 BAYS label.
        graph.connect(node.id, "free_bays", log.id, "number");
        send(controllerPos, "save_graph", graph.encode());
        // A single step runs the program once, so the debug history holds one entry from this
        // tick.
        send(controllerPos, "step", "");
        // A freshly placed array reports 8 free bays. The history and status are the failure
        // message.
        assertTrue(controller.debugHistory.contains("T13 BAYS: 8"), controller.debugHistory + " " + controller.status);
    }

    @Test
    void surveyStationLocatorNodeSyncsItsTargetIntoTheDockedTool() {
        BlockPos controllerPos = new BlockPos(1000, 100, 1030), stationPos = controllerPos.east(2);
        ControllerEntity controller = network(controllerPos, stationPos, OmniControl.STATION.get());
        SurveyStationEntity station = (SurveyStationEntity) GameLauncher.level().getBlockEntity(stationPos);
        // An Omni tool in dock slot 0 is where the locator writes its target.
        station.dock().setStackInSlot(0, new ItemStack(OmniControl.OMNI_TOOL.get()));
        // Adds the emerald block to the level's survey catalog before the Survey Target names it.
        SurveyCatalog.get(GameLauncher.level()).add(Blocks.EMERALD_BLOCK);
        openEditor(controllerPos);

        // The Device Group holds the locator node, bound to this station, with a Survey Target wired into slot 1.
        Program graph = Program.decode(controller.program.encode());
        Program.Node locator = graph.nodes.stream().filter(n -> LocatorNodes.ID.toString().equals(n.typeId)).findFirst().orElseThrow();
        // The locator node is bound to this station through the stationId in its payload.
        assertEquals(station.stationId().toString(), locator.addonPayload.get("stationId").getAsString());
        // The Survey Target is found as whatever node feeds the locator's slot_1 input.
        Program.Node target = graph.node(graph.input(locator.id, "slot_1").from());
        // Both the locator and its Survey Target belong to the station's Device Group.
        assertTrue(deviceGroup(controller, station.localNodeView().key()).members.containsAll(List.of(locator.id, target.id)));

        target.addonPayload.addProperty("block", "minecraft:emerald_block");
        Program.Node tick = node(graph, "program_tick", locator.x - 200, locator.y + 250);
        graph.connect(tick.id, "then", locator.id, "exec");
        send(controllerPos, "save_graph", graph.encode());
        send(controllerPos, "step", "");
        // A status that says the loadout was synchronized shows that the locator ran.
        assertTrue(controller.status.contains("Survey loadout synchronized"), controller.status.toString());
        // Cell 0 of the docked tool's LocatorState now holds the emerald block as its target.
        assertEquals("minecraft:emerald_block", LocatorState.read(station.dock().getStackInSlot(0)).cell(0).target());
    }

    @Test
    void aMachinePickedUpFromOneControllerTakesItsScopeToTheNextControllerItIsCabledTo() {
        ServerLevel level = GameLauncher.level();
        BlockPos first = new BlockPos(1000, 100, 1040), from = first.east(2);
        // The second controller is 10 blocks east of the first, so the two networks share no
        // cable.
        BlockPos second = new BlockPos(1010, 100, 1040), to = second.east(2);
        ControllerEntity a = network(first, from, OmniControl.MATERIAL_PROCESSOR.get());
        // Passing null places no machine at `to`, so the second network starts without the
        // processor.
        ControllerEntity b = network(second, to, null);
        // The processor will later be placed from the player's hand on top of this stone block, so
        // it lands at `to`.
        level.setBlockAndUpdate(to.below(), Blocks.STONE.defaultBlockState());
        GameLauncher.tick(21);
        String key = ((MaterialProcessorEntity) level.getBlockEntity(from)).localNodeView().key();
        Program renamed = Program.decode(a.program.encode());
        // A client-side rename is a change to the Device Group's alias, which a client save may
        // make.
        renamed.groups.stream().filter(g -> key.equals(g.deviceKey)).findFirst().orElseThrow().alias = "T13 Smelter";
        standBy(first);
        send(first, "save_graph", renamed.encode());
        assertEquals("T13 Smelter", deviceGroup(a, key).alias, a.status.toString());

        standBy(from);
        // Breaking the machine removes its group from the first controller right away, with no
        // ticks in between.
        assertTrue(GameLauncher.breakBlock(from));
        assertNull(deviceGroup(a, key), "the scope left the first controller with the machine");
        // The dropped processor item is put in the player's hand so it can be placed again.
        GameLauncher.player().setItemInHand(InteractionHand.MAIN_HAND, droppedAt(from, OmniControl.MATERIAL_PROCESSOR.get().asItem()));
        standBy(to);
        // Using the item on top of the stone places the processor at `to`, on the second network.
        GameLauncher.useItemOn(to.below(), Direction.UP);
        GameLauncher.tick(21);

        Program.Group moved = deviceGroup(b, key);
        assertNotNull(moved, "the second controller took the carried scope");
        // The alias set on the first controller travels with the machine.
        assertEquals("T13 Smelter", moved.alias);
        assertTrue(b.program.nodes.stream().anyMatch(n -> key.equals(n.systemDeviceKey) && moved.members.contains(n.id)));
        // The owner record now names the second controller's position.
        assertEquals(Optional.of(second), DeviceLinks.get(level).ownerKey(key));
        assertNull(deviceGroup(a, key));
    }

    @Test
    void allowListAndSecurityNodesAreEditedFromTheirInspectorsInTheEditor() {
        BlockPos controllerPos = new BlockPos(1020, 100, 1000);
        // A controller with no machines is enough, because its program already has a Security
        // node.
        GameLauncher.level().setBlockAndUpdate(controllerPos, OmniControl.CONTROLLER.get().defaultBlockState());
        ControllerEntity controller = (ControllerEntity) GameLauncher.level().getBlockEntity(controllerPos);
        Screen editor = openEditor(controllerPos);
        Program.Node security = controller.program.nodes.stream().filter(SecurityNodes::isSecurity).findFirst().orElseThrow();
        // The allow-list node is found as the source of the Security node's "allow" input.
        Program.Node allow = controller.program.node(controller.program.input(security.id, "allow").from());
        ServerPlayer player = GameLauncher.player();

        clickNode(editor, allow);
        // The allow-list inspector offers a button to add the current player by name.
        press("Add " + player.getGameProfile().getName());
        clickNode(editor, security);
        // The button's label shows the current state, Disabled, and pressing it switches the lock
        // on.
        press("Security: Disabled");
        press("Save");
        GameLauncher.tick(2);
        // The saved allow-list maps the player's UUID to their name.
        assertEquals(java.util.Map.of(player.getUUID(), player.getGameProfile().getName()),
                PlayerAccessNodes.read(controller.program.node(allow.id)));
        assertTrue(SecurityService.ownerView(player, controllerPos).enabled(), "the saved Security node switched the lock on");
    }

    /** The rules the controller's device refresh and a client save follow for Device Groups, checked on Program directly. */
    @Test
    void deviceGroupsAreMadeOnceGoOfflineWhenUnseenAndTheirServerStateSurvivesAClientSave() {
        // The labels are given as "b", "a", so the group name cannot depend on the order Set.of
        // yields them.
        LocalNodeContext.View view = new LocalNodeContext.View("omnifabrication:module_array", "deviceId", "t13-array", "Module Array", "Valid", Set.of("b", "a"));
        DeviceScopes.Device device = new DeviceScopes.Device(view, ModuleArrayNodes.ARRAY, new BlockPos(1, 2, 3), "minecraft:overworld", "");
        Program graph = new Program();
        // reconcile returns true only when it changed the graph, which is why the repeat call
        // below returns false.
        assertTrue(DeviceScopes.reconcile(graph, List.of(device)));
        assertFalse(DeviceScopes.reconcile(graph, List.of(device)), "a second refresh with the same device changes nothing");
        Program.Group group = graph.groups.getFirst();
        Program.Node node = graph.node(group.members.getFirst());
        // The underscore in the type id becomes a space, and "a", the smaller of the two labels,
        // is used.
        assertEquals("omnifabrication:module array — a", group.name, "type name with the first label");
        assertEquals(view.key(), node.localDevice);
        assertEquals("1, 2, 3", group.position);

        // An empty device list counts as a change, because the group goes offline.
        assertTrue(DeviceScopes.reconcile(graph, List.of()));
        assertFalse(group.online, "an unseen device keeps its group, offline");
        assertEquals(1, graph.groups.size());
        // Reconciling with the device present sets the same group object back online, without
        // making a new one.
        DeviceScopes.reconcile(graph, List.of(device));
        assertTrue(group.online);

        Program suppressed = new Program();
        // A key in suppressedDeviceGroups stops reconcile from making a group for that device.
        suppressed.suppressedDeviceGroups.add(view.key());
        DeviceScopes.reconcile(suppressed, List.of(device));
        assertTrue(suppressed.groups.isEmpty(), "a deleted Device Group is not made again");

        // A client save may rename the group, but not drop it, touch its node or move it; a new Device Group is refused.
        Program renamed = graph.copy();
        renamed.groups.getFirst().alias = "Rack";
        renamed.groups.getFirst().position = "9, 9, 9";
        // protect updates the incoming program in place: it keeps the new alias but puts back the
        // server's position.
        DeviceScopes.protect(graph, renamed);
        assertEquals("Rack", renamed.groups.getFirst().alias);
        assertEquals("1, 2, 3", renamed.groups.getFirst().position);
        Program dropped = graph.copy();
        dropped.groups.clear();
        // Removing the system group makes protect throw with this message.
        assertEquals("Refresh graph: machine Device Group is system-managed", assertThrows(IllegalArgumentException.class, () -> DeviceScopes.protect(graph, dropped)).getMessage());
        Program rebound = graph.copy();
        rebound.node(node.id).localDevice = "elsewhere";
        // Pointing the machine node at another device is refused.
        assertEquals("Required machine node is system-managed", assertThrows(IllegalArgumentException.class, () -> DeviceScopes.protect(graph, rebound)).getMessage());
        Program forged = graph.copy();
        Program.Group fake = new Program.Group();
        fake.systemDevice = true;
        fake.deviceKey = "omnifabrication:module_array:forged";
        forged.groups.add(fake);
        // A system group the server never made, and that is not being restored from deletion, is
        // refused.
        assertEquals("Device Groups may only be created by the server or restored from deletion", assertThrows(IllegalArgumentException.class, () -> DeviceScopes.protect(graph, forged)).getMessage());
    }

    @Test
    void aMachineReCabledToAnotherControllerStaysWithTheControllerThatHoldsItsGroup() {
        ServerLevel level = GameLauncher.level();
        BlockPos first = new BlockPos(1030, 100, 1010), machinePos = first.east(2), second = machinePos.east(2);
        ControllerEntity a = network(first, machinePos, OmniControl.MODULE_ARRAY.get());
        // The world is ticked so the array's group is online before the cable is moved.
        GameLauncher.tick(21);
        String key = ((ModuleArrayEntity) level.getBlockEntity(machinePos)).localNodeView().key();
        assertTrue(deviceGroup(a, key).online);

        // Removing the cable next to the first controller cuts the machine off from it.
        level.setBlockAndUpdate(first.east(), Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(second, OmniControl.CONTROLLER.get().defaultBlockState());
        // The new cable joins the machine to the second controller, which sits two blocks east of
        // it.
        level.setBlockAndUpdate(machinePos.east(), OmniControl.CABLE.get().defaultBlockState());
        GameLauncher.tick(21);
        ControllerEntity b = (ControllerEntity) level.getBlockEntity(second);
        // The machine is inside the second network's boundary, yet its group does not move there.
        assertTrue(b.network().boundary.contains(machinePos), "the machine is on the second network");
        assertNull(deviceGroup(b, key), "the first controller still holds the device's scope");
        assertFalse(deviceGroup(a, key).online);
        // The owner record still names the first controller.
        assertEquals(Optional.of(first), DeviceLinks.get(level).ownerKey(key));

        level.setBlockAndUpdate(machinePos.east(), Blocks.AIR.defaultBlockState());
        // Putting the first cable back, after removing the second one, reconnects the machine to
        // its owner.
        level.setBlockAndUpdate(first.east(), OmniControl.CABLE.get().defaultBlockState());
        GameLauncher.tick(21);
        assertTrue(deviceGroup(a, key).online, "cabled back, the group is online again");
    }

    @Test
    void compareFedByAProcessorNodeShowsTheMachinesValueInLiveData() {
        BlockPos controllerPos = new BlockPos(1020, 100, 1030), machinePos = controllerPos.east(2);
        ControllerEntity controller = network(controllerPos, machinePos, OmniControl.MATERIAL_PROCESSOR.get());
        MaterialProcessorEntity machine = (MaterialProcessorEntity) GameLauncher.level().getBlockEntity(machinePos);
        // Three iron ingots in manual input slot 0 make the processor's input_count 3.
        machine.manualInput().setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 3));
        openEditor(controllerPos);
        Program graph = Program.decode(controller.program.encode());
        Program.Node processor = graph.nodes.stream().filter(n -> machine.nodeIdentity().equals(n.systemDeviceKey)).findFirst().orElseThrow();
        Program.Node compare = node(graph, "compare", processor.x + 250, processor.y);
        // input_count feeds the compare node's "a" input, and "b" is left unconnected.
        graph.connect(processor.id, "input_count", compare.id, "a");
        send(controllerPos, "save_graph", graph.encode());

        // Selecting the compare node in a freshly opened editor shows its live data.
        clickNode(openEditor(controllerPos), compare);
        GameLauncher.tick(2);
        // With a = 3 and the unconnected b read as 0, the LT comparison gives false.
        assertTrue(frame().contains("COMPARE #" + compare.id + ": 3 LT 0 = false"), frame()::toString);
    }

    @Test
    void machinesOfABrokenControllerJoinANewControllerAtTheOtherEndOfTheCable() {
        ServerLevel level = GameLauncher.level();
        // The cable runs east from the first controller through the junction to the second
        // controller's spot, four blocks out.
        BlockPos first = new BlockPos(1010, 100, 1050), junction = first.east(2), second = first.east(4);
        // The processor sits north of the junction and is wrenched onto the first controller's
        // network.
        ControllerEntity a = network(first, junction.north(), OmniControl.MATERIAL_PROCESSOR.get());
        level.setBlockAndUpdate(junction, OmniControl.CABLE.get().defaultBlockState());
        level.setBlockAndUpdate(junction.east(), OmniControl.CABLE.get().defaultBlockState());
        // A module array south of the junction is the second machine on the same cable.
        level.setBlockAndUpdate(junction.south(), OmniControl.MODULE_ARRAY.get().defaultBlockState());
        joinNetwork(junction.south());
        GameLauncher.tick(21);
        List<String> keys = List.of(junction.north(), junction.south()).stream()
                .map(pos -> ((LocalNodeContext) level.getBlockEntity(pos)).localNodeView().key()).toList();
        // Both machines' groups are online under the first controller before it is broken.
        assertTrue(keys.stream().allMatch(key -> deviceGroup(a, key).online));

        hold(ItemStack.EMPTY);
        // The hand is emptied first so the break is done with a bare hand.
        GameLauncher.breakBlock(first);
        // The new controller touches the cable east of the junction, at the far end from the
        // broken one.
        level.setBlockAndUpdate(second, OmniControl.CONTROLLER.get().defaultBlockState());
        GameLauncher.tick(21);
        ControllerEntity b = controller(second);
        // Both groups now exist and are online on the new controller. The failure message lists
        // its groups.
        assertTrue(keys.stream().allMatch(key -> deviceGroup(b, key) != null && deviceGroup(b, key).online), b.program.groups::toString);
    }

    /** What a Material Processor node refuses to drive, and the local node settings the machine refuses. */
    @Test
    void processorNodesRefuseProcessorsTheyDoNotIdentifyAndTheMachineRefusesBadLocalSettings() {
        ServerLevel level = GameLauncher.level();
        BlockPos controllerPos = new BlockPos(1040, 100, 1020), machinePos = controllerPos.east(2), chestPos = controllerPos.west(2);
        ControllerEntity controller = network(controllerPos, machinePos, OmniControl.MATERIAL_PROCESSOR.get());
        level.setBlockAndUpdate(controllerPos.west(), OmniControl.CABLE.get().defaultBlockState());
        level.setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
        joinNetwork(chestPos);
        // With the labeler bound to this controller, the label packet below names the chest on its
        // network.
        bindLabeler(controllerPos);
        send(chestPos, "label", "T13 CHEST");
        hold(ItemStack.EMPTY);
        openEditor(controllerPos);
        // The editor is opened to refresh the devices and then closed, so the packets below do not
        // land on it.
        GameLauncher.client().setScreen(null);

        Program graph = Program.decode(controller.program.encode());
        // The first node with a system device key is taken as the processor's node.
        Program.Node bound = graph.nodes.stream().filter(n -> !n.systemDeviceKey.isEmpty()).findFirst().orElseThrow();
        // Giving the processor node the chest's label makes the label name something that is not a
        // processor.
        bound.inventoryLabel = "T13 CHEST";
        // A second processor node, placed directly, has no bound machine and no label.
        Program.Node unbound = NodeWorksRegistry.place(graph, MaterialNodes.PROCESSOR, bound.x, bound.y + 400);
        Program.Node tick = node(graph, "program_tick", bound.x - 200, bound.y + 400);
        Program.Node sequence = node(graph, "sequence", bound.x - 200, bound.y + 500);
        graph.connect(tick.id, "then", sequence.id, "exec");
        // The sequence's first output drives the bound node and its second drives the unbound one,
        // so one step runs both.
        graph.connect(sequence.id, "then_" + sequence.sequenceOutputs.get(0), bound.id, "exec");
        graph.connect(sequence.id, "then_" + sequence.sequenceOutputs.get(1), unbound.id, "exec");
        send(controllerPos, "save_graph", graph.encode());
        send(controllerPos, "step", "");
        // The machine node with a chest's label is refused with this message.
        assertTrue(controller.status.contains("Node #" + bound.id + ": Bind one Material Processor"), "its label names a chest: " + controller.status);
        assertTrue(controller.status.contains("Node #" + unbound.id + ": Bind one Material Processor"), "no machine and no label: " + controller.status);

        // Local settings: refused while a controller owns the node; unknown forms are refused with a message.
        standBy(machinePos);
        // A local settings save for a machine that a controller owns is refused.
        PacketDistributor.sendToServer(new MachineNet.Action(machinePos, "node_save", Program.JSON.toJson(new MachineNet.NodeSettings("T13 LOCAL", "ingot"))));
        GameLauncher.tick(2);
        assertNull(((MaterialProcessorEntity) level.getBlockEntity(machinePos)).pendingNode());
        // Instead of saving, the server opens the owning controller's editor.
        assertNotNull(button(GameLauncher.client().screen, "Run once"), "the owning controller's editor opens instead");
        // This processor is on no network, so it can take local settings.
        BlockPos lonePos = new BlockPos(1040, 100, 1030);
        level.setBlockAndUpdate(lonePos, OmniControl.MATERIAL_PROCESSOR.get().defaultBlockState());
        standBy(lonePos);
        // "bogus" is not a known form, so the whole save is refused.
        PacketDistributor.sendToServer(new MachineNet.Action(lonePos, "node_save", Program.JSON.toJson(new MachineNet.NodeSettings("T13 LOCAL", "ingot, bogus"))));
        GameLauncher.tick(2);
        assertEquals("Node settings rejected: Unknown list value: bogus", GameLauncher.player().overlayMessages.getLast().getString());
        // The refused save left the pending node's label empty; "T13 LOCAL" was not applied.
        assertEquals("", ((MaterialProcessorEntity) level.getBlockEntity(lonePos)).pendingNode().inventoryLabel);
        // The node screen reopens and shows the stored state, not the refused input.
        assertInstanceOf(ProcessorNodeScreen.class, GameLauncher.client().screen, "the stored state is shown again");
    }

    @Test
    void endpointSettingsAreRefusedOffDevicesAndFollowTheBlockTheyWereSetOn() {
        ServerLevel level = GameLauncher.level();
        BlockPos controllerPos = new BlockPos(1050, 100, 1050), stone = controllerPos.east(2), lever = controllerPos.east(4);
        level.setBlockAndUpdate(controllerPos, OmniControl.CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        // A redstone block stands at `lever`, so an endpoint is present there.
        level.setBlockAndUpdate(lever, Blocks.REDSTONE_BLOCK.defaultBlockState());
        EndpointNetworks endpoints = EndpointNetworks.get(level);
        // Bit 20 is set on top of RED.
        EndpointNetworks.Settings red = new EndpointNetworks.Settings(1 << CableColor.RED.ordinal() | 1 << 20, 0, false);
        // Only RED's bit is kept.
        assertEquals(1 << CableColor.RED.ordinal(), red.colors(), "bits past the last colour are dropped");
        assertEquals("Controller network identity is configured on the Controller",
                assertThrows(IllegalArgumentException.class, () -> endpoints.set(level, controllerPos, red)).getMessage());
        assertEquals("Target has no Omni-compatible endpoint",
                assertThrows(IllegalArgumentException.class, () -> endpoints.set(level, stone, red)).getMessage());

        endpoints.set(level, lever, red);
        // The lever now joins the red network from above.
        assertTrue(endpoints.joins(level, lever, CableColor.RED, Direction.UP));
        assertFalse(endpoints.at(level, lever).storageExposure());
        // Saved and loaded, the settings still belong to the lever; another block type in its place starts from the defaults.
        EndpointNetworks loaded = EndpointNetworks.load(endpoints.save(new CompoundTag(), level.registryAccess()), level.registryAccess());
        // A store rebuilt from the saved tag still applies the settings to the lever.
        assertTrue(loaded.joins(level, lever, CableColor.RED, Direction.UP));
        level.setBlockAndUpdate(lever, Blocks.CHEST.defaultBlockState());
        // With a chest in its place, the stored settings no longer apply, because they belong to
        // the block type they were set on.
        assertFalse(loaded.joins(level, lever, CableColor.RED, Direction.UP));
        // The chest falls back to the defaults, which expose storage.
        assertTrue(loaded.at(level, lever).storageExposure(), "a chest is exposed by default");
        // The lever's entry is cleared from the level's store, which the other tests share.
        endpoints.clear(level, lever);
    }

    // ---- the player's way ----

    /** A controller, one cable, and a machine joined to the controller's colour with the wrench. */
    private static ControllerEntity network(BlockPos controllerPos, BlockPos machinePos, Block machine) {
        ServerLevel level = GameLauncher.level();
        level.setBlockAndUpdate(controllerPos, OmniControl.CONTROLLER.get().defaultBlockState());
        // The cable is always placed one block east of the controller, so the machine position is
        // expected two east.
        level.setBlockAndUpdate(controllerPos.east(), OmniControl.CABLE.get().defaultBlockState());
        // With null no machine is placed, but the wrench is still used at machinePos.
        if (machine != null) level.setBlockAndUpdate(machinePos, machine.defaultBlockState());
        // The world is ticked once so the placed blocks settle before the wrench is used.
        GameLauncher.tick(1);
        // The player stands by the controller first, as the wrench join below needs.
        standBy(controllerPos);
        joinNetwork(machinePos);
        // Emptying the hand afterwards means the next use of a block opens its screen rather than
        // using the wrench again.
        hold(ItemStack.EMPTY);
        return (ControllerEntity) level.getBlockEntity(controllerPos);
    }

    /** The controller used with an empty hand opens its editor (and refreshes its devices). */
    private static Screen openEditor(BlockPos controllerPos) {
        standBy(controllerPos);
        // Play.openEditor returns the screen that the click opened.
        return Play.openEditor(controllerPos);
    }

    /** A left click at the right end of the node's title band (clear of the owner's Security lists drawn under a first Device Group), then the release. */
    private static void clickNode(Screen editor, Program.Node node) {
        // The click point is 162 units right and 10 down from the node's corner, which is the
        // right end of its title band, plus the canvas offset.
        double x = ORIGIN_X + node.x + 162, y = ORIGIN_Y + node.y + 10;
        // mouseClicked must report the click as handled, or the node was not hit.
        assertTrue(editor.mouseClicked(x, y, 0));
        // Releasing the button finishes the click.
        editor.mouseReleased(x, y, 0);
    }
}
