package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.api.blueprint.BlueprintCatalog;
import com.pelredex.omnicontrol.api.nodeworks.InlineInspector;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.client.security.SecurityColorButton;
import com.pelredex.omnicontrol.graph.ItemFlows;
import com.pelredex.omnicontrol.graph.MoveAmountBindings;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.survey.SurveyCatalog;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class ClientScreens {
    /**
     * Editor screen for one controller's graph at pos. The Move node's mirror fields (edges,
     * sourceSideNode, routingNode, destination sideNode and keepNode) are kept in step with
     * graph.connections by the helpers below, and -1 means unlinked.
     */
    private static final class GraphScreen extends Screen {
        private final BlockPos pos;
        private Program graph;
        private Snapshot snapshot;
        private int sidebar;
        private boolean saving;
        private boolean openingInspector;
        private String message = "Select a node to edit";
        private int inspectorScroll;
        private int inspectorRows;
        private String numericError = "";
        private int variableResultY;
        private final List<Button> variableButtons = new ArrayList<>();

        private record InspectorImage(int[] pixels, int row) {}

        private final List<InspectorImage> inspectorImages = new ArrayList<>();

        /**
         * With no provider the node's data is left untouched and only labels are shown. A known
         * provider gets its inline inspector first, then a type-specific section or an editor
         * button.
         */
        private void initAddonInspector(Program.Node n) {
            NodeDefinition definition = NodeWorksRegistry.providerFor(n).orElse(null);
            if (definition == null) {
                inspectorLabel("MISSING PROVIDER");
                inspectorLabel(n.typeId);
                inspectorLabel("Saved payload is preserved.");
                return;
            }
            inspectorLabel(definition.displayName());
            inspectorLabel("Provider: " + definition.providerId() + " v" + definition.providerVersion());
            for (ResourceLocation capability : missingCapabilities(n)) {
                inspectorLabel("MISSING CAPABILITY: " + capability);
            }
            // Warns when the saved payload was written with a higher schema number than the
            // installed provider reports.
            if (n.addonSchemaVersion > definition.schemaVersion()) {
                inspectorLabel("Newer node schema: " + n.addonSchemaVersion);
            }
            if (definition.inlineInspector() != null) {
                definition.inlineInspector().build(graph, n, new InlineInspector.Context() {
                    @Override public BlockPos controller() { return pos; }
                    @Override public List<String> labels() { return snapshot.labels; }
                    @Override public List<BlueprintCatalog.Entry> catalog() {
                        // Null lists in the snapshot reach the inline inspector as empty lists.
                        return snapshot.catalog == null ? List.of() : snapshot.catalog;
                    }
                    @Override public List<SurveyCatalog.Entry> catalogBlocks() {
                        return snapshot.catalogBlocks == null ? List.of() : snapshot.catalogBlocks;
                    }
                    @Override public List<PlayerEntry> players() {
                        return snapshot.players == null ? List.of() : snapshot.players;
                    }
                    @Override public void thumbnail(int[] colors) {
                        // Any other length is ignored without notice. An accepted image takes four
                        // inspector rows starting at the current row.
                        if (colors.length == 64) {
                            inspectorImages.add(new InspectorImage(colors, inspectorRows));
                            inspectorRows += 4;
                        }
                    }
                    @Override public void colorCode(int[] colors, IntConsumer clicked) {
                        int y = inspectorY();
                        // Three equal cells across the sidebar with a 4px gap. For example, width
                        // 400 and sidebar 190 give (400-190-22)/3 = 62.
                        int cell = (width - sidebar - 22) / 3;
                        if (!inspectorVisible(y) || colors.length != 3) return;
                        for (int i = 0; i < 3; i++) {
                            final int slot = i;
                            // Only colour indices 0 to 7 get a button. A skipped slot still keeps
                            // its position, so the other buttons do not shift.
                            if (colors[i] >= 0 && colors[i] < 8) {
                                addRenderableWidget(new SecurityColorButton(
                                        sidebar + 7 + i * (cell + 4), y, cell, slot, colors[i], () -> clicked.accept(slot)));
                            }
                        }
                    }
                    @Override public void text(String title, String value, Consumer<String> update) {
                        inspectorLabel(title);
                        // Edits made here mark the graph dirty. textTransient below passes the
                        // text through without doing so.
                        inspectorEdit(value, title, text -> { update.accept(text); markDirty(); });
                    }
                    @Override public void textTransient(String title, String value, Consumer<String> update) {
                        inspectorLabel(title);
                        inspectorEdit(value, title, update);
                    }
                    // Rebuilds the whole screen, including this inspector.
                    @Override public void refresh() { GraphScreen.this.init(); }
                    @Override public void label(String text) { inspectorLabel(text); }
                    @Override public void button(String text, Runnable action) { inspectorButton(text, action); }
                    @Override public void changed() { GraphScreen.this.changed(); }
                    @Override public void message(String text) { GraphScreen.this.message = text; }
                });
            }
            if (n.typeId.equals("omnicontrol:save_blueprint")) {
                inspectorLabel("Blueprint name");
                inspectorEdit(n.addonPayload.get("name").getAsString(), "Name", value -> { n.addonPayload.addProperty("name", value); markDirty(); });
                inspectorLabel("Artifact type, e.g. omnicontrol:graph_blueprint");
                inspectorEdit(n.addonPayload.get("type").getAsString(), "Type", value -> { n.addonPayload.addProperty("type", value); markDirty(); });
                inspectorLabel("Automation saves a shared world blueprint.");
                return;
            }
            if (n.typeId.equals("omnicontrol:load_blueprint")) {
                inspectorLabel("Shared blueprint UUID");
                inspectorEdit(n.addonPayload.get("blueprintId").getAsString(), "Blueprint ID", value -> { n.addonPayload.addProperty("blueprintId", value); markDirty(); });
                inspectorLabel("Loading replaces the graph and ends this run.");
                return;
            }
            if (n.typeId.equals("omnicontrol:color_picker") || n.typeId.equals("omnicontrol:color_list")) {
                inspectorButton("Edit " + definition.displayName(), () -> {
                    // No sub-editor opens during a save. openingInspector is set before the screen
                    // changes, and the return callback restores this screen, clears the flag and
                    // rebuilds.
                    if (saving) { message = "Wait for current graph save"; return; }
                    openingInspector = true;
                    Minecraft.getInstance().setScreen(new CoreColorEditorScreen(n, GraphScreen.this::markDirty,
                            () -> { Minecraft.getInstance().setScreen(this); openingInspector = false; init(); }));
                });
            } else if (definition.inspector() != null) {
                inspectorButton("Open " + definition.displayName() + " editor", () -> {
                    if (saving) { message = "Wait for current graph save"; return; }
                    openingInspector = true;
                    try {
                        definition.inspector().open(graph, n, () -> markDirty(),
                                () -> { Minecraft.getInstance().setScreen(this); openingInspector = false; init(); });
                    } catch (RuntimeException error) {
                        openingInspector = false;
                        message = "Editor failed: " + error.getMessage();
                    }
                });
            } else inspectorLabel("Connect matching typed pins.");
        }

        private List<ResourceLocation> missingCapabilities(Program.Node node) {
            return NodeWorksRegistry.providerFor(node).map(definition -> definition.requiredCapabilities().stream()
                    .filter(capability -> snapshot.capabilities == null || !snapshot.capabilities.contains(capability.toString()))
                    .toList()).orElse(List.of());
        }

        private String endpointLabel(String label) {
            return ItemFlows.isNone(label) ? "None" : label;
        }

        private String nextEndpointLabel(String label) {
            List<String> labels = new ArrayList<>();
            labels.add("");
            if (snapshot.labels != null) labels.addAll(snapshot.labels);
            // Index 0 is the empty "None" entry, and the choice wraps around. An unknown label
            // gives indexOf -1, which turns into None. With labels A and B, B gives (2+1)%3 = 0,
            // which is None.
            return labels.get((labels.indexOf(ItemFlows.isNone(label) ? "" : label) + 1) % labels.size());
        }

        private void addRouteOutput(Program.Node route) {
            if (route.routeOutputs.size() >= 16) { message = "Limit: 16 routing outputs"; return; }
            // New id is the highest existing id plus one, and an empty list gives 0. For example,
            // [0, 1, 2] gains 3.
            route.routeOutputs.add(route.routeOutputs.stream().mapToInt(Integer::intValue).max().orElse(-1) + 1);
            changed();
        }

        private void removeRouteOutput(Program.Node route) {
            if (route.routeOutputs.size() <= 1) { message = "Keep at least one routing output"; return; }
            int id = route.routeOutputs.removeLast();
            // Links from the removed out_<id> pin are dropped so none point at a pin that no
            // longer exists.
            graph.connections.removeIf(link -> link.from() == route.id && link.output().equals("out_" + id));
            changed();
        }

        private void initLogicInspector(Program.Node n) {
            switch (n.kind) {
                case NUMBER -> {
                    inspectorLabel("Integer value (whole number)");
                    inspectorEdit(Long.toString(n.numberValue), "Integer value", v -> {
                        try { n.numberValue = Long.parseLong(v); numericError = ""; markDirty(); }
                        catch (NumberFormatException e) { numericError = "Enter a whole number"; message = numericError; }
                    });
                }
                case BOOLEAN -> inspectorButton("Boolean: " + n.booleanValue, () -> { n.booleanValue = !n.booleanValue; changed(); });
                case COMPARE -> inspectorButton("Comparison: " + n.compareOp, () -> { n.compareOp = cycle(n.compareOp, Program.CompareOp.values()); changed(); });
                case EVERY_INTERVAL -> {
                    inspectorLabel("Interval (positive integer)");
                    inspectorEdit(Integer.toString(n.interval), "Interval", v -> {
                        // Zero and negative values take the same error path as text that is not a
                        // number. On any error the old interval stays and nothing is marked dirty.
                        try { int count = Integer.parseInt(v); if (count < 1) throw new NumberFormatException();
                            n.interval = count; numericError = ""; markDirty(); }
                        catch (NumberFormatException e) { numericError = "Interval must be a positive integer"; message = numericError; }
                    });
                    inspectorButton("Unit: " + n.intervalUnit, () -> { n.intervalUnit = cycle(n.intervalUnit, Program.IntervalUnit.values()); changed(); });
                }
                case COUNT_ITEMS, HAS_ITEMS, IS_EMPTY, IS_FULL, FREE_SPACE -> {
                    inspectorButton("Inventory: " + chosen(n.inventoryLabel), () -> { n.inventoryLabel = nextLabel(n.inventoryLabel); changed(); });
                    if (n.kind == Program.Kind.IS_FULL || n.kind == Program.Kind.FREE_SPACE) {
                        inspectorLabel("Requires Exact or one-item List.");
                        inspectorLabel("Connect its Filter output here.");
                    } else inspectorLabel("Connect Filter / Side optionally.");
                    if (n.kind == Program.Kind.HAS_ITEMS) { inspectorLabel("Default required amount"); numberSetting(n); }
                }
                case GET_VARIABLE, SET_VARIABLE -> {
                    inspectorLabel("Controller variable name");
                    inspectorEdit(n.variableName, "Variable name", v -> { n.variableName = v; markDirty(); updateVariableSuggestions(n, v); });
                    // Reserve five rows below the name field for matching variable suggestions
                    variableResultY = 104 + (inspectorRows - inspectorScroll) * 21; inspectorRows += 5;
                    // Must run after variableResultY is set, because suggestions are placed in the
                    // five reserved rows.
                    updateVariableSuggestions(n, n.variableName);
                    inspectorButton("Type: " + n.variableType, () -> { n.variableType = cycle(n.variableType, Program.VariableType.values()); pruneInvalidPins(); changed(); });
                    inspectorButton("Use existing variable", () -> {
                        if (graph.variables.isEmpty()) { message = "Declare a controller variable first"; return; }
                        // If no variable matches, index stays -1 and the first variable is chosen.
                        // Otherwise the one after the last match is chosen, wrapping at the end.
                        int index = -1; for (int i = 0; i < graph.variables.size(); i++) if (graph.variables.get(i).name().equals(n.variableName)) index = i;
                        Program.Variable variable = graph.variables.get((index + 1) % graph.variables.size());
                        // Copies the declared type and initial values, so pins that no longer fit
                        // that type are pruned next.
                        n.variableName = variable.name(); n.variableType = variable.type(); n.numberValue = variable.initialNumber(); n.booleanValue = variable.initialBoolean();
                        pruneInvalidPins(); changed();
                    });
                    inspectorLabel("Initial value for declaration");
                    if (n.variableType == Program.VariableType.NUMBER) numberSetting(n);
                    else inspectorButton("Initial Boolean: " + n.booleanValue, () -> { n.booleanValue = !n.booleanValue; changed(); });
                    inspectorButton("Declare / update variable", () -> declareVariable(n));
                    if (n.kind == Program.Kind.GET_VARIABLE) inspectorLabel("Reads this controller's value.");
                    else inspectorLabel("Writes when Exec arrives.");
                }
                case DEBUG -> {
                    inspectorLabel("Debug message label");
                    inspectorEdit(n.debugLabel, "Debug label", v -> { n.debugLabel = v; markDirty(); });
                    inspectorLabel("Reads connected values on Exec.");
                }
                case SEQUENCE -> {
                    inspectorButton("Add Exec Output", () -> addSequenceOutput(n));
                    inspectorButton("Remove Exec Output", () -> removeSequenceOutput(n));
                    inspectorLabel("Outputs fire in listed order.");
                    for (int id : new ArrayList<>(n.sequenceOutputs)) {
                        inspectorButton("Remove output then_" + id, () -> removeSequenceOutput(n, id));
                    }
                }
                case PROGRAM_TICK -> inspectorLabel("Starts execution each program tick.");
                case IF -> inspectorLabel("Exec chooses True or False.");
                case ONCE -> { inspectorLabel("Exec passes once until Reset."); inspectorLabel("Connect Exec Reset input."); }
                default -> { inspectorLabel("Connect matching typed pins."); inspectorLabel("Values evaluate when requested."); }
            }
        }
        private void numberSetting(Program.Node n) {
            // Only HAS_ITEMS (amount) and SET_VARIABLE (value) have a pin that can drive this
            // number. Other kinds never look up a source.
            String pin = n.kind == Program.Kind.HAS_ITEMS ? "amount" : n.kind == Program.Kind.SET_VARIABLE ? "value" : "";
            Program.Connection source = pin.isEmpty() ? null : graph.input(n.id, pin);
            if (source != null) inspectorLabel("Value controlled by " + association(source.from()));
            EditBox field = inspectorEdit(Long.toString(n.numberValue), "Number value", v -> {
                try { n.numberValue = Long.parseLong(v); numericError = ""; markDirty(); }
                catch (NumberFormatException e) { numericError = "Enter a whole number"; message = numericError; }
            });
            // A connected source makes the field read-only, because the pin supplies the value.
            if (field != null && source != null) field.setEditable(false);
        }

        private void updateVariableSuggestions(Program.Node n, String query) {
            // Old suggestion buttons are removed first, so typing does not stack widgets.
            for (Button b : variableButtons) { removeWidget(b); }
            variableButtons.clear();
            // Case-insensitive substring match. An empty query matches every variable. At most
            // five are shown, sorted by name.
            String q = query.toLowerCase(Locale.ROOT);
            List<Program.Variable> matches = graph.variables.stream()
                    .filter(v -> v.name().toLowerCase(Locale.ROOT).contains(q))
                    .sorted(Comparator.comparing(Program.Variable::name)).limit(5).toList();
            for (int i = 0; i < matches.size(); i++) {
                Program.Variable variable = matches.get(i);
                int y = variableResultY + i * 21;
                // Hidden rows are skipped but still use their slot, so visible buttons stay on
                // their own rows.
                if (!inspectorVisible(y)) continue;
                Button pick = ClientScreens.button(font.plainSubstrByWidth(variable.name() + " [" + variable.type() + "]", width - sidebar - 24),
                        sidebar + 7, y, width - sidebar - 14, () -> {
                    n.variableName = variable.name(); n.variableType = variable.type();
                    n.numberValue = variable.initialNumber(); n.booleanValue = variable.initialBoolean();
                    pruneInvalidPins(); changed();
                });
                variableButtons.add(pick); addRenderableWidget(pick);
            }
        }

        private void declareVariable(Program.Node n) {
            // One letter or underscore, then up to 31 more letters, digits or underscores, for 1
            // to 32 characters in total.
            if (!n.variableName.matches("[A-Za-z_][A-Za-z0-9_]{0,31}")) {
                message = "Variable name: letter/underscore, then letters/numbers (max32)"; return;
            }
            boolean exists = graph.variables.stream().anyMatch(v -> v.name().equals(n.variableName));
            // The 64 limit applies only to new names. An existing variable can still be updated
            // when the list is full.
            if (!exists && graph.variables.size() >= 64) { message = "Limit: 64 controller variables"; return; }
            // Replacing an entry means removing it and appending it again, so the updated variable
            // moves to the end of the list.
            graph.variables.removeIf(v -> v.name().equals(n.variableName));
            graph.variables.add(new Program.Variable(n.variableName, n.variableType, n.numberValue, n.booleanValue));
            // Every get or set node using this name takes the new type, and the prune that follows
            // drops links that no longer fit.
            for (Program.Node use : graph.nodes) {
                if (use.kind == Program.Kind.GET_VARIABLE || use.kind == Program.Kind.SET_VARIABLE) {
                    if (use.variableName.equals(n.variableName)) use.variableType = n.variableType;
                }
            }
            pruneInvalidPins(); markDirty(); init(); message = "Variable declared; Save to apply";
        }

        private void addSequenceOutput(Program.Node n) {
            if (n.sequenceOutputs.size() >= 16) { message = "Limit: 16 Exec outputs"; closeMenu(); return; }
            // Same id scheme as routing outputs: highest existing id plus one.
            n.sequenceOutputs.add(n.sequenceOutputs.stream().mapToInt(Integer::intValue).max().orElse(-1)+1); changed();
        }
        private void removeSequenceOutput(Program.Node n) {
            // Removes whichever id is listed last.
            removeSequenceOutput(n, n.sequenceOutputs.getLast());
        }
        private void removeSequenceOutput(Program.Node n, int id) {
            // Applies to both removal paths, so a sequence always keeps at least one output.
            if (n.sequenceOutputs.size() <= 1) { message = "Sequence needs at least one Exec output"; closeMenu(); return; }
            // Boxed so the id is removed by value. The int overload would remove by list index.
            n.sequenceOutputs.remove(Integer.valueOf(id));
            // Links from the removed then_<id> pin are dropped as well.
            graph.connections.removeIf(c -> c.from() == n.id && c.output().equals("then_" + id));
            changed();
        }
        private void amountBindingHelp(Program.Node move) {
            // Shown only while the amount pin is connected.
            if (graph.input(move.id, "amount") == null) return;
            inspectorLabel("Amount source: " + MoveAmountBindings.sourceLabel(graph, move));
            String issue = MoveAmountBindings.problem(graph, move);
            // Any non-empty problem is shown with this fixed text.
            if (!issue.isEmpty()) {
                inspectorLabel("ERROR: Amount uses own result");
                inspectorLabel("Disconnect it; use All or Integer.");
            }
            inspectorButton("Disconnect Amount", () -> {
                disconnectInput(move, "amount");
                changed();
                // Read after disconnecting, so the message names the source now in use.
                message = "Amount disconnected; using " + MoveAmountBindings.sourceLabel(graph, move);
            });
        }

        /**
         * The connection is removed first. For Move nodes the matching mirror field is then
         * cleared.
         */
        private void disconnectInput(Program.Node n, String input) {
            graph.disconnect(n.id, input);
            if (n.kind != Program.Kind.MOVE) return;
            // Disconnecting the filter drops every filter edge into this Move.
            if (input.equals("filter")) graph.edges.removeIf(e -> e.move() == n.id);
            else if (input.equals("source_side")) n.sourceSideNode = -1;
            else if (input.equals("routing")) n.routingNode = -1;
            for (Program.Destination d : n.destinations) {
                if (input.equals("dest_" + d.id + "_side")) d.sideNode = -1;
                if (input.equals("dest_" + d.id + "_keep")) d.keepNode = -1;
            }
        }

        /**
         * Mirrors a new connection into the Move fields. The filter is replaced, so a Move keeps
         * only one filter edge.
         */
        private void syncMoveInput(Program.Node n, String input, int source) {
            if (n.kind != Program.Kind.MOVE) return;
            if (input.equals("filter")) {
                graph.edges.removeIf(e -> e.move() == n.id);
                graph.edges.add(new Program.Edge(source, n.id));
            } else if (input.equals("source_side")) n.sourceSideNode = source;
            else if (input.equals("routing")) n.routingNode = source;
            for (Program.Destination d : n.destinations) {
                if (input.equals("dest_" + d.id + "_side")) d.sideNode = source;
                if (input.equals("dest_" + d.id + "_keep")) d.keepNode = source;
            }
        }

        private void disconnectOutput(Program.Node n, String output) {
            // Loops over a copy because disconnectInput removes entries from graph.connections.
            for (Program.Connection c : new ArrayList<>(graph.connections))
                if (c.from() == n.id && c.output().equals(output)) {
                    Program.Node target = graph.node(c.to());
                    if (target != null) disconnectInput(target, c.input());
                }
            // Clears any filter edge or Move field that still names this node on the given output,
            // even if no connection was found above.
            if (output.equals("filter")) graph.edges.removeIf(e -> e.filter() == n.id);
            for (Program.Node target : graph.nodes) {
                if (target.kind != Program.Kind.MOVE) continue;
                if (output.equals("side") && target.sourceSideNode == n.id) target.sourceSideNode = -1;
                if (output.equals("routing") && target.routingNode == n.id) target.routingNode = -1;
                for (Program.Destination d : target.destinations) {
                    if (output.equals("side") && d.sideNode == n.id) d.sideNode = -1;
                    if (output.equals("keep") && d.keepNode == n.id) d.keepNode = -1;
                }
            }
        }

    }
}
