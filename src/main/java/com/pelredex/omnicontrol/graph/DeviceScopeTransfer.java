/*
 * Carries one device's slice of a controller's NodeWorks program between the controller and the
 * block, so the slice can leave with the block and come back when it is placed. The slice is the
 * device's system-device group, its descendant groups, their member nodes and the wires among
 * them. On removal, removed captures the slice into a per-level staging map, then removedKey
 * strips it from the controller and forgets the DeviceLinks entry; forDrop later hands the staged
 * tag to the dropped item. On placement, receive stores the tag in the block's persistent data,
 * and attach later merges it into a controller with renumbered ids. owner and claimable make sure
 * two blocks sharing one key never both take the same live scope.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.security.PlayerAccessNodes;
import com.pelredex.omnicontrol.security.SecurityNodes;
import com.pelredex.omnicontrol.security.SecurityService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.LoggerFactory;

/**
 * Moves a portable NodeWorks block's logical cargo through its persistent data. The block entity
 * still stores only its stable device key; the cargo is attached to a controller only after its
 * key, dimension, controller and placing player have been checked.
 */
public final class DeviceScopeTransfer {
  /**
   * Persistent-data tag name under which receive stores cargo, and which attach reads and then
   * removes after a successful merge.
   */
  public static final String KEY = "nodeWorksScope";
  /**
   * Cargo captured by removed, indexed first by level and then by position. The weak level keys
   * let an unloaded level's entries be collected. The inner map is a LinkedHashMap capped at 256
   * entries.
   */
  private static final Map<ServerLevel, Map<BlockPos, CompoundTag>> BREAK_CARGO = new WeakHashMap<>();
  /**
   * For each position, the last game tick at which isBreaking still reports the block as breaking.
   */
  private static final Map<ServerLevel, Map<BlockPos, Long>> REMOVING = new WeakHashMap<>();

  private DeviceScopeTransfer() {}

  /**
   * Staged cargo comes first because removedKey has already deleted the group by drop time. A
   * fresh capture then finds no owning group and returns null. The staged entry is left in the
   * map; clearDrop removes it.
   */
  public static CompoundTag forDrop(ServerLevel level, BlockPos position, BlockEntity block) {
    Map<BlockPos, CompoundTag> byPos = BREAK_CARGO.get(level);
    CompoundTag captured = byPos == null ? null : byPos.get(position);
    return captured != null ? captured : capture(level, position, block);
  }

  /** Discards cargo staged for this position. */
  public static void clearDrop(ServerLevel level, BlockPos position) {
    Map<BlockPos, CompoundTag> byPos = BREAK_CARGO.get(level);
    if (byPos != null) {
      byPos.remove(position);
    }
  }

  /** True while the position's scope was detached within the last couple of ticks. */
  public static boolean isBreaking(ServerLevel level, BlockPos position) {
    Map<BlockPos, Long> byPos = REMOVING.get(level);
    // Positions that were never marked use -1, which is below any non-negative game time. Example:
    // a position marked at tick 100 stores 102, so it is breaking through tick 102 and not at tick
    // 103.
    return byPos != null && byPos.getOrDefault(position, -1L) >= level.getGameTime();
  }

  /**
   * Finds the controller whose program holds the key's system-device group at this position. The
   * DeviceLinks record is tried first, and only if its chunk is loaded and it really owns the
   * group.
   */
  private static ControllerEntity owner(ServerLevel level, String key, BlockPos position) {
    Optional<BlockPos> known = DeviceLinks.get(level).ownerKey(key);
    if (known.isPresent() && level.hasChunkAt(known.get())
        && level.getBlockEntity(known.get()) instanceof ControllerEntity existing
        && ownsAt(existing, key, position)) {
      return existing;
    }
    // Otherwise scan the loaded controllers and claim only a unique owner; an unloaded known
    // owner is left alone.
    if (known.isPresent() && !level.hasChunkAt(known.get())) {
      return null;
    }
    ControllerEntity discovered = null;
    // When a second loaded controller also matches, ownership is ambiguous, so the method returns
    // null rather than choosing one.
    for (ControllerEntity candidate : ControllerEntity.loadedControllers(level)) {
      if (!ownsAt(candidate, key, position)) {
        continue;
      }
      if (discovered != null) {
        return null;
      }
      discovered = candidate;
    }
    if (discovered != null) {
      // Records the unique owner so the next lookup succeeds at the fast path above.
      DeviceLinks.get(level).associate(key, discovered.getBlockPos());
    }
    return discovered;
  }

  /**
   * Both key and position must match. The position is compared as BlockPos.toShortString, the same
   * form attach writes into group.position. A group for the key recorded at another position does
   * not count.
   */
  private static boolean ownsAt(ControllerEntity controller, String key, BlockPos position) {
    return controller.program.groups.stream().anyMatch(group -> group.systemDevice
        && key.equals(group.deviceKey)
        && position.toShortString().equals(group.position));
  }

  /**
   * Decides whether the target controller may claim this block's scope. If another loaded block
   * already holds the same key at the owner's recorded position, this block gets a new identity
   * instead of taking over the live scope.
   */
  public static boolean claimable(ServerLevel level, ControllerEntity target, BlockPos position,
      LocalNodeContext context) {
    // Blocks without a portable scope are never restricted.
    if (!context.portableNodeWorksScope()) {
      return true;
    }
    String key = context.localNodeView().key();
    Optional<BlockPos> owner = DeviceLinks.get(level).ownerKey(key);
    if (owner.isEmpty()) {
      return true;
    }
    // An owner in an unloaded chunk cannot be inspected, so the claim is refused for now.
    if (!level.hasChunkAt(owner.get())) {
      return false;
    }
    // The link points at something that is not a controller; it is forgotten and the claim goes
    // ahead.
    if (!(level.getBlockEntity(owner.get()) instanceof ControllerEntity controller)) {
      DeviceLinks.get(level).forget(key);
      return true;
    }
    Optional<Program.Group> group = controller.program.groups.stream()
        .filter(candidate -> candidate.systemDevice && key.equals(candidate.deviceKey)).findFirst();
    if (group.isEmpty()) {
      // The loaded owner no longer has this device; drop the stale link.
      DeviceLinks.get(level).forget(key);
      return true;
    }
    try {
      // Parses the comma-separated coordinates written by toShortString; trim removes the spaces
      // after the commas. A malformed value throws and is caught below, which refuses the claim.
      String[] coords = group.get().position.split(",");
      BlockPos ownerPosition = new BlockPos(Integer.parseInt(coords[0].trim()),
          Integer.parseInt(coords[1].trim()), Integer.parseInt(coords[2].trim()));
      // The owner's group sits at this very block, so only the controller that already owns it may
      // claim it.
      if (ownerPosition.equals(position)) {
        return owner.get().equals(target.getBlockPos());
      }
      // The group names another position; if that position is not loaded, the other block cannot
      // be checked.
      if (!level.hasChunkAt(ownerPosition)) {
        return false;
      }
      // This block is treated as a duplicate only when another loaded block at the group's
      // position still carries the same key. Any other state at that position refuses the claim.
      if (!(level.getBlockEntity(ownerPosition) instanceof LocalNodeContext occupant)
          || occupant.localNodeView() == null || !key.equals(occupant.localNodeView().key())) {
        return false;
      }
      // The duplicate gets a fresh key and loses any carried cargo, because that cargo belongs to
      // the other block's key. It may then be claimed as a new device.
      context.regenerateNodeWorksIdentity();
      if (context instanceof BlockEntity duplicateEntity) {
        duplicateEntity.getPersistentData().remove(KEY);
        duplicateEntity.setChanged();
      }
      return true;
    } catch (RuntimeException invalidMarker) {
      return false;
    }
  }

  /**
   * Collects the ids of the key's system-device groups and then every descendant by parentId. The
   * pass repeats until nothing is added, because a child can be listed before its parent. Example:
   * for groups listed C(parent B), B(parent A), A(root), pass one adds B, pass two adds C, and
   * pass three changes nothing and ends the loop.
   */
  private static Set<String> groups(Program program, String key) {
    Set<String> result = new HashSet<>();
    for (Program.Group group : program.groups) {
      if (group.systemDevice && key.equals(group.deviceKey)) {
        result.add(group.id);
      }
    }
    for (boolean changed = true; changed; ) {
      changed = false;
      for (Program.Group group : program.groups) {
        if (result.contains(group.parentId)) {
          // add returns true only for an id not already present, so changed stays false once a
          // full pass adds nothing.
          changed |= result.add(group.id);
        }
      }
    }
    return result;
  }

  /**
   * Owned nodes are the members of the closure groups plus any node tagged with the key as system
   * or local device. Ids that resolve to no node are then dropped.
   */
  private static Set<Integer> nodes(Program program, String key, Set<String> groups) {
    Set<Integer> result = new HashSet<>();
    for (Program.Group group : program.groups) {
      if (groups.contains(group.id)) {
        result.addAll(group.members);
      }
    }
    for (Program.Node node : program.nodes) {
      if (key.equals(node.systemDeviceKey) || key.equals(node.localDevice)) {
        result.add(node.id);
      }
    }
    // Security and player access list nodes are never part of the movable cargo.
    result.removeIf(id -> {
      Program.Node node = program.node(id);
      return node == null || SecurityNodes.isSecurity(node) || PlayerAccessNodes.isList(node);
    });
    return result;
  }

  /**
   * Builds the cargo tag from a pruned copy of the owner's program, leaving the live program
   * untouched. Returns null when the block has no portable scope, has no owner, or its owner has
   * no group for the key.
   */
  public static CompoundTag capture(ServerLevel level, BlockPos position, BlockEntity block) {
    if (!(block instanceof LocalNodeContext context) || !context.portableNodeWorksScope()
        || context.localNodeView() == null) {
      return null;
    }
    String key = context.localNodeView().key();
    ControllerEntity controller = owner(level, key, position);
    if (controller == null) {
      return null;
    }
    Program source = controller.program;
    Set<String> closure = groups(source, key);
    if (closure.isEmpty()) {
      return null;
    }
    // A non-empty closure always contains a root group for the key, because descendants are added
    // only under such a group; orElseThrow therefore finds one.
    Program.Group rootGroup = source.groups.stream()
        .filter(group -> group.systemDevice && key.equals(group.deviceKey)).findFirst().orElseThrow();
    Set<Integer> ownedNodes = nodes(source, key, closure);
    // Keeps only owned nodes and closure groups, and only the connections and edges whose two ends
    // are both owned.
    Program cargo = source.copy();
    cargo.nodes.removeIf(node -> !ownedNodes.contains(node.id));
    cargo.groups.removeIf(group -> !closure.contains(group.id));
    for (Program.Group group : cargo.groups) {
      group.members.removeIf(nodeId -> !ownedNodes.contains(nodeId));
      group.bindings.removeIf(binding -> !ownedNodes.contains(binding.nodeId));
      // Only the root's parent lies outside the closure. It is cleared in the cargo and kept
      // separately as externalParent for a later rejoin.
      if (!closure.contains(group.parentId)) {
        group.parentId = "";
      }
    }
    cargo.connections.removeIf(connection -> !ownedNodes.contains(connection.from())
        || !ownedNodes.contains(connection.to()));
    cargo.edges.removeIf(edge -> !ownedNodes.contains(edge.filter())
        || !ownedNodes.contains(edge.move()));
    // Keeps only the variables that a remaining node refers to by name.
    Set<String> usedVariables = new HashSet<>();
    for (Program.Node node : cargo.nodes) {
      if (!node.variableName.isBlank()) {
        usedVariables.add(node.variableName);
      }
    }
    cargo.variables.removeIf(variable -> !usedVariables.contains(variable.name()));
    // References to nodes outside the cargo become -1, so the cargo holds no ids that would be
    // meaningless once it is renumbered.
    for (Program.Node node : cargo.nodes) {
      if (!ownedNodes.contains(node.sourceSideNode)) {
        node.sourceSideNode = -1;
      }
      if (!ownedNodes.contains(node.routingNode)) {
        node.routingNode = -1;
      }
      for (Program.Destination destination : node.destinations) {
        if (!ownedNodes.contains(destination.sideNode)) {
          destination.sideNode = -1;
        }
        if (!ownedNodes.contains(destination.keepNode)) {
          destination.keepNode = -1;
        }
      }
    }
    cargo.validate();

    // attach compares dimension and controller with its own level and position to decide whether
    // this is a return to the same controller.
    CompoundTag tag = new CompoundTag();
    tag.putString("key", key);
    tag.putString("dimension", level.dimension().location().toString());
    tag.putLong("controller", controller.getBlockPos().asLong());
    tag.putString("externalParent", rootGroup.parentId);
    ProgramStorage.write(tag, cargo);
    // Wires that cross the boundary have exactly one owned end. They are kept outside the program
    // together with a JSON snapshot of the outside node.
    ListTag boundaryWires = new ListTag();
    for (Program.Connection connection : source.connections) {
      boolean fromInside = ownedNodes.contains(connection.from());
      boolean toInside = ownedNodes.contains(connection.to());
      if (fromInside != toInside) {
        CompoundTag wire = new CompoundTag();
        wire.putInt("from", connection.from());
        wire.putString("output", connection.output());
        wire.putInt("to", connection.to());
        wire.putString("input", connection.input());
        Program.Node outsider = source.node(fromInside ? connection.to() : connection.from());
        // A same-controller rejoin restores a wire only to this preserved external shape. A
        // changed outside node is refused instead of being inferred from indices.
        wire.putString("external", Program.JSON.toJson(outsider));
        boundaryWires.add(wire);
      }
    }
    tag.put("boundaryWires", boundaryWires);
    // Boundary edges are recorded in the same way as boundary wires, keyed by filter and move ids.
    ListTag boundaryEdges = new ListTag();
    for (Program.Edge edge : source.edges) {
      boolean filterInside = ownedNodes.contains(edge.filter());
      boolean moveInside = ownedNodes.contains(edge.move());
      if (filterInside != moveInside) {
        CompoundTag wire = new CompoundTag();
        wire.putInt("filter", edge.filter());
        wire.putInt("move", edge.move());
        Program.Node outsider = source.node(filterInside ? edge.move() : edge.filter());
        wire.putString("external", Program.JSON.toJson(outsider));
        boundaryEdges.add(wire);
      }
    }
    tag.put("boundaryEdges", boundaryEdges);
    return tag;
  }

  /**
   * Capture must run before removedKey, since the detach deletes the groups that capture reads.
   */
  public static void removed(ServerLevel level, BlockPos position, BlockEntity block) {
    if (!(block instanceof LocalNodeContext context) || !context.portableNodeWorksScope()
        || context.localNodeView() == null) {
      return;
    }
    String key = context.localNodeView().key();
    ControllerEntity controller = owner(level, key, position);
    if (controller == null) {
      return;
    }
    CompoundTag cargo = capture(level, position, block);
    if (cargo != null) {
      // Insertion order makes iterator().next() the oldest staged entry. Example: the 257th
      // distinct position evicts the first one that was staged.
      Map<BlockPos, CompoundTag> byPos = BREAK_CARGO.computeIfAbsent(level, value -> new LinkedHashMap<>());
      // immutable() stores a fixed copy in case the caller passes a mutable position.
      byPos.put(position.immutable(), cargo);
      // Keep the staged cargo bounded, dropping the oldest entry first.
      if (byPos.size() > 256) {
        byPos.remove(byPos.keySet().iterator().next());
      }
    }
    removedKey(level, position, key);
  }

  /**
   * Detaches the live scope for a key from its owning controller, even when the block entity is
   * already gone.
   */
  public static void removedKey(ServerLevel level, BlockPos position, String key) {
    // Without a resolvable owner nothing is marked or detached.
    ControllerEntity controller = owner(level, key, position);
    if (controller == null) {
      return;
    }
    // Mark this position as breaking for the next two ticks; expired marks are dropped first.
    Map<BlockPos, Long> breaking = REMOVING.computeIfAbsent(level, value -> new LinkedHashMap<>());
    // Expired marks are purged before the new one is written. The new mark lasts until now plus 2
    // ticks, and the same 256-entry oldest-first cap applies.
    breaking.entrySet().removeIf(entry -> entry.getValue() < level.getGameTime());
    breaking.put(position.immutable(), level.getGameTime() + 2);
    if (breaking.size() > 256) {
      breaking.remove(breaking.keySet().iterator().next());
    }
    // Edits a copy, so the controller's program is replaced only if the result validates.
    Program candidate = controller.program.copy();
    Set<String> closure = groups(candidate, key);
    Set<Integer> ownedNodes = nodes(candidate, key, closure);
    // This is the reverse of capture: owned nodes go, and so does every connection or edge with
    // either end owned.
    candidate.nodes.removeIf(node -> ownedNodes.contains(node.id));
    candidate.connections.removeIf(connection -> ownedNodes.contains(connection.from())
        || ownedNodes.contains(connection.to()));
    candidate.edges.removeIf(edge -> ownedNodes.contains(edge.filter())
        || ownedNodes.contains(edge.move()));
    for (Program.Group group : candidate.groups) {
      group.members.removeIf(ownedNodes::contains);
      group.bindings.removeIf(binding -> ownedNodes.contains(binding.nodeId));
      if (closure.contains(group.parentId)) {
        group.parentId = "";
      }
    }
    candidate.groups.removeIf(group -> closure.contains(group.id));
    // Surviving nodes that pointed at a removed node get -1, so validate sees no dangling ids.
    for (Program.Node node : candidate.nodes) {
      if (ownedNodes.contains(node.sourceSideNode)) {
        node.sourceSideNode = -1;
      }
      if (ownedNodes.contains(node.routingNode)) {
        node.routingNode = -1;
      }
      for (Program.Destination destination : node.destinations) {
        if (ownedNodes.contains(destination.sideNode)) {
          destination.sideNode = -1;
        }
        if (ownedNodes.contains(destination.keepNode)) {
          destination.keepNode = -1;
        }
      }
    }
    try {
      candidate.validate();
      // Commits only after validation. Forgetting the link means DeviceLinks no longer reports
      // this controller as the key's owner.
      controller.program = candidate;
      controller.setChanged();
      DeviceLinks.get(level).forget(key);
    } catch (IllegalArgumentException invalid) {
      // The controller keeps its program unchanged when the detached result is invalid.
      LoggerFactory.getLogger(DeviceScopeTransfer.class)
          .warn("Cannot detach NodeWorks scope {}: {}", key, invalid.toString());
    }
  }

  /** Stores the placed block's cargo, or gives it a new identity if its key is already in use. */
  public static void receive(ServerLevel level, BlockPos position, BlockEntity block,
      CompoundTag cargo, ServerPlayer placer) {
    // Only blocks with a portable scope and a local node view take cargo.
    if (!(block instanceof LocalNodeContext context) || !context.portableNodeWorksScope()
        || context.localNodeView() == null) {
      return;
    }
    String key = context.localNodeView().key();
    // If the key's recorded owner still holds a group for it at another loaded position, and that
    // position is occupied by a block with the same key, the placed block is a copy. It gets a new
    // identity and no cargo is stored.
    Optional<BlockPos> oldOwner = DeviceLinks.get(level).ownerKey(key);
    if (oldOwner.isPresent() && level.hasChunkAt(oldOwner.get())
        && level.getBlockEntity(oldOwner.get()) instanceof ControllerEntity oldController) {
      for (Program.Group group : oldController.program.groups) {
        if (!group.systemDevice || !key.equals(group.deviceKey)) {
          continue;
        }
        try {
          String[] coords = group.position.split(",");
          BlockPos ownerPosition = new BlockPos(Integer.parseInt(coords[0].trim()),
              Integer.parseInt(coords[1].trim()), Integer.parseInt(coords[2].trim()));
          // A group recorded at this position, or at an unloaded one, gives no evidence of a
          // duplicate, so the scan moves on.
          if (ownerPosition.equals(position) || !level.hasChunkAt(ownerPosition)) {
            continue;
          }
          if (level.getBlockEntity(ownerPosition) instanceof LocalNodeContext occupant
              && occupant.localNodeView() != null && key.equals(occupant.localNodeView().key())) {
            context.regenerateNodeWorksIdentity();
            block.setChanged();
            // Another block still holds this key; only the placed block loses its identity.
            return;
          }
        } catch (RuntimeException invalidMarker) {
          // A malformed position ends the scan, and the cargo is then stored as usual.
          break;
        }
      }
    }
    // A null tag or one for a different key leaves the block without cargo.
    if (cargo == null || !key.equals(cargo.getString("key"))) {
      return;
    }
    // Works on a copy so the staged or item tag is not changed. The placer's UUID is what attach
    // later uses to decide whether a rejoin is trusted.
    CompoundTag packet = cargo.copy();
    if (placer != null) {
      packet.putUUID("placer", placer.getUUID());
    }
    block.getPersistentData().put(KEY, packet);
    block.setChanged();
  }

  /** Merges the block's stored cargo into the controller's program; false leaves the cargo in place. */
  public static boolean attach(ServerLevel level, ControllerEntity controller,
      BlockEntity block, String key) {
    // getCompound yields an empty tag when nothing is stored, so a block without cargo returns
    // false here.
    CompoundTag cargo = block.getPersistentData().getCompound(KEY);
    if (cargo.isEmpty() || !key.equals(cargo.getString("key"))) {
      return false;
    }
    try {
      // SecurityService.rejectImportedSecurity is relied on to throw when the cargo holds security
      // nodes, which ends in the catch below. The next checks refuse a key that is linked to
      // another controller or already present in this one.
      Program incoming = ProgramStorage.read(cargo);
      // Reject the whole packet if it carries security nodes.
      SecurityService.rejectImportedSecurity(incoming);
      Optional<BlockPos> oldOwner = DeviceLinks.get(level).ownerKey(key);
      if (oldOwner.isPresent() && !oldOwner.get().equals(controller.getBlockPos())) {
        return false;
      }
      Program candidate = controller.program.copy();
      if (candidate.groups.stream().anyMatch(group -> group.systemDevice
          && key.equals(group.deviceKey))) {
        return false;
      }
      // Incoming nodes take the smallest free ids starting at 1. Example: with controller ids
      // {1,2,4} and incoming {7,9}, 7 maps to 3 and 9 maps to 5.
      Set<Integer> used = new HashSet<>();
      for (Program.Node node : candidate.nodes) {
        used.add(node.id);
      }
      Map<Integer, Integer> nodeMap = new HashMap<>();
      int next = 1;
      for (Program.Node node : incoming.nodes) {
        while (used.contains(next)) {
          next++;
        }
        nodeMap.put(node.id, next);
        used.add(next++);
      }
      for (Program.Node node : incoming.nodes) {
        node.id = nodeMap.get(node.id);
        // References to nodes that were not in the cargo become -1.
        node.sourceSideNode = nodeMap.getOrDefault(node.sourceSideNode, -1);
        node.routingNode = nodeMap.getOrDefault(node.routingNode, -1);
        for (Program.Destination destination : node.destinations) {
          destination.sideNode = nodeMap.getOrDefault(destination.sideNode, -1);
          destination.keepNode = nodeMap.getOrDefault(destination.keepNode, -1);
        }
      }
      Set<String> existingGroups = new HashSet<>();
      for (Program.Group group : candidate.groups) {
        existingGroups.add(group.id);
      }
      // Incoming group ids are kept unless they clash with a group already in the controller.
      Map<String, String> groupMap = new HashMap<>();
      for (Program.Group group : incoming.groups) {
        // Group ids that clash with the controller's groups get a fresh random id.
        groupMap.put(group.id, existingGroups.contains(group.id)
            ? UUID.randomUUID().toString() : group.id);
      }
      // A return to the same controller requires both the same dimension and the same controller
      // position.
      boolean sameController = cargo.getString("dimension").equals(level.dimension().location().toString())
          && cargo.getLong("controller") == controller.getBlockPos().asLong();
      Program.Group rootGroup = incoming.groups.stream()
          .filter(group -> group.systemDevice && key.equals(group.deviceKey)).findFirst()
          .orElse(null);
      if (rootGroup == null) {
        return false;
      }
      // The placer is resolved only while they are in the player list. A packet that names a
      // placer who is offline, or who cannot modify both the controller and the block, is refused
      // and stays on the block. A packet without a placer goes ahead, but untrusted.
      ServerPlayer placer = cargo.hasUUID("placer")
          ? level.getServer().getPlayerList().getPlayer(cargo.getUUID("placer")) : null;
      boolean trustedRejoin = placer != null
          && SecurityService.canModify(placer, controller.getBlockPos())
          && SecurityService.canModify(placer, block.getBlockPos());
      if (cargo.hasUUID("placer") && !trustedRejoin) {
        return false;
      }
      // The root goes back under its former parent only when that group still exists here.
      if (sameController && trustedRejoin && candidate.groups.stream().anyMatch(group ->
          group.id.equals(cargo.getString("externalParent")))) {
        rootGroup.parentId = cargo.getString("externalParent");
      }
      // On another controller, place the root in a free layout spot and shift the rest of the
      // cargo by the same offset.
      if (!sameController) {
        int movedFromX = rootGroup.x;
        int movedFromY = rootGroup.y;
        WorkspaceLayout.allocate(candidate, rootGroup);
        // Example: if allocate moves the root from (10, 20) to (50, 20), then dx is 40 and dy is
        // 0, and every other cargo group and node moves by the same amount.
        int dx = rootGroup.x - movedFromX, dy = rootGroup.y - movedFromY;
        for (Program.Group group : incoming.groups) {
          if (group != rootGroup) {
            group.x += dx;
            group.y += dy;
          }
        }
        for (Program.Node node : incoming.nodes) {
          node.x += dx;
          node.y += dy;
        }
      } else if (candidate.groups.stream().anyMatch(group -> group.layoutSlot == rootGroup.layoutSlot)) {
        // The original slot is taken: move the root after the highest slot and stop managing
        // its layout.
        rootGroup.layoutSlot = candidate.groups.stream().mapToInt(group -> group.layoutSlot).max()
            .orElse(-1) + 1;
        rootGroup.layoutManaged = false;
      }
      for (Program.Group group : incoming.groups) {
        group.id = groupMap.get(group.id);
        // The root's parent is outside groupMap and keeps its value, either externalParent or the
        // empty string from capture. Other groups with an unmapped parent become top-level.
        group.parentId = groupMap.getOrDefault(group.parentId, group == rootGroup ? group.parentId : "");
        // Members and bindings all refer to cargo nodes, since capture pruned every other id, so
        // each id has an entry in nodeMap.
        group.members.replaceAll(nodeMap::get);
        for (Program.Binding binding : group.bindings) {
          binding.nodeId = nodeMap.get(binding.nodeId);
        }
        // System-device groups are marked online again and re-pointed at the block's current
        // position and dimension.
        if (group.systemDevice) {
          group.online = true;
          group.absentSince = 0;
          group.position = block.getBlockPos().toShortString();
          group.dimension = level.dimension().location().toString();
        }
      }
      // A variable may share a name with an existing one only if the two are equal; otherwise the
      // whole attach is refused.
      for (Program.Variable variable : incoming.variables) {
        Optional<Program.Variable> existing = candidate.variables.stream()
            .filter(other -> other.name().equals(variable.name())).findFirst();
        if (existing.isPresent() && !existing.get().equals(variable)) {
          return false;
        }
        if (existing.isEmpty()) {
          candidate.variables.add(variable);
        }
      }
      candidate.nodes.addAll(incoming.nodes);
      candidate.groups.addAll(incoming.groups);
      // Connections and edges are rebuilt with the remapped ids.
      for (Program.Connection connection : incoming.connections) {
        candidate.connections.add(new Program.Connection(nodeMap.get(connection.from()), connection.output(),
            nodeMap.get(connection.to()), connection.input()));
      }
      for (Program.Edge edge : incoming.edges) {
        candidate.edges.add(new Program.Edge(nodeMap.get(edge.filter()), nodeMap.get(edge.move())));
      }
      if (sameController && trustedRejoin) {
        for (Tag raw : cargo.getList("boundaryWires", Tag.TAG_COMPOUND)) {
          CompoundTag wire = (CompoundTag) raw;
          // The owned end of the wire is translated to its new id; the outside end keeps its
          // original id from the capture.
          int from = nodeMap.getOrDefault(wire.getInt("from"), wire.getInt("from"));
          int to = nodeMap.getOrDefault(wire.getInt("to"), wire.getInt("to"));
          // Old and new ids can numerically overlap, so the outsider must be proven by both
          // endpoint direction and its exact preserved shape before the wire is restored.
          Program.Node outsider = candidate.node(nodeMap.containsKey(wire.getInt("from")) ? to : from);
          if (outsider != null && Program.JSON.toJson(outsider).equals(wire.getString("external"))) {
            try {
              // A wire the program would reject is dropped on its own, without failing the rest of
              // the attach.
              candidate.validateConnect(from, wire.getString("output"), to, wire.getString("input"));
              candidate.connections.add(new Program.Connection(from, wire.getString("output"), to,
                  wire.getString("input")));
            } catch (IllegalArgumentException ignored) {
            }
          }
        }
        for (Tag raw : cargo.getList("boundaryEdges", Tag.TAG_COMPOUND)) {
          CompoundTag wire = (CompoundTag) raw;
          int filter = nodeMap.getOrDefault(wire.getInt("filter"), wire.getInt("filter"));
          int move = nodeMap.getOrDefault(wire.getInt("move"), wire.getInt("move"));
          // Restore the edge only if the outsider is unchanged and the program still validates.
          Program.Node outsider = candidate.node(nodeMap.containsKey(wire.getInt("filter")) ? move : filter);
          if (outsider != null && Program.JSON.toJson(outsider).equals(wire.getString("external"))) {
            Program.Edge edge = new Program.Edge(filter, move);
            // The edge is added before validation so the whole program is checked, and it is taken
            // out again if that check fails.
            candidate.edges.add(edge);
            try {
              candidate.validate();
            } catch (IllegalArgumentException invalidRoute) {
              candidate.edges.remove(edge);
            }
          }
        }
      }
      // Once the final check passes, the merged program is committed and the key is linked to this
      // controller. The cargo is then removed from the block so it cannot be attached twice.
      candidate.validate();
      controller.program = candidate;
      controller.setChanged();
      DeviceLinks.get(level).associate(key, controller.getBlockPos());
      block.getPersistentData().remove(KEY);
      block.setChanged();
      return true;
    } catch (RuntimeException invalidPacket) {
      // The cargo stays on the block so it can be recovered later.
      LoggerFactory.getLogger(DeviceScopeTransfer.class).warn(
          "Keeping detached NodeWorks scope {} for recovery: {}", key, invalidPacket.toString());
      return false;
    }
  }
}
