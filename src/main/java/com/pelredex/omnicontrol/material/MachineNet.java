/*
 * Defines the network payloads and server logic behind the material processor's machine screen and
 * node configuration screen. Two server-to-client payloads carry a block position and a JSON
 * string to MachineScreen and ProcessorNodeScreen. One client-to-server Action payload carries a
 * command and a value. Each Action must pass proximity, build permission, interaction and security
 * checks. Node commands are handled here, and every other command goes to the player's open
 * ProcessorMenu for the same position. openNodes either hands off to the owning controller's
 * context or sends a NodeState built from the machine's pending node draft.
 */
package com.pelredex.omnicontrol.material;

import com.pelredex.omnicontrol.api.material.MaterialConversions;
import com.pelredex.omnicontrol.api.nodeworks.CoreNodeWorks;
import com.pelredex.omnicontrol.api.nodeworks.EndpointControllers;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.material.client.MachineScreen;
import com.pelredex.omnicontrol.material.client.ProcessorNodeScreen;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.security.SecurityService;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MachineNet {
    /**
     * The JSON is capped at 8192 characters on both the write and the read side, and the two
     * limits must stay equal.
     */
    public record State(BlockPos pos, String json) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.parse("omnicontrol:material_machine_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.pos); b.writeUtf(p.json, 8192); },
                b -> new State(b.readBlockPos(), b.readUtf(8192)));
        @Override public Type<State> type() { return TYPE; }
    }

    public record View(String title, String status, String forms, List<String> available) { }

    /**
     * Serialized to JSON in openNodes. editable is true only when the machine has a pending draft
     * node.
     */
    public record NodeView(String identity, String status, String label, String forms,
                           List<String> available, boolean editable) { }
    public record NodeSettings(String label, String forms) { }
    public record NodeState(BlockPos pos, String json) implements CustomPacketPayload {
        public static final Type<NodeState> TYPE = new Type<>(ResourceLocation.parse("omnicontrol:processor_node_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, NodeState> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.pos); b.writeUtf(p.json, 8192); },
                b -> new NodeState(b.readBlockPos(), b.readUtf(8192)));
        @Override public Type<NodeState> type() { return TYPE; }
    }

    /**
     * The command is capped at 16 characters and the value at 512. The decoder uses the same
     * limits, so longer strings fail to encode or decode.
     */
    public record Action(BlockPos pos, String command, String value) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.parse("omnicontrol:material_machine_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.pos); b.writeUtf(p.command, 16); b.writeUtf(p.value, 512); },
                b -> new Action(b.readBlockPos(), b.readUtf(16), b.readUtf(512)));
        @Override public Type<Action> type() { return TYPE; }
    }

    /**
     * A squared distance of 64.0 means within 8 blocks of the block's center. The player must also
     * be alive, not a spectator, and in a level where the position's chunk is loaded.
     */
    private static boolean near(ServerPlayer p, BlockPos pos) {
        return p.isAlive() && !p.isSpectator() && p.serverLevel().hasChunkAt(pos)
                && p.distanceToSqr(pos.getCenter()) <= 64.0;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload is registered under protocol version "1".
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(State.TYPE, State.CODEC, (p, c) -> c.enqueueWork(() -> MachineScreen.receive(p)));
        r.playToClient(NodeState.TYPE, NodeState.CODEC, (p, c) -> c.enqueueWork(() -> ProcessorNodeScreen.receive(p)));
        // enqueueWork moves handling onto the main thread, and only server players are processed.
        r.playToServer(Action.TYPE, Action.CODEC, (a, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer p) handleAction(p, a);
        }));
    }

    public static void handleAction(ServerPlayer p, Action a) {
        // A failed proximity, build or interaction check returns silently. Only a failed security
        // check sends feedback, through Net.securityState.
        if (!near(p, a.pos) || !p.mayBuild() || !p.serverLevel().mayInteract(p, a.pos)) return;
        if (!SecurityService.canModify(p, a.pos)) {
            Net.securityState(p, a.pos, "Device locked");
            return;
        }
        // Only material processors continue. The machine reference is needed by node_save.
        if (!(p.serverLevel().getBlockEntity(a.pos) instanceof MaterialProcessorEntity machine)) return;
        if (a.command.equals("node_open")) { openNodes(p, a.pos); return; }
        if (a.command.equals("node_save")) {
            // Settings are applied only when no single owning controller is found. JSON errors, a
            // null parse result and exceptions from configurePendingNode are all shown to the
            // player as an action-bar message. The node view is reopened either way so the client
            // refreshes.
            if (EndpointControllers.unique(p.serverLevel(), a.pos).isEmpty()) try {
                NodeSettings settings = Program.JSON.fromJson(a.value, NodeSettings.class);
                if (settings == null) throw new IllegalArgumentException("Invalid node settings");
                machine.configurePendingNode(settings.label(), settings.forms());
            } catch (RuntimeException invalid) {
                p.displayClientMessage(Component.literal("Node settings rejected: " + invalid.getMessage()), true);
            }
            openNodes(p, a.pos);
            return;
        }
        // All other commands need the player's open menu to be a ProcessorMenu at the same
        // position. Parse errors and request failures are dropped without feedback.
        if (!(p.containerMenu instanceof ProcessorMenu menu) || !menu.pos.equals(a.pos)) return;
        try { menu.request(p, a.command, Program.JSON.fromJson(a.value, ProcessorMenu.Request.class)); } catch (RuntimeException ignored) {}
    }

    /**
     * Checks only proximity, not build or security permissions. The position is passed to openMenu
     * so it travels with the menu opening to the client.
     */
    public static void open(ServerPlayer p, BlockPos pos) {
        if (!near(p, pos)) return;
        if (p.serverLevel().getBlockEntity(pos) instanceof MaterialProcessorEntity) {
            p.openMenu(new SimpleMenuProvider((id, inv, player) -> new ProcessorMenu(id, inv, pos),
                    Component.literal("Material Processor")), pos);
        }
    }
    public static void openNodes(ServerPlayer p, BlockPos pos) {
        if (!near(p, pos) || !p.mayBuild() || !p.serverLevel().mayInteract(p, pos)) return;
        if (!SecurityService.canModify(p, pos)) {
            Net.securityState(p, pos, "Device locked");
            return;
        }
        // When a single controller owns this endpoint, the controller's context screen opens
        // instead of the local node view.
        Optional<BlockPos> owner = EndpointControllers.unique(p.serverLevel(), pos);
        if (owner.isPresent()) Net.openControllerContext(p, owner.get(), pos, CoreNodeWorks.CONTROLLER);
        else if (p.serverLevel().getBlockEntity(pos) instanceof MaterialProcessorEntity machine) {
            // With no draft, the view is read-only and the label and forms are empty. Otherwise
            // they come from the draft, with forms read from the "forms" entry of addonPayload.
            // The available forms are sorted alphabetically.
            Program.Node draft = machine.pendingNode();
            NodeView view = new NodeView(machine.nodeIdentity(),
                    draft == null ? "Owning Controller unavailable — configuration retained there"
                            : "Missing Controller — NodeWorks automation inactive",
                    draft == null ? "" : draft.inventoryLabel,
                    draft == null ? "" : draft.addonPayload.get("forms").getAsString(),
                    MaterialConversions.formNames().stream().sorted().toList(), draft != null);
            PacketDistributor.sendToPlayer(p, new NodeState(pos, Program.JSON.toJson(view)));
        }
    }
}
