/*
 * Carries the Module Array panel between server and client: the server builds a snapshot of the
 * occupied bays, serializes it to JSON and sends it in a State payload. The client sends back
 * Action payloads that name a position, a short action word and a bay index. On the server, each
 * action is checked for reach, build and interaction rights, modify rights and a bay index in
 * range before it runs. Most actions then call open again, so the client receives a fresh snapshot
 * whose initial flag separates a first open from a refresh.
 */
package com.pelredex.omnicontrol.module;

import com.pelredex.omnicontrol.module.client.ModuleArrayScreen;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.security.SecurityService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModuleArrayNet {
    /**
     * One shared Gson instance turns each View record into the JSON string carried by State.
     */
    private static final Gson JSON = new Gson();

    private ModuleArrayNet() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads are registered under version "1", and each handler defers its work with
        // enqueueWork so it runs on the main thread instead of the network thread.
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(State.TYPE, State.CODEC, (p, c) -> c.enqueueWork(() -> ModuleArrayScreen.receive(p)));
        r.playToServer(Action.TYPE, Action.CODEC, (p, c) -> c.enqueueWork(() -> handle(p, c)));
    }

    /**
     * The 64.0 is a squared distance, so the block centre must be within 8 blocks; dead or
     * spectating players and unloaded chunks are refused.
     */
    private static boolean near(ServerPlayer player, BlockPos pos) {
        return player.isAlive() && !player.isSpectator() && player.serverLevel().hasChunkAt(pos)
            && player.distanceToSqr(pos.getCenter()) <= 64.0;
    }

    /**
     * This public entry sends a snapshot flagged as initial; refreshes after an action go through
     * the private overload with false.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        open(player, pos, true);
    }

    private static void open(ServerPlayer player, BlockPos pos, boolean initial) {
        // Does nothing when the player is out of reach or the block entity there is not a Module
        // Array.
        if (!near(player, pos) || !(player.serverLevel().getBlockEntity(pos) instanceof ModuleArrayEntity e)) return;
        // Every open binds the player to this machine panel again.
        Net.registerMachinePanel(player, pos);
        List<ModuleView> views = new ArrayList<>();
        // Empty bays are skipped, so the list can be shorter than BAYS and its bay numbers can
        // have gaps; progress comes from the module's "progress" tag, and input and output are the
        // stack counts in that bay's slots.
        for (int bay = 0; bay < ModuleArrayEntity.BAYS; bay++) {
            ModuleArrayEntity.InstalledModule module = e.bays().get(bay);
            if (module == null) continue;
            views.add(new ModuleView(bay, module.id().toString(), module.label(), e.valid(bay),
                module.data().getInt("progress"), e.items().getStackInSlot(e.inputSlot(bay)).getCount(),
                e.items().getStackInSlot(e.outputSlot(bay)).getCount()));
        }
        // When no presentation is returned, fabrication and job are sent as null in the JSON.
        ModuleArrayHooks.Presentation presentation = ModuleArrayHooks.presentation(player.serverLevel(), e);
        PacketDistributor.sendToPlayer(player, new State(pos, JSON.toJson(new View(views,
                e.selectedBay(), e.controller().isPresent(),
                presentation == null ? null : presentation.fabrication(),
                presentation == null ? null : presentation.job())), initial));
    }

    private static void handle(Action p, IPayloadContext c) {
        // Each failed guard returns without any reply; the bay bound is enforced even for "back"
        // and "refresh", which never read the bay.
        if (!(c.player() instanceof ServerPlayer player) || !near(player, p.pos()) || !player.mayBuild()
                || !player.serverLevel().mayInteract(player, p.pos())
                || !(player.serverLevel().getBlockEntity(p.pos()) instanceof ModuleArrayEntity e)
                || p.bay() < 0 || p.bay() >= ModuleArrayEntity.BAYS) return;
        // Players without modify rights must not change items, jobs or module state.
        if (!SecurityService.canModify(player, p.pos())) return;
        // These two run before the empty-bay check, so they also work when the named bay is empty;
        // only "back" sends initial as true.
        if (p.action().equals("back")) { open(player, p.pos()); return; }
        if (p.action().equals("refresh")) { open(player, p.pos(), false); return; }
        if (e.bays().get(p.bay()) == null) return;
        // The bay is selected before the switch, so an unrecognized action string still changes
        // the selection even though default does nothing.
        e.select(p.bay());
        switch (p.action()) {
            case "select" -> open(player, p.pos(), false);
            case "eject" -> {
                ItemStack stack = e.ejectSelected();
                // Whatever the player's inventory cannot hold is dropped at the block position.
                if (!stack.isEmpty() && !player.addItem(stack)) Block.popResource(player.serverLevel(), p.pos(), stack);
                open(player, p.pos(), false);
            }
            case "take" -> {
                // Takes up to 64 items from this bay's output slot for real, not as a simulation.
                ItemStack stack = e.items().extractItem(e.outputSlot(p.bay()), 64, false);
                if (!stack.isEmpty() && !player.addItem(stack)) Block.popResource(player.serverLevel(), p.pos(), stack);
                open(player, p.pos(), false);
            }
            case "open" -> {
                // When the selected module has no provider, or the hook opens its own screen, no
                // snapshot is sent from here.
                ModuleArrayEntity.InstalledModule selected = e.selected();
                // Prefer the hooked context screen; otherwise open the controller's
                // context, or reopen the array when no controller is present.
                if (selected != null && selected.provider() != null
                        && !ModuleArrayHooks.openContext(player, e, p.bay())) {
                    e.controller().ifPresentOrElse(
                        con -> Net.openControllerContext(player, con, p.pos(), selected.provider().contextId()),
                        () -> open(player, p.pos()));
                }
            }
            case "fabricate", "cancel" -> {
                // A non-null string from the hook is an error, shown on the action bar; the panel
                // refreshes whether or not an error occurred.
                String error = ModuleArrayHooks.action(player, e, p.action(), p.bay());
                if (error != null) player.displayClientMessage(Component.literal(error), true);
                open(player, p.pos(), false);
            }
            default -> {}
        }
    }

    public record ModuleView(int bay, String id, String name, boolean valid, int progress, int input, int output) {}
    public record View(List<ModuleView> modules, int selected, boolean controllerOnline,
            ModuleArrayHooks.Preview fabrication, ModuleArrayHooks.Job job) {}
    public record State(BlockPos pos, String json, boolean initial) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omnicontrol", "module_array_state"));
        /**
         * The JSON snapshot is capped at 8192 characters for both writing and reading.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((b, s) -> { b.writeBlockPos(s.pos); b.writeUtf(s.json, 8192); b.writeBoolean(s.initial); }, b -> new State(b.readBlockPos(), b.readUtf(8192), b.readBoolean()));
        public Type<State> type() { return TYPE; }
    }
    public record Action(BlockPos pos, String action, int bay) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omnicontrol", "module_array_action"));
        /**
         * Action words are capped at 16 characters; "fabricate", at 9 characters, is the longest
         * one handled.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((b, a) -> { b.writeBlockPos(a.pos); b.writeUtf(a.action, 16); b.writeInt(a.bay); }, b -> new Action(b.readBlockPos(), b.readUtf(16), b.readInt()));
        public Type<Action> type() { return TYPE; }
    }
}
