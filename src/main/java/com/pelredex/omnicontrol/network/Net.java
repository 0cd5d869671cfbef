/*
 * Carries the client-server traffic for controllers, endpoints, label guns and connectors: clients
 * send Action payloads (position, action name, JSON body), and the server answers with State
 * payloads whose mode string picks the client-side receiver. handleAction dispatches on the action
 * name in a fixed order, running reach, permission and security checks before it changes world
 * data, and most branches end by resending a fresh view of the affected block. Per-player maps
 * keyed by UUID remember the remote editor endpoint, the last label target and face, overlay
 * throttle ticks, the watched live-data node and short machine-panel sessions. Later requests read
 * these maps to decide access and defaults, so the open helpers that fill them must run before the
 * actions that rely on them.
 */
package com.pelredex.omnicontrol.network;

import com.pelredex.omnicontrol.CableCovers;
import com.pelredex.omnicontrol.CableRoutes;
import com.pelredex.omnicontrol.ConduitSegment;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniConnectorEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.blueprint.BlueprintCatalog;
import com.pelredex.omnicontrol.api.blueprint.BlueprintEnvelope;
import com.pelredex.omnicontrol.api.blueprint.NodeGroupLibrary;
import com.pelredex.omnicontrol.api.nodeworks.CoreNodeWorks;
import com.pelredex.omnicontrol.api.nodeworks.EndpointConfiguration;
import com.pelredex.omnicontrol.api.nodeworks.EndpointControllers;
import com.pelredex.omnicontrol.api.nodeworks.InlineInspector;
import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.api.nodeworks.MachinePanelMenu;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksCapabilities;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksEndpoint;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksLabelGroup;
import com.pelredex.omnicontrol.api.nodeworks.StorageExposureSupport;
import com.pelredex.omnicontrol.client.ClientOverlay;
import com.pelredex.omnicontrol.client.ClientScreens;
import com.pelredex.omnicontrol.graph.DeviceLinks;
import com.pelredex.omnicontrol.graph.ItemFlows;
import com.pelredex.omnicontrol.graph.LiveData;
import com.pelredex.omnicontrol.graph.LiveTrace;
import com.pelredex.omnicontrol.graph.LocalEditorLayout;
import com.pelredex.omnicontrol.graph.NodeGroups;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.material.MachineNet;
import com.pelredex.omnicontrol.material.MaterialProcessorEntity;
import com.pelredex.omnicontrol.security.SecurityService;
import com.pelredex.omnicontrol.survey.CatalogBlockNodes;
import com.pelredex.omnicontrol.survey.SurveyCatalog;
import com.pelredex.omnicontrol.survey.SurveyStationMenu;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "omnicontrol")
public final class Net {
    /**
     * One machine panel session per player UUID: the block a panel was opened for and the game
     * tick until which it counts. registerMachinePanel creates the session and machinePanelAllowed
     * extends it.
     */
    private static final Map<UUID,MachinePanelSession> machinePanelSessions=new HashMap<>();

    /**
     * Sneak-left-clicking a controller with a labeler, or with a CONFIGURE-mode OmniTool in either
     * hand, cancels the click event, so that gesture does not also hit the controller block.
     */
    @SubscribeEvent public static void protectBindingClick(PlayerInteractEvent.LeftClickBlock event) {
        Player player=event.getEntity();
        if(player.isShiftKeyDown()&&(labelTool(player.getMainHandItem())||labelTool(player.getOffhandItem()))
                &&event.getLevel().getBlockState(event.getPos()).is(OmniControl.CONTROLLER.get()))event.setCanceled(true);
    }

    /**
     * Everything the controller editor receives on open or refresh, filled by controllerSnapshot
     * and sent as JSON. The localEndpoint, localLabels and localContext fields are set only when
     * the player opened this same controller through an endpoint; otherwise they are null or
     * empty.
     */
    public record Snapshot(Program program,List<String>labels,List<String>status,String contextId,
                           List<String>capabilities,BlockPos localEndpoint,List<String>localLabels,
                           LocalNodeContext.View localContext,List<NodeGroupLibrary.Entry>driveGroups,
                           List<NodeGroupLibrary.Entry>libraryGroups,List<BlueprintCatalog.Entry>catalog,
                           List<SurveyCatalog.Entry>catalogBlocks,
                           List<InlineInspector.Context.PlayerEntry>players){}
    /**
     * Reply to save_graph and save_graph_device. fingerprint is taken over the raw submitted JSON,
     * so the client can match the reply to the save it sent, whether the save succeeded or not.
     */
    public record SaveResult(String fingerprint,boolean success,String message){}
    /**
     * Body of save_graph_device. base is the fingerprint of the view the client edited and graph
     * is the encoded Program; currentDeviceEditBase must accept base before the graph is decoded.
     */
    public record DeviceEditRequest(String base,String graph){}
    /**
     * Label gun screen model. assigned holds only the labels scoped to the gun's bound controller,
     * library holds at most 1800 label names of the bound network, and accessibleSides holds the
     * upper-case names of faces that expose an item handler.
     */
    public record LabelSnapshot(List<String>assigned,List<String>library,String target,String status,
                                GunState gun,List<String>accessibleSides){}
    public record OverlayLabel(String text,Direction face){}
    public record OverlayEntry(BlockPos pos,List<OverlayLabel>labels){}
    public record OverlaySnapshot(List<OverlayEntry>entries){}
    /**
     * Hover readout for the OmniTool. networkColors is a bitmask in which bit n is set for
     * CableColor ordinal n.
     */
    public record ToolTarget(BlockPos pos,String name,List<String>rows,int networkColors){}
    /**
     * Parsed from a gun_click or gun_air body. modifier selects the branch in gunClick, and face
     * becomes the display face for labels added by that click.
     */
    public record GunClick(String modifier, Direction face) {}
    /**
     * Body of connector_tap. A color of -1 clears the face's mask; 0 up to the CableColor count
     * minus one picks a channel.
     */
    public record ConnectorTap(String face, int color) {}
    /**
     * mask is the face's current channel bitmask. controller tells the client that the neighbour
     * on that face is a controller, which takes exactly one channel.
     */
    public record ConnectorTapView(String face, int mask, boolean controller) {}
    /**
     * Endpoint configuration screen model. colors and faces are bitmasks, with faces 63 meaning
     * all six directions. For a controller, only its cable colour bit is set and the action and
     * colour lists are empty.
     */
    public record EndpointView(String name,int colors,int faces,boolean storageExposure,List<String>labels,
                               List<String>library,GunState tool,String status,boolean controller,
                               boolean cable,List<EndpointConfiguration.Action>actions,
                               List<EndpointConfiguration.ColorControl>linkColors,
                               boolean exposureSupported) {}
    /**
     * Body of endpoint_change. field is "color" or "exposure"; value is a CableColor ordinal for
     * color and is not read for exposure.
     */
    public record EndpointChange(String field,int value) {}
    /**
     * Machine panel model. available reports whether cables can attach at the position.
     */
    public record PanelView(int colors,boolean available,boolean exposureSupported,boolean storageExposure){}
    /**
     * pos is stored immutable; until is an absolute game tick, and the session still counts at
     * exactly that tick.
     */
    private record MachinePanelSession(BlockPos pos,long until){}
    /**
     * Body of group_import_drive and group_import_library. id is the blueprint UUID as text, and x
     * and y are the drop position, bounded to plus or minus 100000.
     */
    public record GroupImport(String id,int x,int y,String localContext) {}
    /**
     * enabled and authorized come from SecurityService.view; message is free text shown beside
     * them, such as an authentication result.
     */
    public record SecurityState(boolean enabled,boolean authorized,String message){}
    /**
     * Remote editor session per player: the controller, the endpoint it was opened through and the
     * node context. openControllerContext sets it; openController and editor_close clear it.
     * editorAccess, localEndpoint and controllerSnapshot read it.
     */
    private static final Map<UUID, EditorEndpoint> editorEndpoints = new HashMap<>();
    /**
     * Last block and face each player opened for labelling. targetFace uses the face only while
     * the position still matches, and binding a tool removes the entry.
     */
    private static final Map<UUID, LabelTarget> labelTargets = new HashMap<>();
    /**
     * Game tick of each player's last overlay send, used by the 10-tick throttle in overlay.
     */
    private static final Map<UUID, Long> overlayRequests = new HashMap<>();
    /**
     * Node each player is watching for live data, with the tick it was last served. Unlike the
     * other per-player maps, this one is a ConcurrentHashMap.
     */
    private static final Map<UUID, LiveSelection> liveSelections = new ConcurrentHashMap<>();

    /**
     * UUID.nameUUIDFromBytes hashes the UTF-8 bytes into a name-based (type 3) UUID. Equal strings
     * therefore always give equal fingerprints, and any changed character almost surely gives a
     * different one.
     */
    public static String fingerprint(String json) {
        return UUID.nameUUIDFromBytes(json.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Fingerprint of a program as the editor shows it, ignoring live device presence. online and
     * absentSince are reset on the system device groups of the object returned by visible.copy()
     * before encoding, so a device going online or offline between the client's load and its save
     * leaves the fingerprint unchanged.
     */
    public static String deviceEditFingerprint(Program visible) {
        Program stable=visible.copy();
        for(Program.Group group:stable.groups)
            if(group.systemDevice) {
                group.online=false;
                group.absentSince=0L;
            }
        return fingerprint(stable.encode());
    }

    /**
     * True only when expected equals the fingerprint of the program as it is security-filtered for
     * this player right now. A null expected, or any change to that visible graph since the client
     * took its base, gives false.
     */
    public static boolean currentDeviceEditBase(ServerPlayer player,ControllerEntity controller,
                                                 String expected) {
        return expected!=null&&expected.equals(deviceEditFingerprint(
                SecurityService.filterGraph(player,controller,controller.program)));
    }
    // A machine panel session stays valid for 100 ticks and is renewed on each use.
    public static void registerMachinePanel(ServerPlayer player,BlockPos pos) {
        // A session is created only when the player is within reach and the block is a
        // NodeWorksEndpoint; otherwise any earlier session stays as it was.
        if(near(player,pos)&&player.serverLevel().getBlockEntity(pos) instanceof NodeWorksEndpoint)
            machinePanelSessions.put(player.getUUID(),
                    new MachinePanelSession(pos.immutable(),player.serverLevel().getGameTime()+100L));
    }
    /**
     * True when the player's open container is a survey station menu for exactly this position.
     */
    private static boolean stationMenuOpen(ServerPlayer player,BlockPos pos) {
        return player.containerMenu instanceof SurveyStationMenu menu&&menu.pos.equals(pos);
    }
    /**
     * Grants panel access by any of four routes. The first is a session for this exact position
     * that has not lapsed and whose block is still a NodeWorksEndpoint; that session is extended
     * as a side effect. Example: opened at tick 1000, so until is 1100; a request at tick 1100
     * still passes and moves until to 1200. The other routes are an open station menu or machine
     * panel menu for pos, or a MaterialProcessorEntity at pos.
     */
    private static boolean machinePanelAllowed(ServerPlayer player,BlockPos pos) {
        MachinePanelSession session=machinePanelSessions.get(player.getUUID());
        if(session!=null&&session.pos().equals(pos)&&session.until()>=player.serverLevel().getGameTime()
                &&player.serverLevel().getBlockEntity(pos) instanceof NodeWorksEndpoint) {
            machinePanelSessions.put(player.getUUID(),new MachinePanelSession(pos.immutable(),
                    player.serverLevel().getGameTime()+100L));
            return true;
        }
        return stationMenuOpen(player,pos)
                ||(player.containerMenu instanceof MachinePanelMenu menu&&menu.machinePos().equals(pos))
                ||player.serverLevel().getBlockEntity(pos) instanceof MaterialProcessorEntity;
    }
    /**
     * Sends the machine panel model: the endpoint's colour mask and storage exposure from
     * EndpointNetworks, whether cables attach here, and whether storage exposure is supported at
     * all.
     */
    private static void panelState(ServerPlayer player,BlockPos pos) {
        EndpointNetworks.Settings settings=EndpointNetworks.get(player.serverLevel()).at(player.serverLevel(),pos);
        PacketDistributor.sendToPlayer(player,new State(pos,"panel_state",Program.JSON.toJson(new PanelView(
                settings.colors(),configurable(player.serverLevel(),pos),
                StorageExposureSupport.supports(player.serverLevel(),pos),settings.storageExposure()))));
    }

    /**
     * Endpoint settings can be configured only where CableRoutes.attachable holds; endpointState
     * and the endpoint label actions refuse other positions.
     */
    public static boolean configurable(ServerLevel level,BlockPos pos) {
        return CableRoutes.attachable(level,pos);
    }

    /**
     * Wraps SecurityService.view for the client and attaches a status message.
     */
    public static SecurityState securityView(ServerPlayer player,BlockPos pos,String message) {
        SecurityService.View view=SecurityService.view(player,pos);
        return new SecurityState(view.enabled(),view.authorized(),message);
    }
    public static void securityState(ServerPlayer player,BlockPos pos,String message) {
        PacketDistributor.sendToPlayer(player,new State(pos,"security_state",
                Program.JSON.toJson(securityView(player,pos,message))));
    }
    /**
     * Position that graph edits are attributed to: the recorded endpoint when the player came in
     * through one for this controller, else the controller itself. Each save and group load passes
     * it to SecurityService.mergeGraph.
     */
    private static BlockPos localEndpoint(ServerPlayer player,BlockPos controller) {
        EditorEndpoint local=editorEndpoints.get(player.getUUID());
        return local!=null&&local.controller().equals(controller)?local.endpoint():controller;
    }

    /**
     * Actions exempt from the device-lock test in handleAction, so a locked device still answers
     * status, authentication, viewing and closing requests. endpoint_extra is exempt only when its
     * body is survey_station or locator_nodes. refresh and save still have to pass the editor
     * checks further down.
     */
    private static boolean readOnlyAction(Action action) {
        return switch(action.action()) {
            case "save_graph","save_graph_device","save","security_status","security_auth",
                    "security_owner","panel_request","panel_nodes","live_stop","editor_close","tool_target",
                    "trace_stop","live","trace","overlay","refresh"->true;
            case "endpoint_extra"->action.json().equals("survey_station")
                    ||action.json().equals("locator_nodes");
            default->false;
        };
    }

    /**
     * Registers both payloads under protocol version "1": Action goes client to server and State
     * goes server to client. On the client, the overlay and tool_target modes go to ClientOverlay
     * and every other mode goes to ClientScreens, queued onto the main thread.
     */
    public static void register(final RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        r.playToServer(Action.TYPE, Action.CODEC, Net::handle);
        r.playToClient(State.TYPE, State.CODEC, (s, c) -> c.enqueueWork(() -> {
            if (s.mode().equals("overlay")) ClientOverlay.receive(s);
            else if (s.mode().equals("tool_target")) ClientOverlay.receiveToolTarget(s);
            else ClientScreens.receive(s);
        }));
    }

    /**
     * Reach test used throughout. The player must be alive, not spectating, the chunk must be
     * loaded, and the squared distance to the block centre must be at most 64, which is within 8
     * blocks. Example: offsets of 6, 5 and 0 blocks give 36+25=61, which is allowed.
     */
    private static boolean near(ServerPlayer p, BlockPos pos) {
        return p.isAlive() && !p.isSpectator() && p.serverLevel().hasChunkAt(pos)
                && p.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= 64;
    }

    /**
     * Editor access is either direct reach to the controller or a remote session recorded for this
     * controller whose endpoint the player is near. The remote path also needs the controller's
     * network to have no errors.
     */
    private static boolean editorAccess(ServerPlayer p, BlockPos pos) {
        if(near(p,pos)) return true;
        EditorEndpoint endpoint=editorEndpoints.get(p.getUUID());
        if(endpoint==null||!endpoint.controller().equals(pos)||!near(p,endpoint.endpoint())) return false;
        if(!(p.serverLevel().getBlockEntity(pos) instanceof ControllerEntity c)) return false;
        CableNetwork network=c.network();
        // && binds tighter than ||, so the three alternatives are: the endpoint lies on the
        // network boundary, the endpoint is a LocalNodeContext that allows this controller, or
        // DeviceLinks matches the pair.
        return network.errors.isEmpty()&&(network.boundary.contains(endpoint.endpoint())
                ||p.serverLevel().getBlockEntity(endpoint.endpoint()) instanceof LocalNodeContext logical
                &&logical.allowsController(c)
                ||DeviceLinks.get(p.serverLevel()).matches(p.serverLevel(),pos,endpoint.endpoint()));
    }

    /**
     * Full edit rights: editor access, build and interact permission, SecurityService.canModify on
     * the position, and canEditGraph when a ControllerEntity is there. When no controller is
     * there, the last clause is simply true.
     */
    public static boolean canEditController(ServerPlayer p,BlockPos pos) {
        return editorAccess(p,pos)&&p.mayBuild()&&p.serverLevel().mayInteract(p,pos)
                &&SecurityService.canModify(p,pos)
                &&(!(p.serverLevel().getBlockEntity(pos) instanceof ControllerEntity c)
                   ||SecurityService.canEditGraph(p,c));
    }

    /**
     * Direct open. Any remote endpoint session is dropped first, so the snapshot carries no local
     * context and localEndpoint falls back to the controller; devices are reconciled before the
     * state is built.
     */
    public static void openController(ServerPlayer p, BlockPos pos) {
        editorEndpoints.remove(p.getUUID());
        if(p.serverLevel().getBlockEntity(pos) instanceof ControllerEntity c) c.reconcileDevices();
        controllerState(p, pos, true);
    }

    /**
     * Opens the controller editor from an endpoint. Reach is measured to the endpoint, not to the
     * controller, and the same reachability test as editorAccess's remote path must hold; on any
     * failure nothing is sent. On success the session is stored, so later editorAccess calls and
     * snapshots use it.
     */
    public static void openControllerContext(ServerPlayer p,BlockPos controllerPos,BlockPos endpointPos,
                                             ResourceLocation context) {
        if(!near(p,endpointPos)||!p.mayBuild()||!p.serverLevel().mayInteract(p,endpointPos)) return;
        if(!(p.serverLevel().getBlockEntity(controllerPos) instanceof ControllerEntity controller)) return;
        CableNetwork network=controller.network();
        if(!network.errors.isEmpty()||!(network.boundary.contains(endpointPos)
                ||p.serverLevel().getBlockEntity(endpointPos) instanceof LocalNodeContext logical
                &&logical.allowsController(controller)
                ||DeviceLinks.get(p.serverLevel()).matches(p.serverLevel(),controllerPos,endpointPos))) return;
        controller.reconcileDevices();
        editorEndpoints.put(p.getUUID(),new EditorEndpoint(controllerPos.immutable(),
                endpointPos.immutable(),context));
        controllerState(p,controllerPos,true);
    }

    /**
     * Opens the connector tap screen for one face. The face's bit must be set in deviceMask; for
     * example, EAST has ordinal 5, so bit 32 must be set.
     */
    public static void openConnectorTap(ServerPlayer p,BlockPos pos,Direction face) {
        if(!near(p,pos)||!p.mayBuild()||!p.serverLevel().mayInteract(p,pos)||!heldWrench(p)) return;
        if(!(p.serverLevel().getBlockEntity(pos) instanceof OmniConnectorEntity connector)) return;
        if((connector.deviceMask()&1<<face.ordinal())==0) return;
        boolean controller=p.serverLevel().getBlockState(pos.relative(face))
                .is(OmniControl.CONTROLLER.get());
        PacketDistributor.sendToPlayer(p,new State(pos,"connector_tap_open",Program.JSON.toJson(
                new ConnectorTapView(face.getName(),connector.channelMask(face),controller))));
    }

    /**
     * Device edits may change which system device groups and machine nodes are suppressed. This
     * checks every changed device key and throws IllegalArgumentException to reject the save.
     */
    private static void validateDeviceEdit(ServerPlayer player,ControllerEntity controller,Program incoming) {
        Program old=controller.program;
        // changed becomes the symmetric difference of the old and new suppressed groups. Example:
        // old {A,B} and new {B,C} give the union {A,B,C}; B is in both and is removed, leaving
        // {A,C}.
        Set<String>changed=new HashSet<>(old.suppressedDeviceGroups);
        changed.addAll(incoming.suppressedDeviceGroups);
        changed.removeIf(key->old.suppressedDeviceGroups.contains(key)
                ==incoming.suppressedDeviceGroups.contains(key));
        // Same difference for suppressed machine nodes. Each changed id that contains '|' after
        // its first character adds the text before the first '|' as a changed key, so dev7|12 adds
        // dev7. An id with no '|', or one starting with '|', adds nothing.
        Set<String>nodeChanges=new HashSet<>(old.suppressedMachineNodes);
        nodeChanges.addAll(incoming.suppressedMachineNodes);
        nodeChanges.removeIf(id->old.suppressedMachineNodes.contains(id)
                ==incoming.suppressedMachineNodes.contains(id));
        for(String id:nodeChanges) {
            int separator=id.indexOf('|');
            if(separator>0) changed.add(id.substring(0,separator));
        }
        // The group is looked up in the old program first and in the incoming one second. Keys
        // with no system device group in either program are skipped.
        for(String key:changed) {
            Program.Group group=old.groups.stream().filter(g->g.systemDevice&&key.equals(g.deviceKey))
                    .findFirst().orElse(null);
            if(group==null) group=incoming.groups.stream()
                    .filter(g->g.systemDevice&&key.equals(g.deviceKey)).findFirst().orElse(null);
            if(group==null) continue;
            // Applies only when group-level suppression toggles for a group that exists in the old
            // program. If any of its member nodes, or nodes tagged with its key, are missing from
            // the player's filtered view, the edit would touch content the player cannot see, and
            // it is refused.
            if(old.suppressedDeviceGroups.contains(key)!=incoming.suppressedDeviceGroups.contains(key)
                   &&old.groups.stream().anyMatch(g->g.systemDevice&&key.equals(g.deviceKey))) {
                Program visible=SecurityService.filterGraph(player,controller,old);
                for(Program.Node node:old.nodes)
                    if((group.members.contains(node.id)||key.equals(node.systemDeviceKey)
                        ||key.equals(node.localDevice))&&visible.node(node.id)==null)
                        throw new IllegalArgumentException(
                                "Private machine content is hidden; resolve its Security policy first");
            }
            // The machine position is checked only in the player's own dimension; groups in other
            // dimensions skip these checks.
            if(!group.dimension.equals(player.serverLevel().dimension().location().toString())) continue;
            try {
                // The position text must hold at least three comma-separated integers, such as
                // 10,64,-3. A null or shorter value is rejected, and a non-number is rejected
                // through the catch below.
                String[] xyz=group.position==null?new String[0]:group.position.split(",");
                if(xyz.length<3) throw new IllegalArgumentException("Invalid machine position");
                BlockPos machine=new BlockPos(Integer.parseInt(xyz[0].trim()),
                        Integer.parseInt(xyz[1].trim()),Integer.parseInt(xyz[2].trim()));
                // Only a loaded machine that exposes a local node view is checked. Its view key
                // must still equal the group key, and the player must be allowed to modify the
                // machine; unloaded or other blocks pass unchecked.
                if(player.serverLevel().hasChunkAt(machine)
                   &&player.serverLevel().getBlockEntity(machine) instanceof LocalNodeContext context
                   &&context.localNodeView()!=null) {
                    if(!key.equals(context.localNodeView().key()))
                        throw new IllegalArgumentException(
                                "Machine identity changed; Reload before restoring its Group");
                    if(!SecurityService.canModify(player,machine))
                        throw new IllegalArgumentException(
                                "Machine Security denies this device edit");
                }
            } catch(NumberFormatException invalid){
                // Only NumberFormatException is caught here and rethrown with the position
                // message; the other IllegalArgumentExceptions above pass straight out.
                throw new IllegalArgumentException("Invalid machine position");
            }
        }
    }

    /**
     * Counts as a wrench: a wrench in either hand, or an OmniTool in CONFIGURE mode in either
     * hand.
     */
    private static boolean heldWrench(ServerPlayer p) {
        return p.getMainHandItem().is(OmniControl.WRENCH.get())
                || p.getOffhandItem().is(OmniControl.WRENCH.get())
                || p.getMainHandItem().is(OmniControl.OMNI_TOOL.get())
                   && ToolMode.read(p.getMainHandItem()) == ToolMode.CONFIGURE
                || p.getOffhandItem().is(OmniControl.OMNI_TOOL.get())
                   && ToolMode.read(p.getOffhandItem()) == ToolMode.CONFIGURE;
    }

    /**
     * A labeler in any mode, or an OmniTool only in CONFIGURE mode.
     */
    private static boolean labelTool(ItemStack stack) {
        return stack.is(OmniControl.LABELER.get()) || stack.is(OmniControl.OMNI_TOOL.get())
                && ToolMode.read(stack) == ToolMode.CONFIGURE;
    }

    /**
     * The main hand wins when both hands hold an OmniTool. EMPTY is returned when neither does,
     * and callers test for it with isEmpty.
     */
    private static ItemStack heldOmniTool(ServerPlayer p) {
        if (p.getMainHandItem().is(OmniControl.OMNI_TOOL.get())) {
            return p.getMainHandItem();
        }
        if (p.getOffhandItem().is(OmniControl.OMNI_TOOL.get())) {
            return p.getOffhandItem();
        }
        return ItemStack.EMPTY;
    }

    /**
     * When the main hand holds neither tool, the offhand stack is returned whatever it holds;
     * overlay checks the result itself.
     */
    private static ItemStack heldOverlayTool(ServerPlayer p) {
        if (p.getMainHandItem().is(OmniControl.OMNI_TOOL.get())
                || p.getMainHandItem().is(OmniControl.LABELER.get())) {
            return p.getMainHandItem();
        }
        return p.getOffhandItem();
    }

    public static void openEndpoint(ServerPlayer p, BlockPos pos) {
        endpointState(p, pos, "");
    }

    public static void openControllerTool(ServerPlayer p, BlockPos pos) {
        endpointState(p, pos, "");
    }

    /**
     * Remembers the clicked face, so endpoint_label_add and endpoint_label_apply place new labels
     * on that face through targetFace.
     */
    public static void openEndpoint(ServerPlayer p, BlockPos pos, Direction face) {
        labelTargets.put(p.getUUID(), new LabelTarget(pos.immutable(), face));
        endpointState(p, pos, "");
    }

    /**
     * Builds and sends the endpoint screen. It requires reach, build and interact permission, a
     * held wrench and an attachable position, and sends nothing if any of these fails. status is
     * shown to the player and may be replaced by a binding error.
     */
    private static void endpointState(ServerPlayer p, BlockPos pos, String status) {
        if (!near(p, pos) || !p.mayBuild() || !p.serverLevel().mayInteract(p, pos) || !heldWrench(p)) {
            return;
        }
        if(!configurable(p.serverLevel(),pos)) return;
        // A controller gets a fixed model: only its cable colour bit, faces 63 for all sides, no
        // exposure, its labels unfiltered, and the full label library.
        if (p.serverLevel().getBlockState(pos).is(OmniControl.CONTROLLER.get())) {
            if (!(p.serverLevel().getBlockEntity(pos) instanceof ControllerEntity c)) {
                return;
            }
            ItemStack tool = heldOmniTool(p);
            PacketDistributor.sendToPlayer(p, new State(pos, "endpoint_open", Program.JSON.toJson(new EndpointView(
                    "Controller", 1 << c.cableColor.ordinal(), 63, false,
                    new ArrayList<>(Labels.get(p.serverLevel()).at(pos)), Labels.get(p.serverLevel()).library(),
                    tool.isEmpty() ? null : GunState.read(tool), status, true, false,List.of(),List.of(),false)
            )));
            return;
        }
        EndpointNetworks.Settings s = EndpointNetworks.get(p.serverLevel()).at(p.serverLevel(), pos);
        ItemStack tool = heldOmniTool(p);
        Labels labels = Labels.get(p.serverLevel());
        List<String>assigned=new ArrayList<>(labels.at(pos));
        List<String>library=List.of();
        // With an OmniTool held, the assigned labels narrow to those scoped to the tool's bound
        // controller, and the editable library comes from the bound network. If the target or
        // binding check throws, the unfiltered labels and the empty library stay, and the error
        // becomes the status unless a status was passed in.
        if(!tool.isEmpty()) {
            try {
                CableNetwork bound=GunState.requireTarget(tool,p.serverLevel(),pos);
                assigned=new ArrayList<>(labels.atForNetwork(pos,boundControllerId(p.serverLevel(),tool)));
                library=editableNetworkLabels(bound);
            }catch(IllegalArgumentException invalid){
                if(status.isBlank())status=invalid.getMessage();
            }
        }
        // Configuration actions and link colours are offered only when the block entity implements
        // EndpointConfiguration.
        PacketDistributor.sendToPlayer(p, new State(pos, "endpoint_open", Program.JSON.toJson(new EndpointView(
                p.serverLevel().getBlockState(pos).getBlock().getName().getString(), s.colors(), s.faces(),
                s.storageExposure(),assigned,library,
                tool.isEmpty() ? null : GunState.read(tool), status, false, false,
                p.serverLevel().getBlockEntity(pos) instanceof EndpointConfiguration extension
                        ?extension.configurationActions():List.of(),
                p.serverLevel().getBlockEntity(pos) instanceof EndpointConfiguration colorSource
                        ?colorSource.configurationColors():List.of(),
                StorageExposureSupport.supports(p.serverLevel(),pos)))));
    }

    // Labels owned by machine endpoints (identities above y 29000) are edited in the machine, not here.
    private static List<String> editableNetworkLabels(CableNetwork bound) {
        // Keeps label keys that have at least one device, drops every label carried by a machine
        // endpoint, and caps the list at 1800 in the network map's own order.
        return bound.devices.entrySet().stream()
                .filter(entry->!entry.getValue().isEmpty()
                && entry.getValue().stream().noneMatch(device->device.identity().getY()>29000))
                .map(Map.Entry::getKey).limit(1800).toList();
    }

    /**
     * Sends either controller_open, which first lets SecurityService set the controller defaults,
     * or a plain controller refresh. Nothing is sent when the snapshot is null, that is without
     * editor access or without a controller at pos.
     */
    private static void controllerState(ServerPlayer p, BlockPos pos, boolean open) {
        if (open && p.serverLevel().getBlockEntity(pos) instanceof ControllerEntity c) {
            SecurityService.ensureControllerDefaults(p,c);
        }
        Snapshot snapshot=controllerSnapshot(p,pos);
        if(snapshot==null) return;
        PacketDistributor.sendToPlayer(p, new State(pos, open ? "controller_open" : "controller",
                Program.JSON.toJson(snapshot)));
    }

    public static Snapshot controllerSnapshot(ServerPlayer p,BlockPos pos) {
        // Returns null without editor access or without a ControllerEntity at pos.
        if(!editorAccess(p,pos)) return null;
        if(!(p.serverLevel().getBlockEntity(pos) instanceof ControllerEntity controller)) return null;
        Program visible=SecurityService.filterGraph(p,controller,controller.program);
        // If security filtering removed any node, private content counts as hidden, and the
        // controller's own status lines and debug history are left out as well.
        boolean privateHidden=visible.nodes.size()!=controller.program.nodes.size();
        CableNetwork nw = controller.network();
        List<String> status = new ArrayList<>();
        // The first status line shows the network colour, the number of network members that are
        // cable or cable cell blocks, and the inventory count.
        status.add("Network: " + nw.color + " | Cable parts: "
                + nw.members.stream().filter(pos2 -> CableRoutes.isCable(p.serverLevel().getBlockState(pos2))
                    ||p.serverLevel().getBlockState(pos2).is(OmniControl.CABLE_CELL.get())).count()
                + " | Item devices: " + nw.inventoryCount);
        // One line per label, for example "chest: 1 device online" or "chest: 3 devices online".
        nw.devices.forEach((k, v) -> status.add(k + ": " + v.size() + " device"
                + (v.size() == 1 ? "" : "s") + " online"));
        status.addAll(nw.errors);
        if(!privateHidden) status.addAll(controller.status);
        // Each visible system device group reports ONLINE or OFFLINE, with its dimension and
        // position text.
        for(Program.Group device:visible.groups)
            if(device.systemDevice)
                status.add(device.name+": "+(device.online?"ONLINE":"OFFLINE")+" | "
                        +device.dimension+" "+device.position);
        // For each loaded boundary machine whose view status starts with "Problem:", every visible
        // typed node that the view references gets "Node #id: " plus the text after the prefix.
        // Duplicate lines are skipped, so two machines with the same problem on one node add a
        // single line.
        for(BlockPos machinePos:nw.boundary) {
            if(!p.serverLevel().hasChunkAt(machinePos)) continue;
            BlockEntity entity=p.serverLevel().getBlockEntity(machinePos);
            if(!(entity instanceof LocalNodeContext local)) continue;
            LocalNodeContext.View view=local.localNodeView();
            if(view==null||!view.status().startsWith("Problem:")) continue;
            for(Program.Node node:visible.nodes) {
                if(node.typeId==null||!view.references(node)) continue;
                String issue="Node #"+node.id+": "+view.status()
                        .substring("Problem:".length()).trim();
                if(!status.contains(issue)) status.add(issue);
            }
        }
        if(!privateHidden) controller.debugHistory.forEach(line->status.add("Log: "+line));
        // Checks the source and destination labels of every visible MOVE node against the network.
        // Pipeline nodes resolve their endpoints through ItemFlows and skip labels that
        // ItemFlows.isNone accepts; other nodes use the program's own endpoint lookups.
        for (Program.Node n : visible.nodes) {
            if (n.kind != Program.Kind.MOVE) {
                continue;
            }
            List<Program.InventoryEndpoint>sourceEndpoints=n.pipeline
                    ?ItemFlows.resolve(visible,n).sources().stream().map(ItemFlows.Source::endpoint).toList()
                    :visible.sourceEndpoints(n);
            for (Program.InventoryEndpoint endpoint : sourceEndpoints) {
                if(n.pipeline&&ItemFlows.isNone(endpoint.label())) continue;
                // A null resolution adds the network's own explanation. A resolved name that
                // differs from the written label is reported, for example endpoint label chest
                // resolving to Chest gives "Move #4: chest uses label Chest (case differs)".
                String source = nw.resolvedLabel(endpoint.label());
                if (source == null) {
                    status.add("Move #" + n.id + ": " + nw.labelProblem(endpoint.label(), "source"));
                } else if(!source.equals(endpoint.label())) {
                    status.add("Move #" + n.id + ": " + endpoint.label() + " uses label " + source + " (case differs)");
                }
            }
            List<Program.InventoryEndpoint>destinationEndpoints=n.pipeline
                    ?ItemFlows.resolve(visible,n).targets().stream().map(ItemFlows.Target::endpoint).toList()
                    :n.destinations.stream().map(destination->visible.destinationEndpoint(n,destination)).toList();
            for (Program.InventoryEndpoint endpoint : destinationEndpoints) {
                if(n.pipeline&&ItemFlows.isNone(endpoint.label())) continue;
                String target = nw.resolvedLabel(endpoint.label());
                if (target == null) {
                    status.add("Move #" + n.id + ": " + nw.labelProblem(endpoint.label(), "destination"));
                } else if(!target.equals(endpoint.label())) {
                    status.add("Move #" + n.id + ": " + endpoint.label() + " uses label " + target + " (case differs)");
                }
            }
        }
        // Capability ids are sorted, so the client receives them in a stable order.
        List<String>capabilities=NodeWorksCapabilities.discover(controller).keySet().stream()
                .map(ResourceLocation::toString).sorted().toList();
        EditorEndpoint endpoint=editorEndpoints.get(p.getUUID());
        // The context id defaults to omnicontrol:controller unless the recorded remote session
        // belongs to this controller.
        String contextId=endpoint!=null&&endpoint.controller().equals(pos)
                ?endpoint.context().toString():"omnicontrol:controller";
        // The endpoint position, its labels and its local view are filled from the same
        // remote-session test. Drive groups are listed only when NodeGroupLibrary.hasDrive is
        // true; library groups, blueprints, survey blocks and the online player list are always
        // included.
        return new Snapshot(visible, new ArrayList<>(nw.devices.keySet()), status,
                contextId,capabilities,
                endpoint!=null&&endpoint.controller().equals(pos)?endpoint.endpoint():null,
                endpoint!=null&&endpoint.controller().equals(pos)
                ?new ArrayList<>(Labels.get(p.serverLevel()).at(endpoint.endpoint())):List.of(),
                endpoint!=null&&endpoint.controller().equals(pos)
                        &&p.serverLevel().getBlockEntity(endpoint.endpoint()) instanceof LocalNodeContext logical
                        ?logical.localNodeView():null,
                NodeGroupLibrary.hasDrive(controller)
                        ?NodeGroupLibrary.entries(p.serverLevel(),controller,p.getUUID(),true):List.of(),
                NodeGroupLibrary.entries(p.serverLevel(),controller,p.getUUID(),false),
                BlueprintCatalog.entries(controller),
                SurveyCatalog.get(p.serverLevel()).available(),
                p.getServer().getPlayerList().getPlayers().stream()
                        .map(player->new InlineInspector.Context.PlayerEntry(
                                player.getUUID(),player.getGameProfile().getName())).toList());
    }

    public static void openLabel(ServerPlayer p, BlockPos pos) {
        openLabel(p, pos, null);
    }

    /**
     * Opens the label gun screen for a block and needs reach and a label tool. A failed target
     * check shows its message on the action bar. displayFace is remembered and is null when the
     * screen was opened without a face.
     */
    public static void openLabel(ServerPlayer p, BlockPos pos, Direction displayFace) {
        if (!near(p, pos) || !labelTool(heldGun(p))) {
            return;
        }
        try {
            GunState.requireTarget(heldGun(p), p.serverLevel(), pos);
        } catch (IllegalArgumentException e) {
            p.displayClientMessage(Component.literal(e.getMessage()), true);
            return;
        }
        labelTargets.put(p.getUUID(), new LabelTarget(pos.immutable(), displayFace));
        labelState(p, pos, "", true);
    }

    /**
     * The face remembered for exactly this block, else null.
     */
    private static Direction targetFace(ServerPlayer p, BlockPos pos) {
        LabelTarget target=labelTargets.get(p.getUUID());
        return target!=null&&target.pos.equals(pos)?target.face:null;
    }

    /**
     * Sends label_open, or a label refresh when open is false. An unlabelable target or a failed
     * target check produces an action bar message instead.
     */
    private static void labelState(ServerPlayer p, BlockPos pos, String message, boolean open) {
        if (!near(p, pos)) {
            return;
        }
        if(!labelable(p,pos)) {
            p.displayClientMessage(Component.literal("Omni Label Gun: target cannot be labeled"),true);
            return;
        }
        CableNetwork bound;
        try {
            bound = GunState.requireTarget(heldGun(p), p.serverLevel(), pos);
        } catch (IllegalArgumentException e) {
            p.displayClientMessage(Component.literal(e.getMessage()), true);
            return;
        }
        Labels labels = Labels.get(p.serverLevel());
        List<String> accessibleSides = new ArrayList<>();
        // Lists each of the six faces that has an item handler capability, in Direction order, for
        // example [DOWN, NORTH].
        for (Direction side : Direction.values()) {
            if (p.serverLevel().getCapability(Capabilities.ItemHandler.BLOCK, pos, side) != null) {
                accessibleSides.add(side.getName().toUpperCase(Locale.ROOT));
            }
        }
        PacketDistributor.sendToPlayer(p, new State(pos, open ? "label_open" : "label",
                Program.JSON.toJson(new LabelSnapshot(
                new ArrayList<>(labels.atForNetwork(pos,boundControllerId(p))),
                bound.devices.keySet().stream().limit(1800).toList(),
                p.serverLevel().getBlockState(pos).getBlock().getName().getString(), message,
                GunState.read(heldGun(p)), accessibleSides))));
    }

    /**
     * A block is labelable when its chunk is loaded and it is either network-compatible or a
     * beehive or bee nest.
     */
    private static boolean labelable(ServerPlayer p,BlockPos pos) {
        if(!p.serverLevel().hasChunkAt(pos)) return false;
        BlockState state=p.serverLevel().getBlockState(pos);
        return CableNetwork.compatible(p.serverLevel(),pos)||state.is(Blocks.BEEHIVE)
                ||state.is(Blocks.BEE_NEST);
    }

    /**
     * The main hand if it holds a label tool, otherwise the offhand stack whatever it holds.
     */
    private static ItemStack heldGun(ServerPlayer p) {
        return labelTool(p.getMainHandItem()) ? p.getMainHandItem() : p.getOffhandItem();
    }

    private static UUID boundControllerId(ServerPlayer p) {
        return boundControllerId(p.serverLevel(),heldGun(p));
    }

    /**
     * Labels are scoped by the bound controller's security device id, not by its position. Throws
     * when the tool has no binding or the bound position no longer holds a controller.
     */
    private static UUID boundControllerId(ServerLevel level,ItemStack tool) {
        GunState gun=GunState.read(tool);
        if(gun.boundController==null||!(level.getBlockEntity(gun.boundController)
                instanceof ControllerEntity controller))
            throw new IllegalArgumentException("Bound Controller is missing");
        return controller.securityDeviceId();
    }

    public static int deleteNetworkLabel(ServerPlayer player,BlockPos target,String label) {
        return deleteNetworkLabel(player,target,label,heldGun(player));
    }

    /**
     * Deletes one label from every block of the bound network that carries it, all or nothing:
     * every check runs before any deletion, and each failure throws IllegalArgumentException with
     * a message for the player. Returns the count reported by Labels.deleteFromNetwork.
     */
    private static int deleteNetworkLabel(ServerPlayer player,BlockPos target,String label,
                                          ItemStack tool) {
        if(!near(player,target)||!player.mayBuild()||!player.serverLevel().mayInteract(player,target)
           ||!SecurityService.canModify(player,target)||!labelable(player,target))
            throw new IllegalArgumentException("You cannot delete labels from this device");
        CableNetwork bound=GunState.requireTarget(tool,player.serverLevel(),target);
        BlockPos controllerPos=GunState.read(tool).boundController;
        // The bound controller must also be modifiable and interactable, not only the target
        // block.
        if(!SecurityService.canModify(player,controllerPos)||
                !player.serverLevel().mayInteract(player,controllerPos))
            throw new IllegalArgumentException("Bound Controller is locked; deletion canceled");
        UUID controller=boundControllerId(player.serverLevel(),tool);
        // The submitted label must already equal its normalized form and be present on the bound
        // network. A label that normalizes to something else, or to empty, is rejected rather than
        // corrected.
        String name=Labels.normalized(label);
        if(name.isEmpty()||!name.equals(label)||!bound.devices.containsKey(name))
            throw new IllegalArgumentException("Label is no longer on this network");
        if(bound.devices.get(name).stream().anyMatch(
                device->device.identity().getY()>29000))
            throw new IllegalArgumentException("Machine endpoint label; change it in the machine instead");
        Labels labels=Labels.get(player.serverLevel());
        // Candidates are boundary blocks followed by members, de-duplicated in that order; only
        // blocks carrying the label in this controller's scope count.
        Set<BlockPos>positions=new LinkedHashSet<>(bound.boundary);
        positions.addAll(bound.members);
        List<BlockPos>affected=positions.stream().filter(pos->
                labels.atForNetwork(pos,controller).contains(name)).toList();
        if(affected.isEmpty()) throw new IllegalArgumentException("No removable block assignments for this label");
        // If any affected block is locked or not interactable, nothing is deleted.
        if(affected.stream().anyMatch(pos->
                !SecurityService.canModify(player,pos)
                ||!player.serverLevel().mayInteract(player,pos)))
            throw new IllegalArgumentException("A labeled block is locked; deletion canceled");
        return labels.deleteFromNetwork(controller,affected,name);
    }

    public static void quickApply(ServerPlayer p, BlockPos pos, InteractionHand hand) {
        quickApply(p, pos, hand, null);
    }

    /**
     * Applies the gun's active labels to a block, and every failed precondition shows the same
     * connect-a-device message. Example: active labels a, b and c, with a already present, report
     * "Applied 3 active labels (2 new)". Any RuntimeException, including a missing bound
     * controller, is shown with a Label Gun prefix.
     */
    public static void quickApply(ServerPlayer p, BlockPos pos, InteractionHand hand, Direction displayFace) {
        if (!SecurityService.canModify(p,pos)||!near(p, pos) || !p.mayBuild() || !p.serverLevel().mayInteract(p, pos)
                || !labelable(p, pos)
                || CableNetwork.touchingNetwork(p.serverLevel(), pos) == null) {
            p.displayClientMessage(Component.literal("Label Gun: connect a compatible device to a cable"), true);
            return;
        }
        ItemStack stack = p.getItemInHand(hand);
        try {
            GunState.requireTarget(stack, p.serverLevel(), pos);
            GunState gun = GunState.read(stack);
            Labels labels = Labels.get(p.serverLevel());
            if (!gun.activeLabels.isEmpty()) {
                int added = 0;
                for (String name : gun.activeLabels) {
                    if(labels.addForNetwork(pos, name, displayFace,boundControllerId(p))) {
                        added++;
                    }
                }
                p.displayClientMessage(Component.literal("Applied " + gun.activeLabels.size()
                        + " active labels (" + added + " new)"), true);
                refreshOverlays(p, pos);
                return;
            }
            // Reached only when the gun has no active labels; nothing is written.
            p.displayClientMessage(Component.literal("Copy labels first, then use Quick Apply"), true);
        } catch (RuntimeException e) {
            p.displayClientMessage(Component.literal("Label Gun: " + e.getMessage()), true);
        }
    }

    private static void overlay(ServerPlayer p) {
        overlay(p, false);
    }

    /**
     * Sends the label overlay for the held tool's bound network. Unless forced, a request within
     * 10 ticks of the last send is dropped: last send at 500, a request at 505 gives 5 < 10 and is
     * ignored, one at 510 passes. The default of -100 lets a player's first request through, and
     * forced sends still record their tick.
     */
    private static void overlay(ServerPlayer p, boolean force) {
        if (!heldOverlayTool(p).is(OmniControl.OMNI_TOOL.get())
                && !heldOverlayTool(p).is(OmniControl.LABELER.get())) {
            return;
        }
        long tick = p.serverLevel().getGameTime();
        if (!force && tick - overlayRequests.getOrDefault(p.getUUID(), -100L) < 10) {
            return;
        }
        overlayRequests.put(p.getUUID(), tick);
        List<OverlayEntry> entries = new ArrayList<>();
        Labels labels = Labels.get(p.serverLevel());
        CableNetwork bound;
        try {
            bound = GunState.boundNetwork(heldOverlayTool(p), p.serverLevel());
        } catch (IllegalArgumentException error) {
            // An unbound or invalid tool gets an empty overlay, which clears what the client
            // shows.
            PacketDistributor.sendToPlayer(p, new State(p.blockPosition(), "overlay",
                    Program.JSON.toJson(new OverlaySnapshot(List.of()))));
            return;
        }
        UUID controllerId=boundControllerId(p.serverLevel(),heldOverlayTool(p));
        // At most 128 entries. Each is a labelled boundary block that is loaded, labelable and
        // closer than 16 blocks (squared distance below 256), listing its labels in this
        // controller's scope with their display faces.
        labels.names.forEach((pos, names) -> {
            if (bound.boundary.contains(pos) && entries.size() < 128 && p.serverLevel().hasChunkAt(pos)
                    && p.distanceToSqr(pos.getX()+.5, pos.getY()+.5, pos.getZ()+.5) < 256
                    && labelable(p, pos)) {
                entries.add(new OverlayEntry(pos,labels.atForNetwork(pos,controllerId).stream()
                        .map(name -> new OverlayLabel(name,labels.face(pos,name))).toList()));
            }
        });
        PacketDistributor.sendToPlayer(p, new State(p.blockPosition(), "overlay",
                Program.JSON.toJson(new OverlaySnapshot(entries))));
    }

    /**
     * Forces a fresh overlay for every player in the level within 16 blocks of pos; overlay itself
     * skips players who hold no tool.
     */
    private static void refreshOverlays(ServerPlayer source, BlockPos pos) {
        for (ServerPlayer viewer : source.serverLevel().players()) {
            if (viewer.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) < 256) {
                overlay(viewer, true);
            }
        }
    }

    /**
     * Handles label gun clicks. conflict and clear_gun act without a target. gun_air accepts only
     * normal: it reopens the last label target if that is still reachable, else it turns Quick
     * Apply off. Every other click must pass the permission checks and a valid target check before
     * the switch.
     */
    private static void gunClick(ServerPlayer p,Action action) {
        if (!labelTool(heldGun(p))) {
            return;
        }
        GunClick click;
        try {
            click = Program.JSON.fromJson(action.json, GunClick.class);
        } catch (RuntimeException e) {
            return;
        }
        if (click == null || click.modifier() == null) {
            return;
        }
        ItemStack stack = heldGun(p);
        BlockPos pos = action.pos();
        if (click.modifier().equals("conflict")) {
            p.displayClientMessage(Component.literal("Use only one Label Gun modifier at a time."), true);
            return;
        }
        if (click.modifier().equals("clear_gun")) {
            GunState.clearActive(stack);
            p.displayClientMessage(Component.literal("Omni Label Gun labels cleared"), true);
            return;
        }
        if (action.action().equals("gun_air")) {
            if (!click.modifier().equals("normal")) {
                p.displayClientMessage(Component.literal("Aim at a device for that Label Gun shortcut"), true);
                return;
            }
            LabelTarget target = labelTargets.get(p.getUUID());
            if (target != null && near(p,target.pos()) && labelable(p, target.pos())) {
                openLabel(p, target.pos(), target.face());
            } else {
                GunState gun = GunState.read(stack);
                gun.quick = false;
                GunState.write(stack, gun);
                p.displayClientMessage(Component.literal("Quick Apply off; right-click a device to manage labels"), true);
            }
            return;
        }
        if (!SecurityService.canModify(p,pos)||!p.mayBuild() || !p.serverLevel().mayInteract(p, pos) || !labelable(p, pos)) {
            p.displayClientMessage(Component.literal("Label Gun: target cannot be labeled"), true);
            return;
        }
        try {
            GunState.requireTarget(stack, p.serverLevel(), pos);
        } catch (IllegalArgumentException e) {
            p.displayClientMessage(Component.literal(e.getMessage()), true);
            return;
        }
        Labels labels = Labels.get(p.serverLevel());
        switch (click.modifier()) {
            // copy replaces the gun's active labels with the target's scoped labels. Quick Apply
            // is switched on only for a non-empty copy, so an empty copy clears the labels but
            // leaves the quick flag as it was.
            case "copy" -> {
                List<String> copied=new ArrayList<>(labels.atForNetwork(pos,boundControllerId(p)));
                GunState gun = GunState.read(stack);
                gun.activeLabels = copied;
                if(!copied.isEmpty()) {
                    gun.quick = true;
                }
                GunState.write(stack, gun);
                p.displayClientMessage(Component.literal(copied.isEmpty()
                        ? "No labels on target; gun active labels cleared" : "Copied " + copied.size()
                        + " labels to Omni Label Gun"), true);
            }
            case "clear_target" -> {
                int count = labels.clear(pos);
                p.displayClientMessage(Component.literal("Cleared " + count + " labels from "
                        + p.serverLevel().getBlockState(pos).getBlock().getName().getString()), true);
                refreshOverlays(p, pos);
            }
            // A plain click quick-applies when Quick Apply is on and labels are ready, using
            // whichever hand holds a label tool; otherwise it opens the label screen.
            case "normal" -> {
                GunState gun = GunState.read(stack);
                if (gun.quick && !gun.activeLabels.isEmpty()) {
                    quickApply(p, pos,
                            labelTool(p.getMainHandItem()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND,
                            click.face());
                } else {
                    openLabel(p, pos, click.face());
                }
            }
            default -> p.displayClientMessage(Component.literal("Unknown Label Gun modifier"), true);
        }
    }

    /**
     * Runs the action on the main thread; payloads whose sender is not a server player are
     * ignored.
     */
    private static void handle(Action a, IPayloadContext c) {
        c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer p) handleAction(p, a); });
    }

    /**
     * Dispatches one client action by name, and the first matching branch returns. Order matters:
     * the security and panel requests at the top run before the device-lock test, the lock test
     * gates every later action not listed in readOnlyAction, and every action after the group
     * branch needs editor access.
     */
    public static void handleAction(ServerPlayer p,Action action) {
                // The owner view is sent only within reach.
                if(action.action.equals("security_owner")) {
                    if(near(p,action.pos))PacketDistributor.sendToPlayer(p,new State(action.pos,"security_owner",
                            Program.JSON.toJson(SecurityService.ownerView(p,action.pos))));
                    return;
                }
                // A malformed body is ignored, but the owner view and security state are still
                // resent, so the screen shows the settings actually in force.
                if(action.action.equals("security_owner_change")) {
                    if(!near(p,action.pos))return;
                    try{
                        SecurityService.OwnerView r=Program.JSON.fromJson(action.json,
                                SecurityService.OwnerView.class);
                        if(r!=null)SecurityService.updateOwner(p,action.pos,r.colors(),r.enabled());
                    }catch(RuntimeException ignored){}
                    PacketDistributor.sendToPlayer(p,new State(action.pos,"security_owner",
                            Program.JSON.toJson(SecurityService.ownerView(p,action.pos))));
                    securityState(p,action.pos,"");
                    return;
                }
                // machinePanelAllowed runs first and may extend the session even when the reach
                // test then fails.
                if(action.action.equals("panel_request")) {
                    if(machinePanelAllowed(p,action.pos)&&near(p,action.pos))panelState(p,action.pos);
                    return;
                }
                // Opens node editing from a panel: a controller directly, else the single
                // controller owning the endpoint through the remote-context path, else a material
                // processor's own node editor. With none of these, nothing happens.
                if(action.action.equals("panel_nodes")) {
                    if(!near(p,action.pos)||!p.mayBuild()||!p.serverLevel().mayInteract(p,action.pos))return;
                    if(p.serverLevel().getBlockEntity(action.pos) instanceof ControllerEntity)
                        openController(p,action.pos);
                    else {
                        Optional<BlockPos>owner=EndpointControllers.unique(
                                p.serverLevel(),action.pos);
                        if(owner.isPresent())openControllerContext(
                                p,owner.get(),action.pos,CoreNodeWorks.CONTROLLER);
                        else if(p.serverLevel().getBlockEntity(
                                action.pos) instanceof MaterialProcessorEntity)MachineNet.openNodes(
                                        p,action.pos);
                    }
                    return;
                }
                if(action.action.equals("security_status")) {
                    if(near(p,action.pos))securityState(p,action.pos,"");
                    return;
                }
                // The body is an int array; any parse or authentication exception reports "Entry
                // rejected".
                if(action.action.equals("security_auth")) {
                    if(!near(p,action.pos))return;
                    try{
                        SecurityService.Authentication result=SecurityService.authenticate(
                                p,action.pos,Program.JSON.fromJson(action.json,int[].class));
                        securityState(p,action.pos,result.message());
                    }catch(RuntimeException invalid){
                        securityState(p,action.pos,"Entry rejected");
                    }
                    return;
                }
                // Device-lock gate for the actions below. The refusal goes to the security screen;
                // a label deletion also gets a chat message, since false sends it to chat rather
                // than the action bar.
                if(!readOnlyAction(action)&&!SecurityService.canModify(p,action.pos)) {
                    securityState(p,action.pos,"Device locked");
                    if(action.action.equals("ep_label_delete"))p.displayClientMessage(
                            Component.literal("OmniTool: device locked; label deletion canceled"),false);
                    return;
                }
                if(action.action.equals("live_stop")){
                    liveSelections.remove(p.getUUID());
                    return;
                }
                // Closing the editor drops both the live-data selection and the remote endpoint
                // session.
                if(action.action.equals("editor_close")){
                    liveSelections.remove(p.getUUID());
                    editorEndpoints.remove(p.getUUID());
                    return;
                }
                // Hover info for an OmniTool in any mode; only attachable blocks or cable cover
                // owners answer.
                if(action.action.equals("tool_target")) {
                    if(!near(p,action.pos)||!(p.getMainHandItem().is(OmniControl.OMNI_TOOL.get())
                        ||p.getOffhandItem().is(OmniControl.OMNI_TOOL.get()))) return;
                    ServerLevel level=p.serverLevel();
                    BlockState state=level.getBlockState(action.pos);
                    if(!CableRoutes.attachable(level,action.pos)
                       &&!(level.getBlockEntity(action.pos) instanceof CableCovers.Owner))return;
                    List<String>rows=new ArrayList<>();
                    int networkColors=0;
                    Set<String>names=Labels.get(level).at(action.pos);
                    if(!names.isEmpty())rows.add("Labels: "+String.join(", ",names));
                    // A controller reports its single colour bit, or Unbound with mask 0. Other
                    // endpoints report their colour mask and storage exposure; for example, the
                    // colours with ordinals 0 and 3 give mask 9, and both names are listed.
                    if(state.is(OmniControl.CONTROLLER.get())
                       &&level.getBlockEntity(action.pos) instanceof ControllerEntity controller){
                        CableNetwork network=controller.network();
                        rows.add("Network: "+(network.color==null?"Unbound":network.color.name()));
                        if(network.color!=null)networkColors=1<<network.color.ordinal();
                    }else if(!(level.getBlockEntity(action.pos) instanceof CableCovers.Owner)) {
                        EndpointNetworks.Settings settings=EndpointNetworks.get(level)
                                .at(level,action.pos);
                        networkColors=settings.colors();
                        List<String>colors=new ArrayList<>();
                        for(CableColor color:CableColor.values())
                            if((settings.colors()&1<<color.ordinal())!=0)colors.add(color.name());
                        rows.add("Networks: "+(colors.isEmpty()?"None":String.join(", ",colors)));
                        rows.add("Storage Exposure: "+(settings.storageExposure()?"On":"Off"));
                    }
                    // For a covered conduit, the mask is the OR of the route and attachment masks
                    // over all six faces and replaces any earlier value; a route mask of 1 on one
                    // face and an attachment mask of 4 on another give 5.
                    if(p.serverLevel().getBlockEntity(action.pos)
                            instanceof CableCovers.Owner covered) {
                        ConduitSegment segment=(ConduitSegment)p.serverLevel()
                                .getBlockEntity(action.pos);
                        rows.add("Jacket: "+segment.jacket().name());
                        rows.add("Covers: "+covered.covers().faces().size()+" / 6");
                        int channels=0;
                        for(Direction face:Direction.values())
                            channels|=segment.routeMask(face)|segment.attachmentMask(face);
                        networkColors=channels;
                        ArrayList<String>channelNames=new ArrayList<>();
                        for(CableColor color:CableColor.values())
                            if((channels&1<<color.ordinal())!=0)channelNames.add(color.name());
                        rows.add("Networks: "+(channelNames.isEmpty()
                                ?"None":String.join(" / ",channelNames)));
                        if(p.isShiftKeyDown())rows.add("Wrench: click covered face to remove");
                    }
                    PacketDistributor.sendToPlayer(p,new State(action.pos,"tool_target",
                            Program.JSON.toJson(new ToolTarget(action.pos,
                                    state.getBlock().getName().getString(),rows,networkColors))));
                    return;
                }
                // Block-specific configuration. Reach here is a plain squared distance to the
                // centre, without the alive, spectator and chunk tests of near. The endpoint
                // screen is resent only when the extension asks for it.
                if(action.action.equals("endpoint_extra")) {
                    if(p.mayBuild()&&p.serverLevel().mayInteract(p,action.pos)
                       &&p.distanceToSqr(action.pos.getCenter())<=64
                       &&p.serverLevel().getBlockEntity(action.pos) instanceof
                               EndpointConfiguration extension) {
                        extension.openConfiguration(p,action.json);
                        if(extension.refreshAfterConfiguration(action.json))
                            endpointState(p,action.pos,"");
                    }
                    return;
                }
                // Binds a CONFIGURE-mode OmniTool to the controller at pos. Success clears the
                // remembered label target and forces an overlay; either way, the outcome is shown
                // on the endpoint screen.
                if(action.action.equals("endpoint_bind")) {
                    ItemStack tool=heldOmniTool(p);
                    if(!near(p,action.pos)||!p.mayBuild()||!p.serverLevel().mayInteract(p,action.pos)
                            ||tool.isEmpty()||ToolMode.read(tool)!=ToolMode.CONFIGURE
                            ||!(p.serverLevel().getBlockEntity(action.pos) instanceof ControllerEntity)) return;
                    String message;
                    try{
                        GunState.bind(tool,p.serverLevel(),action.pos);
                        labelTargets.remove(p.getUUID());
                        message="OmniTool bound to this Controller";
                        overlay(p,true);
                    }catch(IllegalArgumentException invalid){
                        message=invalid.getMessage();
                    }
                    endpointState(p,action.pos,message);
                    return;
                }
                // fromMachine is computed before the other checks, so a valid panel session is
                // extended even when a later check rejects the request. Either a held wrench or
                // machine panel access is required.
                if(action.action.equals("endpoint_change")) {
                    boolean fromMachine=machinePanelAllowed(p,action.pos);
                    if(!near(p,action.pos)||!p.mayBuild()||!p.serverLevel().mayInteract(p,action.pos)
                            ||(!heldWrench(p)&&!fromMachine)
                            ||!CableRoutes.attachable(p.serverLevel(),action.pos))return;
                    EndpointChange change;
                    try{change=Program.JSON.fromJson(action.json,EndpointChange.class);
                    }catch(RuntimeException invalid){return;}
                    if(change==null||change.field()==null)return;
                    // On a controller only color applies: the value must be a valid CableColor
                    // ordinal, and it sets the cable colour outright.
                    if(p.serverLevel().getBlockState(action.pos).is(OmniControl.CONTROLLER.get())) {
                        if(change.field().equals("color")&&change.value()>=0
                                &&change.value()<CableColor.values().length
                                &&p.serverLevel().getBlockEntity(action.pos)
                                instanceof ControllerEntity c){
                            c.setCableColor(CableColor.values()[change.value()]);
                            endpointState(p,action.pos,"Controller network: "+c.cableColor.name());
                        }
                        return;
                    }
                    EndpointNetworks endpoints=EndpointNetworks.get(p.serverLevel());
                    EndpointNetworks.Settings old=endpoints.at(p.serverLevel(),action.pos);
                    int colors=old.colors();
                    boolean exposure=old.storageExposure();
                    // For other endpoints, color toggles one bit: mask 0b0101 with value 2 becomes
                    // 0b0001. exposure flips only where storage exposure is supported, and any
                    // other field changes nothing.
                    switch(change.field()){
                        case"color"->{
                            if(change.value()<0||change.value()>=CableColor.values().length)return;
                            colors^=1<<change.value();
                        }
                        case"exposure"->{
                            if(!StorageExposureSupport.supports(p.serverLevel(),action.pos))return;
                            exposure=!exposure;
                        }
                        default->{return;}
                    }
                    // A label group spreads the change to every member. If any member is locked,
                    // nothing is written; incompatible members are skipped, and faces are reset to
                    // all six (63).
                    try{
                        List<BlockPos>group=p.serverLevel().getBlockEntity(action.pos)
                                instanceof NodeWorksLabelGroup grouped
                                ?grouped.labelGroup(p.serverLevel()):List.of(action.pos);
                        if(group.stream().anyMatch(member->!SecurityService.canModify(p,member)))return;
                        for(BlockPos member:group)
                            if(CableNetwork.compatible(p.serverLevel(),member))
                                endpoints.set(p.serverLevel(),member,
                                        new EndpointNetworks.Settings(colors,63,exposure));
                    }catch(IllegalArgumentException invalid){return;}
                    if(p.serverLevel().getBlockEntity(action.pos)
                            instanceof NodeWorksLabelGroup grouped)
                        grouped.configurationChanged(p.serverLevel());
                    // The reply goes to whichever screen the request came from.
                    if(fromMachine)panelState(p,action.pos);
                    else openEndpoint(p,action.pos);
                    return;
                }
                // OmniTool label actions on endpoints, with controllers excluded. Inside the try,
                // failures become the status message rather than aborting; only a missing tool or
                // an unknown action returns without a reply.
                if(action.action.startsWith("endpoint_label_") || action.action.equals("ep_label_delete")) {
                    if(!near(p,action.pos)||!p.mayBuild()||!p.serverLevel().mayInteract(p,action.pos)
                            ||!heldWrench(p)||!configurable(p.serverLevel(),action.pos)) {
                        if(action.action.equals("ep_label_delete")) p.displayClientMessage(
                                Component.literal("OmniTool: stay within 8 blocks and hold the configured tool "
                                        + "to delete a network label"),false);
                        return;
                    }
                    if(p.serverLevel().getBlockState(action.pos).is(OmniControl.CONTROLLER.get())) return;
                    ItemStack tool=heldOmniTool(p);
                    if(tool.isEmpty()) return;
                    String message="Saved";
                    try{
                        GunState.requireTarget(tool,p.serverLevel(),action.pos);
                        UUID controllerId=boundControllerId(p.serverLevel(),tool);
                        Labels labels=Labels.get(p.serverLevel());
                        // The targets are the label group, or just pos. They must number 1 to 1024
                        // and all be modifiable.
                        List<BlockPos>targets=p.serverLevel().getBlockEntity(action.pos)
                                instanceof NodeWorksLabelGroup grouped
                                ?grouped.labelGroup(p.serverLevel()):List.of(action.pos);
                        if(targets.stream().anyMatch(member->!SecurityService.canModify(p,member)))
                            throw new IllegalArgumentException("Device locked");
                        if(targets.isEmpty()||targets.size()>1024)
                            throw new IllegalArgumentException("Invalid display label group");
                        switch(action.action){
                            // "Already assigned" is reported only when no target gained the label.
                            case"endpoint_label_add"->{
                                boolean added=false;
                                for(BlockPos target:targets)
                                    added|=labels.addForNetwork(target,action.json,targetFace(p,action.pos),controllerId);
                                if(!added)message="Already assigned";
                            }
                            case"endpoint_label_remove"->{
                                boolean removed=false;
                                for(BlockPos target:targets)removed|=labels.remove(target,action.json);
                                if(!removed)message="Label not assigned";
                            }
                            // A deletion may touch blocks across the whole network, so every
                            // player's overlay in the level is forced.
                            case"ep_label_delete"->{
                                message="Deleted from "+deleteNetworkLabel(p,action.pos,action.json,tool)
                                    +" blocks on this network";
                            for(ServerPlayer viewer:p.serverLevel().players())overlay(viewer,true);
                            }
                            case"endpoint_label_copy"->{
                                GunState.replaceActive(tool,labels.atForNetwork(action.pos,controllerId));
                                message="Copied device labels to OmniTool";
                            }
                            case"endpoint_label_clear"->{
                                GunState.clearActive(tool);
                                message="Cleared OmniTool copied labels";
                            }
                            // Applies every copied label to every target at the remembered face;
                            // an empty copy is an error.
                            case"endpoint_label_apply"->{
                                List<String>copied=GunState.read(tool).activeLabels;
                                if(copied.isEmpty())throw new IllegalArgumentException("No copied labels");
                                for(BlockPos target:targets)for(String name:copied)
                                    labels.addForNetwork(target,name,targetFace(p,action.pos),controllerId);
                                message="Applied copied labels";
                            }
                            default->{return;}
                        }
                        if(p.serverLevel().getBlockEntity(action.pos)
                                instanceof NodeWorksLabelGroup grouped)
                            grouped.configurationChanged(p.serverLevel());
                        for(BlockPos target:targets)refreshOverlays(p,target);
                    }catch(IllegalArgumentException | ArithmeticException invalid){
                        // The exception message, including one from an ArithmeticException,
                        // becomes the status text.
                        message=invalid.getMessage();
                    }
                    if(action.action.equals("ep_label_delete"))
                        p.displayClientMessage(Component.literal("OmniTool: "+message),false);
                    endpointState(p,action.pos,message);
                    return;
                }
                // Sets a connector face's channels. The face must be a device face, and the block
                // on that side must be modifiable. A color of -1 clears the mask; a controller
                // neighbour gets exactly one channel, and any other neighbour toggles the chosen
                // one.
                if(action.action.equals("connector_tap")) {
                    if(!near(p,action.pos)||!p.mayBuild()||!p.serverLevel().mayInteract(p,action.pos)
                            ||!heldWrench(p))return;
                    if(!(p.serverLevel().getBlockEntity(action.pos) instanceof OmniConnectorEntity connector))
                        return;
                    ConnectorTap selection;
                    try{selection=Program.JSON.fromJson(action.json,ConnectorTap.class);}
                    catch(RuntimeException invalid){return;}
                    if(selection==null||selection.face()==null||selection.color()<-1
                            ||selection.color()>=CableColor.values().length)return;
                    Direction face;
                    try{face=Direction.byName(selection.face());}catch(RuntimeException invalid){return;}
                    if(face==null||(connector.deviceMask()&1<<face.ordinal())==0)return;
                    if(!SecurityService.canModify(p,action.pos.relative(face)))return;
                    boolean controller=p.serverLevel().getBlockState(action.pos.relative(face))
                            .is(OmniControl.CONTROLLER.get());
                    if(selection.color()<0)connector.setMask(face,0);
                    else if(controller)connector.channel(face,CableColor.values()[selection.color()]);
                    else connector.toggleChannel(face,CableColor.values()[selection.color()]);
                    p.displayClientMessage(Component.literal(face.getName().toUpperCase(
                            Locale.ROOT)+" Omni Attachment: "+(connector.channelMask(face)==0
                            ?"Disabled":"mask "+connector.channelMask(face))),true);
                    // The screen closed itself after a controller face's single choice.
                    if(!controller)openConnectorTap(p,action.pos,face);
                    return;
                }
                if(action.action.equals("trace_stop")) {
                    if(p.serverLevel().getBlockEntity(action.pos) instanceof ControllerEntity c)
                        c.unsubscribeTrace(p.getUUID());
                    return;
                }
                // Graph save. A plain save_graph must leave the suppressed device groups and
                // machine nodes unchanged. Only save_graph_device may change them, and only with
                // edit rights, a base fingerprint matching the current filtered view, and
                // validateDeviceEdit passing. Every outcome sends a SaveResult, and the editor is
                // refreshed only on success.
                if(action.action.equals("save_graph") || action.action.equals("save_graph_device")) {
                    boolean success=false;
                    String error="";
                    try {
                        if(!editorAccess(p,action.pos)||!p.mayBuild()||!p.serverLevel().mayInteract(p,action.pos))
                            throw new IllegalArgumentException("Controller is not editable or is out of range");
                        if(!(p.serverLevel().getBlockEntity(action.pos)
                                instanceof ControllerEntity target))
                            throw new IllegalArgumentException("Controller is unavailable");
                        boolean deviceEdit=action.action.equals("save_graph_device");
                        DeviceEditRequest edit=deviceEdit
                                ?Program.JSON.fromJson(action.json,DeviceEditRequest.class):null;
                        if(deviceEdit&&(edit==null||edit.base()==null||edit.graph()==null
                                ||!canEditController(p,action.pos)
                                ||!currentDeviceEditBase(p,target,edit.base())))
                            throw new IllegalArgumentException("Device edit is stale or unauthorized; Reload the Controller");
                        // Device edits decode the inner graph; plain saves decode the whole body.
                        Program incoming=Program.decode(deviceEdit?edit.graph():action.json);
                        if(!deviceEdit&&(!incoming.suppressedDeviceGroups
                                .equals(target.program.suppressedDeviceGroups)
                                ||!incoming.suppressedMachineNodes
                                .equals(target.program.suppressedMachineNodes)))
                            throw new IllegalArgumentException("Use the confirmed device deletion action");
                        if(deviceEdit)validateDeviceEdit(p,target,incoming);
                        CatalogBlockNodes.validateSelections(p.serverLevel(),target.program,incoming);
                        // mergeGraph combines the incoming graph with the stored one for this
                        // player and attributes the edit to the local endpoint when there is one.
                        target.setAuthorizedProgram(SecurityService.mergeGraph(
                                p,target,incoming,localEndpoint(p,action.pos)));
                        target.status.clear();
                        target.status.add("Graph saved");
                        success=true;
                    } catch (IllegalArgumentException e) {
                        // A rejection with no message falls back to "Graph save rejected".
                        error=e.getMessage()==null?"Graph save rejected":e.getMessage();
                    }
                    PacketDistributor.sendToPlayer(p, new State(action.pos,"save_result",Program.JSON.toJson(
                            new SaveResult(fingerprint(action.json),success,error))));
                    if(success) controllerState(p,action.pos,false);
                    return;
                }
                // Node group library actions, all requiring full controller edit rights. Any
                // exception becomes "Group action failed: " plus its message or class name, and
                // the editor is refreshed afterwards; a successful import returns early after its
                // own refresh.
                if(action.action.startsWith("group_")) {
                    String result;
                    try {
                        if(!canEditController(p,action.pos))
                            throw new IllegalArgumentException("Controller is not editable");
                        if(!(p.serverLevel().getBlockEntity(action.pos) instanceof
                                ControllerEntity controller))
                            throw new IllegalArgumentException("Controller unavailable");
                        if(action.action.equals("group_import_drive")
                                ||action.action.equals("group_import_library")) {
                            GroupImport request=Program.JSON.fromJson(action.json,GroupImport.class);
                            // The coordinates are widened to long before Math.abs, because
                            // Math.abs(Integer.MIN_VALUE) stays negative and would pass an int
                            // bound check.
                            if(request==null||request.id()==null
                                    ||Math.abs((long)request.x())>100000L
                                    ||Math.abs((long)request.y())>100000L)
                                throw new IllegalArgumentException("Invalid program import");
                            boolean drive=action.action.equals("group_import_drive");
                            BlueprintEnvelope envelope=NodeGroupLibrary.read(p.serverLevel(),
                                    controller,p.getUUID(),UUID.fromString(request.id()),drive);
                            // The import goes into the player's filtered view. Through a machine
                            // endpoint, it goes into that machine's local layout, tagged with the
                            // view key, and is folded back to canonical form before merging.
                            Program replacement=SecurityService.filterGraph(
                                    p,controller,controller.program);
                            EditorEndpoint local=editorEndpoints.get(p.getUUID());
                            LocalNodeContext.View localView=local!=null
                                    &&local.controller().equals(action.pos)
                                    &&p.serverLevel().getBlockEntity(local.endpoint()) instanceof
                                            LocalNodeContext logical
                                    ?logical.localNodeView():null;
                            if(localView==null)NodeGroups.loadNew(replacement,envelope,
                                    request.x(),request.y(),"");
                            else {
                                Program localLayout=LocalEditorLayout.open(replacement,localView);
                                NodeGroups.loadNew(localLayout,envelope,request.x(),
                                        request.y(),localView.key());
                                replacement=LocalEditorLayout.canonical(
                                        localLayout,replacement,localView);
                            }
                            CatalogBlockNodes.validateSelections(
                                    p.serverLevel(),controller.program,replacement);
                            controller.setAuthorizedProgram(SecurityService.mergeGraph(
                                    p,controller,replacement,localEndpoint(p,action.pos)));
                            PacketDistributor.sendToPlayer(p,new State(action.pos,"group_result",
                                    "Loaded program "+envelope.name()));
                            controllerState(p,action.pos,false);
                            return;
                        }
                        // The body is "groupId" or "groupId|fileId", split at the first '|'. The
                        // group must already exist in the stored program.
                        String[]parts=action.json.split("\\|",2);
                        Program.Group group=controller.program.groups.stream()
                                .filter(g->g.id.equals(parts[0])).findFirst()
                                .orElseThrow(()->new IllegalArgumentException(
                                        "Save the Group before using the library"));
                        switch(action.action) {
                            case"group_save_drive","group_save_library"-> {
                                boolean drive=action.action.equals("group_save_drive");
                                BlueprintEnvelope envelope=NodeGroupLibrary.save(
                                        p.serverLevel(),controller,p.getUUID(),group,drive);
                                result="Saved Group "+envelope.name()+" ("+envelope.id()+")";
                            }
                            // Loading needs the file id, and the drive variant also needs a drive
                            // on the network. The file's content goes into the destination group
                            // of the filtered view, which is then validated and merged like a
                            // save.
                            case"group_load_drive","group_load_library"-> {
                                if(parts.length!=2)throw new IllegalArgumentException(
                                        "Select a Group file");
                                boolean drive=action.action.equals("group_load_drive");
                                if(drive&&!NodeGroupLibrary.hasDrive(controller))
                                    throw new IllegalArgumentException(
                                            "No Blueprint Archive Drive on this network");
                                BlueprintEnvelope envelope=NodeGroupLibrary.read(
                                        p.serverLevel(),controller,p.getUUID(),
                                        UUID.fromString(parts[1]),drive);
                                Program replacement=SecurityService.filterGraph(
                                        p,controller,controller.program);
                                Program.Group destination=replacement.groups.stream()
                                        .filter(g->g.id.equals(group.id)).findFirst().orElseThrow();
                                NodeGroups.loadInto(replacement,destination,envelope);
                                CatalogBlockNodes.validateSelections(
                                        p.serverLevel(),controller.program,replacement);
                                controller.setAuthorizedProgram(SecurityService.mergeGraph(p,controller,
                                        replacement,localEndpoint(p,action.pos)));
                                result="Loaded Group "+envelope.name();
                            }
                            default->{return;}
                        }
                    } catch(Exception error) {
                        result="Group action failed: "+
                                (error.getMessage()==null?error.getClass().getSimpleName():error.getMessage());
                    }
                    PacketDistributor.sendToPlayer(p,new State(action.pos,"group_result",result));
                    controllerState(p,action.pos,false);
                    return;
                }
                // Every action below requires editor access to pos.
                if(!editorAccess(p,action.pos)) return;
                // Live data for one visible node whose kind NodeLiveData supports; an unsupported
                // or hidden node clears the selection. Repeats for the same controller and node
                // within 8 ticks are dropped: served at 100, a request at 105 is ignored and one
                // at 108 is served.
                if(action.action.equals("live")) {
                    if(!(p.serverLevel().getBlockEntity(action.pos) instanceof ControllerEntity controller))
                        return;
                    int nodeId;
                    try{nodeId=Integer.parseInt(action.json);}catch(NumberFormatException invalid){return;}
                    Program.Node node=SecurityService.filterGraph(p,controller,controller.program)
                            .node(nodeId);
                    if(node==null||!NodeLiveData.supports(node.kind)) {
                        liveSelections.remove(p.getUUID());
                        return;
                    }
                    long tick=p.serverLevel().getGameTime();
                    LiveSelection previous=liveSelections.get(p.getUUID());
                    if(previous!=null&&previous.controller.equals(action.pos)
                            &&previous.node==nodeId&&tick-previous.tick<8)return;
                    liveSelections.put(p.getUUID(),new LiveSelection(action.pos.immutable(),nodeId,tick));
                    LiveData.Snapshot snapshot=NodeLiveData.collect(controller,nodeId);
                    if(snapshot!=null) {
                        PacketDistributor.sendToPlayer(p,
                                new State(action.pos,"live",Program.JSON.toJson(snapshot)));
                    }
                    return;
                }
                // Tracing is allowed only while security hides no node. The body is the point to
                // read after, clamped at 0, and 32 is passed as the batch limit; the request also
                // subscribes the player.
                if(action.action.equals("trace")) {
                    if(!(p.serverLevel().getBlockEntity(action.pos) instanceof ControllerEntity c))
                        return;
                    long after;
                    try {
                        after=Long.parseLong(action.json);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if(SecurityService.filterGraph(p,c,c.program).nodes.size()
                            !=c.program.nodes.size())return;
                    c.subscribeTrace(p.getUUID());
                    LiveTrace.Batch batch=c.traceSince(Math.max(0L,after),32);
                    PacketDistributor.sendToPlayer(p,new State(action.pos,"trace",
                            Program.JSON.toJson(batch)));
                    return;
                }
                if(action.action.equals("overlay")) {
                    overlay(p);
                    return;
                }
                // Binds the held label gun to the controller at pos and shows the result on the
                // action bar.
                if(action.action.equals("gun_bind")) {
                    if(!labelTool(heldGun(p))||!p.mayBuild()
                            ||!p.serverLevel().mayInteract(p,action.pos))return;
                    try {
                        GunState.bind(heldGun(p),p.serverLevel(),action.pos);
                        labelTargets.remove(p.getUUID());
                        p.displayClientMessage(Component.literal("Omni Label Gun bound to controller "
                                +action.pos.toShortString()),true);
                        overlay(p,true);
                    } catch(IllegalArgumentException e) {
                        p.displayClientMessage(Component.literal(e.getMessage()),true);
                    }
                    return;
                }
                if(action.action.equals("gun_click") || action.action.equals("gun_air")) {
                    gunClick(p,action);
                    return;
                }
                // Label gun screen actions, which need a label tool in either hand. A target that
                // cannot be labelled is silently ignored, while other failures are sent back as
                // the label screen message.
                if(action.action.startsWith("label") || action.action.equals("gun_config")
                        || action.action.equals("gun_apply")) {
                    if(!labelTool(p.getMainHandItem())&&!labelTool(p.getOffhandItem()))return;
                    try {
                        if(!p.mayBuild()||!p.serverLevel().mayInteract(p,action.pos))
                            throw new IllegalArgumentException("You cannot label this device");
                        if(!labelable(p,action.pos)) return;
                        GunState.requireTarget(heldGun(p),p.serverLevel(),action.pos);
                        Labels labels=Labels.get(p.serverLevel());
                        String message="Saved";
                        switch(action.action){
                            case"label","label_add"->{
                                    if(!labels.addForNetwork(action.pos,action.json,
                                            targetFace(p,action.pos),boundControllerId(p)))
                                        message="Already assigned";
                                }
                            case"label_remove"->{
                                    if(!labels.remove(action.pos,action.json))message="Label not assigned";
                                }
                            // The client sends a whole GunState, but the binding fields are copied
                            // from the current gun, so only the settings come from the client.
                            case"gun_config"->{
                                    GunState gun=Program.JSON.fromJson(action.json,GunState.class);
                                    gun.copyBindingFrom(GunState.read(heldGun(p)));
                                    GunState.write(heldGun(p),gun);
                                }
                            case"gun_apply"->{
                                    if(!GunState.apply(labels,action.pos,heldGun(p)))message="Already assigned";
                                }
                            case"label_delete_library"->{
                                    message="Deleted from "
                                            +deleteNetworkLabel(p,action.pos,action.json)
                                            +" blocks on this network";
                                    for(ServerPlayer viewer:p.serverLevel().players())
                                        overlay(viewer,true);
                                }
                            default->{return;}
                        }
                        labelState(p,action.pos,message,false);
                        refreshOverlays(p,action.pos);
                    }catch(IllegalArgumentException e){labelState(p,action.pos,e.getMessage(),false);}
                    return;
                }
                // Remaining controller editor actions, which need a ControllerEntity at pos.
                if(!(p.serverLevel().getBlockEntity(action.pos) instanceof ControllerEntity c)) return;
                try {
                    // "save" needs only build, interact and editor access at this point, as
                    // save_graph does. Every other action here also needs full controller edit
                    // rights.
                    if(!p.mayBuild()||!p.serverLevel().mayInteract(p,action.pos)||!editorAccess(p,action.pos)
                            ||(!action.action.equals("save")&&!canEditController(p,action.pos))) return;
                    switch(action.action) {
                        case "save" -> {
                            Program incoming=Program.decode(action.json);
                            if(!incoming.suppressedDeviceGroups.equals(c.program.suppressedDeviceGroups)
                                    ||!incoming.suppressedMachineNodes.equals(c.program.suppressedMachineNodes))
                                throw new IllegalArgumentException("Use the confirmed device deletion action");
                            CatalogBlockNodes.validateSelections(
                                    p.serverLevel(),c.program,incoming);
                            c.setAuthorizedProgram(SecurityService.mergeGraph(
                                    p,c,incoming,localEndpoint(p,action.pos)));
                            c.status.clear();
                            c.status.add("Graph saved");
                        }
                        // step calls execute; refresh changes nothing and only resends the editor
                        // state.
                        case "step" -> c.execute();
                        case "refresh" -> {}
                        default -> {
                            return;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Rejections are stored in the controller's status, so the refreshed editor
                    // shows them.
                    c.status.clear();
                    c.status.add("Rejected: " + e.getMessage());
                }
                controllerState(p, action.pos, false);
    }

    /**
     * Server-to-client message: mode names the screen or update, and json carries the body. The
     * codec writes pos, mode and json in that order and reads them back in the same order; mode is
     * limited to 24 characters and json to 150000.
     */
    public record State(BlockPos pos, String mode, String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("omnicontrol", "state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((b, s) -> {
            b.writeBlockPos(s.pos);
            b.writeUtf(s.mode, 24);
            b.writeUtf(s.json, 150_000);
        }, b -> new State(b.readBlockPos(), b.readUtf(24), b.readUtf(150_000)));

        public CustomPacketPayload.Type<State> type() {
            return TYPE;
        }
    }

    /**
     * Client-to-server request. action is limited to 24 characters and json to 102048, and readUtf
     * fails on longer strings.
     */
    public record Action(BlockPos pos, String action, String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("omnicontrol", "action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((b, a) -> {
            b.writeBlockPos(a.pos);
            b.writeUtf(a.action, 24);
            b.writeUtf(a.json, 102_048);
        }, b -> new Action(b.readBlockPos(), b.readUtf(24), b.readUtf(102_048)));

        public CustomPacketPayload.Type<Action> type() {
            return TYPE;
        }
    }

    /**
     * Remote editor session: the controller being edited, the endpoint the player must stay near,
     * and the node context id sent to the client.
     */
    private record EditorEndpoint(BlockPos controller,BlockPos endpoint,ResourceLocation context) {
    }

    /**
     * Block and face last opened for labelling; face may be null.
     */
    private record LabelTarget(BlockPos pos, Direction face) {
    }

    /**
     * Live-data selection with the tick it was last served, used by the 8-tick repeat filter.
     */
    private record LiveSelection(BlockPos controller,int node,long tick) {
    }
}
