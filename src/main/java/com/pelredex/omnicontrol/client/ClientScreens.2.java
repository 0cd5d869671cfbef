package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.api.blueprint.BlueprintCatalog;
import com.pelredex.omnicontrol.api.blueprint.NodeGroupLibrary;
import com.pelredex.omnicontrol.api.nodeworks.InlineInspector;
import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.graph.ItemFlows;
import com.pelredex.omnicontrol.graph.LiveData;
import com.pelredex.omnicontrol.graph.LiveTrace;
import com.pelredex.omnicontrol.graph.LocalEditorLayout;
import com.pelredex.omnicontrol.graph.LocalGraphIndex;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.graph.WireCut;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.survey.SurveyCatalog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class ClientScreens {

    private static final class Snapshot {
        Program program = new Program();
        List<String> labels = new ArrayList<>();
        List<String> status = new ArrayList<>();
        List<String> capabilities = new ArrayList<>();
        List<String> localLabels = new ArrayList<>();
        List<NodeGroupLibrary.Entry> driveGroups = new ArrayList<>();
        List<NodeGroupLibrary.Entry> libraryGroups = new ArrayList<>();
        List<BlueprintCatalog.Entry> catalog = new ArrayList<>();
        List<SurveyCatalog.Entry> catalogBlocks = new ArrayList<>();
        List<InlineInspector.Context.PlayerEntry> players = new ArrayList<>();
        LocalNodeContext.View localContext;
        BlockPos localEndpoint;
        String contextId = "omnicontrol:controller";
    }

    private static final class GraphScreen extends Screen {
        private final BlockPos pos;
        private SecurityAccessUi security;

        private Program graph;
        private Snapshot snapshot;
        private int selected = -1;
        private int sidebar;
        private int ticks;
        private String selectedGroup = "";
        private final Set<Integer> multiSelected = new LinkedHashSet<>();
        private final Deque<Program> deleteUndo = new ArrayDeque<>();
        private final Deque<Program> deleteRedo = new ArrayDeque<>();
        private boolean historyAction;
        private boolean validationDirty = true;
        private boolean runtimeStatusCurrent = true;
        private boolean awaitingCanonicalSave;

        private record Problem(int nodeId, String groupId, String title, String reason,
                               boolean warning) {}

        private final Map<Integer, List<Problem>> nodeProblems = new HashMap<>();

        private String pendingGroupAction = "", pendingGroupPayload = "";

        private boolean reload, reloadAfterSave;
        private boolean closeAfterSave;
        private boolean dirty, saving, saveFailed, openingInspector;
        private String deviceEditBase = "";
        private int lastEditTick;
        private boolean debugOn = ClientScreens.debugPreference;
        private boolean tracePriming = true, traceTruncated;
        private long traceCursor;

        private record TracePulse(LiveTrace.Event event, long receivedAt) {}

        private final Deque<TracePulse> tracePulses = new ArrayDeque<>();

        private String sentProgram = "", sentFingerprint = "";
        private String reloadExpectedFingerprint = "";
        private String message = "Select a node to edit";
        private int inspectorRows;

        private boolean cutting;
        private double cutStartX, cutStartY, cutEndX, cutEndY;

        private Set<Program.Connection> cutHits = Set.of();

        private record CutWire(Program.Connection link, WireCut.Segment path) {}

        private List<CutWire> cutWires = List.of();

        private void updateCut(double x, double y) {
            cutEndX = x;
            cutEndY = y;
            // The cut line is clipped to the graph area. A line entirely outside it crosses no
            // wires.
            Optional<WireCut.Segment> line = WireCut.clip(
                    new WireCut.Segment(cutStartX, cutStartY, x, y),
                    6, 69, sidebar - 5, height - 37);
            LinkedHashSet<Program.Connection> hits = new LinkedHashSet<>();
            if (line.isPresent()) {
                for (CutWire wire : cutWires) {
                    WireCut.Segment a = line.get();
                    WireCut.Segment b = wire.path();
                    // A wire counts as crossed within a tolerance of 3.
                    if (WireCut.intersects(a.ax(), a.ay(), a.bx(), a.by(),
                            b.ax(), b.ay(), b.bx(), b.by(), 3)) {
                        hits.add(wire.link());
                    }
                }
            }
            cutHits = Set.copyOf(hits);
        }

        private void cancelCut() {
            cutting = false;
            cutHits = Set.of();
            cutWires = List.of();
        }

        private void finishCut(double x, double y) {
            updateCut(x, y);
            // Read before cancelCut() resets cutHits.
            Set<Program.Connection> hits = cutHits;
            cancelCut();
            if (hits.isEmpty()) {
                message = "No wires crossed";
                return;
            }
            // Taken before disconnecting, so undo restores the wires.
            Program before = deleteSnapshot();
            historyAction = true;
            try {
                WireCut.disconnect(graph, hits);
                markDirty();
                deleteUndo.addLast(before);
                // Undo depth is capped at 20, and the oldest entry is dropped.
                if (deleteUndo.size() > 20) {
                    deleteUndo.removeFirst();
                }
                // A new edit invalidates the redo history.
                deleteRedo.clear();
                init();
                message = "Cut " + hits.size() + " wire"
                        + (hits.size() == 1 ? "" : "s")
                        + " · Ctrl+Z to undo";
            } finally {
                // Cleared in finally even if disconnect or init throws.
                historyAction = false;
            }
        }

        private int lastLiveSelection = -1;
        private LiveData.Snapshot live;
        private int liveStartRow = -1;

        private record FaceControl(Button button, String role, int destinationId,
                                   Program.AccessSide configured,
                                   Program.AccessSide face) {}

        private final List<FaceControl> faceControls = new ArrayList<>();

        private record NetControl(BlockFaceNet net, String role, int destinationId,
                                  Program.AccessSide configured,
                                  List<Program.AccessSide> selected,
                                  boolean readOnly, String reason) {}

        /**
         * This toggles the face in the selection, and side mirrors the first entry. getFirst
         * throws if the toggled list is empty.
         */
        private static void select(Program.Node node, Program.AccessSide face) {
            node.sides = Program.toggleSelectedSide(
                    Program.selectedSides(node.side, node.sides), face);
            node.side = node.sides.getFirst();
        }

        private static void select(Program.Destination destination, Program.AccessSide face) {
            destination.sides = Program.toggleSelectedSide(
                    Program.selectedSides(destination.side, destination.sides), face);
            destination.side = destination.sides.getFirst();
        }

        private final List<NetControl> netControls = new ArrayList<>();
        private final List<Button> variableButtons = new ArrayList<>();
        private final List<InspectorText> inspectorText = new ArrayList<>();

        private record InspectorText(String text, int y) {}

        private record InspectorImage(int[] pixels, int row) {}

        private final List<InspectorImage> inspectorImages = new ArrayList<>();

        private LocalGraphIndex localIndex;

        GraphScreen(BlockPos pos, String json) {
            super(Component.literal("NodeWorks"));
            this.pos = pos;
            snapshot = Program.JSON.fromJson(json, Snapshot.class);
            graph = LocalEditorLayout.open(snapshot.program, snapshot.localContext);
            deviceEditBase = Net.deviceEditFingerprint(snapshot.program);
            // A graph changed by legacy migration starts dirty, so the migrated form gets saved.
            dirty = ItemFlows.migrateLegacy(graph);
            // Without a local endpoint, access checks use the screen's own position.
            security = new SecurityAccessUi(
                    snapshot.localEndpoint == null ? pos : snapshot.localEndpoint);
        }

        void accept(String json) {
            Snapshot received = Program.JSON.fromJson(json, Snapshot.class);
            if (received == null) {
                return;
            }
            // Captured before the canonical reload below clears the flag, so the external-change
            // branch still treats this snapshot as the echo of our own save.
            boolean ownSave = awaitingCanonicalSave;
            boolean canonicalChanged = !snapshot.program.encode()
                    .equals(received.program.encode());
            boolean catalogChanged = !Program.JSON.toJson(snapshot.catalog)
                            .equals(Program.JSON.toJson(received.catalog))
                    || !Program.JSON.toJson(snapshot.catalogBlocks)
                            .equals(Program.JSON.toJson(received.catalogBlocks));
            // Read before the snapshot is replaced and problems are recomputed, so a change in the
            // selected node's problems can be detected.
            List<Problem> previous = nodeProblems.getOrDefault(selected, List.of());
            snapshot = received;
            // After our own save has gone through, and only if nothing was edited since, the
            // server's canonical form replaces the local graph. Undo history and any still-valid
            // selection are kept.
            if (awaitingCanonicalSave && !dirty && !saving) {
                graph = LocalEditorLayout.open(received.program, received.localContext);
                awaitingCanonicalSave = false;
                if (graph.node(selected) == null) {
                    selected = -1;
                }
                if (group(selectedGroup) == null) {
                    selectedGroup = "";
                }
                multiSelected.removeIf(id -> graph.node(id) == null);
                localIndex = null;
                validationDirty = true;
                runtimeStatusCurrent = true;
                init();
            }
            // An external change is adopted only when there are no local edits, no save in flight
            // and no reload pending. Undo and redo are cleared because their snapshots belong to
            // the replaced graph.
            if (!dirty && !saving && !ownSave && !reload && canonicalChanged) {
                graph = LocalEditorLayout.open(received.program, received.localContext);
                deleteUndo.clear();
                deleteRedo.clear();
                if (graph.node(selected) == null) {
                    selected = -1;
                }
                if (group(selectedGroup) == null) {
                    selectedGroup = "";
                }
                multiSelected.removeIf(id -> graph.node(id) == null);
                init();
            }
            if (!dirty && !saving) {
                deviceEditBase = Net.deviceEditFingerprint(received.program);
            }
            localIndex = null;
            validationDirty = true;
            // True only when the local graph, reduced to canonical form, encodes the same as the
            // server's program.
            runtimeStatusCurrent = LocalEditorLayout
                    .canonical(graph, received.program, snapshot.localContext).encode()
                    .equals(received.program.encode());
            refreshProblems();
            // The screen is rebuilt only for catalog or selected-node problem changes, and never
            // while an EditBox has focus, so typing is not interrupted.
            if ((catalogChanged
                    || !previous.equals(nodeProblems.getOrDefault(selected, List.of())))
                    && !(getFocused() instanceof EditBox)) {
                init();
            }
            // A reload applies the first snapshot matching the expected fingerprint, or any
            // snapshot when none is expected. It discards local history, selection and save state.
            if (reload && (reloadExpectedFingerprint.isBlank()
                    || Net.fingerprint(received.program.encode())
                    .equals(reloadExpectedFingerprint))) {
                graph = LocalEditorLayout.open(snapshot.program, snapshot.localContext);
                awaitingCanonicalSave = false;
                deleteUndo.clear();
                deleteRedo.clear();
                selected = -1;
                selectedGroup = "";
                reload = false;
                reloadExpectedFingerprint = "";
                dirty = ItemFlows.migrateLegacy(graph);
                lastEditTick = ticks;
                saving = false;
                saveFailed = false;
                validationDirty = true;
                init();
            }
        }

        void acceptGroupResult(String result) {
            message = result;
            // A loaded group or program replaces the graph, so a reload accepting any fingerprint
            // is requested.
            if (result.startsWith("Loaded Group") || result.startsWith("Loaded program")) {
                reload = true;
                reloadExpectedFingerprint = "";
                refresh();
            } else {
                init();
            }
        }

        void acceptSaveResult(Net.SaveResult result) {
            // Results that do not match the fingerprint last sent are stale or duplicates and are
            // ignored, as are results arriving when no save is pending.
            if (result == null || !saving
                    || !result.fingerprint().equals(sentFingerprint)) {
                return;
            }
            saving = false;
            if (!result.success()) {
                // Captured before closeAfterSave is cleared just below.
                boolean wantedExit = closeAfterSave;
                dirty = true;
                saveFailed = true;
                closeAfterSave = false;
                reloadAfterSave = false;
                message = "Save failed: " + result.message();
                if (wantedExit) {
                    confirmDiscardAfterFailure();
                }
                return;
            }
            // Edits made while the save was in flight keep the graph dirty, because it no longer
            // encodes to what was sent.
            dirty = !graph.encode().equals(sentProgram);
            // Only a fully saved graph waits for the server's canonical snapshot in accept().
            awaitingCanonicalSave = !dirty;
            saveFailed = false;
            message = dirty ? "Newer changes are unsaved" : "Saved";
            // A deferred group action is sent only once the server holds every local edit.
            if (!dirty && !pendingGroupAction.isEmpty()) {
                ClientScreens.send(pos, pendingGroupAction, pendingGroupPayload);
                pendingGroupAction = "";
                pendingGroupPayload = "";
            }
            // Close or reload still pending with newer edits triggers another save. If that save
            // cannot start, both requests are dropped.
            if (dirty && (closeAfterSave || reloadAfterSave)) {
                if (!save()) {
                    closeAfterSave = false;
                    reloadAfterSave = false;
                }
            } else if (closeAfterSave) {
                closeAfterSave = false;
                Minecraft.getInstance().setScreen(null);
            } else if (reloadAfterSave) {
                reloadAfterSave = false;
                reload = true;
                reloadExpectedFingerprint = "";
                refresh();
            }
        }

        void acceptTrace(String json) {
            if (!debugOn) {
                return;
            }
            LiveTrace.Batch batch = Program.JSON.fromJson(json, LiveTrace.Batch.class);
            if (batch == null) {
                return;
            }
            // The first batch only sets the cursor, so the backlog from before tracing began is
            // never shown as pulses.
            if (tracePriming) {
                traceCursor = batch.latestSequence();
                tracePriming = false;
                return;
            }
            // A gap between the cursor and the first event means events were dropped. For example,
            // a cursor of 10 and a first event of 13 marks the trace truncated.
            if (!batch.events().isEmpty()
                    && batch.events().getFirst().sequence()
                    > traceCursor + 1) {
                traceTruncated = true;
            }
            long now = System.currentTimeMillis();
            for (LiveTrace.Event event : batch.events()) {
                // Events at or below the cursor were already seen and are skipped.
                if (event.sequence() > traceCursor) {
                    tracePulses.addLast(new TracePulse(event, now));
                    // At most 96 pulses are kept; the oldest are dropped first.
                    while (tracePulses.size() > 96) {
                        tracePulses.removeFirst();
                    }
                }
            }
            // max keeps the cursor from moving backwards if a batch reports an older sequence.
            traceCursor = Math.max(traceCursor, batch.latestSequence());
        }

        void acceptLive(String json) {
            LiveData.Snapshot received = Program.JSON.fromJson(
                    json, LiveData.Snapshot.class);
            Program.Node local = graph.node(selected);
            // Live data is dropped if it is for another node, or if the node's kind has changed
            // since the request.
            if (received == null || local == null
                    || received.nodeId() != selected
                    || !received.kind().equals(local.kind.name())) {
                return;
            }
            live = received;
            if (liveStartRow >= 0) {
                // For example, a liveStartRow of 4 with 3 live rows gives 8 inspector rows.
                inspectorRows = liveStartRow + 1 + live.rows().size();
            }
            updateNetControls();
        }

        private void confirmDiscardAfterFailure() {
            // This flag blocks a second dialog, and it also tells removed() not to save while this
            // screen is swapped out for the confirm dialog.
            if (openingInspector) {
                return;
            }
            openingInspector = true;
            Minecraft.getInstance().setScreen(new ConfirmScreen(discard -> {
                // This screen is restored first. On discard, the flags are cleared before closing
                // so that removed() does not try to save again.
                Minecraft.getInstance().setScreen(this);
                openingInspector = false;
                if (discard) {
                    dirty = false;
                    saving = false;
                    saveFailed = false;
                    closeAfterSave = false;
                    reloadAfterSave = false;
                    Minecraft.getInstance().setScreen(null);
                } else {
                    init();
                }
            }, Component.literal("Leave NodeWorks without saving?"),
                    Component.literal("The saved Controller graph remains unchanged. "
                            + "Unsaved editor changes will be lost.")));
        }

        @Override
        public void onClose() {
            // A read-only viewer never saves, so pending edits are dropped.
            if (!security.editable()) {
                dirty = false;
                super.onClose();
                return;
            }
            cancelCut();
            if (saveFailed && !saving) {
                confirmDiscardAfterFailure();
            } else if (!dirty && !saving) {
                super.onClose();
            } else {
                // Closing is deferred until the save result arrives. If the save cannot start, the
                // player is asked whether to discard.
                closeAfterSave = true;
                if (!saving && !save()) {
                    closeAfterSave = false;
                    confirmDiscardAfterFailure();
                }
            }
        }

        @Override
        public void removed() {
            cancelCut();
            // Skipped while the confirm dialog temporarily replaces this screen.
            if (openingInspector) {
                return;
            }
            // This is a last-chance save on removal. A save that cannot start is only reported to
            // the player.
            if (dirty && security.editable() && !save()
                    && Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.displayClientMessage(
                        Component.literal("NodeWorks graph was not saved: " + message),
                        false);
            }
            super.removed();
            send(pos, "editor_close", "");
            if (debugOn) {
                send(pos, "trace_stop", "");
            }
            lastLiveSelection = -1;
            live = null;
        }

        private void refresh() {
            send(pos, "refresh", "");
        }

        @Override
        public boolean isPauseScreen() {
            // The game keeps running behind the editor.
            return false;
        }

        @Override
        public void renderBackground(GuiGraphics g, int x, int y, float dt) {}
    }

}
