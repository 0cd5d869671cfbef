/*
 * Carries a machine's configuration inside its dropped item and puts it back when the item is
 * placed again. pack writes a versioned compound under KEY in the stack's custom data, holding
 * pickup state, the exported controller program, NodeWorks scope and suppression, endpoint network
 * settings and labels. On placement, placed either restores at once or, while the level captures
 * block snapshots, parks a copy in PENDING until confirmed or removed settles it. Event handlers
 * release the scope keys of dropped items, clear labels and networks once the block is gone, and
 * show a tooltip for stored data.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.CableRoutes;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.graph.DeviceScopeTransfer;
import com.pelredex.omnicontrol.graph.ProgramStorage;
import com.pelredex.omnicontrol.network.EndpointNetworks;
import com.pelredex.omnicontrol.network.Labels;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

@EventBusSubscriber(modid = "omnicontrol")
public final class MachinePickup {
	/**
	 * Custom-data key that pack writes and that restore, dropped and tooltip read.
	 */
	public static final String KEY = "omniMachine";

	private MachinePickup() {}

	private record Placement(ItemStack stack, ServerPlayer placer) {}
	/**
	 * Placements held back while snapshot capture is on, per level and position; weak level keys
	 * let the map drop a level's entries once nothing else holds that level.
	 */
	private static final Map<ServerLevel, Map<BlockPos, Placement>> PENDING = new WeakHashMap<>();

	public static void placed(ServerLevel level, BlockPos pos, ItemStack stack, net.minecraft.world.entity.LivingEntity placer) {
		ServerPlayer player = placer instanceof ServerPlayer p ? p : null;
		// While snapshots are captured the placement can still be reverted, so a copy of the stack
		// is kept until confirmed; pos.immutable keeps a mutable position from changing the map
		// key afterwards.
		if (level.captureBlockSnapshots) {
			PENDING.computeIfAbsent(level, k -> new HashMap<>()).put(pos.immutable(),
					new Placement(stack.copy(), player));
		}
		else restore(level, pos, stack, player);
	}

	/**
	 * Removing the entry before restoring means a second call for the same position does nothing.
	 */
	public static void confirmed(ServerLevel level, BlockPos pos) {
		Map<BlockPos, Placement> entries = PENDING.get(level);
		if (entries == null) return;
		Placement placement = entries.remove(pos);
		if (placement != null) restore(level, pos, placement.stack(), placement.placer());
	}

	/**
	 * Discards a held placement without restoring anything.
	 */
	public static void removed(ServerLevel level, BlockPos pos) {
		Map<BlockPos, Placement> entries = PENDING.get(level);
		if (entries != null) entries.remove(pos);
	}

	public static void pack(ServerLevel level, BlockPos pos, BlockEntity entity, ItemStack stack) {
		CompoundTag data = new CompoundTag();
		// restore checks schema 1 and this item id, and rejects the stack if either differs.
		data.putInt("schema", 1);
		data.putString("block", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
		if (entity instanceof MachineStateProvider provider) {
			CompoundTag state = provider.pickupState();
			if (entity instanceof ControllerEntity controller) {
				// Controllers store the program from SecurityService.exportGraph, not
				// controller.program itself, plus a fixed three-line summary such as "Program
				// stored", "12 Nodes", "3 Groups".
				var portable = com.pelredex.omnicontrol.security.SecurityService.exportGraph(controller.program);
				ProgramStorage.write(state, portable);
				ListTag lines = new ListTag();
				lines.add(StringTag.valueOf("Program stored"));
				lines.add(StringTag.valueOf((portable.nodes.size() + " Nodes")));
				lines.add(StringTag.valueOf(portable.groups.size()+" Groups"));
				data.put("summary", lines);
			} else {
				ListTag lines = new ListTag();
				for (String line : provider.pickupSummary()) lines.add(StringTag.valueOf(line));
				data.put("summary", lines);
			}
			// DeviceScopeTransfer is asked first; the copy in the entity's persistent data is used
			// only when that returns null.
			CompoundTag scope = DeviceScopeTransfer.forDrop(level, pos, entity);
			if (scope == null && entity != null && entity.getPersistentData().contains("nodeWorksScope"))
				scope = entity.getPersistentData().getCompound("nodeWorksScope").copy();
			if (scope != null) state.put("nodeWorksScope", scope);
			if (entity instanceof LocalNodeContext context && context.localNodeView() != null) {
				// Suppression saved on the entity wins; only if it is empty is the DeviceLinks
				// entry for the view key used, and nothing is written when both are empty.
				CompoundTag intent = entity.getPersistentData().getCompound("nodeWorksSuppression");
				if (intent.isEmpty())
					intent = com.pelredex.omnicontrol.graph.DeviceLinks.get(level).suppression(context.localNodeView().key());
				if (!intent.isEmpty()) state.put("nodeWorksSuppression", intent.copy());
			}
			data.put("state", state);
		}
		EndpointNetworks.Settings endpoint = EndpointNetworks.get(level).at(pos);
		// A storage array with no endpoint settings at its position gets fixed settings written
		// instead of the NONE values.
		if (endpoint == EndpointNetworks.NONE && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("omnistorage:storage_array"))
			endpoint = new EndpointNetworks.Settings(0, 63, true);
		data.putInt("colors", endpoint.colors());
		data.putInt("faces", endpoint.faces());
		data.putBoolean("exposure", endpoint.storageExposure());
		ListTag labels = new ListTag();
		for (String label : Labels.get(level).at(pos)) {
			CompoundTag labelData = new CompoundTag();
			labelData.putString("name", label);
			Direction face = Labels.get(level).face(pos, label);
			if (face != null) labelData.putString("face", face.getName());
			labels.add(labelData);
		}
		data.put("labels", labels);
		// Existing custom data is copied and kept, so only the KEY entry is replaced and other
		// entries on the stack survive.
		CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		custom.put(KEY, data);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
	}

	public static void restore(ServerLevel level, BlockPos pos, ItemStack stack) {
		restore(level, pos, stack, null);
	}

	/**
	 * All or nothing: the entity's saved NBT is taken as a backup before any change, and any
	 * RuntimeException reloads it, clears the position's endpoint settings and labels, and logs a
	 * warning.
	 */
	public static void restore(ServerLevel level, BlockPos pos, ItemStack stack,
			ServerPlayer placer) {
		CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// A stack with no custom data at all leaves the newly placed block untouched.
		if (custom.isEmpty()) return;
		CompoundTag data = custom.getCompound(KEY);
		BlockEntity entity = level.getBlockEntity(pos);
		CompoundTag backup = entity == null ? null : entity.saveWithoutMetadata(level.registryAccess());
		try {
			// Custom data without KEY goes through migrateLegacyPickup and restorePickup only,
			// skipping the schema check, scope, endpoints and labels.
			if (!custom.contains(KEY)) {
				if (entity instanceof MachineStateProvider provider) {
					CompoundTag legacy = provider.migrateLegacyPickup(custom);
					rejectPrivateGraph(entity, legacy);
					provider.restorePickup(legacy);
				}
				if (entity != null) { entity.setChanged(); level.sendBlockUpdated(pos,
						entity.getBlockState(), entity.getBlockState(), Block.UPDATE_CLIENTS); }
				return;
			}
			// A wrong schema or an item id other than the one pack recorded throws, and the catch
			// below turns that into a rollback.
			if (data.getInt("schema") != 1 || !data.getString("block").equals(
					BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()))
				throw new IllegalArgumentException("Unsupported machine item schema/type");
			// Runs before restorePickup, so SecurityService.rejectImportedSecurity sees a
			// controller's program before any state is loaded.
			rejectPrivateGraph(entity, data.getCompound("state"));
			if (entity instanceof MachineStateProvider provider)
				provider.restorePickup(data.getCompound("state"));
			if (entity != null) {
				CompoundTag suppression = data.getCompound("state")
						.getCompound("nodeWorksSuppression");
				if (!suppression.isEmpty())
					entity.getPersistentData().put("nodeWorksSuppression", suppression.copy());
			}
			DeviceScopeTransfer.receive(level, pos, entity,
					data.getCompound("state").getCompound("nodeWorksScope"), placer);
			// Endpoint settings are not applied at a controller's position, nor where
			// CableRoutes.attachable is false.
			if (!level.getBlockState(pos).is(OmniControl.CONTROLLER.get())
					&& CableRoutes.attachable(level, pos))
				EndpointNetworks.get(level).set(level, pos,
						new EndpointNetworks.Settings(data.getInt("colors"), data.getInt("faces"),
								data.getBoolean("exposure")));
			// Clearing first makes the stored list replace the position's labels instead of adding
			// to them; blank names are skipped.
			Labels.get(level).clear(pos);
			for (Tag raw : data.getList("labels", Tag.TAG_COMPOUND)) {
				CompoundTag labelData = (CompoundTag)raw;
				String label = labelData.getString("name");
				if (!label.isBlank()) Labels.get(level).add(pos, label,
						Direction.byName(labelData.getString("face")));
			}
			if (entity != null) { entity.setChanged(); level.sendBlockUpdated(pos,
					entity.getBlockState(), entity.getBlockState(), Block.UPDATE_CLIENTS); }
			// Route recomputation is scheduled only after a successful restore.
			CableRoutes.scheduleAround(level, pos);
		} catch(RuntimeException error) {
			if (entity != null && backup != null)
				entity.loadWithComponents(backup, level.registryAccess());
			EndpointNetworks.get(level).clear(level, pos);
			Labels.get(level).clear(pos);
			org.slf4j.LoggerFactory.getLogger(MachinePickup.class).warn(
					"Cannot restore Omni machine item at {}: {}", pos, error.toString());
		}
	}

	/**
	 * Only a controller entity whose state holds a stored program is checked; anything else passes
	 * through.
	 */
	private static void rejectPrivateGraph(BlockEntity entity, CompoundTag state) {
		if (entity instanceof ControllerEntity && ProgramStorage.present(state))
			com.pelredex.omnicontrol.security.SecurityService.rejectImportedSecurity(
					ProgramStorage.read(state));
	}

	@SubscribeEvent
	public static void dropped(BlockDropsEvent event) {
		if (!(event.getState().getBlock() instanceof OmniMachineBlock)) return;
		for (ItemEntity dropped : event.getDrops()) {
			CompoundTag scope = dropped.getItem().getOrDefault(
					DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(KEY)
					.getCompound("state").getCompound("nodeWorksScope");
			if (!scope.isEmpty()) DeviceScopeTransfer.removedKey(event.getLevel(),
					event.getPos(), scope.getString("key"));
		}
		// Labels and endpoint settings are cleared only when the block at the position is no
		// longer the broken block type, so they stay if the same block is still there.
		if (!event.getLevel().getBlockState(event.getPos()).is(event.getState().getBlock())) {
			Labels.get(event.getLevel()).clear(event.getPos());
			EndpointNetworks.get(event.getLevel()).clear(event.getLevel(), event.getPos());
		}
	}

	@SubscribeEvent
	public static void tooltip(ItemTooltipEvent event) {
		CompoundTag data = event.getItemStack().getOrDefault(DataComponents.CUSTOM_DATA,
				CustomData.EMPTY).copyTag().getCompound(KEY);
		if (data.isEmpty()) return;
		ListTag summary = data.getList("summary", Tag.TAG_STRING);
		if (summary.isEmpty()) event.getToolTip().add(Component.literal("Configuration stored")
				.withStyle(ChatFormatting.AQUA));
		// At most four summary lines are shown, each cut to 96 characters: a 120-character line
		// shows its first 96. An empty summary shows "Configuration stored" instead.
		for (int line = 0; line < Math.min(4, summary.size()); line++) event.getToolTip().add(
				Component.literal(summary.getString(line).substring(0,
				Math.min(96, summary.getString(line).length())))
				.withStyle(ChatFormatting.AQUA));
		if (!data.getList("labels", Tag.TAG_COMPOUND).isEmpty()) event.getToolTip().add(
				Component.literal("Labels and networks stored").withStyle(ChatFormatting.GRAY));
	}
}
