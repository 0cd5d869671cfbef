/*
 * Checks how a controller's Security node, the allow and deny list nodes feeding it, and the
 * default Security group look to a non-owner and survive that player's saves. The tests run
 * against a live server through GameLauncher. Each test places a controller, builds the lock
 * through the owner's own snapshot and save, and then acts as a second player through Net
 * snapshots and save_graph actions. After each test the extra players are removed. Other tests
 * cover renumbering of reused ids, the refusal of a forged Security node, the clear command,
 * replacing a controller, logout ending a session, and policies persisting across a storage save.
 */
package com.pelredex.omnicontrol.security;

import static com.pelredex.omnicontrol.Play.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.Net;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.GameLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** How a controller's Security nodes and their group are hidden from, and kept through the saves of, a player who is not their owner. */
class SecurityGraphsTest {
    /**
     * Id of the group that holds the Security node by default; tests look it up by id in both the
     * stored and the shown graph.
     */
    private static final String SCOPE = "controller-security-default";
    /**
     * Every player made by otherPlayer, so that cleanUp can discard each one and take it off the
     * server's player list. JUnit makes a fresh test instance per test by default, so the list
     * starts empty each time.
     */
    private final List<ServerPlayer> others = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        for (ServerPlayer other : others) {
            other.discard();
            GameLauncher.server().getPlayerList().getPlayers().remove(other);
        }
        putAway();
    }

    @Test
    void anAllowedPlayerSeesThePrivateGroupRebuiltAndSavesAroundItsHiddenNodes() {
        // Each test uses its own x coordinate because policyAt matches policies by position only
        // and would otherwise find another test's policy.
        BlockPos pos = new BlockPos(1210, 101, 190);
        ControllerEntity controller = placeController(pos);
        ServerPlayer member = otherPlayer(pos, "T17 Member");

        // The owner puts a number node into the Security group, nests that group in an outer one, allows the member and locks.
        Program graph = view(GameLauncher.player(), pos);
        Program.Node number = node(graph, "number", 300, 330);
        Program.Group outer = new Program.Group();
        outer.name = "T17 Outer";
        outer.x = 20;
        outer.y = 60;
        outer.width = 700;
        outer.height = 500;
        graph.groups.add(outer);
        Program.Group scope = group(graph, SCOPE);
        // The parent link and the localX override of 7 are set here so the member's view can be
        // checked for a rebuilt parent and a hidden override.
        scope.parentId = outer.id;
        scope.members.add(number.id);
        scope.localX = 7;
        allowAndLock(graph, member);
        saveGraph(pos, graph);
        // These are the true stored values, taken after the owner's save, against which the
        // member's view and save are compared.
        Program.Group stored = group(controller.program, SCOPE);
        Program.Group storedOuter = group(controller.program, outer.id);

        // The member sees neither Security nor its lists; the group keeps only the number node and is fitted to it.
        Program shown = view(member, pos);
        // Only the number node shows, with ids 0, 1 and 2 hidden. The links from the lists into
        // Security are hidden with them, which leaves no connection.
        assertEquals(List.of(number.id), shown.nodes.stream().map(n -> n.id).toList());
        assertTrue(shown.connections.isEmpty());
        Program.Group shownScope = group(shown, SCOPE);
        assertEquals(List.of(number.id), shownScope.members);
        assertNull(shownScope.localX, "a private group's local override is not shown");
        assertTrue(shownScope.x > stored.x && shownScope.width < stored.width, "the shown group fits the visible node only");
        Program.Group shownOuter = group(shown, outer.id);
        assertNotNull(shownOuter, "the parent stays for its child");
        assertNotEquals(storedOuter.width, shownOuter.width, "the parent of a private group is rebuilt too");

        // The member moves the group 20 to the right and adds a node of its own; the save keeps the owner's hidden nodes.
        shownScope.x += 20;
        Program.Node compare = node(shown, "compare", 600, 330);
        shown.connections.add(new Program.Connection(number.id, "value", compare.id, "a"));
        saveAs(member, pos, shown);

        Program saved = controller.program;
        Program.Node security = security(saved);
        assertNotNull(saved.node(compare.id));
        assertNotNull(saved.input(security.id, "allow"));
        assertNotNull(saved.input(security.id, "deny"));
        Program.Group savedScope = group(saved, SCOPE);
        // Ids 0, 1 and 2 are the nodes made at placement. The second test confirms Security is 0
        // and the allow list is 1, and all three must come back into the group beside the member's
        // view of it.
        assertTrue(savedScope.members.containsAll(List.of(0, 1, 2, number.id)), savedScope.members.toString());
        assertEquals(stored.x + 20, savedScope.x, "the member's move applies to the true position");
        // The shown group was narrower, so saving its shown width would shrink the stored group.
        assertTrue(savedScope.width >= stored.width, "the true size does not shrink to the shown size");
        assertEquals(7, savedScope.localX, "an override left as shown gets its true value back");
        assertTrue(SecurityService.canModify(member, pos) && policyAt(pos).enabled(), "the lock and the member's access stay");
    }

    @Test
    void anAllowedPlayersNodesOnHiddenIdsAreRenumberedButAForgedSecurityNodeIsRefused() {
        // The member is allowed and the lock is on, so the member may save but cannot see Security
        // or its lists.
        BlockPos pos = new BlockPos(1220, 101, 190);
        ControllerEntity controller = placeController(pos);
        ServerPlayer member = otherPlayer(pos, "T17 Member");
        Program graph = view(GameLauncher.player(), pos);
        allowAndLock(graph, member);
        saveGraph(pos, graph);

        // The member's editor shows no node, so its first two nodes take ids 0 and 1: the ids of the hidden Security and allow list.
        Program shown = view(member, pos);
        assertTrue(shown.nodes.isEmpty());
        Program.Node number = add(shown, "number");
        Program.Node compare = add(shown, "compare");
        shown.connections.add(new Program.Connection(number.id, "value", compare.id, "a"));
        // A group the member creates; its id is read back below to find it in the saved graph.
        Program.Group mine = new Program.Group();
        mine.members.addAll(List.of(number.id, compare.id));
        shown.groups.add(mine);
        saveAs(member, pos, shown);

        // The hidden nodes keep their ids; the member's nodes move to the lowest free ones, with every reference.
        Program saved = controller.program;
        // Trace: the member's number node (0) becomes 3 and compare (1) becomes 4. Their
        // connection (0, value, 1, a) becomes (3, value, 4, a), and the group members [0, 1]
        // become [3, 4].
        assertEquals(0, security(saved).id);
        assertEquals(1, saved.input(0, "allow").from());
        assertEquals(Program.Kind.NUMBER, saved.node(3).kind);
        assertEquals(Program.Kind.COMPARE, saved.node(4).kind);
        assertTrue(saved.connections.contains(new Program.Connection(3, "value", 4, "a")), saved.connections.toString());
        assertEquals(List.of(3, 4), group(saved, mine.id).members);

        // A Security node the member sends on a hidden id is an edit of the owner's node and is refused.
        String before = controller.program.encode();
        Program forged = view(member, pos);
        // A JSON round trip gives an independent copy of the owner's Security node with its real
        // id 0, sent as if the member had added it.
        forged.nodes.add(Program.JSON.fromJson(Program.JSON.toJson(security(saved)), Program.Node.class));
        saveAs(member, pos, forged);
        assertEquals(before, controller.program.encode());
    }

    @Test
    void theClearCommandDropsThePolicyWithItsSecurityAndListsOnce() {
        BlockPos pos = new BlockPos(1230, 101, 190);
        ControllerEntity controller = placeController(pos);
        ServerPlayer member = otherPlayer(pos, "T17 Member");
        Program graph = view(GameLauncher.player(), pos);
        Program.Node number = node(graph, "number", 300, 330);
        group(graph, SCOPE).members.add(number.id);
        allowAndLock(graph, member);
        saveGraph(pos, graph);
        ServerPlayer stranger = otherPlayer(pos, "T17 Stranger");
        // The stranger is on neither list and the lock is on, so modification is refused before
        // the clear.
        assertFalse(SecurityService.canModify(stranger, pos));

        // An operator clears the device's security.
        GameLauncher.CommandResult cleared = GameLauncher.runCommand("omnicontrolsecurity clear 1230 101 190");
        // The result and the output joined by "|" are compared as one list, so a failure reports
        // both.
        assertEquals(List.of(1, "Security cleared; prior sessions revoked"), List.of(cleared.result(), String.join("|", cleared.output())));
        assertTrue(SecurityPolicies.get(GameLauncher.level()).policies.values().stream().noneMatch(p -> p.device().position() == pos.asLong()));
        // Security and the lists feeding it are gone; the group stays with the number node.
        assertEquals(List.of(number.id), controller.program.nodes.stream().map(n -> n.id).toList());
        assertEquals(List.of(number.id), group(controller.program, SCOPE).members);
        // The second clear returns 0 because no policy is left at this position.
        assertEquals(0, GameLauncher.runCommand("omnicontrolsecurity clear 1230 101 190").result(), "nothing left to clear");
        // With the policy gone, the position is open to any player again.
        assertTrue(SecurityService.canModify(stranger, pos));
    }

    @Test
    void aPickedUpControllerPlacedBackLosesTheOldLockAndGetsItsOwnSecurity() {
        BlockPos pos = new BlockPos(1240, 101, 190);
        placeController(pos);
        ServerPlayer member = otherPlayer(pos, "T17 Member");
        Program graph = view(GameLauncher.player(), pos);
        Program.Node number = node(graph, "number", 300, 330);
        group(graph, SCOPE).members.add(number.id);
        allowAndLock(graph, member);
        saveGraph(pos, graph);
        // The old device identity is kept to prove the placed controller is registered as a new
        // device.
        UUID oldIdentity = policyAt(pos).device().identity();

        // The owner breaks the controller and places the item on the same spot: a new device there.
        standBy(pos);
        GameLauncher.breakBlock(pos);
        ItemStack item = droppedAt(pos, OmniControl.CONTROLLER.get().asItem());
        // The player is put back where placeController stands, three blocks south facing north,
        // before placing the dropped item.
        GameLauncher.player().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5, 180, 0);
        hold(item);
        GameLauncher.useItemOn(pos.below(), Direction.UP);
        ControllerEntity placed = controller(pos);
        assertNotNull(placed.program.node(number.id), "the program came back with the item");
        openEditor(pos);

        // The replaced device's policy is dropped; the new one is the placer's, unlocked, bound to a new Security in the kept group.
        List<SecurityPolicies.Policy> here = SecurityPolicies.get(GameLauncher.level()).policies.values().stream()
                .filter(p -> p.device().position() == pos.asLong()).toList();
        // Exactly one policy may remain at the position; the replaced device's policy must not
        // linger beside the new one.
        assertEquals(1, here.size(), here.toString());
        SecurityPolicies.Policy policy = here.get(0);
        assertNotEquals(oldIdentity, policy.device().identity());
        assertFalse(policy.enabled());
        Program.Node security = security(placed.program);
        assertEquals(security.id, policy.node());
        // The new Security node and both of its list nodes join the group carried back with the
        // item, next to the number node.
        assertTrue(group(placed.program, SCOPE).members.containsAll(List.of(number.id, security.id,
                placed.program.input(security.id, "allow").from(), placed.program.input(security.id, "deny").from())));
        assertTrue(SecurityService.canModify(member, pos), "the old lock does not follow the item");
    }

    @Test
    void aSessionEndsAtLogoutAndThePolicySurvivesASaveAndReload() {
        BlockPos pos = new BlockPos(1250, 101, 190);
        placeController(pos);
        ServerPlayer member = otherPlayer(pos, "T17 Member");
        ServerPlayer denied = otherPlayer(pos, "T17 Denied");
        Program graph = view(GameLauncher.player(), pos);
        Program.Node security = security(graph);
        // Only the deny list gets a player; the allow list stays as placed.
        setPlayers(graph.node(graph.input(security.id, "deny").from()), denied);
        // The unlock code is stored on the Security node; the member authenticates with the same
        // three values below.
        security.addonPayload.add("colors", SecurityNodes.colors(new int[] {3, 1, 4}));
        security.addonPayload.addProperty("enabled", true);
        saveGraph(pos, graph);

        // The member unlocks with the code; leaving the game ends that session.
        assertTrue(SecurityService.authenticate(member, pos, new int[] {3, 1, 4}).authorized());
        assertTrue(SecurityService.canModify(member, pos));
        // The logout event is posted straight on the NeoForge event bus rather than disconnecting
        // the player.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(member));
        assertFalse(SecurityService.canModify(member, pos));

        // Saving the world and reading the policies back gives the same policy.
        SecurityPolicies.Policy before = policyAt(pos);
        GameLauncher.level().getDataStorage().save();
        // The in-memory entry under the storage name is dropped, so the lookup in policyAt has to
        // read the saved policies back.
        GameLauncher.level().getDataStorage().set("omnicontrol_security", null);
        SecurityPolicies.Policy after = policyAt(pos);
        assertEquals(before.device(), after.device());
        assertEquals(GameLauncher.player().getUUID(), after.owner());
        assertArrayEquals(new int[] {3, 1, 4}, after.colors());
        assertEquals(before.revision(), after.revision());
        // The node id is widened to long so both pairs of values can be compared in one list.
        assertEquals(List.of(before.controller(), (long) before.node()), List.of(after.controller(), (long) after.node()));
        assertTrue(after.enabled());
        assertEquals(Set.of(denied.getUUID()), after.deny());
        // An empty allow set is expected because only the deny list was filled.
        assertEquals(Set.of(), after.allow());
    }

    // ---- helpers ----

    private static ControllerEntity placeController(BlockPos pos) {
        ServerPlayer player = GameLauncher.player();
        // Air clears anything left at the spot, and stone below gives a top face to use the
        // controller item on.
        GameLauncher.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        GameLauncher.level().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        // The player stands three and a half blocks south with yaw 180, facing north toward the
        // block.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5, 180, 0);
        hold(new ItemStack(OmniControl.CONTROLLER.get()));
        GameLauncher.useItemOn(pos.below(), Direction.UP);
        return controller(pos);
    }

    private ServerPlayer otherPlayer(BlockPos pos, String name) {
        // A random UUID keeps same-named players in different tests apart. placeNewPlayer puts the
        // player into the server's player list.
        ServerPlayer other = new ServerPlayer(GameLauncher.server(), GameLauncher.level(), new GameProfile(UUID.randomUUID(), name));
        other.moveTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 2.5, 0, 0);
        GameLauncher.server().getPlayerList().placeNewPlayer(other);
        others.add(other);
        return other;
    }

    /** The graph as this player's editor receives it. */
    private static Program view(ServerPlayer player, BlockPos pos) {
        // The snapshot is built for this player, so it carries the filtering that player gets.
        return Net.controllerSnapshot(player, pos).program();
    }

    /** The player's editor sends the graph in a save_graph action. */
    private static void saveAs(ServerPlayer player, BlockPos pos, Program graph) {
        Net.handleAction(player, new Net.Action(pos, "save_graph", graph.encode()));
    }

    private static SecurityPolicies.Policy policyAt(BlockPos pos) {
        // The first policy at this position is returned; orElseThrow fails the test if none
        // exists.
        return SecurityPolicies.get(GameLauncher.level()).policies.values().stream()
                .filter(p -> p.device().position() == pos.asLong()).findFirst().orElseThrow();
    }

    private static Program.Node security(Program graph) {
        // The first node SecurityNodes recognises as Security is returned, and the test fails if
        // the graph has none.
        return graph.nodes.stream().filter(SecurityNodes::isSecurity).findFirst().orElseThrow();
    }

    private static Program.Group group(Program graph, String id) {
        // Returns null when no group has the id, which lets the assertNotNull on the shown parent
        // group mean something.
        return graph.groups.stream().filter(g -> g.id.equals(id)).findFirst().orElse(null);
    }

    private static void setPlayers(Program.Node list, ServerPlayer player) {
        // The node's "players" entry is replaced with a one-element array of the player's UUID and
        // name.
        JsonArray players = new JsonArray();
        JsonObject entry = new JsonObject();
        entry.addProperty("id", player.getUUID().toString());
        entry.addProperty("name", player.getGameProfile().getName());
        players.add(entry);
        list.addonPayload.add("players", players);
    }

    /** The owner allows the player in the Security node's allow list and switches the lock on. */
    private static void allowAndLock(Program graph, ServerPlayer allowed) {
        Program.Node security = security(graph);
        // The allow list is found as the node feeding Security's "allow" input, not by a fixed id.
        setPlayers(graph.node(graph.input(security.id, "allow").from()), allowed);
        security.addonPayload.addProperty("enabled", true);
    }
}
