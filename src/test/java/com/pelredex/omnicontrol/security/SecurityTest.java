package com.pelredex.omnicontrol.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.Net;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.GameLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Device security on a controller the player places: defaults, the owner's lock, and who may change the device. */
class SecurityTest {
    private ServerPlayer intruder;

    @AfterEach
    void cleanUp() {
        ServerPlayer player = GameLauncher.player();
        player.getInventory().clearContent();
        player.moveTo(0.5, 100, 0.5, 0, 0);
        if (intruder != null) {
            intruder.discard();
            GameLauncher.server().getPlayerList().getPlayers().remove(intruder);
        }
        GameLauncher.tick(1);
    }

    @Test
    void placedControllerIsSecuredForItsOwnerOnly() {
        BlockPos pos = new BlockPos(410, 101, 40);
        ControllerEntity controller = placeController(pos);
        ServerPlayer owner = GameLauncher.player();

        // Placing applies the defaults: a Security node fed by allow and deny lists, and a policy owned by the placer, off.
        Program.Node security = securityNode(controller);
        assertNotNull(controller.program.input(security.id, "allow"));
        assertNotNull(controller.program.input(security.id, "deny"));
        SecurityPolicies.Policy policy = policy(pos);
        assertEquals(owner.getUUID(), policy.owner());
        assertFalse(policy.enabled());
        intruder = intruder(pos);
        assertTrue(SecurityService.canModify(intruder, pos), "security starts switched off");

        // The owner switches security on from the client's security panel.
        lockAsOwner(pos);
        assertTrue(policy(pos).enabled());

        // The intruder can look at the graph but sees no Security, and cannot change the controller.
        assertFalse(SecurityService.canModify(intruder, pos));
        assertTrue(Net.controllerSnapshot(intruder, pos).program().nodes.stream().noneMatch(SecurityNodes::isSecurity));
        intruder.getInventory().setItem(0, new ItemStack(OmniControl.WRENCH.get()));
        Net.handleAction(intruder, colorChange(pos, CableColor.RED));
        assertEquals(CableColor.DEFAULT, controller.cableColor);

        // The owner can.
        owner.getInventory().setItem(0, new ItemStack(OmniControl.WRENCH.get()));
        PacketDistributor.sendToServer(colorChange(pos, CableColor.RED));
        GameLauncher.tick(1);
        assertEquals(CableColor.RED, controller.cableColor);
    }

    @Test
    void codesSessionsAndAccessListsDecideWhoMayModify() {
        BlockPos pos = new BlockPos(420, 101, 40);
        placeController(pos);
        lockAsOwner(pos);
        intruder = intruder(pos);
        int[] code = policy(pos).colors();

        // A wrong code is refused and throttles the next try; the right code, after the wait, opens a session.
        int[] wrong = {(code[0] + 1) % 8, code[1], code[2]};
        assertEquals("Incorrect code", SecurityService.authenticate(intruder, pos, wrong).message());
        assertEquals("Wait before trying again", SecurityService.authenticate(intruder, pos, code).message());
        GameLauncher.tick(21);
        assertTrue(SecurityService.authenticate(intruder, pos, code).authorized());
        assertTrue(SecurityService.canModify(intruder, pos));

        // The owner changing the code revokes that session.
        SecurityAccessUi ui = new SecurityAccessUi(pos);
        ui.requestOwner();
        GameLauncher.tick(1);
        ui.cycleOwner(1);
        GameLauncher.tick(1);
        assertFalse(SecurityService.canModify(intruder, pos));

        // A player on the allow list is trusted without a code.
        saveLists(pos, intruder, null);
        assertTrue(policy(pos).enabled() && SecurityService.canModify(intruder, pos));

        // A player on the deny list is refused even with the right code.
        saveLists(pos, null, intruder);
        assertEquals("Access denied", SecurityService.authenticate(intruder, pos, policy(pos).colors()).message());
        assertFalse(SecurityService.canModify(intruder, pos));
    }

    private static ControllerEntity placeController(BlockPos pos) {
        ServerPlayer player = GameLauncher.player();
        GameLauncher.level().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5, 180, 0);
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(OmniControl.CONTROLLER.get()));
        GameLauncher.useItemOn(pos.below(), Direction.UP);
        return (ControllerEntity) GameLauncher.level().getBlockEntity(pos);
    }

    /** The owner's security panel: read the owner state, then toggle the lock on. */
    private static void lockAsOwner(BlockPos pos) {
        SecurityAccessUi ui = new SecurityAccessUi(pos);
        ui.requestOwner();
        GameLauncher.tick(1);
        assertNotNull(ui.owner(), "the placer is the Security owner");
        ui.toggleOwner();
        GameLauncher.tick(1);
    }

    /** The owner edits the allow and deny lists in the graph the editor was sent, and saves it. */
    private static void saveLists(BlockPos pos, ServerPlayer allowed, ServerPlayer denied) {
        Program graph = Net.controllerSnapshot(GameLauncher.player(), pos).program();
        Program.Node security = graph.nodes.stream().filter(SecurityNodes::isSecurity).findFirst().orElseThrow();
        setPlayers(graph.node(graph.input(security.id, "allow").from()), allowed);
        setPlayers(graph.node(graph.input(security.id, "deny").from()), denied);
        send(pos, "save_graph", graph.encode());
    }

    private static void setPlayers(Program.Node list, ServerPlayer player) {
        JsonArray players = new JsonArray();
        if (player != null) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", player.getUUID().toString());
            entry.addProperty("name", player.getGameProfile().getName());
            players.add(entry);
        }
        list.addonPayload.add("players", players);
    }

    private static Program.Node securityNode(ControllerEntity controller) {
        return controller.program.nodes.stream().filter(SecurityNodes::isSecurity).findFirst().orElseThrow();
    }

    private static SecurityPolicies.Policy policy(BlockPos pos) {
        return SecurityPolicies.get(GameLauncher.level()).policies.values().stream()
                .filter(p -> p.device().position() == pos.asLong()).findFirst().orElseThrow();
    }

    private static ServerPlayer intruder(BlockPos pos) {
        ServerPlayer other = new ServerPlayer(GameLauncher.server(), GameLauncher.level(), new GameProfile(UUID.randomUUID(), "Intruder"));
        other.moveTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 2.5, 0, 0);
        GameLauncher.server().getPlayerList().placeNewPlayer(other);
        return other;
    }

    private static Net.Action colorChange(BlockPos pos, CableColor color) {
        return new Net.Action(pos, "endpoint_change", Program.JSON.toJson(new Net.EndpointChange("color", color.ordinal())));
    }
}
