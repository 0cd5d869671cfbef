/*
 * Keeps an energy buffer that power networks fill and that each server tick drains into a docked
 * OmniTool, and keeps that tool's locator cells matched to a Survey loadout node held by the one
 * Controller reachable from this position. Dock changes set uploadPending, which tick or open
 * turns into a syncLoadout call, and tick also reruns syncLoadout every 20 game ticks while the
 * dock is occupied. syncLoadout stores its result text in loadoutStatus, which syncStatus maps to
 * a small code for the menu. sync sends block updates whose tag carries the dock, fe and charging
 * state into the client fields.
 */
package com.pelredex.omnicontrol.survey;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.nodeworks.CoreNodeWorks;
import com.pelredex.omnicontrol.api.nodeworks.EndpointConfiguration;
import com.pelredex.omnicontrol.api.nodeworks.EndpointControllers;
import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.api.nodeworks.MachineStateProvider;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksEndpoint;
import com.pelredex.omnicontrol.api.nodeworks.PowerNetworks;
import com.pelredex.omnicontrol.api.nodeworks.VisualMachineEntity;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.security.SecurityService;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

/** Charging dock with a fixed 200000 FE buffer that feeds a docked OmniTool at up to 400 FE per tick. */
public final class SurveyStationEntity extends VisualMachineEntity
		implements MachineStateProvider, EndpointConfiguration, NodeWorksEndpoint, LocalNodeContext, PowerNetworks.Endpoint {
	/**
	 * Upper bound for fe, kept by receiveEnergy and by the clamp in loadAdditional.
	 */
	public static final int CAPACITY = 200000;
	/**
	 * Most FE moved into the docked tool per tick; receiveEnergy accepts up to four times this
	 * (1600) per call.
	 */
	public static final int CHARGE_RATE = 400;
	private int fe;
	private UUID lastUser;
	private boolean charging;
	private boolean uploadPending;
	/**
	 * Random per instance until loadAdditional replaces it; syncLoadout writes it into a loadout
	 * node's payload to bind that node to this station.
	 */
	private UUID stationId = UUID.randomUUID();
	/**
	 * Last result of syncLoadout; syncStatus matches its exact text or prefix, so changing these
	 * messages changes the status codes the menu shows.
	 */
	private String loadoutStatus = "Connect one Controller with a Survey loadout";
	/**
	 * One slot that takes a single OmniTool; every change flags a resync when the slot is
	 * non-empty and pushes a client update.
	 */
	private final ItemStackHandler dock = new ItemStackHandler(1) {
		@Override public boolean isItemValid(int slot, ItemStack stack) { return stack.is(OmniControl.OMNI_TOOL.get()); }
		@Override public int getSlotLimit(int slot) { return 1; }
		@Override protected void onContentsChanged(int slot) {
			uploadPending = !getStackInSlot(0).isEmpty();
			setChanged();
			sync();
		}
	};
	private final IEnergyStorage energy = new IEnergyStorage() {
		@Override public int getEnergyStored() { return fe; }
		@Override public int getMaxEnergyStored() { return CAPACITY; }
		@Override public boolean canReceive() { return true; }
		@Override public boolean canExtract() { return false; }
		@Override public int receiveEnergy(int maxReceive, boolean simulate) {
			// Example: fe 199500, maxReceive 5000 gives min(5000, min(500, 1600)) = 500, and a
			// negative maxReceive gives 0.
			int accepted = Math.min(Math.max(0, maxReceive), Math.min(CAPACITY - fe, CHARGE_RATE * 4));
			if (!simulate && accepted > 0) {
				fe += accepted;
				setChanged();
				sync();
			}
			return accepted;
		}
		@Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
	};
	/**
	 * Filled only by handleUpdateTag on the client; the server never reads them.
	 */
	public boolean clientDocked, clientCharging;
	public int clientFe;

	/**
	 * Bit 0 is set for a docked stack and bit 1 while charging, so docked and charging gives 3.
	 */
	@Override public int occupiedBayMask() { return (dock.getStackInSlot(0).isEmpty() ? 0 : 1) | (charging ? 2 : 0); }

	public SurveyStationEntity(BlockPos pos, BlockState state) { super(OmniControl.STATION_ENTITY.get(), pos, state); }
	public ItemStackHandler dock() { return dock; }
	@Override public IEnergyStorage energy() { return energy; }
	public int fe() { return fe; }
	public boolean charging() { return charging; }

	@Override public PowerNetworks.Role energyRole() { return PowerNetworks.Role.SINK; }
	/**
	 * Asks for nothing while the dock is empty; otherwise capped by free space, e.g. fe 199900
	 * gives 100.
	 */
	@Override public int demandedRate() { return dock.getStackInSlot(0).isEmpty() ? 0 : Math.min(CHARGE_RATE, CAPACITY - fe); }
	@Override public int consumedRate() { return charging ? CHARGE_RATE : 0; }

	/**
	 * Clears the flag before syncing, so each flagged dock change triggers one sync through this
	 * path.
	 */
	private void flushUpload() {
		if (!uploadPending || !(level instanceof ServerLevel)) return;
		uploadPending = false;
		syncLoadout();
	}

	/**
	 * Needs both canUse and modify permission; the result text goes to the player's action bar,
	 * and 0 is returned in every case.
	 */
	public int upload(ServerPlayer player) {
		if (!canUse(player) || !SecurityService.canModify(player, worldPosition)) return 0;
		lastUser = player.getUUID();
		String result = syncLoadout();
		player.displayClientMessage(Component.literal(result), true);
		return 0;
	}

	/**
	 * 64 is eight blocks squared from the block centre; the last check rejects this entity once
	 * another object occupies its position.
	 */
	private boolean canUse(ServerPlayer player) {
		return level instanceof ServerLevel && player.level() == level && player.isAlive() && player.mayBuild()
				&& player.distanceToSqr(worldPosition.getCenter()) <= 64 && player.serverLevel().mayInteract(player, worldPosition)
				&& level.getBlockEntity(worldPosition) == this;
	}

	/**
	 * Candidate nodes are Locator nodes with schema version 2 or lower; nodes already bound to
	 * this stationId win, and only when none exist are unbound nodes whose locatorId equals the
	 * docked tool's id considered. Exactly one candidate must remain.
	 */
	public String syncLoadout() {
		if (!(level instanceof ServerLevel server)) return loadoutStatus;
		ItemStack stack = dock.getStackInSlot(0);
		if (!stack.is(OmniControl.OMNI_TOOL.get()))
			return loadoutStatus = "No OmniTool docked";
		var owner = EndpointControllers.unique(server, worldPosition);
		if (owner.isEmpty() || !(server.getBlockEntity(owner.get()) instanceof ControllerEntity controller))
			return loadoutStatus = "Connect exactly one Controller with a Survey loadout";
		String toolId = LocatorState.read(stack).id().toString();
		var supported = controller.program.nodes.stream()
				.filter(node -> LocatorNodes.ID.toString().equals(node.typeId) && node.addonSchemaVersion <= 2)
				.toList();
		var candidates = supported.stream()
				.filter(node -> stationId.toString().equals(SurveyLoadouts.string(node, "stationId"))).toList();
		if (candidates.isEmpty()) candidates = supported.stream()
				.filter(node -> SurveyLoadouts.string(node, "stationId").isBlank()
						&& toolId.equals(SurveyLoadouts.string(node, "locatorId"))).toList();
		if (candidates.isEmpty())
			return loadoutStatus = "Open Survey Nodes from this Station and bind a Survey loadout";
		if (candidates.size() > 1)
			return loadoutStatus = "Multiple Survey loadouts match this Station";
		try {
			var node = candidates.getFirst();
			// A target id passes only if the world's catalog lists it and the block registry knows
			// it; any IllegalArgumentException in this block becomes the status text.
			var targets = SurveyLoadouts.resolve(controller.program, node,
					id -> SurveyCatalog.get(server).contains(null, id)
							&& BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(id)));
			var state = LocatorState.read(stack);
			boolean changed = false;
			// The stack is rewritten and clients updated only when at least one cell differs from
			// the resolved targets.
			for (int i = 0; i < LocatorState.CELLS; i++) if (!state.cell(i).equals(targets.get(i))) {
				state.cell(i, targets.get(i));
				changed = true;
			}
			if (changed) {
				state.write(stack);
				setChanged();
				sync();
			}
			// A node matched through the locatorId fallback is bound here, so later syncs find it
			// through the stationId filter.
			if (!node.addonPayload.has("stationId") || node.addonPayload.get("stationId").getAsString().isBlank()) {
				node.addonPayload.addProperty("stationId", stationId.toString());
				controller.setChanged();
			}
			LocatorNodes.synchronizedStation(node, this);
			return loadoutStatus = "Survey loadout synchronized";
		} catch (IllegalArgumentException exception) {
			return loadoutStatus = exception.getMessage();
		}
	}

	/**
	 * Anyone passing canUse may open the menu; only players with modify permission become lastUser
	 * and flush a pending upload. The position passed to openMenu is what the menu's buffer
	 * constructor reads.
	 */
	public void open(ServerPlayer player) {
		if (!canUse(player)) return;
		if (SecurityService.canModify(player, worldPosition)) { lastUser = player.getUUID(); flushUpload(); }
		player.openMenu(new SimpleMenuProvider(
				(id, inventory, p) -> new SurveyStationMenu(id, inventory, worldPosition),
				Component.literal("Omni Survey Station")), worldPosition);
	}

	@Override public List<EndpointConfiguration.Action> configurationActions() {
		return List.of(new EndpointConfiguration.Action("survey_station", "Survey Station"),
				new EndpointConfiguration.Action("locator_nodes", "Survey Nodes"));
	}

	/**
	 * Action ids match configurationActions; other ids do nothing.
	 */
	@Override public void openConfiguration(ServerPlayer player, String action) {
		if (action.equals("survey_station")) open(player);
		else if (action.equals("locator_nodes")) {
			var owner = EndpointControllers.unique(player.serverLevel(), worldPosition);
			if (owner.isPresent()) Net.openControllerContext(player, owner.get(), worldPosition, CoreNodeWorks.CONTROLLER);
			else player.displayClientMessage(Component.literal("Connect the Station to one Controller to edit Survey Nodes"), true);
		}
	}

	@Override public LocalNodeContext.View localNodeView() {
		return new LocalNodeContext.View(LocatorNodes.ID.toString(), "stationId", stationId.toString(), "OmniTool Survey", "Valid");
	}
	@Override public boolean allowsController(ControllerEntity controller) {
		return level instanceof ServerLevel && controller.network().errors.isEmpty()
				&& controller.network().boundary.contains(worldPosition);
	}

	/**
	 * Null when the dock is empty.
	 */
	public UUID dockedLocatorId() {
		ItemStack stack = dock.getStackInSlot(0);
		return stack.is(OmniControl.OMNI_TOOL.get()) ? LocatorState.read(stack).id() : null;
	}

	public UUID stationId() { return stationId; }
	/**
	 * Nodes bound to the old id match neither filter in syncLoadout afterwards, so they must be
	 * rebound.
	 */
	@Override public void regenerateNodeWorksIdentity() { stationId = UUID.randomUUID(); regenerateSecurityIdentity(); setChanged(); }
	public int dockedFe() {
		ItemStack stack = dock.getStackInSlot(0);
		return stack.is(OmniControl.OMNI_TOOL.get()) ? LocatorState.read(stack).fe() : 0;
	}
	public int dockedTargets() {
		ItemStack stack = dock.getStackInSlot(0);
		return stack.is(OmniControl.OMNI_TOOL.get()) ? LocatorState.read(stack).targets().size() : 0;
	}
	public int dockedAbilities() {
		ItemStack stack = dock.getStackInSlot(0);
		return stack.is(OmniControl.OMNI_TOOL.get()) ? LocatorState.read(stack).abilities().size() : 0;
	}
	/**
	 * An empty dock gives 0 whatever the stored text; both "Connect" messages give 2, and any
	 * other message, such as one from a thrown exception, gives 7.
	 */
	public int syncStatus() {
		if (dock.getStackInSlot(0).isEmpty()) return 0;
		if (loadoutStatus.equals("Survey loadout synchronized")) return 1;
		if (loadoutStatus.startsWith("Connect")) return 2;
		if (loadoutStatus.startsWith("Open Survey Nodes")) return 3;
		if (loadoutStatus.startsWith("Multiple Survey")) return 4;
		if (loadoutStatus.equals("Survey loadout requires at least one Target")) return 5;
		if (loadoutStatus.equals("Catalog target unavailable")) return 6;
		return 7;
	}

	/**
	 * Turns the syncStatus code back into text on the client; code 2's text differs from the
	 * stored message.
	 */
	public static String syncStatusText(int status) {
		return switch (status) {
			case 0 -> "Insert an OmniTool to synchronize";
			case 1 -> "Survey loadout synchronized";
			case 2 -> "Connect this Station to exactly one Controller";
			case 3 -> "Open Survey Nodes from this Station and bind a Survey loadout";
			case 4 -> "Multiple Survey loadouts match this Station";
			case 5 -> "Survey loadout requires at least one Target";
			case 6 -> "Catalog target unavailable";
			default -> "Survey loadout invalid; check NodeWorks Problems";
		};
	}

	/**
	 * Example transfer: fe 300 with the tool 100 below LocatorState.CAPACITY moves min(400,
	 * min(300, 100)) = 100. A change in charging sends an update at once, and while charging an
	 * update every 20 ticks refreshes the client fe.
	 */
	public void tick() {
		if (!(level instanceof ServerLevel server)) return;
		flushUpload();
		if (server.getGameTime() % 20 == 0 && !dock.getStackInSlot(0).isEmpty()) syncLoadout();
		ItemStack stack = dock.getStackInSlot(0);
		boolean now = false;
		if (stack.is(OmniControl.OMNI_TOOL.get()) && fe > 0) {
			var data = LocatorState.read(stack);
			int transfer = Math.min(CHARGE_RATE, Math.min(fe, LocatorState.CAPACITY - data.fe()));
			if (transfer > 0) {
				data.fe(data.fe() + transfer);
				data.write(stack);
				fe -= transfer;
				now = true;
				setChanged();
			}
		}
		if (now != charging) {
			charging = now;
			sync();
		}
		if (server.getGameTime() % 20 == 0 && charging) sync();
	}

	/**
	 * Only clients are notified, and they receive the tag built by getUpdateTag.
	 */
	private void sync() {
		if (level instanceof ServerLevel server)
			server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
		super.saveAdditional(tag, lookup);
		tag.putUUID("stationId", stationId);
		tag.putInt("fe", fe);
		tag.put("dock", dock.serializeNBT(lookup));
		// Omitted when no permitted player has used the station yet, so loading restores null.
		if (lastUser != null) tag.putUUID("lastUser", lastUser);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
		super.loadAdditional(tag, lookup);
		stationId = tag.hasUUID("stationId") ? tag.getUUID("stationId") : UUID.randomUUID();
		// A missing key reads as 0; out-of-range saved values are pulled into 0..CAPACITY.
		fe = Math.clamp(tag.getInt("fe"), 0, CAPACITY);
		dock.deserializeNBT(lookup, tag.getCompound("dock"));
		lastUser = tag.hasUUID("lastUser") ? tag.getUUID("lastUser") : null;
		// A loaded tool is flagged, so the first server tick resyncs its loadout.
		uploadPending = !dock.getStackInSlot(0).isEmpty();
	}

	@Override public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
		CompoundTag tag = super.getUpdateTag(lookup);
		tag.putBoolean("docked", !dock.getStackInSlot(0).isEmpty());
		tag.putBoolean("charging", charging);
		tag.putInt("fe", fe);
		// The full dock is sent so the client's handler mirrors the server's.
		tag.put("dock", dock.serializeNBT(lookup));
		return tag;
	}

	@Override public void handleUpdateTag(net.minecraft.nbt.CompoundTag tag, HolderLookup.Provider lookup) {
		super.handleUpdateTag(tag, lookup);
		clientDocked = tag.getBoolean("docked");
		clientCharging = tag.getBoolean("charging");
		clientFe = tag.getInt("fe");
		// The client dock is replaced only when the tag carries one.
		if (tag.contains("dock")) dock.deserializeNBT(lookup, tag.getCompound("dock"));
	}

	@Override public List<String> pickupFields() { return List.of("stationId", "securityDeviceId", "fe", "dock", "lastUser"); }
	@Override public List<String> pickupSummary() {
		return List.of(fe + " FE stored",
				dock.getStackInSlot(0).isEmpty() ? "Dock empty" : "OmniTool docked; contents stored");
	}
}
