package com.pelredex.omnicontrol.client;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.graph.GraphCoordinates;
import com.pelredex.omnicontrol.graph.GroupLayout;
import com.pelredex.omnicontrol.graph.LocalEditorLayout;
import com.pelredex.omnicontrol.graph.LocalGraphIndex;
import com.pelredex.omnicontrol.graph.MoveAmountBindings;
import com.pelredex.omnicontrol.graph.NodeCatalog;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.graph.WireAuthoring;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.survey.CatalogBlockNodes;
import com.pelredex.omnicontrol.survey.SurveyLoadouts;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ClientScreens {

    /** Node graph editor screen. */
    private static final class GraphScreen extends Screen {
        private final BlockPos pos;
        private SecurityAccessUi security;
        private Program graph;
        private Snapshot snapshot;
        private int panX = 12;
        private int panY = 12;
        /**
         * 100 means 1:1, so 150 draws the graph at 1.5× scale.
         */
        private int zoomPercent = 100;
        private boolean saving;
        private boolean saveFailed;
        private String deviceEditBase = "";
        private String sentProgram = "";
        private String sentFingerprint = "";
        private EditBox amount;

        private EditBox menuSearch;
        private boolean menuOpen;
        private int menuX;
        private int menuY;
        private int menuGraphX;
        private int menuGraphY;
        private int menuScroll;
        private int submenuScroll;
        private String menuCategory = "";
        private String message = "Select a node to edit";
        private final List<String> suggestions = new ArrayList<>();
        /**
         * -1 means the context menu is not open for a node. Any index of 0 or more switches the
         * menu to node actions.
         */
        private int contextNode = -1;
        private int destinationIndex;
        private String numericError = "";
        /**
         * When this is non-null, the menu was opened from a wire end, and it shows a hint naming
         * that port.
         */
        private WireAuthoring.Origin menuWireOrigin;
        private LocalGraphIndex localIndex;

        private record MenuEntry(String id, String displayName, String category, List<String> keywords,
                NodeCatalog.Definition legacy, NodeDefinition provider) {}

        private boolean menuClick(double x, double y) {
            if (contextNode >= 0) {
                Program.Node n = graph.node(contextNode);
                List<String> actions = contextActions();
                if (x >= menuX && x < menuX + 163
                        && y >= menuY && y < menuY + actions.size() * 20) {
                    // Context rows are 20 px tall in a 163 px wide list, so the row index comes
                    // straight from the y offset.
                    String action = actions.get(((int) y - menuY) / 20);
                    // The node is looked up before closing the menu, and the action then runs on
                    // that node. A click outside the context menu only closes it and still
                    // consumes the click.
                    closeMenu();
                    if (n != null) {
                        switch (action) {
                            case "Add Destination", "Add Output" -> addDestination(n);
                            case "Remove Destination", "Remove Output" -> removeDestination(n, destinationIndex);
                            case "Add Input" -> addSourcePort(n);
                            // This removes the last source port in the list.
                            case "Remove Input" -> removeSourcePort(n, n.sourcePorts.getLast());
                            case "Add Exec Output" ->
                                addSequenceOutput(n);
                            case "Remove Exec Output" ->
                                removeSequenceOutput(n);
                            case "Duplicate" ->
                                duplicateNode(n);
                            case "Delete" ->
                                deleteNode(n);
                            default -> {}
                        }
                    }
                    return true;
                }
                closeMenu();
                return true;
            }
            boolean searching = menuSearch != null && !menuSearch.getValue().isBlank();
            // A non-blank search shows matches in a 235 px list. Otherwise the list shows
            // categories at 155 px, with entries in a submenu beside it.
            int mainWidth = searching ? 235 : 155;
            if (x >= menuX && x < menuX + mainWidth && y >= menuY + 27
                    && y < menuY + 27 + menuVisibleRows() * 20) {
                // The header is 27 px tall and rows are 20 px. For example, a click 45 px below
                // the header with menuScroll 3 hits row 2 + 3 = 5.
                int row = ((int) y - menuY - 27) / 20 + menuScroll;
                if (searching) {
                    List<MenuEntry> matches = menuMatches();
                    if (row >= 0 && row < matches.size()) {
                        add(matches.get(row), menuGraphX, menuGraphY);
                    }
                    return true;
                }
                List<String> cats = menuCategories();
                if (row >= 0 && row < cats.size()) {
                    menuCategory = cats.get(row);
                    submenuScroll = 0;
                    return true;
                }
            }
            int sx = submenuX();
            if (!searching && !menuCategory.isEmpty() && x >= sx && x < sx + 155
                    && y >= menuY + 27 && y < menuY + 27 + menuVisibleRows() * 20) {
                int row = ((int) y - menuY - 27) / 20 + submenuScroll;
                List<MenuEntry> entries = menuIn(menuCategory);
                if (row >= 0 && row < entries.size()) {
                    add(entries.get(row), menuGraphX, menuGraphY);
                }
                return true;
            }
            // Clicks on the search field are left to the edit box
            if (menuSearch != null && x >= menuX && x < menuX + mainWidth
                    && y >= menuY && y < menuY + 27) {
                return false;
            }
            closeMenu();
            return true;
        }

        private void renderMenu(GuiGraphics g, int mx, int my) {
            if (!menuOpen) {
                return;
            }
            if (contextNode >= 0) {
                List<String> actions = contextActions();
                g.fill(menuX - 1, menuY - 1, menuX + 164, menuY + actions.size() * 20 + 1, 0xFFF29B38);
                for (int i = 0; i < actions.size(); i++) {
                    int y = menuY + i * 20;
                    g.fill(menuX, y, menuX + 163, y + 20,
                            mx >= menuX && mx < menuX + 163 && my >= y && my < y + 20 ? 0xFF54371D : 0xFF1D2025);
                    g.drawString(font, actions.get(i), menuX + 6, y + 6, 0xFFF2F3F5, false);
                }
                return;
            }
            boolean searching = menuSearch != null && !menuSearch.getValue().isBlank();
            List<MenuEntry> matches = menuMatches();
            List<String> cats = menuCategories();
            int total = searching ? matches.size() : cats.size();
            // menuScroll is clamped to 0 .. total − visible rows. For example, 12 entries with 8
            // visible rows allow scrolls from 0 to 4. With fewer entries than rows it stays at 0.
            menuScroll = Math.clamp(menuScroll, 0, Math.max(0, total - menuVisibleRows()));
            // Fewer rows than the visible maximum are drawn when the list ends early, so the frame
            // shrinks to fit.
            int rows = Math.min(menuVisibleRows(), total - menuScroll);
            int w = searching ? 235 : 155;
            g.fill(menuX - 1, menuY - 1, menuX + w + 1, menuY + 28 + rows * 20, 0xFFF29B38);
            g.fill(menuX, menuY, menuX + w, menuY + 27 + rows * 20, 0xFF1D2025);
            MenuEntry hoveredEntry = null;
            for (int i = 0; i < rows; i++) {
                int ry = menuY + 27 + i * 20;
                boolean hover = mx >= menuX && mx < menuX + w && my >= ry && my < ry + 20;
                g.fill(menuX + 1, ry, menuX + w - 1, ry + 19,
                        hover ? 0xFF54371D : 0xFF292D33);
                MenuEntry entry = searching ? matches.get(i + menuScroll) : null;
                String title = searching
                        ? entry.displayName() + " · " + (entry.provider() == null ? "OMNI" : entry.provider().providerId())
                        : cats.get(i + menuScroll) + "  >";
                g.drawString(font, font.plainSubstrByWidth(title, w - 12), menuX + 6, ry + 6,
                        searching
                                ? (missingModule(entry) ? 0xFFEF6269 : 0xFFF2F3F5)
                                : 0xFFF29B38, false);
                if (hover) {
                    hoveredEntry = entry;
                }
            }
            if (!searching && !menuCategory.isEmpty()) {
                List<MenuEntry> entries = menuIn(menuCategory);
                int sx = submenuX();
                // The submenu scroll is clamped the same way against its own entry count.
                submenuScroll = Math.clamp(submenuScroll, 0, Math.max(0, entries.size() - menuVisibleRows()));
                int visible = Math.min(menuVisibleRows(), entries.size() - submenuScroll);
                g.fill(sx - 1, menuY + 26, sx + 156,
                        menuY + 28 + visible * 20, 0xFFF29B38);
                g.fill(sx, menuY + 27, sx + 155, menuY + 27 + visible * 20, 0xFF1D2025);
                for (int i = 0; i < visible; i++) {
                    int ry = menuY + 27 + i * 20;
                    boolean hover = mx >= sx && mx < sx + 155 && my >= ry && my < ry + 20;
                    g.fill(sx + 1, ry, sx + 154, ry + 19,
                            hover ? 0xFF54371D : 0xFF292D33);
                    MenuEntry entry = entries.get(i + submenuScroll);
                    g.drawString(font, font.plainSubstrByWidth(entry.displayName(), 143), sx + 6, ry + 6,
                            missingModule(entry) ? 0xFFEF6269 : 0xFFF2F3F5, false);
                    if (hover) {
                        hoveredEntry = entry;
                    }
                }
            }
            if (menuWireOrigin != null) {
                PortDefinition origin = WireAuthoring.port(graph, menuWireOrigin);
                String label = origin == null ? "Missing port"
                        : origin.label() + " [" + origin.typeId().getPath() + "] "
                                + origin.direction();
                // The wire hint bar sits 20 px above the menu but never above y = 69.
                int hy = Math.max(69, menuY - 20);
                g.fill(menuX, hy, Math.min(width - 4, menuX + 235), hy + 18, 0xFF1D2025);
                g.drawString(font, font.plainSubstrByWidth(
                        (menuWireOrigin.direction() == Program.PinDirection.IN ? "Find producer: "
                                : "Find consumer: ") + label, 225), menuX + 5, hy + 5, 0xFFF29B38, false);
            }
            // An empty result still draws one placeholder row, so the menu never shows only its
            // header.
            if (total == 0) {
                g.fill(menuX, menuY + 27, menuX + 235, menuY + 47, 0xFF1D2025);
                g.drawString(font, menuWireOrigin == null ? "No matching nodes"
                                : "No compatible nodes available",
                        menuX + 5, menuY + 32, 0xFFB2B8C0, false);
            }
            if (hoveredEntry != null) {
                String detail = hoveredEntry.provider() == null
                        ? "OMNI Core · " + hoveredEntry.category()
                        : hoveredEntry.provider().displayName() + " · " + hoveredEntry.provider().id()
                                + " · " + hoveredEntry.provider().category()
                                + " · " + hoveredEntry.provider().providerId()
                                + " v" + hoveredEntry.provider().providerVersion()
                                + " · schema " + hoveredEntry.provider().schemaVersion();
                if (hoveredEntry.provider() != null && !hoveredEntry.provider().requiredCapabilities().isEmpty()) {
                    detail += (missingModule(hoveredEntry) ? " · MISSING MODULE: "
                            : " · requires ")
                            + hoveredEntry.provider().requiredCapabilities();
                }
                g.renderTooltip(font, font.split(Component.literal(detail), 260), mx, my);
            }
        }

        private String nextLabel(String value) {
            // With no labels the message asks the player to place and name some, and the empty
            // result leaves the label unset.
            if (snapshot.labels == null || snapshot.labels.isEmpty()) {
                message = "Place and name Inventory Labels first";
                return "";
            }
            // The list cycles and wraps, so the last label goes back to the first. A value not in
            // the list gives indexOf -1, so (−1 + 1) % size picks the first label.
            return snapshot.labels.get((snapshot.labels.indexOf(value) + 1) % snapshot.labels.size());
        }

        private boolean save() {
            if (!security.editable()) {
                message = "Read only - authenticate with the lock";
                return false;
            }
            if (!numericError.isEmpty()) {
                message = numericError;
                saveFailed = true;
                return false;
            }
            if (amount != null) {
                String v = amount.getValue();
                try {
                    // "all" in any letter case stores -1. Otherwise the amount must be a whole
                    // number from 1 to 1,000,000. NumberFormatException is an
                    // IllegalArgumentException, but this inner catch handles it first with its own
                    // message.
                    int a = v.equalsIgnoreCase("all") ? -1 : Integer.parseInt(v);
                    if (a != -1 && (a < 1 || a > 1_000_000)) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException e) {
                    message = "Fix amount before saving";
                    saveFailed = true;
                    return false;
                }
            }
            try {
                fitEditorGroups();
                graph.validate();
                // Groups are fitted before validation and encoding, so the saved group bounds
                // match what the editor lays out. The canonical text is decoded once here, so an
                // IllegalArgumentException from decoding becomes the message before anything is
                // sent.
                String encoded = LocalEditorLayout.canonical(graph, snapshot.program, snapshot.localContext).encode();
                Program.decode(encoded);
                // sentProgram keeps the plain graph encoding, not the canonical text that goes
                // into the payload.
                sentProgram = graph.encode();
                // A graph whose suppressed device groups or machine nodes differ from the snapshot
                // is sent as a device edit, wrapped with deviceEditBase. Any other graph is sent
                // as the bare canonical encoding.
                boolean deviceEdit = !graph.suppressedDeviceGroups.equals(snapshot.program.suppressedDeviceGroups)
                        || !graph.suppressedMachineNodes.equals(snapshot.program.suppressedMachineNodes);
                String payload = deviceEdit
                        ? Program.JSON.toJson(new Net.DeviceEditRequest(deviceEditBase, encoded))
                        : encoded;
                // The fingerprint is taken over the exact payload string sent, including the
                // device edit wrapper when there is one.
                sentFingerprint = Net.fingerprint(payload);
                ClientScreens.send(pos, deviceEdit ? "save_graph_device" : "save_graph", payload);
                // The saving flag is set only after the send. Every early return leaves it
                // unchanged.
                saving = true;
                saveFailed = false;
                message = "Saving...";
                return true;
            } catch (IllegalArgumentException e) {
                message = e.getMessage();
                saveFailed = true;
                return false;
            }
        }

        private void updateSuggestions(Program.Node n, String query) {
            suggestions.clear();
            String q = query.toLowerCase(Locale.ROOT);
            // Queries are lower-cased with the root locale. An empty query matches everything, so
            // the first 30 ids in sorted order are offered.
            if (n.kind == Program.Kind.EXACT || n.kind == Program.Kind.LIST) {
                BuiltInRegistries.ITEM.keySet().stream()
                        .filter(id -> id.toString().contains(q)
                                || BuiltInRegistries.ITEM.get(id).getDescription().getString()
                                        .toLowerCase(Locale.ROOT).contains(q))
                        .map(Object::toString).sorted().limit(30).forEach(suggestions::add);
            } else if (n.kind == Program.Kind.TAG) {
                // Tags are matched only by their location text, not by any display name.
                BuiltInRegistries.ITEM.getTagNames().map(t -> t.location().toString())
                        .filter(s -> s.contains(q)).sorted().limit(30).forEach(suggestions::add);
            } else {
                // For other kinds, each item namespace is suggested once.
                BuiltInRegistries.ITEM.keySet().stream().map(ResourceLocation::getNamespace)
                        .distinct().filter(s -> s.contains(q)).sorted().limit(30).forEach(suggestions::add);
            }
        }


        private String nodeDetail(Program.Node n) {
            // Catalog and Survey ability nodes are checked before the kind switch, so they get
            // their own text whatever kind they carry.
            if (CatalogBlockNodes.isCatalogNode(n)) {
                String id = SurveyLoadouts.string(n, "block");
                return snapshot.catalogBlocks == null ? "Choose catalog target"
                        : snapshot.catalogBlocks.stream().filter(e -> e.id().toString().equals(id))
                        .map(e -> e.name()).findFirst().orElse("Choose catalog target");
            }
            if (SurveyLoadouts.ABILITY.toString().equals(n.typeId)) {
                return switch (SurveyLoadouts.string(n, "ability")) {
                    case "HIGHLIGHT" -> "Highlight";
                    case "BURST" -> "Burst";
                    default -> "Choose Survey ability";
                };
            }
            // A node without a kind is described by its provider, or by its type id when no
            // provider is found.
            if (n.kind == null) {
                return NodeWorksRegistry.providerFor(n)
                        .map(definition -> definition.providerId() + " v" + definition.providerVersion())
                        .orElse("Missing Provider: " + n.typeId);
            }
            return switch (n.kind) {
                case FIRST_OUTPUT -> "First active only";
                case FIRST_AVAILABLE -> "Lock first viable";
                case PRIORITY -> "Fill in order";
                case ROUND_ROBIN -> "Rotate destinations";
                case SPLIT_EVENLY -> "Share evenly";
                case NUMBER -> Long.toString(n.numberValue);
                case BOOLEAN -> Boolean.toString(n.booleanValue);
                case COMPARE -> "Compare: " + n.compareOp;
                case EVERY_INTERVAL -> "Every " + n.interval + " " + n.intervalUnit;
                case COUNT_ITEMS, HAS_ITEMS, IS_EMPTY, IS_FULL, FREE_SPACE -> chosen(n.inventoryLabel);
                case GET_VARIABLE, SET_VARIABLE -> n.variableName.isEmpty() ? "Choose variable"
                        : n.variableName + " (" + n.variableType + ")";
                case DEBUG -> n.debugLabel;
                case SEQUENCE -> n.sequenceOutputs.size() + " Exec outputs";
                case PROGRAM_TICK -> "Program tick event";
                // A wired amount input takes precedence over the stored amount. A negative stored
                // amount shows as "All".
                case MOVE, MOVE_RESOURCE -> "Amount: " + (graph.input(n.id, "amount") == null
                        ? (n.amount < 0 ? "All" : Integer.toString(n.amount))
                        : MoveAmountBindings.sourceLabel(graph, n)) + "  "
                        + n.sourcePorts.size() + "→" + n.destinations.size();
                case INVENTORY_INPUT, INVENTORY_OUTPUT, RESOURCE_INPUT, RESOURCE_OUTPUT,
                        REDSTONE_INPUT, REDSTONE_OUTPUT ->
                        endpointLabel(n.inventoryLabel) + " / " + n.side;
                case RESOURCE_FILTER -> n.resourceFilter + " " + n.resourceId;
                case RESOURCE_RESERVE -> "Reserve " + n.keep;
                case RESOURCE_STOCK -> "Stock " + n.keep;
                case RESOURCE_QUERY -> n.resourceFilter + " / " + chosen(n.inventoryLabel);
                case READ_SIGNAL, SET_SIGNAL, PULSE_SIGNAL -> n.channelName;
                case ALL -> "Every item";
                case EXACT, TAG, MOD -> n.value;
                case LIST -> n.items.size() + " selected items";
                case SIDE -> "Face: " + n.side;
                case KEEP -> "Stock " + n.keep + " " + n.keepMode;
                case RESERVE -> "Reserve " + n.keep + " " + n.keepMode;
                default -> "Typed logic";
            };
        }


        private double zoom() {
            return zoomPercent / 100.0;
        }

        private int nodeX(Program.Node n) {
            // Nodes and groups share the screen origin of x 7, y 70, so group boxes line up with
            // their member nodes at any pan and zoom.
            return GraphCoordinates.screen(n.x, 7, panX, zoomPercent);
        }

        private int nodeY(Program.Node n) {
            return GraphCoordinates.screen(n.y, 70, panY, zoomPercent);
        }


        private LocalGraphIndex localIndex() {
            // The index is built on first use and reused until the field is cleared.
            if (localIndex == null) {
                localIndex = new LocalGraphIndex(graph, snapshot.localContext);
            }
            return localIndex;
        }

        private boolean directlyLocal(Program.Node node) {
            // Without a local endpoint the whole graph counts as local.
            if (snapshot.localEndpoint == null) {
                return true;
            }
            String pos = snapshot.localEndpoint.toShortString();
            if (pos.equals(node.localDevice)
                    || node.addonPayload != null && node.addonPayload.toString().contains(pos)) {
                return true;
            }
            List<String> labels = snapshot.localLabels == null ? List.of() : snapshot.localLabels;
            if (labels.contains(node.inventoryLabel) || labels.contains(node.from)
                    || labels.contains(node.to)) {
                return true;
            }
            for (Program.Destination destination : node.destinations) {
                if (labels.contains(destination.label)) {
                    return true;
                }
            }
            if (node.addonPayload != null) {
                for (String label : labels) {
                    // Blank labels are skipped because every payload string contains the empty
                    // string, which would make every node local.
                    if (!label.isBlank() && node.addonPayload.toString().contains(label)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean localGroup(Program.Group group) {
            // In a local device context, system device groups are never shown as local groups.
            if (snapshot.localContext != null && group.systemDevice) {
                return false;
            }
            // A group is hidden when any ancestor is missing or collapsed, even if the group
            // itself is expanded.
            for (String parent = group.parentId; !parent.isEmpty();) {
                Program.Group outer = group(parent);
                if (outer == null || outer.collapsed) {
                    return false;
                }
                parent = outer.parentId;
            }
            if (snapshot.localContext != null) {
                return localIndex().group(group);
            }
            return snapshot.localEndpoint == null || group.members.stream().map(graph::node)
                    .anyMatch(n -> n != null && directlyLocal(n));
        }

        private boolean visibleNode(Program.Node node) {
            if (snapshot.localContext != null) {
                return localIndex().visible(node);
            }
            // The first group that lists the node is taken as its owner. The node is shown only
            // when that group is visible and not collapsed.
            Program.Group owner = graph.groups.stream()
                    .filter(g -> g.members.contains(node.id)).findFirst().orElse(null);
            if (owner != null) {
                return localGroup(owner) && !owner.collapsed;
            }
            return directlyLocal(node);
        }

        private int groupDepth(Program.Group group) {
            int depth = 0;
            String parent = group.parentId;
            // The walk stops after 9 levels, so the depth is at most 9 even for a longer or cyclic
            // parent chain.
            while (!parent.isEmpty() && depth < 9) {
                Program.Group outer = group(parent);
                if (outer == null) {
                    break;
                }
                depth++;
                parent = outer.parentId;
            }
            return depth;
        }

        private void moveGroup(Program.Group box, int dx, int dy) {
            // Each coordinate is clamped to ±100,000 on its own. Near the bound, members can shift
            // relative to the group instead of keeping their offset.
            box.x = Math.clamp(box.x + dx, -100_000, 100_000);
            box.y = Math.clamp(box.y + dy, -100_000, 100_000);
            for (int id : box.members) {
                Program.Node member = graph.node(id);
                if (member != null) {
                    member.x = Math.clamp(member.x + dx, -100_000, 100_000);
                    member.y = Math.clamp(member.y + dy, -100_000, 100_000);
                }
            }
            // Child groups are moved recursively by the same delta, so nested groups keep their
            // place inside the moved box.
            for (Program.Group child : graph.groups) {
                if (child.parentId.equals(box.id)) {
                    moveGroup(child, dx, dy);
                }
            }
        }

        private Program.Group localRootGroup() {
            // With no local context there is no root group. Otherwise the root is the system
            // device group whose key equals the context key.
            return snapshot.localContext == null ? null : graph.groups.stream()
                    .filter(g -> g.systemDevice && g.deviceKey.equals(snapshot.localContext.key()))
                    .findFirst().orElse(null);
        }

        private void fitEditorGroups() {
            GroupLayout.expand(graph, this::nodeHeight, this::localGroup);
        }

        private int groupX(Program.Group group) {
            return GraphCoordinates.screen(group.x, 7, panX, zoomPercent);
        }

        private int groupY(Program.Group group) {
            return GraphCoordinates.screen(group.y, 70, panY, zoomPercent);
        }

        private int groupWidth(Program.Group group) {
            // A collapsed group is drawn at a fixed 160 × 28 before zoom, whatever its stored
            // size.
            return GraphCoordinates.size(group.collapsed ? 160 : group.width, zoomPercent);
        }

        private int groupHeight(Program.Group group) {
            return GraphCoordinates.size(group.collapsed ? 28 : group.height, zoomPercent);
        }

    }

}
