/*
 * Keeps a node-graph program on a controller block and, on the server, runs it every 20 game ticks
 * over the cable network that starts at this block. Each run first calls reconcileDevices, which
 * finds machines next to the network, merges them into a copy of the program and commits the copy
 * only if something changed. Suppression choices (whole device groups, or single node types
 * written as "deviceKey|typeId") are kept in step between the program, DeviceLinks and each
 * machine's persistent data. Runtime state such as cursors, timers, variables and signal pulses
 * lives in maps beside the program and is pruned whenever a program is installed or loaded. A
 * short live trace buffer fills only while some viewer holds an unexpired subscription.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.api.nodeworks.MachineStateProvider;
import com.pelredex.omnicontrol.api.nodeworks.PowerNetworks;
import com.pelredex.omnicontrol.graph.DeviceLinks;
import com.pelredex.omnicontrol.graph.DeviceScopeTransfer;
import com.pelredex.omnicontrol.graph.DeviceScopes;
import com.pelredex.omnicontrol.graph.FlowEngine;
import com.pelredex.omnicontrol.graph.LiveTrace;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.graph.ProgramStorage;
import com.pelredex.omnicontrol.graph.WorkspaceLayout;
import com.pelredex.omnicontrol.material.MaterialProcessorEntity;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.CableNetwork;
import com.pelredex.omnicontrol.security.SecurityDevice;
import com.pelredex.omnicontrol.security.SecurityNodes;
import com.pelredex.omnicontrol.security.SecurityService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each LocalNodeContext neighbour that passes the claim checks becomes a device of this
 * controller. Its suppression intent and last known position are kept in the program.
 */
public final class ControllerEntity extends BlockEntity implements MachineStateProvider, SecurityDevice {
    /**
     * Random when the block is created and replaced by the saved value in loadAdditional, so the
     * id stays the same across reloads.
     */
    private UUID securityDeviceId = UUID.randomUUID();
    @Override public UUID securityDeviceId() { return securityDeviceId; }
    /**
     * Replaced as a whole, never edited in place: setAuthorizedProgram installs new graphs and
     * reconcileDevices swaps in its edited copy.
     */
    public Program program = new Program();
    /**
     * Device keys whose suppression was removed from the program but not yet cleared on the
     * machine. An entry leaves once syncMachineSuppression reaches the machine or reconcileDevices
     * finds the device.
     */
    private final java.util.Set<String> pendingSuppressionClear = new java.util.HashSet<>();
    public CableColor cableColor = CableColor.DEFAULT;
    /**
     * Node id to cursor, kept only for MOVE and MOVE_RESOURCE nodes, both when a program is
     * installed and when it is loaded.
     */
    public final Map<Integer, Integer> routingCursors = new HashMap<>();
    /**
     * Node id to the game time an EVERY_INTERVAL node is due.
     */
    public final Map<Integer, Long> intervalDue = new HashMap<>();
    public final Set<Integer> onceFired = new HashSet<>();
    public final Map<String, Long> numberVariables = new HashMap<>();
    public final Map<String, Boolean> booleanVariables = new HashMap<>();
    public final Map<String, Integer> signalChannels = new HashMap<>();
    /**
     * Channel name to the game time at which serverTick resets that channel to 0.
     */
    public final Map<String, Long> pulseDue = new HashMap<>();
    /**
     * Capped at 32 entries by logDebug; the oldest entries are dropped first.
     */
    public final Deque<String> debugHistory = new ArrayDeque<>();
    public final List<String> status = new ArrayList<>();
    /**
     * Cleared whenever an installed program encodes differently from the old one.
     */
    public final Map<Integer, Integer> lastSuccessfulMoves = new HashMap<>();
    /**
     * Caps both the stored trace history and the size of any batch returned by traceSince.
     */
    private static final int TRACE_LIMIT = 96;
    /**
     * Viewer to the game tick at which the subscription lapses.
     */
    private final Map<UUID, Long> traceSubscribers = new HashMap<>();
    private final Deque<LiveTrace.Event> traceHistory = new ArrayDeque<>();
    /**
     * Incremented before each event is stamped, so the first recorded event gets sequence 1.
     */
    private long traceSequence;
    /**
     * Weak keys and weak entry sets, so this registry keeps neither a level nor a controller
     * alive. onLoad adds controllers and setRemoved takes them out.
     */
    private static final Map<ServerLevel, Set<ControllerEntity>> LIVE =
            new WeakHashMap<>();
    /**
     * Returns a snapshot that leaves out removed controllers, and an empty list when nothing is
     * registered for the level.
     */
    public static List<ControllerEntity> loadedControllers(ServerLevel level) {
        Set<ControllerEntity> entries = LIVE.get(level);
        return entries == null ? List.of() :
                entries.stream().filter(c -> !c.isRemoved()).toList();
    }

    public ControllerEntity(BlockPos pos, BlockState state) { super(OmniControl.CONTROLLER_ENTITY.get(), pos, state); }

    /**
     * Registers only on the server side, then hands the controller to the security, appearance and
     * power helpers.
     */
    @Override public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            LIVE.computeIfAbsent(server, ignored -> Collections.newSetFromMap(
                    new WeakHashMap<>())).add(this);
        }
        SecurityService.cleanOrphans(this);
        MachineAppearanceUpdates.schedule(this);
        PowerNetworks.track(this);
    }

    /**
     * Undoes the onLoad registrations before the base class marks the entity removed.
     */
    @Override public void setRemoved() {
        if (level instanceof ServerLevel server) {
            Set<ControllerEntity> entries = LIVE.get(server);
            if (entries != null) entries.remove(this);
        }
        PowerNetworks.forget(this);
        super.setRemoved();
    }

    /**
     * Runs once per server tick. Expired pulses are cleared every tick, but reconciliation and
     * execution happen only when the game time is a multiple of 20.
     */
    public void serverTick() {
        if (level == null) return;
        long now = level.getGameTime();
        // A pulse is due when its time is at or before now. Its channel drops to 0 and the entry
        // is removed in the same pass.
        boolean changed = pulseDue.entrySet().removeIf(entry -> {
            if (entry.getValue() > now) return false;
            signalChannels.put(entry.getKey(), 0);
            setChanged(); return true;
        });
        if (changed) setChanged();
        // Reconciling first lets the run see the current device set.
        if (now % 20 == 0) { reconcileDevices(); if (program.enabled) execute(); }
    }

    /**
     * When either the current or the incoming graph holds a security node,
     * SecurityService.preserveCanonical decides what is installed. Otherwise the incoming graph is
     * used as given.
     */
    public void setProgram(Program value) {
        boolean protectedGraph = program.nodes.stream().anyMatch(SecurityNodes::isSecurity)
                || value.nodes.stream().anyMatch(SecurityNodes::isSecurity);
        setAuthorizedProgram(protectedGraph ? SecurityService.preserveCanonical(program, value) : value);
    }
    /**
     * Takes a graph without the security check and installs it. It protects device scopes and
     * refreshes the layout, validating after each step. It then queues suppression clears, pushes
     * suppression to machines and prunes runtime state that no longer fits the new graph.
     */
    public void setAuthorizedProgram(Program value) {
        DeviceScopes.protect(program, value); value.validate();
        WorkspaceLayout.update(value); value.validate();
        Program old = program;
        // Compared through encode() so that only a real content change clears move history and
        // trace.
        boolean changed = !old.encode().equals(value.encode());
        program = value;
        for (String key : old.suppressedDeviceGroups)
            if (!value.suppressedDeviceGroups.contains(key)) pendingSuppressionClear.add(key);
        for (String id : old.suppressedMachineNodes)
            if (!value.suppressedMachineNodes.contains(id)) {
                // Only ids with a non-empty prefix before the first '|' count; that prefix is the
                // device key.
                int at = id.indexOf('|'); if (at > 0) pendingSuppressionClear.add(id.substring(0, at)); }
        // A device stays suppressed while the new graph still lists it as a group or keeps any of
        // its node entries. For example, old {"k|a","k|b"} and new {"k|b"} first queue "k", then
        // drop it again because "k|b" remains.
        pendingSuppressionClear.removeAll(value.suppressedDeviceGroups);
        for (String id : value.suppressedMachineNodes) {
            int at = id.indexOf('|'); if (at > 0) pendingSuppressionClear.remove(id.substring(0, at)); }
        syncMachineSuppression(old, value);
        routingCursors.keySet().removeIf(nodeId ->
                value.node(nodeId) == null || (value.node(nodeId).kind != Program.Kind.MOVE
                        && value.node(nodeId).kind != Program.Kind.MOVE_RESOURCE));
        if (changed) { lastSuccessfulMoves.clear(); traceHistory.clear(); }
        // A timer survives only when the node is EVERY_INTERVAL in both graphs with the same
        // interval and unit. Any other change discards its due time.
        intervalDue.keySet().removeIf(nodeId -> {
            Program.Node next = value.node(nodeId), previous = old.node(nodeId);
            return next == null || next.kind != Program.Kind.EVERY_INTERVAL || previous == null || previous.kind != Program.Kind.EVERY_INTERVAL
                    || next.interval != previous.interval || next.intervalUnit != previous.intervalUnit; });
        onceFired.removeIf(nodeId -> value.node(nodeId) == null || value.node(nodeId).kind != Program.Kind.ONCE);
        // Variable values are kept only for names still declared with the same type.
        numberVariables.keySet().removeIf(name -> value.variables.stream().noneMatch(v -> v.name().equals(name)
                && v.type() == Program.VariableType.NUMBER));
        booleanVariables.keySet().removeIf(name -> value.variables.stream().noneMatch(v -> v.name().equals(name)
                && v.type() == Program.VariableType.BOOLEAN));
        setChanged();
    }
    /**
     * Builds the suppression compound for one device: "group" is true when the device group is
     * suppressed, and "nodes" lists the type ids after "key|". With key "k" and nodes
     * {"k|a","kk|b"}, only "k|a" matches the prefix, giving nodes ["a"]. The result is empty when
     * neither applies.
     */
    private static CompoundTag machineIntent(Program graph, String key) {
        CompoundTag intent = new CompoundTag();
        if (graph.suppressedDeviceGroups.contains(key)) intent.putBoolean("group", true);
        ListTag nodes = new ListTag();
        for (String id : graph.suppressedMachineNodes)
            if (id.startsWith(key + "|")) nodes.add(StringTag.valueOf(id.substring(key.length() + 1)));
        if (!nodes.isEmpty()) intent.put("nodes", nodes);
        return intent;
    }
    /**
     * Covers every device key named in either graph, so keys that lost their suppression receive
     * an empty intent. It writes the intent straight onto the machine when the machine's chunk is
     * loaded in this dimension.
     */
    private void syncMachineSuppression(Program old, Program next) {
        if (!(level instanceof ServerLevel server)) return;
        Set<String> keys = new java.util.HashSet<>();
        keys.addAll(old.suppressedDeviceGroups); keys.addAll(next.suppressedDeviceGroups);
        for (String id : old.suppressedMachineNodes) {
            int at = id.indexOf('|'); if (at > 0) keys.add(id.substring(0, at)); }
        for (String id : next.suppressedMachineNodes) {
            int at = id.indexOf('|'); if (at > 0) keys.add(id.substring(0, at)); }
        for (String key : keys) {
            CompoundTag intent = machineIntent(next, key);
            // Sent to DeviceLinks even when empty, which records that the suppression was lifted.
            DeviceLinks.get(server).suppression(key, intent);
            // The system group from the old graph is preferred, so a device whose group was just
            // deleted can still be found at its last position.
            Program.Group group = old.groups.stream().filter(g -> g.systemDevice && key.equals(g.deviceKey)).findFirst()
                    .orElse(next.groups.stream().filter(g -> g.systemDevice && key.equals(g.deviceKey)).findFirst().orElse(null));
            if (group == null || !group.dimension.equals(server.dimension().location().toString())) continue;
            BlockPos machine;
            // Position is stored as "x,y,z". Any parse failure skips this device.
            try { String[] xyz = group.position.split(","); machine = new BlockPos(Integer.parseInt(xyz[0].trim()),
                    Integer.parseInt(xyz[1].trim()), Integer.parseInt(xyz[2].trim())); } catch (RuntimeException invalid) { continue; }
            if (!server.hasChunkAt(machine) || !(server.getBlockEntity(machine) instanceof LocalNodeContext context)) continue;
            // The block there must still report the same device key; a different machine at that
            // spot is left alone.
            if (context.localNodeView() == null || !key.equals(context.localNodeView().key())) continue;
            // An empty intent removes the tag. Once the machine is written, its pending clear is
            // done.
            var block = server.getBlockEntity(machine); if (intent.isEmpty()) block.getPersistentData().remove("nodeWorksSuppression");
            else block.getPersistentData().put("nodeWorksSuppression", intent); block.setChanged(); pendingSuppressionClear.remove(key);
        }
    }
    /**
     * Collects reachable devices in a fixed order and folds them and their suppression intents
     * into a copy of the program. It also tracks how long offline system devices have been
     * missing.
     */
    public void reconcileDevices() {
        if (!(level instanceof ServerLevel server)) return;
        CableNetwork network = network();
        ArrayList<DeviceScopes.Device> devices = new ArrayList<>();
        java.util.Set<BlockPos> candidates = new java.util.HashSet<>(network.boundary);
        // Neighbour positions are added only for an error-free network; with errors, no devices
        // are scanned.
        if (network.errors.isEmpty()) for (BlockPos cable : network.members) for (Direction face : Direction.values()) candidates.add(cable.relative(face));
        // Sorting by packed position fixes which of two machines sharing a key is seen first and
        // keeps its identity.
        if (network.errors.isEmpty()) for (BlockPos pos : candidates.stream().sorted(Comparator.comparingLong(BlockPos::asLong)).toList()) {
            if (!server.hasChunkAt(pos) || DeviceScopeTransfer.isBreaking(server, pos) || !(server.getBlockEntity(pos) instanceof LocalNodeContext context)) continue;
            LocalNodeContext.View view = context.localNodeView();
            ResourceLocation required = context.requiredNodeType();
            if (view == null) continue;
            String discoveredKey = view.key();
            // A portable machine whose key was already taken earlier in this scan gets a new
            // identity and loses its scope tag, so two devices never share one key in a pass.
            if (context.portableNodeWorksScope() && devices.stream().anyMatch(d -> d.key().equals(discoveredKey))) {
                context.regenerateNodeWorksIdentity(); server.getBlockEntity(pos).getPersistentData().remove("nodeWorksScope");
                server.getBlockEntity(pos).setChanged(); view = context.localNodeView(); required = context.requiredNodeType(); }
            if (!DeviceScopeTransfer.claimable(server, this, pos, context)) continue;
            // Re-read because claimable may have changed the machine's view or required type.
            view = context.localNodeView(); required = context.requiredNodeType();
            if (!context.allowsController(this)) continue;
            var entity = server.getBlockEntity(pos);
            // A machine carrying a scope tag is included only if DeviceScopeTransfer.attach
            // accepts it.
            if (entity.getPersistentData().contains("nodeWorksScope") && !DeviceScopeTransfer.attach(server, this, entity, view.key())) continue;
            String name = server.getBlockState(pos).getBlock().getName().getString();
            devices.add(new DeviceScopes.Device(view, required, pos, server.dimension().location().toString(), name));
        }
        try {
            // Works on a copy, so an IllegalArgumentException from reconciliation leaves the live
            // program untouched and only adds a status line.
            Program candidate = program.copy(); boolean intentChanged = false;
            for (DeviceScopes.Device device : devices) {
                var block = server.getBlockEntity(device.position()); DeviceLinks links = DeviceLinks.get(server);
                // Consumes a queued clear for a device found again: its machine tag and its
                // DeviceLinks entry are both emptied.
                if (block != null && pendingSuppressionClear.remove(device.key())) {
                    block.getPersistentData().remove("nodeWorksSuppression"); links.suppression(device.key(), new CompoundTag()); block.setChanged(); setChanged(); }
                // Intent comes from the program first and is pushed to links and the block.
                // Without one, it comes from the machine's own tag, and failing that from
                // DeviceLinks.
                CompoundTag canonical = machineIntent(candidate, device.key()), intent;
                if (!canonical.isEmpty()) { intent = canonical; links.suppression(device.key(), canonical);
                    if (block != null && !canonical.equals(block.getPersistentData().getCompound("nodeWorksSuppression"))) {
                        block.getPersistentData().put("nodeWorksSuppression", canonical.copy()); block.setChanged(); } }
                else intent = block == null ? new CompoundTag() : block.getPersistentData().getCompound("nodeWorksSuppression");
                if (intent.isEmpty()) intent = links.suppression(device.key());
                // A machine-side group suppression is brought into the program only when the
                // program has no system group for that device yet.
                if (intent.getBoolean("group") && !candidate.suppressedDeviceGroups.contains(device.key())
                        && candidate.groups.stream().noneMatch(g -> g.systemDevice && device.key().equals(g.deviceKey))) {
                    candidate.suppressedDeviceGroups.add(device.key()); intentChanged = true; }
                // A node entry is imported only if no node with that type id exists for this
                // device.
                for (Tag raw : intent.getList("nodes", Tag.TAG_STRING)) {
                    String key = device.key() + "|" + raw.getAsString();
                    if (!candidate.suppressedMachineNodes.contains(key) && candidate.nodes.stream().noneMatch(n -> device.key().equals(n.systemDeviceKey)
                            && raw.getAsString().equals(n.typeId))) { candidate.suppressedMachineNodes.add(key); intentChanged = true; }
                }
            }
            // The non-short-circuit | makes DeviceScopes.reconcile run even when intents already
            // changed the copy.
            boolean changed = intentChanged | DeviceScopes.reconcile(candidate, devices);
            for (DeviceScopes.Device device : devices) if (!candidate.suppressedDeviceGroups.contains(device.key())
                    && server.getBlockEntity(device.position()) instanceof MaterialProcessorEntity processor) changed |= processor.seedNodeConfiguration(candidate);
            long now = server.getGameTime();
            for (Program.Group group : List.copyOf(candidate.groups)) {
                // Only offline system-device groups in this dimension are checked at their last
                // known position.
                if (!group.systemDevice || group.online || !server.dimension().location().toString().equals(group.dimension)) continue;
                BlockPos last; try { String[] xyz = group.position.split(","); if (xyz.length != 3) continue;
                    last = new BlockPos(Integer.parseInt(xyz[0].trim()), Integer.parseInt(xyz[1].trim()), Integer.parseInt(xyz[2].trim())); }
                catch (NumberFormatException error) { continue; }
                if (!server.hasChunkAt(last)) continue;
                var block = server.getBlockEntity(last);
                LocalNodeContext.View view = block instanceof LocalNodeContext context ? context.localNodeView() : null;
                if (view != null && group.deviceKey.equals(view.key())) {
                    if (group.absentSince != 0L) { group.absentSince = 0L; changed = true; }
                    continue;
                }
                // absentSince is set to at least 1, because 0 marks a device that is present. A
                // stamp later than now is also reset to now.
                if (group.absentSince == 0L || now < group.absentSince) { group.absentSince = Math.max(1, now); changed = true; }
            }
            if (changed) { program = candidate; setChanged(); }
            // Runs on every pass, even when the program did not change, so each found device stays
            // linked to this controller's position.
            DeviceLinks links = DeviceLinks.get(server); for (DeviceScopes.Device device : devices) links.associate(device.key(), worldPosition);
            // Uses the committed program, which is the candidate only when something changed.
            for (DeviceScopes.Device device : devices) if (server.getBlockEntity(device.position()) instanceof MaterialProcessorEntity processor) processor.acceptCanonicalNode(program);
        } catch (IllegalArgumentException error) { status.add("Device scope reconciliation: " + error.getMessage()); }
    }

    /**
     * Builds a fresh network on every call. The cast needs a server level, which reconcileDevices
     * and execute check first.
     */
    public CableNetwork network() { return new CableNetwork((ServerLevel) level, worldPosition); }
    public void setCableColor(CableColor color) {
        // A null color is ignored. Setting the current color only refreshes the controller's
        // front.
        if (color == null) return; if (cableColor == color) { if (level instanceof ServerLevel) OmniControl.ControllerBlock.updateFront(level, worldPosition); return; }
        cableColor = color; setChanged();
        // Each neighbouring connector is told the new color on its face that points back at this
        // controller.
        if (level instanceof ServerLevel server) { for (Direction face : Direction.values()) if (server.getBlockEntity(worldPosition.relative(face)) instanceof OmniConnectorEntity connector) connector.channel(face.getOpposite(), color);
            OmniControl.ControllerBlock.updateFront(server, worldPosition); CableRoutes.scheduleAround(server, worldPosition); }
    }
    /**
     * The status list is rebuilt on every run. Network errors are reported and stop the run before
     * FlowEngine starts.
     */
    public void execute() {
        if (!(level instanceof ServerLevel server)) return; status.clear(); CableNetwork network = network(); status.addAll(network.errors);
        if (!network.errors.isEmpty()) return; FlowEngine.execute(this, server, network); setChanged();
    }
    public void logDebug(String entry) { debugHistory.addLast(entry); while (debugHistory.size() > 32) debugHistory.removeFirst(); }
    /**
     * A subscription lasts 100 ticks from now; subscribing again extends it.
     */
    public void subscribeTrace(UUID viewer) { traceSubscribers.put(Objects.requireNonNull(viewer),
            level == null ? 100L : level.getGameTime() + 100L); }
    public void unsubscribeTrace(UUID viewer) { traceSubscribers.remove(viewer); }
    /**
     * Drops subscriptions whose expiry tick has passed. One expiring exactly now still counts.
     */
    public boolean traceEnabled() {
        if (traceSubscribers.isEmpty()) return false;
        long now = level == null ? 0L : level.getGameTime();
        traceSubscribers.values().removeIf(expires -> expires < now);
        return !traceSubscribers.isEmpty();
    }
    public void recordTrace(LiveTrace.Event event) {
        if (!traceEnabled()) return;
        // Events are stamped with the next sequence and the game time; the oldest fall off beyond
        // TRACE_LIMIT.
        traceHistory.addLast(event.stamped(++traceSequence, level == null ? 0L : level.getGameTime()));
        while (traceHistory.size() > TRACE_LIMIT) traceHistory.removeFirst();
    }
    /**
     * Returns the newest events after afterSequence, at most the clamped limit. With history
     * 5..100, afterSequence 90 and limit 4, it returns 97..100 with oldest 5. For an empty
     * history, oldest is traceSequence + 1.
     */
    public LiveTrace.Batch traceSince(long afterSequence, int limit) {
        int max = Math.clamp(limit, 0, TRACE_LIMIT);
        Deque<LiveTrace.Event> events = new ArrayDeque<>();
        if (max > 0) for (LiveTrace.Event event : traceHistory)
            if (event.sequence() > afterSequence) { events.addLast(event);
                if (events.size() > max) events.removeFirst(); }
        long oldest = traceHistory.isEmpty() ? traceSequence + 1 : traceHistory.peekFirst().sequence();
        return new LiveTrace.Batch(traceSequence, oldest, List.copyOf(events));
    }

    /**
     * Writes the program through ProgramStorage, with runtime maps and the debug log stored under
     * their own keys. Trace subscribers and trace history are not saved.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup); tag.putUUID("securityDeviceId", securityDeviceId); tag.putString("cableColor", cableColor.name());
        ListTag clears = new ListTag(); pendingSuppressionClear.forEach(key -> clears.add(StringTag.valueOf(key)));
        tag.put("pendingSuppressionClear", clears);
        ProgramStorage.write(tag, program); ListTag cursors = new ListTag();
        routingCursors.forEach((id, cursor) -> { CompoundTag entry = new CompoundTag(); entry.putInt("node", id); entry.putInt("cursor", cursor); cursors.add(entry); });
        tag.put("routingCursors", cursors); ListTag timers = new ListTag(); intervalDue.forEach((id, due) -> { CompoundTag e = new CompoundTag(); e.putInt("node", id); e.putLong("due", due); timers.add(e); });
        tag.put("intervalDue", timers); int[] fired = onceFired.stream().mapToInt(Integer::intValue).toArray(); tag.putIntArray("onceFired", fired);
        CompoundTag numbers = new CompoundTag(); numberVariables.forEach(numbers::putLong); tag.put("numberVariables", numbers);
        CompoundTag booleans = new CompoundTag(); booleanVariables.forEach(booleans::putBoolean); tag.put("booleanVariables", booleans);
        CompoundTag signals = new CompoundTag(); signalChannels.forEach(signals::putInt); tag.put("signalChannels", signals);
        CompoundTag pulses = new CompoundTag(); pulseDue.forEach(pulses::putLong); tag.put("pulseDue", pulses);
        ListTag logs = new ListTag(); debugHistory.forEach(s -> logs.add(StringTag.valueOf(s))); tag.put("debugHistory", logs);
    }
    /**
     * Reads the program before any runtime map, because each map is filtered against the loaded
     * graph's nodes and variables.
     */
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup); if (tag.hasUUID("securityDeviceId")) securityDeviceId = tag.getUUID("securityDeviceId");
        try { cableColor = tag.contains("cableColor") ? CableColor.valueOf(tag.getString("cableColor")) : CableColor.DEFAULT; }
        catch (IllegalArgumentException error) { cableColor = CableColor.DEFAULT; }
        // Queued clear keys longer than 128 characters are dropped.
        pendingSuppressionClear.clear(); for (Tag raw : tag.getList("pendingSuppressionClear", Tag.TAG_STRING)) if (raw.getAsString().length() <= 128) pendingSuppressionClear.add(raw.getAsString());
        // Without a stored graph the current program stays. An unreadable one is replaced by an
        // empty program and a status message.
        if (ProgramStorage.present(tag)) try { program = ProgramStorage.read(tag); }
        catch (IllegalArgumentException e) { program = new Program(); status.add("Could not load graph: " + e.getMessage()); }
        routingCursors.clear();
        for (Tag entry : tag.getList("routingCursors", Tag.TAG_COMPOUND)) { CompoundTag c = (CompoundTag) entry; int id = c.getInt("node"), cursor = c.getInt("cursor");
            if (program.node(id) != null && (program.node(id).kind == Program.Kind.MOVE
                    || program.node(id).kind == Program.Kind.MOVE_RESOURCE) && cursor >= 0) routingCursors.put(id, cursor); }
        intervalDue.clear(); for (Tag entry : tag.getList("intervalDue", Tag.TAG_COMPOUND)) { CompoundTag c = (CompoundTag) entry; int id = c.getInt("node");
            if (program.node(id) != null && program.node(id).kind == Program.Kind.EVERY_INTERVAL) intervalDue.put(id, c.getLong("due")); }
        onceFired.clear(); for (int id : tag.getIntArray("onceFired")) if (program.node(id) != null && program.node(id).kind == Program.Kind.ONCE) onceFired.add(id);
        numberVariables.clear(); CompoundTag numbers = tag.getCompound("numberVariables"); for (String name : numbers.getAllKeys()) if (program.variables.stream().anyMatch(v -> v.name().equals(name) && v.type() == Program.VariableType.NUMBER)) numberVariables.put(name, numbers.getLong(name));
        booleanVariables.clear(); CompoundTag booleans = tag.getCompound("booleanVariables"); for (String name : booleans.getAllKeys()) if (program.variables.stream().anyMatch(v -> v.name().equals(name) && v.type() == Program.VariableType.BOOLEAN)) booleanVariables.put(name, booleans.getBoolean(name));
        // Channel names are limited to 64 characters and values are clamped to 0..15. Pulses are
        // kept only for channels that loaded.
        signalChannels.clear(); CompoundTag signals = tag.getCompound("signalChannels"); for (String name : signals.getAllKeys()) if (name.length() <= 64) signalChannels.put(name, Math.clamp(signals.getInt(name), 0, 15));
        pulseDue.clear(); CompoundTag pulses = tag.getCompound("pulseDue"); for (String name : pulses.getAllKeys()) if (signalChannels.containsKey(name)) pulseDue.put(name, pulses.getLong(name));
        // Goes through logDebug so the 32-entry cap still holds.
        debugHistory.clear(); for (Tag entry : tag.getList("debugHistory", Tag.TAG_STRING)) logDebug(entry.getAsString());
    }
    /**
     * Cursors, timers, once flags, pulses and debug history are not in this list.
     */
    @Override public List<String> pickupFields() { return List.of("program","programCompressed","cableColor","numberVariables","booleanVariables","signalChannels","pendingSuppressionClear"); }
    @Override public List<String> pickupSummary() { return List.of("Program stored", program.nodes.size()+" Nodes", program.groups.size()+" Groups"); }
}
