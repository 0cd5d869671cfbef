/*
 * Runs blueprint and Node Group flows in a live game, as a player would: groups saved to the
 * config library or to a drive and placed into another controller, whole graphs saved and loaded
 * by automation nodes and moved through world files, and the checks on envelopes, files, Security
 * nodes, owners and catalog providers. The setup runs once and places four controllers on stone: A
 * and B each with a cable and a Module Array to the east, C and D bare. It also registers a drive
 * module. All tests share that world and that player, and the per-test cleanup returns the player
 * to the same spot with nothing held. Names carry random parts, so entries saved in earlier runs
 * or by other tests are never matched. Editor actions go through send with the editor's own
 * message names.
 */
package com.pelredex.omnicontrol.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.blueprint.BlueprintCatalog;
import com.pelredex.omnicontrol.api.blueprint.BlueprintEnvelope;
import com.pelredex.omnicontrol.api.blueprint.BlueprintFiles;
import com.pelredex.omnicontrol.api.blueprint.BlueprintLibrary;
import com.pelredex.omnicontrol.api.blueprint.BlueprintService;
import com.pelredex.omnicontrol.api.blueprint.NodeGroupLibrary;
import com.pelredex.omnicontrol.api.module.OmniModuleProvider;
import com.pelredex.omnicontrol.api.module.OmniModules;
import com.pelredex.omnicontrol.api.nodeworks.CoreNodeWorks;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.graph.NodeGroups;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.material.MaterialProcessorEntity;
import com.pelredex.omnicontrol.module.ModuleArrayEntity;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.security.SecurityNodes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Blueprints and Node Group libraries: groups moved between controllers through the config library and a drive, graphs through automation nodes and world files. */
class BlueprintTest {
    private static final BlockPos A = new BlockPos(-650, 100, -650);
    /**
     * B sits six blocks south of A, so their networks stay apart; each array is two blocks east of
     * its controller, past one cable.
     */
    private static final BlockPos B = new BlockPos(-650, 100, -644);
    /** Controllers with no machine on their networks: a whole-graph blueprint moves from C to D. */
    private static final BlockPos C = new BlockPos(-653, 100, -647);
    private static final BlockPos D = new BlockPos(-653, 100, -650);
    private static final BlockPos ARRAY_A = A.east(2);
    private static final BlockPos ARRAY_B = B.east(2);
    /**
     * A name-based UUID, the same on every run; blueprints saved by the Save Blueprint node belong
     * to it, so removing them as this owner succeeds.
     */
    private static final UUID AUTOMATION = UUID.nameUUIDFromBytes("omnicontrol:automation".getBytes(StandardCharsets.UTF_8));

    /** A Program Drive module as an add-on registers it: the gold nugget grants the archive capability and stores Node Groups. */
    @BeforeAll
    static void placeControllersAndArrays() {
        // The game must be running before any registry lookup or block placement below.
        GameLauncher.start();
        // Registration is skipped when the id is already known, so a second setup in the same game
        // does not register the drive twice.
        if (OmniModules.get(ResourceLocation.parse("t10:group_drive")) == null) OmniModules.register(new OmniModuleProvider() {
            @Override public ResourceLocation id() { return ResourceLocation.parse("t10:group_drive"); }
            @Override public Item driveItem() { return Items.GOLD_NUGGET; }
            @Override public String displayName() { return "Group Drive"; }
            @Override public ResourceLocation contextId() { return id(); }
            @Override public Set<ResourceLocation> capabilities() { return Set.of(NodeGroupLibrary.ARCHIVE); }
            // Declaring NodeGroups.TYPE here is what lets this drive accept Node Groups.
            @Override public Set<ResourceLocation> blueprintTypes() { return Set.of(NodeGroups.TYPE); }
        });
        stand();
        // Each controller is placed by using the controller item on the stone below it, as a
        // player would place it.
        for (BlockPos controller : List.of(A, B, C, D)) {
            GameLauncher.level().setBlockAndUpdate(controller.below(), Blocks.STONE.defaultBlockState());
            hold(new ItemStack(OmniControl.CONTROLLER.get()));
            GameLauncher.useItemOn(controller.below(), Direction.UP);
            // C and D get no cable or array, so their networks hold no machine.
            if (controller == C || controller == D) continue;
            GameLauncher.level().setBlockAndUpdate(controller.east(), OmniControl.CABLE.get().defaultBlockState());
            GameLauncher.level().setBlockAndUpdate(controller.east(2), OmniControl.MODULE_ARRAY.get().defaultBlockState());
        }
        GameLauncher.tick(1);
        joinNetwork(ARRAY_A);
        joinNetwork(ARRAY_B);
        // Confirms that the wrench step really took ARRAY_A in before any test relies on it.
        assertTrue(controller(A).network().boundary.contains(ARRAY_A), "the wrench joins the array to A's network");
        hold(ItemStack.EMPTY);
    }

    @AfterEach
    void cleanUp() {
        // Shift, inventory, open screens and position are all reset, so a test that fails midway
        // leaves nothing to the next.
        ServerPlayer player = GameLauncher.player();
        player.setShiftKeyDown(false);
        player.getInventory().clearContent();
        closeScreens();
        stand();
    }

    @Test
    void groupSavedToTheLibraryIsPlacedIntoAnotherController() {
        // The random part makes the name unique, so libraryEntry finds this run's entry and no
        // older file with a similar name.
        String name = "T10 Library " + UUID.randomUUID();
        Program.Group group = saveGroup(A, name);
        send(A, "group_save_library", group.id);
        NodeGroupLibrary.Entry entry = libraryEntry(name);
        // The library stores each group as a file named by its entry id with the .nwbp extension.
        assertTrue(Files.isRegularFile(NodeGroupLibrary.directory().resolve(entry.id() + ".nwbp")));

        // The import names the library entry and the canvas position 400, 300 at which B places
        // the copy.
        send(B, "group_import_library", Program.JSON.toJson(new Net.GroupImport(entry.id(), 400, 300, "")));

        Program placed = controller(B).program;
        Program.Group copy = placed.groups.stream().filter(g -> g.name.equals(name)).findFirst().orElseThrow();
        // Three members: the input, the exact filter and the move node built by saveGroup.
        assertEquals(3, copy.members.size());
        Program.Node exact = placed.nodes.stream().filter(n -> copy.members.contains(n.id) && n.kind == Program.Kind.EXACT).findFirst().orElseThrow();
        assertEquals("minecraft:diamond", exact.value);
        Program.Node input = placed.nodes.stream().filter(n -> copy.members.contains(n.id) && n.kind == Program.Kind.INVENTORY_INPUT).findFirst().orElseThrow();
        // The input's label "T10IN" belonged to A's network and is cleared in the copy.
        assertEquals("", input.inventoryLabel, "device labels stay behind");
        assertEquals("T10IN", copy.bindings.getFirst().name, "and become a binding to fill in");
        // A non-null input on the exact node's flow pin is the input-to-exact link that saveGroup
        // made.
        assertTrue(placed.input(exact.id, "flow") != null, "the link inside the group comes along");
    }

    @Test
    void groupStoredOnADriveMovesWithTheDriveToAnotherNetwork() {
        ServerPlayer player = GameLauncher.player();
        hold(new ItemStack(Items.GOLD_NUGGET));
        // Using the gold nugget on A's array puts the drive in, which gives A's editor the archive
        // capability.
        GameLauncher.useItemOn(ARRAY_A, Direction.UP);
        String name = "T10 Drive " + UUID.randomUUID();
        Program.Group group = saveGroup(A, name);
        send(A, "group_save_drive", group.id);

        hold(ItemStack.EMPTY);
        // Shift-use with an empty hand takes the drive back out of the array.
        player.setShiftKeyDown(true);
        GameLauncher.useItemOn(ARRAY_A, Direction.UP);
        player.setShiftKeyDown(false);
        assertTrue(player.getMainHandItem().is(Items.GOLD_NUGGET), "the drive is taken out of A's array");
        // Used on B's array, the drive goes in and leaves the hand empty.
        GameLauncher.useItemOn(ARRAY_B, Direction.UP);
        assertTrue(player.getMainHandItem().isEmpty());
        hold(ItemStack.EMPTY);

        // B's snapshot lists groups from drives on its own network, so this lookup only succeeds
        // once the drive sits in ARRAY_B.
        NodeGroupLibrary.Entry entry = Net.controllerSnapshot(player, B).driveGroups().stream()
                .filter(e -> e.name().equals(name)).findFirst().orElseThrow(() -> new AssertionError("B's editor lists the drive's group"));
        Program graph = Net.controllerSnapshot(player, B).program();
        // An empty group is made and saved first, because group_load_drive loads into an existing
        // group given by id.
        Program.Group empty = NodeGroups.create(graph, List.of(), 500, 500);
        send(B, "save_graph", graph.encode());
        // The load message carries the target group id and the drive entry id, joined by "|".
        send(B, "group_load_drive", empty.id + "|" + entry.id());

        Program.Group loaded = controller(B).program.groups.stream().filter(g -> g.id.equals(empty.id)).findFirst().orElseThrow();
        assertEquals(3, loaded.members.size());
        ((ModuleArrayEntity) GameLauncher.level().getBlockEntity(ARRAY_B)).ejectSelected();
    }

    @Test
    void saveBlueprintNodeExportsTheGraphToAFileAndLoadBlueprintNodeRunsItElsewhere() throws IOException {
        String name = "T10 Graph " + UUID.randomUUID().toString().substring(0, 8);
        // C's current graph gets a Program Tick feeding a Save Blueprint node; one step then saves
        // the whole graph.
        Program graph = snapshot(C);
        Program.Node tick = add(graph, "program_tick");
        Program.Node save = NodeWorksRegistry.place(graph, CoreNodeWorks.SAVE_BLUEPRINT_NODE, 200, 0);
        save.addonPayload.addProperty("name", name);
        graph.connect(tick.id, "then", save.id, "exec");
        send(C, "save_graph", graph.encode());
        // One step runs the graph once; the Save Blueprint node reports "Saved blueprint "
        // followed by the new id in the status.
        send(C, "step", "");
        String saved = controller(C).status.stream().filter(s -> s.startsWith("Saved blueprint ")).findFirst()
                .orElseThrow(() -> new AssertionError(controller(C).status.toString()));
        UUID id = UUID.fromString(saved.substring("Saved blueprint ".length()));

        // Exported to the world folder and taken out of the library, then imported back from the file.
        Path file = BlueprintService.exportToWorld(GameLauncher.level(), GameLauncher.player().getUUID(), id);
        // The blueprint is removed from the library as AUTOMATION, so D's first load below has to
        // fail.
        assertTrue(BlueprintLibrary.get(GameLauncher.level()).remove(AUTOMATION, id));
        Program loader = snapshot(D);
        Program.Node tickD = add(loader, "program_tick");
        Program.Node load = NodeWorksRegistry.place(loader, CoreNodeWorks.LOAD_BLUEPRINT_NODE, 200, 0);
        load.addonPayload.addProperty("blueprintId", id.toString());
        loader.connect(tickD.id, "then", load.id, "exec");
        send(D, "save_graph", loader.encode());
        send(D, "step", "");
        // With the entry gone from the library, the Load Blueprint node reports a missing
        // blueprint instead of loading.
        assertTrue(controller(D).status.toString().contains("Blueprint missing or not visible"), controller(D).status.toString());

        // Brings the exported file back into the library for AUTOMATION as a shared entry, so D's
        // next step finds it.
        BlueprintService.importFromWorld(GameLauncher.level(), AUTOMATION, true, id);
        // The exported file's name starts with the blueprint id.
        assertTrue(file.getFileName().toString().startsWith(id.toString()));
        send(D, "step", "");
        assertTrue(controller(D).status.contains("Loaded blueprint " + id), controller(D).status.toString());
        Program loaded = controller(D).program;
        // The only node whose payload has this name is C's Save Blueprint node, so finding it
        // shows that D now holds C's graph.
        assertTrue(loaded.nodes.stream().anyMatch(n -> n.addonPayload != null && n.addonPayload.has("name")
                && n.addonPayload.get("name").getAsString().equals(name)), "D now runs C's graph");
        // The saved graph carries no Security node, so D's single Security node can only be its
        // own.
        assertEquals(1, loaded.nodes.stream().filter(SecurityNodes::isSecurity).count(), "D keeps its own Security node");
    }

    @Test
    void graphBlueprintLeavesTheSourcesMachineBehindAndTheTargetKeepsItsOwn() {
        // E and F are new controllers, each with a cable and a Material Processor to the east, so
        // both graphs hold a processor of their own.
        BlockPos e = new BlockPos(-660, 100, -650), f = new BlockPos(-660, 100, -656);
        for (BlockPos pos : List.of(e, f)) {
            GameLauncher.level().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
            hold(new ItemStack(OmniControl.CONTROLLER.get()));
            GameLauncher.useItemOn(pos.below(), Direction.UP);
            GameLauncher.level().setBlockAndUpdate(pos.east(), OmniControl.CABLE.get().defaultBlockState());
            GameLauncher.level().setBlockAndUpdate(pos.east(2), OmniControl.MATERIAL_PROCESSOR.get().defaultBlockState());
            standBy(pos);
            joinNetwork(pos.east(2));
        }
        GameLauncher.tick(21); // each controller takes its processor in as a Device Group
        // Each processor's node key is how a graph's nodes and device groups refer to that
        // machine.
        String keyE = ((MaterialProcessorEntity) GameLauncher.level().getBlockEntity(e.east(2))).localNodeView().key();
        String keyF = ((MaterialProcessorEntity) GameLauncher.level().getBlockEntity(f.east(2))).localNodeView().key();
        standBy(e);
        Program graph = snapshot(e);
        Program.Node tick = add(graph, "program_tick");
        // A Move node goes along in E's graph, so the load into F can be checked by its presence.
        add(graph, "move");
        Program.Node save = NodeWorksRegistry.place(graph, CoreNodeWorks.SAVE_BLUEPRINT_NODE, 200, 0);
        graph.connect(tick.id, "then", save.id, "exec");
        send(e, "save_graph", graph.encode());
        send(e, "step", "");
        String saved = controller(e).status.stream().filter(s -> s.startsWith("Saved blueprint ")).findFirst().orElseThrow();

        standBy(f);
        Program loader = snapshot(f);
        Program.Node tickF = add(loader, "program_tick");
        Program.Node load = NodeWorksRegistry.place(loader, CoreNodeWorks.LOAD_BLUEPRINT_NODE, 200, 0);
        // The blueprint id is the status text after the "Saved blueprint " prefix.
        load.addonPayload.addProperty("blueprintId", saved.substring("Saved blueprint ".length()));
        loader.connect(tickF.id, "then", load.id, "exec");
        send(f, "save_graph", loader.encode());
        send(f, "step", "");
        // After loading, further ticks pass before F's device groups and nodes are checked.
        GameLauncher.tick(21);
        Program loaded = controller(f).program;
        assertTrue(controller(f).status.stream().anyMatch(s -> s.startsWith("Loaded blueprint ")), controller(f).status.toString());
        byKind(loaded, Program.Kind.MOVE);
        // F's own processor group is online and still referenced by some node of the loaded graph.
        assertTrue(deviceGroup(controller(f), keyF).online && loaded.nodes.stream().anyMatch(n -> keyF.equals(n.systemDeviceKey)), "F keeps its processor");
        // E's processor key shows up neither as a device group of F nor on any loaded node.
        assertTrue(deviceGroup(controller(f), keyE) == null && loaded.nodes.stream().noneMatch(n -> keyE.equals(n.systemDeviceKey)), "E's processor stays behind");
    }

    @Test
    void envelopesAndFilesRejectWrongSchemaTamperingAndOversizedInput() throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("graph", "{}");
        ResourceLocation type = CoreNodeWorks.GRAPH_BLUEPRINT;
        BlueprintEnvelope envelope = BlueprintEnvelope.create("Envelope", type, 1, payload, List.of(type));
        String encoded = envelope.encode();
        // Encoding and decoding give back an equal envelope, checksum included.
        assertEquals(envelope, BlueprintEnvelope.decode(encoded));

        // The edit keeps the old checksum, so only the version check can fail here.
        assertEquals("Invalid blueprint envelope: Unsupported blueprint version", decodeError(edit(encoded, "version", 2)));
        JsonObject tampered = JsonParser.parseString(encoded).getAsJsonObject();
        // The payload changes while the stored checksum stays the same, so decode reports a
        // mismatch.
        tampered.addProperty("payload", "{\"graph\":\"evil\"}");
        assertEquals("Invalid blueprint envelope: Blueprint checksum mismatch", decodeError(tampered.toString()));
        // A schema version of 0 counts as invalid metadata.
        assertEquals("Invalid blueprint envelope: Invalid blueprint metadata or payload size", decodeError(edit(encoded, "schemaVersion", 0)));
        // A string of spaces is not a JSON object at all, yet the size error comes back, so size
        // is checked before parsing.
        assertEquals("Blueprint envelope too large", decodeError(" ".repeat(BlueprintEnvelope.MAX_JSON_BYTES + 1)));
        JsonObject big = new JsonObject();
        // A graph string of exactly MAX_PAYLOAD_BYTES characters, plus the 12 characters of
        // {"graph":""} around it, goes over the payload cap.
        big.addProperty("graph", "x".repeat(BlueprintEnvelope.MAX_PAYLOAD_BYTES));
        assertEquals("Invalid blueprint metadata or payload size",
                assertThrows(IllegalArgumentException.class, () -> BlueprintEnvelope.create("Big", type, 1, big, List.of())).getMessage());
        JsonObject quoted = new JsonObject();
        quoted.addProperty("graph", "\"".repeat(20_000)); // 40 KB as a payload, 80 KB escaped again into the envelope
        // This message differs from the payload one, so the payload passed its own cap and the
        // envelope size is checked separately.
        assertEquals("Blueprint envelope too large",
                assertThrows(IllegalArgumentException.class, () -> BlueprintEnvelope.create("Quoted", type, 1, quoted, List.of())).getMessage());

        // A new random directory, so the never-overwrite rule below is tried on a file this test
        // wrote itself.
        Path dir = FMLPaths.CONFIGDIR.get().resolve("t10-blueprints-" + UUID.randomUUID());
        Path file = BlueprintFiles.exportTo(dir, envelope);
        assertEquals(envelope, BlueprintFiles.importFrom(dir, envelope.id()));
        assertThrows(java.nio.file.FileAlreadyExistsException.class, () -> BlueprintFiles.exportTo(dir, envelope), "an export never overwrites");
        UUID other = UUID.randomUUID();
        // A copy under another id's file name still carries the first envelope's id, and the
        // import compares the two.
        Files.copy(file, dir.resolve(other + ".nwbp"));
        assertEquals("Blueprint file identity mismatch",
                assertThrows(IllegalArgumentException.class, () -> BlueprintFiles.importFrom(dir, other)).getMessage());
        // The file is made one byte too long for an envelope, and the import refuses it with a
        // message of its own before reading it as JSON.
        Files.writeString(file, " ".repeat(BlueprintEnvelope.MAX_JSON_BYTES + 1));
        assertEquals("Blueprint file too large",
                assertThrows(IllegalArgumentException.class, () -> BlueprintFiles.importFrom(dir, envelope.id())).getMessage());
    }

    @Test
    void securityNodesAreNeverExportedNorImported() throws IOException {
        ControllerEntity controller = controller(A);
        // A's program already holds a Security node, so the save below has one to leave out.
        Program.Node security = controller.program.nodes.stream().filter(SecurityNodes::isSecurity).findFirst().orElseThrow();

        // A graph blueprint of a secured controller carries no Security node, and one that does is refused on load.
        BlueprintEnvelope graph = BlueprintService.save(GameLauncher.level(), GameLauncher.player().getUUID(), false,
                "T10 Secured", CoreNodeWorks.GRAPH_BLUEPRINT, controller.program);
        // The payload text never names the Security node type.
        assertFalse(graph.payload().contains(SecurityNodes.ID.toString()));
        JsonObject smuggled = new JsonObject();
        // Encoding the program directly keeps its Security node, which is the case the graph
        // decoder must refuse.
        smuggled.addProperty("graph", controller.program.encode());
        assertEquals("Security policies cannot be imported or copied", assertThrows(IllegalArgumentException.class,
                () -> NodeWorksRegistry.artifact(CoreNodeWorks.GRAPH_BLUEPRINT).decode(smuggled, 1)).getMessage());

        // The controller's Security group (Security node and its player lists) has nothing to export.
        Program.Group securityGroup = controller.program.groups.stream().filter(g -> g.members.contains(security.id)).findFirst().orElseThrow();
        assertEquals("No exportable Group contents", assertThrows(IllegalArgumentException.class,
                () -> NodeGroupLibrary.save(GameLauncher.level(), controller, GameLauncher.player().getUUID(), securityGroup, false)).getMessage());

        // A hand-made group file with a Security node is neither listed nor read.
        JsonObject node = new JsonObject();
        // A minimal node with only a type id is enough for the Security check.
        node.addProperty("typeId", SecurityNodes.ID.toString());
        JsonArray nodes = new JsonArray();
        nodes.add(node);
        JsonObject groupPayload = new JsonObject();
        groupPayload.add("nodes", nodes);
        BlueprintEnvelope planted = BlueprintEnvelope.create("T10 Planted " + UUID.randomUUID(), NodeGroups.TYPE, 1, groupPayload, List.of());
        // Written straight into the library directory, past NodeGroupLibrary.save and its checks.
        BlueprintFiles.exportTo(NodeGroupLibrary.directory(), planted);
        // Listing leaves the planted file out, and reading it by id is refused outright.
        assertTrue(NodeGroupLibrary.entries(GameLauncher.level(), controller, GameLauncher.player().getUUID(), false).stream()
                .noneMatch(e -> e.id().equals(planted.id().toString())));
        assertEquals("Security nodes cannot be imported", assertThrows(IllegalArgumentException.class,
                () -> NodeGroupLibrary.read(GameLauncher.level(), controller, GameLauncher.player().getUUID(), planted.id(), false)).getMessage());
    }

    @Test
    void libraryKeepsPrivateBlueprintsToTheirOwner() {
        UUID owner = GameLauncher.player().getUUID();
        UUID stranger = UUID.randomUUID();
        BlueprintLibrary library = BlueprintLibrary.get(GameLauncher.level());
        BlueprintEnvelope mine = BlueprintService.save(GameLauncher.level(), owner, false, "T10 Private",
                CoreNodeWorks.GRAPH_BLUEPRINT, new Program());

        // A private entry reads as null for anyone but its owner.
        assertNull(library.read(stranger, mine.id()));
        assertEquals("Blueprint missing or not visible", assertThrows(IllegalArgumentException.class,
                () -> BlueprintService.load(GameLauncher.level(), stranger, mine.id())).getMessage());
        // Saving someone else's blueprint again is refused, even with the shared flag set.
        assertEquals("Blueprint belongs to another owner",
                assertThrows(IllegalArgumentException.class, () -> library.put(stranger, true, mine)).getMessage());
        assertFalse(library.remove(stranger, mine.id()));
        // The owner's load returns the saved graph as a Program.
        assertTrue(BlueprintService.load(GameLauncher.level(), owner, mine.id()) instanceof Program);
        // A type with no registered provider is refused on save, with the type id in the message.
        assertEquals("Blueprint provider unavailable: t10:none", assertThrows(IllegalArgumentException.class,
                () -> BlueprintService.save(GameLauncher.level(), owner, false, "x", ResourceLocation.parse("t10:none"), new Program())).getMessage());
    }

    @Test
    void catalogProvidersReachTheEditorAndAFailingOneHidesNoOther() {
        // Registered ahead of the working provider, so the check shows that its failure does not
        // stop later ones.
        BlueprintCatalog.register(ResourceLocation.parse("t10:broken"), controller -> { throw new IllegalStateException("offline"); });
        BlueprintCatalog.register(ResourceLocation.parse("t10:designs"), controller -> List.of(
                new BlueprintCatalog.Entry("t10:designs", "t10-design", "T10 Design", "drive", "", new int[0])));
        // The catalog reaches the editor through the controller snapshot that its network sends.
        List<BlueprintCatalog.Entry> shown = Net.controllerSnapshot(GameLauncher.player(), A).catalog();
        assertTrue(shown.stream().anyMatch(e -> e.id().equals("t10-design")), shown::toString);
    }

    // ---- the player's way: the editor builds a group and saves the graph; group actions go as the editor sends them ----

    /** INPUT (labeled T10IN) -> exact diamond -> move, grouped under the given name and saved to the controller. */
    private static Program.Group saveGroup(BlockPos pos, String name) {
        // Starts from the controller's current graph, so the saved graph keeps that controller's
        // existing nodes.
        Program graph = snapshot(pos);
        Program.Node in = add(graph, "inventory_input");
        in.inventoryLabel = "T10IN";
        Program.Node exact = add(graph, "exact");
        exact.value = "minecraft:diamond";
        Program.Node move = add(graph, "move");
        // The input feeds the exact filter, and the filter feeds the move node's first source.
        graph.connect(in.id, "flow", exact.id, "flow");
        graph.connect(exact.id, "flow", move.id, "source_0");
        // The group returned is the local one, and its id is the one the saved graph carries.
        Program.Group group = NodeGroups.create(graph, List.of(in.id, exact.id, move.id), 0, 0);
        group.name = name;
        send(pos, "save_graph", graph.encode());
        return group;
    }

    private static NodeGroupLibrary.Entry libraryEntry(String name) {
        // The list is read from B's snapshot, since the config library is the same for every
        // controller.
        return Net.controllerSnapshot(GameLauncher.player(), B).libraryGroups().stream().filter(e -> e.name().equals(name))
                .findFirst().orElseThrow(() -> new AssertionError("the editor lists the saved group"));
    }

    private static Program snapshot(BlockPos pos) {
        return Net.controllerSnapshot(GameLauncher.player(), pos).program();
    }

    private static String decodeError(String encoded) {
        // Returns the message of the IllegalArgumentException that decode must throw.
        return assertThrows(IllegalArgumentException.class, () -> BlueprintEnvelope.decode(encoded)).getMessage();
    }

    private static String edit(String encoded, String key, int value) {
        // Changes one top-level number and leaves the checksum, so only that field's check can
        // fail.
        JsonObject root = JsonParser.parseString(encoded).getAsJsonObject();
        root.addProperty(key, value);
        return root.toString();
    }

    private static void stand() {
        // A fixed spot a few blocks from A, B, C and D.
        GameLauncher.player().moveTo(-647.5, 100, -646.5, 0, 0);
    }
}
