/*
 * Saves and reads portable node groups, either on drive block entities found on a controller's
 * network or as files in a config folder. save exports the controller's program through
 * SecurityService, picks the matching group and wraps it as an envelope. read and entries return
 * only envelopes of the node group type whose nodes include no security node. Drive access goes
 * through media, which turns discovered capability values into block entities that implement
 * NodeGroupMedia. Listings hold at most 64 entries.
 */
package com.pelredex.omnicontrol.api.blueprint;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksCapabilities;
import com.pelredex.omnicontrol.graph.NodeGroups;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.security.SecurityNodes;
import com.pelredex.omnicontrol.security.SecurityService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.FMLPaths;

public final class NodeGroupLibrary {
    /**
     * Capability id of the archive drive; media also accepts omnicontrol:program_drive.
     */
    public static final ResourceLocation ARCHIVE =
            ResourceLocation.parse("omnifabrication:blueprint_archive_drive");

    public record Entry(String id, String name, String source) {}

    private NodeGroupLibrary() {}

    public static Path directory() {
        // Lives under the game config folder, so these files are shared across worlds, unlike
        // BlueprintService exports.
        return FMLPaths.CONFIGDIR.get().resolve("omnicontrol/nodeworks/groups");
    }

    public static boolean hasDrive(ControllerEntity controller) {
        return !media(controller).isEmpty();
    }

    private static List<NodeGroupMedia> media(ControllerEntity controller) {
        // Controllers outside a server level get an empty list, so hasDrive is false there.
        if (!(controller.getLevel() instanceof ServerLevel level)) return List.of();
        // Values are deduplicated before lookup, so a block listed under both capabilities is
        // queried only once.
        return NodeWorksCapabilities.discover(controller).entrySet().stream()
                .filter(entry -> entry.getKey().equals(ARCHIVE)
                        || entry.getKey().equals(ResourceLocation.parse("omnicontrol:program_drive")))
                .flatMap(entry -> entry.getValue().stream())
                .distinct()
                .map(level::getBlockEntity)
                .filter(NodeGroupMedia.class::isInstance)
                .map(NodeGroupMedia.class::cast)
                .toList();
    }

    public static BlueprintEnvelope save(ServerLevel level, ControllerEntity controller, UUID owner,
            Program.Group group, boolean drive) throws IOException {
        // The group is matched by id in the exported copy, and saving fails if that copy has no
        // such group.
        var portable = SecurityService.exportGraph(controller.program);
        var publicGroup = portable.groups.stream().filter(candidate -> candidate.id.equals(group.id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No exportable Group contents"));
        var envelope = NodeGroups.portable(portable, publicGroup);
        // Without a drive the group is written as a file, which throws if a file for the envelope
        // id already exists.
        if (drive) {
            var media = media(controller);
            if (media.isEmpty()) throw new IllegalArgumentException("No Program Drive on this network");
            // noneMatch stops at the first drive whose storeNodeGroup returns true, so the group
            // goes to that drive in discovery order.
            if (media.stream().noneMatch(item -> item.storeNodeGroup(envelope)))
                throw new IllegalArgumentException("Connected Program Drives are full");
        } else BlueprintFiles.exportTo(directory(), envelope);
        return envelope;
    }

    public static BlueprintEnvelope read(ServerLevel level, ControllerEntity controller, UUID owner, UUID id,
            boolean drive) {
        if (drive) {
            // Drives are searched in discovery order, and the first envelope with this id and the
            // node group type wins.
            var envelope = media(controller).stream().flatMap(item -> item.nodeGroups().stream())
                    .filter(entry -> entry.id().equals(id) && NodeGroups.TYPE.equals(entry.type())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Group not found on Program Drive"));
            // The security-node check runs on every read, so content put on a drive or into the
            // folder by other means is still filtered.
            rejectPrivateNodes(envelope);
            return envelope;
        }
        // IO failures are rethrown as IllegalArgumentException, like every other read failure
        // here.
        try {
            var envelope = BlueprintFiles.importFrom(directory(), id);
            if (!NodeGroups.TYPE.equals(envelope.type())) throw new IllegalArgumentException("File is not a Node Group");
            rejectPrivateNodes(envelope);
            return envelope;
        } catch (IOException error) { throw new IllegalArgumentException("Group library read failed", error); }
    }

    /**
     * Requires a nodes array and throws if any object entry has a typeId equal to
     * SecurityNodes.ID; non-object entries and entries without typeId pass.
     */
    static void rejectPrivateNodes(BlueprintEnvelope envelope) {
        var payload = envelope.payloadObject();
        if (!payload.has("nodes") || !payload.get("nodes").isJsonArray())
            throw new IllegalArgumentException("Invalid Node Group");
        for (var raw : payload.getAsJsonArray("nodes")) {
            if (raw.isJsonObject() && raw.getAsJsonObject().has("typeId")
                    && SecurityNodes.ID.toString().equals(raw.getAsJsonObject().get("typeId").getAsString()))
                throw new IllegalArgumentException("Security nodes cannot be imported");
        }
    }

    private static boolean publicContents(BlueprintEnvelope envelope) {
        // Turns the throwing check into a filter, so listings silently hide groups that read would
        // reject.
        try { rejectPrivateNodes(envelope); return true; } catch (RuntimeException rejected) { return false; }
    }

    public static List<Entry> entries(ServerLevel level, ControllerEntity controller, UUID viewer, boolean drive) {
        if (drive) {
            // Drive listings keep the first 64 distinct envelopes in discovery order and are not
            // sorted by name.
            return media(controller).stream().flatMap(item -> item.nodeGroups().stream())
                    .filter(envelope -> NodeGroups.TYPE.equals(envelope.type()))
                    .filter(NodeGroupLibrary::publicContents).distinct().limit(64)
                    .map(envelope -> new Entry(envelope.id().toString(), envelope.name(), "drive")).toList();
        }
        var found = new ArrayList<Entry>();
        var base = directory();
        // A missing folder, or one that is a symbolic link, yields an empty list.
        if (!Files.isDirectory(base) || Files.isSymbolicLink(base)) return found;
        try (var paths = Files.newDirectoryStream(base, "*.nwbp")) {
            for (var path : paths) {
                // The cap is applied while scanning and before sorting, so with more than 64 valid
                // files the directory order decides which appear.
                if (found.size() >= 64) break;
                try {
                    // A file whose name stem is not a UUID throws here and is skipped by the catch
                    // below, as are unreadable or invalid files.
                    var id = UUID.fromString(path.getFileName().toString().replaceFirst("\\.nwbp$", ""));
                    var envelope = BlueprintFiles.importFrom(base, id);
                    if (NodeGroups.TYPE.equals(envelope.type()) && publicContents(envelope))
                        found.add(new Entry(id.toString(), envelope.name(), "library"));
                } catch (RuntimeException | IOException ignored) {}
            }
        } catch (IOException ignored) { return found; }
        found.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(found);
    }
}
