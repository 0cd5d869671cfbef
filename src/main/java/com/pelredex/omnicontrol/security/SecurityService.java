/*
 * Guards devices with per-device security policies, stored in SecurityPolicies level data and
 * keyed by dimension, packed position and device identity. Each policy holds a three-colour code,
 * an enabled flag, an owner, and allow and deny player lists. Access checks use a device's own
 * enabled policy first and otherwise fall back to the policy of the single Controller that owns
 * the endpoint; temporary grants and retry throttling live in the shared SecuritySessions
 * instance. Controller graphs carry Security nodes bound to policies by device id, controller
 * position and node id; filterGraph, maySaveGraph and mergeGraph decide what a player sees and
 * which edits rewrite the policy map, while cleanOrphans and clear drop nodes whose policy is
 * gone. register must run at startup to hook logout and the admin clear command.
 */
package com.pelredex.omnicontrol.security;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.api.nodeworks.EndpointControllers;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.graph.DeviceScopes;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.graph.WorkspaceLayout;
import com.pelredex.omnicontrol.survey.CatalogBlockNodes;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class SecurityService {
    /**
     * enabled reports whether any enabled policy applies to the position; authorized reports
     * whether the player passes it, and is true whenever nothing is enabled.
     */
    public record View(boolean enabled, boolean authorized) {
    }

    /**
     * Carries the stored colour code back to the owner; non-owners receive owner false with an
     * empty array.
     */
    public record OwnerView(boolean owner, boolean enabled, int[] colors) {
        /**
         * The array is cloned on the way in and in the accessor, so neither the caller's array nor
         * a returned one can change the record. A null array throws here.
         */
        public OwnerView { colors = colors.clone(); }
        public int[] colors() { return colors.clone(); }
    }

    /**
     * retryTicks is the remaining wait from SecuritySessions when throttled or after a wrong code,
     * and 0 in every other result.
     */
    public record Authentication(boolean authorized, String message, int retryTicks) {
    }

    /**
     * One sessions store is shared by every device; each policy change or removal calls revoke
     * with the device key, so existing grants end.
     */
    private static final SecuritySessions SESSIONS = new SecuritySessions();

    private SecurityService() {
    }

    public static void register() {
        SecurityNodes.register();
        // Sessions are tied to the player, so logging out hands the player to
        // SecuritySessions.logout.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) logout(player);
        });
        // Adds "/omnicontrolsecurity clear <position>", limited by requires to sources with
        // permission level 2.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(Commands.literal("omnicontrolsecurity")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("clear").then(Commands.argument("position", BlockPosArgument.blockPos()).executes(context -> {
                var source = context.getSource();
                // Calls the private level-based clear directly, because the command's requires
                // already enforces the permission that the public player overload checks itself.
                boolean cleared = clear(source.getLevel(),
                    BlockPosArgument.getLoadedBlockPos(context, "position"));
                source.sendSuccess(() -> Component.literal(cleared
                    ? "Security cleared; prior sessions revoked"
                    : "No device security configured"), true);
                // The command result is 1 when a policy was removed and 0 when there was none.
                return cleared ? 1 : 0;
            })))));
    }

    /**
     * Requires exactly three entries, each in 0 to 7: {0, 7, 3} passes, while {0, 8, 1}, a
     * two-entry array or null throw IllegalArgumentException.
     */
    public static void checkColors(int[] colors) {
        if (colors == null || colors.length != 3) throw new IllegalArgumentException("Exactly three colors required");
        for (int color : colors) if (color < 0 || color >= 8) {
            throw new IllegalArgumentException("Invalid security color");
        }
    }

    /**
     * Ensures a controller has a "Security" group holding a Security node for the controller
     * itself, wired to an allow list and a deny list. If no policy exists yet, it creates a
     * disabled one owned by this player. It returns silently when the player may not edit the
     * graph or when a node or group limit would be exceeded, and leaves the program untouched
     * unless every step succeeds.
     */
    public static void ensureControllerDefaults(ServerPlayer player, ControllerEntity controller) {
        if (controller.getLevel() != player.serverLevel() || !canEditGraph(player, controller)) return;
        Program before = controller.program;
        var data = SecurityPolicies.get(player.serverLevel());
        // A Security node counts as existing only if its bound policy's device sits at the
        // controller's own position; nodes guarding other endpoints are ignored.
        Program.Node existing = before.nodes.stream().filter(SecurityNodes::isSecurity)
            .filter(node -> {
                var candidatePolicy = nodePolicy(data, controller, node);
                return candidatePolicy != null && candidatePolicy.device().position()
                    == controller.getBlockPos().asLong();
            }).findFirst().orElse(null);
        Program.Group group = before.groups.stream()
            .filter(g -> g.id.equals("controller-security-default")).findFirst().orElse(null);
        // When the node, the group and both list inputs are already present, nothing is copied or
        // saved.
        if (existing != null && group != null
            && before.input(existing.id, "allow") != null
            && before.input(existing.id, "deny") != null) return;

        // All edits go into a copy, so every early return below discards partial changes and
        // controller.program stays as it was.
        Program candidate = before.copy();
        Program.Node security = existing == null ? null : candidate.node(existing.id);
        Program.Group scope = candidate.groups.stream()
            .filter(g -> g.id.equals("controller-security-default")).findFirst().orElse(null);
        if (scope == null) {
            // No new group is created once the program holds 128 groups.
            if (candidate.groups.size() >= 128) return;
            scope = new Program.Group();
            scope.id = "controller-security-default";
            scope.name = "Security";
            scope.x = 40;
            scope.y = 90;
            scope.width = 480;
            scope.height = 255;
            candidate.groups.add(scope);
        }
        if (security == null) {
            // Room for the Security node plus its allow and deny lists
            if (candidate.nodes.size() + 3 > Program.MAX_NODES) return;
            // Positions are offsets from the group: with the group at (40, 90) the Security node
            // lands at (295, 180), the allow list at (75, 135) and the deny list at (75, 235).
            security = NodeWorksRegistry.place(candidate, SecurityNodes.ID, scope.x + 255, scope.y + 90);
            var device = key(player.serverLevel(), controller.getBlockPos());
            // A null key means the controller block is not a supported SecurityDevice; returning
            // drops the candidate with the node already placed in it.
            if (device == null) return;
            security.addonPayload.addProperty("deviceId", device.identity().toString());
            security.addonPayload.addProperty("endpoint", Long.toString(device.position()));
        }
        var policy = nodePolicy(SecurityPolicies.get(player.serverLevel()), controller, security);
        // An existing node was chosen only because it had a policy, so a failed lookup here stops
        // the method instead of creating a second policy for it.
        if (policy == null && existing != null) return;
        if (candidate.input(security.id, "allow") == null) {
            // Each list needs one more node slot; the earlier check reserved three only when the
            // Security node itself was new.
            if (candidate.nodes.size() >= Program.MAX_NODES) return;
            var allow = NodeWorksRegistry.place(candidate, PlayerAccessNodes.ALLOW, scope.x + 35, scope.y + 45);
            // The list's "players" output feeds the Security node's "allow" input, which is how
            // PlayerAccessNodes.connected later collects allowed players.
            candidate.connections.add(new Program.Connection(allow.id, "players", security.id, "allow"));
        }
        if (candidate.input(security.id, "deny") == null) {
            if (candidate.nodes.size() >= Program.MAX_NODES) return;
            var deny = NodeWorksRegistry.place(candidate, PlayerAccessNodes.DENY, scope.x + 35, scope.y + 145);
            candidate.connections.add(new Program.Connection(deny.id, "players", security.id, "deny"));
        }
        // Puts the Security node and both list nodes in the scope group and in no other. The cast
        // to Integer makes remove drop the value rather than the element at that index.
        for (int id : List.of(security.id,
            candidate.input(security.id, "allow").from(),
            candidate.input(security.id, "deny").from())) {
            for (var other : candidate.groups) {
                if (other != scope) other.members.remove((Integer) id);
            }
            if (!scope.members.contains(id)) scope.members.add(id);
        }
        // Validation runs before setAuthorizedProgram, so an invalid candidate never replaces the
        // program.
        candidate.validate();
        controller.setAuthorizedProgram(candidate);
        if (policy == null) {
            var device = key(player.serverLevel(), controller.getBlockPos());
            if (device != null) {
                // The new policy starts with code {0, 0, 0}, revision 1 and enabled false, bound
                // to the controller position and the Security node's id so nodePolicy can find it.
                data.policies.put(device, new SecurityPolicies.Policy(device, player.getUUID(),
                    new int[]{0, 0, 0}, 1, controller.getBlockPos().asLong(), security.id, false));
                data.setDirty();
            }
        }
    }

    /**
     * Returns null unless the chunk is loaded, the block entity is a SecurityDevice and the
     * block's registry namespace is "omnicontrol" or "omnistorage". The key combines dimension id,
     * packed position and the device's own identity.
     */
    private static SecurityPolicies.Key key(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof SecurityDevice device)) {
            return null;
        }
        String owner = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).getNamespace();
        if (!owner.equals("omnicontrol") && !owner.equals("omnistorage")) return null;
        return new SecurityPolicies.Key(level.dimension().location().toString(),
            pos.asLong(), device.securityDeviceId());
    }

    /**
     * A device in an unloaded chunk counts as active because it cannot be checked; a loaded one
     * must still produce the same key, so a replacement device with a new identity is inactive.
     */
    private static boolean active(ServerLevel level, SecurityPolicies.Key key) {
        BlockPos pos = BlockPos.of(key.position());
        return !level.hasChunkAt(pos) || key.equals(key(level, pos));
    }

    /**
     * Looks up the policy of the device now at pos. As a side effect, policies stored at the same
     * dimension and position under another identity are removed.
     */
    private static SecurityPolicies.Policy policy(ServerLevel level, BlockPos pos) {
        var key = key(level, pos);
        if (key == null) return null;
        var data = SecurityPolicies.get(level);
        // Policies left at this position by a replaced device are dropped
        List<SecurityPolicies.Key> stale = data.policies.keySet().stream()
            .filter(k -> k.dimension().equals(key.dimension())
                && k.position() == key.position()
                && !k.identity().equals(key.identity()))
            .toList();
        for (var old : stale) {
            data.policies.remove(old);
            // Sessions for a dropped key are revoked too, so grants for the old device end with
            // it.
            SESSIONS.revoke(old);
            data.setDirty();
        }
        return data.policies.get(key);
    }

    /**
     * && binds tighter than ||: no policy, a disabled policy or the owner always pass; anyone else
     * must be off the deny list and either on the allow list or hold a session grant. A non-owner
     * on both lists is refused.
     */
    private static boolean authorized(ServerPlayer player, SecurityPolicies.Policy policy) {
        return policy == null || !policy.enabled() || policy.owner().equals(player.getUUID())
            || !policy.deny().contains(player.getUUID())
            && (policy.allow().contains(player.getUUID()) || SESSIONS.granted(player, policy));
    }

    /**
     * List membership counts only for an existing, enabled policy, so a disabled policy never
     * denies anyone.
     */
    private static boolean listed(ServerPlayer player, SecurityPolicies.Policy policy, boolean allow) {
        return policy != null && policy.enabled()
            && (allow ? policy.allow() : policy.deny()).contains(player.getUUID());
    }

    private static SecurityPolicies.Policy controllerPolicy(ServerPlayer player, BlockPos pos) {
        return controllerPolicy(player, player.serverLevel(), pos);
    }

    /**
     * A Controller has no fallback policy, because its own policy is already the local one. Other
     * positions use the policy at the controller position returned by EndpointControllers.unique,
     * and get none when it returns empty.
     */
    private static SecurityPolicies.Policy controllerPolicy(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof ControllerEntity) return null;
        Optional<BlockPos> owner = EndpointControllers.unique(level, pos);
        return owner.isPresent() ? policy(level, owner.get()) : null;
    }

    public static View view(ServerPlayer player, BlockPos pos) {
        return view(player, player.serverLevel(), pos);
    }

    /**
     * An enabled local policy decides alone: the owner passes even if listed in deny, then deny
     * beats allow and session grants. Only when it is absent or disabled does an enabled
     * controller policy apply, and there deny is checked before ownership. With neither enabled
     * the result is (false, true).
     */
    public static View view(ServerPlayer player, ServerLevel level, BlockPos pos) {
        var local = policy(level, pos);
        var global = controllerPolicy(player, level, pos);
        boolean localEnabled = local != null && local.enabled();
        boolean globalEnabled = global != null && global.enabled();
        if (localEnabled) {
            if (local.owner().equals(player.getUUID())) return new View(true, true);
            if (listed(player, local, false)) return new View(true, false);
            if (listed(player, local, true) || SESSIONS.granted(player, local)) return new View(true, true);
            return new View(true, false);
        }
        if (globalEnabled) {
            if (listed(player, global, false)) return new View(true, false);
            return new View(true, global.owner().equals(player.getUUID())
                || listed(player, global, true) || SESSIONS.granted(player, global));
        }
        return new View(false, true);
    }

    /**
     * Colours are returned only when the player owns the policy at this position; controller
     * fallback policies are not consulted.
     */
    public static OwnerView ownerView(ServerPlayer player, BlockPos pos) {
        var policy = policy(player.serverLevel(), pos);
        return policy != null && policy.owner().equals(player.getUUID())
            ? new OwnerView(true, policy.enabled(), policy.colors()) : new OwnerView(false, false, new int[0]);
    }

    /**
     * Only the owner within 8 blocks of the block centre (squared distance 64) may change the code
     * or the enabled flag; colours are validated before any lookup.
     */
    public static void updateOwner(ServerPlayer player, BlockPos pos, int[] colors, boolean enabled) {
        checkColors(colors);
        var policy = policy(player.serverLevel(), pos);
        if (policy == null || !policy.owner().equals(player.getUUID())
            || player.distanceToSqr(pos.getCenter()) > 64) {
            throw new IllegalArgumentException("Only the Security owner can edit this code");
        }
        // Unchanged input returns early, so the revision is not bumped and sessions are not
        // revoked.
        if (Arrays.equals(policy.colors(), colors) && policy.enabled() == enabled) return;
        var data = SecurityPolicies.get(player.serverLevel());
        // Keeps device, owner, controller, node and both lists, with revision + 1.
        data.policies.put(policy.device(), new SecurityPolicies.Policy(policy.device(),
            policy.owner(), colors, policy.revision() + 1, policy.controller(), policy.node(),
            enabled, policy.allow(), policy.deny()));
        data.setDirty();
        // Revoking forces every player who unlocked the old code to authenticate again.
        SESSIONS.revoke(policy.device());
    }

    public static boolean canModify(ServerPlayer player, BlockPos pos) {
        return view(player, pos).authorized();
    }

    public static boolean canModify(ServerPlayer player, ServerLevel level, BlockPos pos) {
        return view(player, level, pos).authorized();
    }

    /**
     * Full edit rights need access to the controller itself and to every active policy in the same
     * dimension that is bound to this controller or sits inside its network boundary. One such
     * device the player cannot pass blocks the whole graph.
     */
    public static boolean canEditGraph(ServerPlayer player, ControllerEntity controller) {
        if (controller.getLevel() != player.serverLevel() || !canModify(player, controller.getBlockPos())) {
            return false;
        }
        String dimension = player.serverLevel().dimension().location().toString();
        var reachable = controller.network().boundary;
        for (var policy : SecurityPolicies.get(player.serverLevel()).policies.values()) {
            if (policy.device().dimension().equals(dimension)
                && (policy.controller() == controller.getBlockPos().asLong()
                || reachable.contains(BlockPos.of(policy.device().position())))
                && active(player.serverLevel(), policy.device())
                && !authorized(player, policy)) return false;
        }
        return true;
    }

    /**
     * Lets a player without full edit rights save only changes to Security nodes whose policies
     * they own. Everything else must match the filtered view exactly, and a save that changes
     * nothing is refused.
     */
    public static boolean maySaveGraph(ServerPlayer player, ControllerEntity controller, Program incoming) {
        if (controller.getLevel() != player.serverLevel()) return false;
        if (canEditGraph(player, controller)) return true;
        // Without full access only the player's own Security nodes may differ from the visible graph
        var visible = filterGraph(player, controller, controller.program);
        // Both graphs are compared after passing through exportGraph and encoding, so any
        // difference outside what export filters out rejects the save.
        if (!exportGraph(visible).encode().equals(exportGraph(incoming).encode())) return false;
        var data = SecurityPolicies.get(player.serverLevel());
        boolean changed = false;
        for (var node : incoming.nodes) {
            if (!SecurityNodes.isSecurity(node)) continue;
            var previous = controller.program.node(node.id);
            var policy = previous == null || !SecurityNodes.isSecurity(previous)
                ? null : nodePolicy(data, controller, previous);
            // Every Security node sent must already exist as a Security node here, bound to a
            // policy this player owns; new or foreign Security nodes reject the save.
            if (policy == null || !policy.owner().equals(player.getUUID())) return false;
            // A node counts as changed when its JSON differs from its form in the view the player
            // was shown.
            if (!Program.JSON.toJson(node).equals(Program.JSON.toJson(visible.node(node.id)))) changed = true;
        }
        for (var node : visible.nodes) {
            // Deleting a visible Security node is also a change.
            if (SecurityNodes.isSecurity(node) && incoming.node(node.id) == null) changed = true;
        }
        return changed;
    }

    /**
     * Finds the policy bound to a node by matching dimension, the payload's deviceId, the
     * controller position and the node id; the first match is returned, and null if none.
     */
    private static SecurityPolicies.Policy nodePolicy(SecurityPolicies data,
                                                     ControllerEntity controller, Program.Node node) {
        String identity = string(node.addonPayload, "deviceId");
        String dimension = controller.getLevel().dimension().location().toString();
        return data.policies.values().stream().filter(p -> p.device().dimension().equals(dimension)
            && p.device().identity().toString().equals(identity)
            && p.controller() == controller.getBlockPos().asLong()
            && p.node() == node.id).findFirst().orElse(null);
    }

    /**
     * Returns "" when the object is null, the key is absent or the value is not a primitive, so
     * callers need no null checks.
     */
    private static String string(JsonObject value, String key) {
        return value != null && value.has(key) && value.get(key).isJsonPrimitive()
            ? value.get(key).getAsString() : "";
    }

    public static Program filterGraph(ServerPlayer player, ControllerEntity controller, Program graph) {
        var data = SecurityPolicies.get(player.serverLevel());
        // The predicate passes access-list nodes with no guarding policy and no entries, and any
        // node guarded by a policy this player owns.
        Program result = SecurityGraphs.filter(graph, node -> {
            var guard = privatePolicy(data, controller, graph, node);
            return PlayerAccessNodes.isList(node) && guard == null && PlayerAccessNodes.read(node).isEmpty()
                || guard != null && guard.owner().equals(player.getUUID());
        });
        for (var node : result.nodes) {
            if (!SecurityNodes.isSecurity(node)) continue;
            var policy = nodePolicy(data, controller, node);
            // A remaining Security node's payload is rebuilt from its stored policy: deviceId,
            // endpoint, colors and enabled.
            node.addonPayload = payload(policy.device());
            node.addonPayload.add("colors", SecurityNodes.colors(policy.colors()));
            node.addonPayload.addProperty("enabled", policy.enabled());
        }
        return result;
    }

    /**
     * A Security node returns its own policy. An access list returns the policy of the first
     * Security node it feeds through an "allow" or "deny" input. Any other node returns null.
     */
    private static SecurityPolicies.Policy privatePolicy(SecurityPolicies data,
                                                        ControllerEntity controller, Program graph, Program.Node node) {
        if (SecurityNodes.isSecurity(node)) return nodePolicy(data, controller, node);
        if (!PlayerAccessNodes.isList(node)) return null;
        for (var connection : graph.connections) {
            if (connection.from() == node.id && (connection.input().equals("allow")
                || connection.input().equals("deny"))) {
                var target = graph.node(connection.to());
                if (SecurityNodes.isSecurity(target)) return nodePolicy(data, controller, target);
            }
        }
        return null;
    }

    public static void cleanOrphans(ControllerEntity controller) {
        if (!(controller.getLevel() instanceof ServerLevel level)) return;
        var data = SecurityPolicies.get(level);
        // Orphans are Security nodes whose policy lookup fails, for example after clear removed
        // the policy.
        var orphaned = controller.program.nodes.stream().filter(n ->
            SecurityNodes.isSecurity(n) && nodePolicy(data, controller, n) == null)
            .map(n -> n.id).collect(Collectors.toSet());
        if (orphaned.isEmpty()) return;
        HashSet<Integer> removed = new HashSet<>(orphaned);
        for (var edge : controller.program.connections) {
            // Access lists feeding an orphaned Security node are removed with it.
            if (orphaned.contains(edge.to()) && PlayerAccessNodes.isList(controller.program.node(edge.from()))) {
                removed.add(edge.from());
            }
        }
        controller.program = SecurityGraphs.filter(controller.program, n -> !removed.contains(n.id));
        // setChanged marks the controller so the filtered program is saved.
        controller.setChanged();
    }

    public static Program exportGraph(Program graph) {
        // The predicate passes no node; callers use the result as the form that can be compared or
        // exported.
        return SecurityGraphs.filter(graph, n -> false);
    }

    public static void rejectImportedSecurity(Program graph) {
        // Any Security node in an incoming graph rejects it, because policies are created only
        // through mergeGraph on a real device.
        if (graph.nodes.stream().anyMatch(SecurityNodes::isSecurity)) {
            throw new IllegalArgumentException("Security policies cannot be imported or copied");
        }
    }

    public static Program preserveCanonical(Program previous, Program incoming) {
        // Security nodes and access lists are the nodes SecurityGraphs.preserve may restore from
        // the previous graph.
        return SecurityGraphs.preserve(previous, exportGraph(incoming),
            n -> SecurityNodes.isSecurity(n) || PlayerAccessNodes.isList(n));
    }

    /**
     * The payload stored in a Security node after a merge: device identity and packed position as
     * strings, with colours and enabled kept only in the policy.
     */
    private static JsonObject payload(SecurityPolicies.Key key) {
        var value = new JsonObject();
        value.addProperty("deviceId", key.identity().toString());
        value.addProperty("endpoint", Long.toString(key.position()));
        return value;
    }

    /**
     * Applies a player's graph edit and rebuilds the policy map in one pass. Every check runs
     * before data.policies is replaced, so any thrown IllegalArgumentException leaves both the
     * stored policies and the controller program unchanged.
     */
    public static Program mergeGraph(ServerPlayer player, ControllerEntity controller, Program incoming,
                                     BlockPos localEndpoint) {
        if (!maySaveGraph(player, controller, incoming)) {
            throw new IllegalArgumentException("Device authentication required");
        }
        var level = player.serverLevel();
        var data = SecurityPolicies.get(level);
        Program before = controller.program;
        // Nodes guarded by someone else's policy are hidden from this player, so incoming node ids
        // that collide with them are remapped rather than overwriting them.
        Program candidate = SecurityGraphs.remapHiddenCollisions(before, incoming,
            n -> {
                var priorPolicy = privatePolicy(data, controller, before, n);
                return priorPolicy != null && !priorPolicy.owner().equals(player.getUUID());
            });
        candidate.validate();
        PlayerAccessNodes.validateSelections(level, before, candidate);
        for (var oldList : before.nodes) {
            if (!PlayerAccessNodes.isList(oldList) || PlayerAccessNodes.read(oldList).isEmpty()) continue;
            // A list that held players and fed a Security node may not lose that link while it
            // still has entries, because its players would otherwise become visible.
            boolean wasPrivate = before.connections.stream()
                .anyMatch(conn -> conn.from() == oldList.id
                    && SecurityNodes.isSecurity(before.node(conn.to())));
            var current = candidate.node(oldList.id);
            boolean stillPrivate = false;
            if (current != null) {
                for (var link : candidate.connections) {
                    if (link.from() == current.id && SecurityNodes.isSecurity(candidate.node(link.to()))) {
                        stillPrivate = true;
                    }
                }
            }
            if (wasPrivate && current != null && !stillPrivate && !PlayerAccessNodes.read(current).isEmpty()) {
                throw new IllegalArgumentException("Remove player entries before disconnecting a private access list");
            }
        }

        // planned is a working copy of all policies. It is only written back at the end, after
        // both validations have passed.
        LinkedHashMap<SecurityPolicies.Key, SecurityPolicies.Policy> planned = new LinkedHashMap<>(data.policies);
        // touched collects devices whose sessions must be revoked; seen catches two Security nodes
        // bound to the same device.
        HashSet<SecurityPolicies.Key> touched = new HashSet<>(), seen = new HashSet<>();
        for (var node : candidate.nodes) {
            if (!SecurityNodes.isSecurity(node)) continue;
            if (node.addonSchemaVersion != 1) {
                throw new IllegalArgumentException("Unsupported security schema");
            }
            var oldNode = before.node(node.id);
            var old = oldNode != null && SecurityNodes.isSecurity(oldNode)
                ? nodePolicy(data, controller, oldNode) : null;
            // An id that used to be another kind of node cannot turn into a Security node.
            if (oldNode != null && !SecurityNodes.isSecurity(oldNode)) {
                throw new IllegalArgumentException("Cannot replace an existing node with Security");
            }
            // A Security node whose policy lookup now fails means the binding changed since the
            // player loaded the graph.
            if (oldNode != null && old == null) {
                throw new IllegalArgumentException("Security binding changed; refresh the graph");
            }
            if (old != null && !old.owner().equals(player.getUUID())) {
                throw new IllegalArgumentException("Only the security owner may edit its node");
            }
            SecurityPolicies.Key device;
            if (old != null) {
                device = old.device();
                // Editing is refused when a different device now stands at the bound position.
                if (!active(level, device)) throw new IllegalArgumentException("Security device was replaced");
                String requestedIdentity = string(node.addonPayload, "deviceId");
                // A blank deviceId is allowed and keeps the binding; any other value must equal
                // the bound identity.
                if (!requestedIdentity.isBlank() && !device.identity().toString().equals(requestedIdentity)) {
                    throw new IllegalArgumentException("Security binding is immutable");
                }
            } else {
                // A new Security node binds to localEndpoint when one is given, otherwise to the
                // controller, and that endpoint must be the controller or lie inside its network
                // boundary.
                BlockPos endpoint = localEndpoint == null ? controller.getBlockPos() : localEndpoint;
                device = key(level, endpoint);
                if (device == null) throw new IllegalArgumentException("This device does not support Security");
                if (!endpoint.equals(controller.getBlockPos())
                    && !controller.network().boundary.contains(endpoint)) {
                    throw new IllegalArgumentException("Security device is outside this Controller network");
                }
            }
            if (!seen.add(device)) throw new IllegalArgumentException("Only one Security policy is allowed per device");
            var occupied = planned.get(device);
            // A new node cannot take over a device that already has a policy, even one held by a
            // hidden node.
            if (old == null && occupied != null) throw new IllegalArgumentException("Device already has a Security policy");
            // A new node without "colors" leaves null here, which checkColors rejects.
            int[] colors = node.addonPayload.has("colors") ? SecurityNodes.readColors(node.addonPayload)
                : old == null ? null : old.colors();
            checkColors(colors);
            // A missing "enabled" keeps the old flag, and a new node defaults to disabled.
            boolean enabled = node.addonPayload.has("enabled") ? node.addonPayload.get("enabled").getAsBoolean()
                : old != null && old.enabled();
            var allow = PlayerAccessNodes.connected(candidate, node, "allow");
            var deny = PlayerAccessNodes.connected(candidate, node, "deny");
            if (!Collections.disjoint(allow, deny)) {
                throw new IllegalArgumentException("A player cannot be both allowed and denied locally");
            }
            // The revision rises only on a real change: an old policy at revision 4 with new
            // colours becomes 5 and its device's sessions are revoked, while an unchanged one
            // stays at 4.
            long revision = old == null ? 1 : old.revision();
            if (old == null || !Arrays.equals(old.colors(), colors) || old.enabled() != enabled
                || !old.allow().equals(allow) || !old.deny().equals(deny)) {
                revision++;
                touched.add(device);
            }
            var next = new SecurityPolicies.Policy(device, player.getUUID(), colors, revision,
                controller.getBlockPos().asLong(), node.id, enabled, allow, deny);
            planned.put(device, next);
            // The client payload is replaced by the canonical deviceId and endpoint.
            node.addonPayload = payload(device);
        }
        for (var oldNode : before.nodes) {
            if (!SecurityNodes.isSecurity(oldNode)) continue;
            var old = nodePolicy(data, controller, oldNode);
            // A deleted Security node owned by this player drops its policy and revokes its
            // sessions; replacing its id with another node type is refused instead.
            if (old != null && old.owner().equals(player.getUUID()) && candidate.node(oldNode.id) == null) {
                planned.remove(old.device());
                touched.add(old.device());
            } else if (old != null && old.owner().equals(player.getUUID())
                && !SecurityNodes.isSecurity(candidate.node(oldNode.id))) {
                throw new IllegalArgumentException("Remove Security before replacing its node");
            }
        }
        DeviceScopes.protect(before, candidate);
        // Nodes guarded by other players' policies are restored from the previous graph, so this
        // player cannot edit or delete them.
        candidate = SecurityGraphs.preserve(before, candidate, n -> {
            var priorPolicy = privatePolicy(data, controller, before, n);
            return priorPolicy != null && !priorPolicy.owner().equals(player.getUUID());
        });
        candidate.workspaceMetadataValidated = true;
        candidate.validate();
        CatalogBlockNodes.validateSelections(level, before, candidate);
        DeviceScopes.protect(before, candidate);
        WorkspaceLayout.update(candidate);
        candidate.validate();
        // Replacing the whole map keeps the order of planned, while policies removed above
        // disappear.
        data.policies.clear();
        data.policies.putAll(planned);
        if (!touched.isEmpty()) data.setDirty();
        for (var device : touched) SESSIONS.revoke(device);
        return candidate;
    }

    /**
     * Checks run in this order: player state, reach, local or controller policy, deny list,
     * existing access, throttling, then the colour code. A wrong or malformed code records a
     * failure; a right one grants a session.
     */
    public static Authentication authenticate(ServerPlayer player, BlockPos pos, int[] colors) {
        if (!player.isAlive() || player.isSpectator()) {
            return new Authentication(false, "Cannot authenticate now", 0);
        }
        // Reach is 8 blocks from the block centre (squared distance 64).
        if (player.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) > 64) {
            return new Authentication(false, "Device is out of reach", 0);
        }
        if (!player.serverLevel().hasChunkAt(pos)) {
            return new Authentication(false, "Device is out of reach", 0);
        }
        var policy = policy(player.serverLevel(), pos);
        // A missing or disabled local policy falls back to the controller policy; if that is also
        // missing or disabled, access is granted without a code.
        if (policy == null || !policy.enabled()) policy = controllerPolicy(player, pos);
        if (policy == null || !policy.enabled()) {
            return new Authentication(true, "Access granted", 0);
        }
        // The owner is never refused here by the deny list.
        if (!policy.owner().equals(player.getUUID()) && listed(player, policy, false)) {
            return new Authentication(false, "Access denied", 0);
        }
        if (authorized(player, policy) || listed(player, policy, true)) {
            return new Authentication(true, "Access granted", 0);
        }
        long now = player.serverLevel().getGameTime();
        // A positive retry means an earlier failure is still throttled, so the code is not even
        // compared.
        int retry = SESSIONS.retry(player.getUUID(), policy.device(), now);
        if (retry > 0) return new Authentication(false, "Wait before trying again", retry);
        boolean match = false;
        // A malformed code counts as a wrong code instead of an error, so it also records a
        // failure.
        try {
            checkColors(colors);
            match = Arrays.equals(policy.colors(), colors);
        } catch (IllegalArgumentException ignored) {
        }
        if (!match) {
            SESSIONS.failed(player.getUUID(), policy.device(), now);
            return new Authentication(false, "Incorrect code",
                SESSIONS.retry(player.getUUID(), policy.device(), now));
        }
        // The session grant lets authorized and view accept the player until the device's sessions
        // are revoked or the player logs out.
        SESSIONS.grant(player, policy);
        SESSIONS.success(player.getUUID(), policy.device());
        return new Authentication(true, "Access granted", 0);
    }

    public static void logout(ServerPlayer player) {
        SESSIONS.logout(player);
    }

    /**
     * The player overload requires permission level 2 and throws otherwise.
     */
    public static boolean clear(ServerPlayer player, BlockPos pos) {
        if (!player.hasPermissions(2)) throw new IllegalArgumentException("Administrator permission required");
        return clear(player.serverLevel(), pos);
    }

    /**
     * Removes the policy of the device now at pos, revokes its sessions and returns whether one
     * existed.
     */
    private static boolean clear(ServerLevel level, BlockPos pos) {
        var key = key(level, pos);
        if (key == null) return false;
        var data = SecurityPolicies.get(level);
        var removed = data.policies.remove(key);
        if (removed == null) return false;
        SESSIONS.revoke(key);
        data.setDirty();
        // If the bound controller is found at its stored position, its Security node and the
        // access lists wired into it are removed from the program.
        if (level.getBlockEntity(BlockPos.of(removed.controller())) instanceof ControllerEntity controller) {
            HashSet<Integer> ids = new HashSet<>();
            ids.add(removed.node());
            for (var edge : controller.program.connections) {
                if (edge.to() == removed.node() && PlayerAccessNodes.isList(controller.program.node(edge.from()))) {
                    ids.add(edge.from());
                }
            }
            controller.program = SecurityGraphs.filter(controller.program, n -> !ids.contains(n.id));
            controller.setChanged();
        }
        return true;
    }
}
