/*
 * Registers the survey tool's network payloads and handles the one sent from client to server. A
 * Cycle packet asks the server to step the selected target or ability on the held tool. The
 * handler reads LocatorState from the stack, cycles it, writes it back and messages the player
 * with the new selection and charge. ScanFeedback and Highlight travel the other way and are
 * passed to ClientScanFeedback. Each payload pairs a Type id with a StreamCodec whose write order
 * must match its read order.
 */
package com.pelredex.omnicontrol.survey;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.network.ToolMode;
import com.pelredex.omnicontrol.survey.client.ClientScanFeedback;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class LocatorNet {
    private LocatorNet() {}
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string given to registrar is the protocol version for this group of payloads, so
        // client and server must register the same value.
        var r = event.registrar("1");
        // enqueueWork defers the body to the main game thread, so the item stack and player are
        // not touched from the network thread.
        r.playToServer(Cycle.TYPE, Cycle.CODEC, (p, c) -> c.enqueueWork(() -> {
            // Only a direction of +1 or -1 is accepted; 0 or any larger value drops the packet, so
            // one packet moves the selection by at most one entry.
            if (!(c.player() instanceof ServerPlayer player) || Math.abs(p.direction) != 1) return;
            // The main hand is preferred and the offhand is the fallback, so the next line must
            // check again: the offhand may not hold the tool either.
            var stack = player.getMainHandItem().is(OmniControl.OMNI_TOOL.get()) ? player.getMainHandItem() : player.getOffhandItem();
            if (!stack.is(OmniControl.OMNI_TOOL.get()) || ToolMode.read(stack) != ToolMode.SURVEY) return;
            var state = LocatorState.read(stack);
            if (p.ability) {
                // Returning here skips write, so the stack is left untouched; with no targets,
                // cycleTarget is a no-op and selectedTargetCell returns -1, so no message is sent.
                if (state.abilities().isEmpty()) { LocatorItem.message(player, "NO ABILITIES INSTALLED"); return; }
                state.cycleAbility(p.direction);
            } else {
                state.cycleTarget(p.direction);
            }
            // LocatorState.read builds a separate object from the stack's custom data, so the
            // cycled selection is lost unless it is written back.
            state.write(stack);
            var display = p.ability ? state.selectedAbilityCell() : state.selectedTargetCell();
            if (display >= 0) {
                var cell = state.cell(display);
                // Indexes are shown 1-based, and charge is an integer percentage that truncates:
                // an fe of 25_000 gives 25_000 * 100 / 100_000 = 25, so "FE 25%".
                LocatorItem.message(player, (p.ability ? "ABILITY " : "TARGET ") + (p.ability ? state.selectedAbility() + 1 : state.selectedTarget() + 1)
                    + " · " + (cell.kind() == LocatorState.Kind.TARGET ? cell.target() : cell.kind().name())
                    + " · FE " + state.fe() * 100 / LocatorState.CAPACITY + "%");
            }
        }));
        r.playToClient(ScanFeedback.TYPE, ScanFeedback.CODEC,
            (p, c) -> c.enqueueWork(() -> ClientScanFeedback.receive(p)));
        r.playToClient(Highlight.TYPE, Highlight.CODEC,
            (p, c) -> c.enqueueWork(() -> ClientScanFeedback.highlight(p)));
    }
    public record Cycle(boolean ability, int direction) implements CustomPacketPayload {
        public static final Type<Cycle> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omnicontrol", "survey_cycle"));
        /**
         * The direction goes out as one byte and readByte sign-extends it, so -1 arrives as -1.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Cycle> CODEC = StreamCodec.of((b, p) -> { b.writeBoolean(p.ability); b.writeByte(p.direction); },
            b -> new Cycle(b.readBoolean(), b.readByte()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record ScanFeedback(String target, String direction, boolean success) implements CustomPacketPayload {
        public static final Type<ScanFeedback> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omnicontrol", "survey_scan_feedback"));
        /**
         * Both sides use the same caps of 100 and 40 characters, so a string longer than its cap
         * cannot be sent.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ScanFeedback> CODEC = StreamCodec.of((b, p) -> { b.writeUtf(p.target, 100); b.writeUtf(p.direction, 40); b.writeBoolean(p.success); },
            b -> new ScanFeedback(b.readUtf(100), b.readUtf(40), b.readBoolean()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record Highlight(BlockPos pos, int ticks) implements CustomPacketPayload {
        public static final Type<Highlight> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omnicontrol", "survey_highlight"));
        /**
         * ticks is sent as a VarInt, which takes fewer bytes for small counts.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Highlight> CODEC = StreamCodec.of((b, p) -> { b.writeBlockPos(p.pos); b.writeVarInt(p.ticks); },
            b -> new Highlight(b.readBlockPos(), b.readVarInt()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
