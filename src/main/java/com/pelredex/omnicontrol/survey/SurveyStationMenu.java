/*
 * Container menu for the station: slot 0 is the station's dock, followed by 27 main-inventory and
 * 9 hotbar slots, plus six data values carrying the station fe and docked-tool fe as 16-bit
 * halves, the charging flag and the syncStatus code. On the server the values are read live from
 * the entity; on the client a SimpleContainerData holds what the server sends. canModify gates
 * clicks, placing, pickup and quick moves through SecurityService on the server and allows
 * everything on the client.
 */
package com.pelredex.omnicontrol.survey;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.security.SecurityService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class SurveyStationMenu extends AbstractContainerMenu {
	public final BlockPos pos;
	private final SurveyStationEntity station;
	private final ContainerData data;

	/**
	 * Reads the block position that the station's open call passes to openMenu.
	 */
	public SurveyStationMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		this(id, inventory, buffer.readBlockPos());
	}

	public SurveyStationMenu(int id, Inventory inventory, BlockPos pos) {
		super(OmniControl.STATION_MENU.get(), id);
		this.pos = pos;
		// Without a station at pos a throwaway one-slot handler stands in, and stillValid is then
		// always false.
		this.station = inventory.player.level().getBlockEntity(pos) instanceof SurveyStationEntity entity ? entity : null;
		var handler = station == null ? new net.neoforged.neoforge.items.ItemStackHandler(1) : station.dock();
		addSlot(new SlotItemHandler(handler, 0, 80, 29) {
			@Override public boolean mayPlace(ItemStack stack) {
				return canModify(inventory.player) && stack.is(OmniControl.OMNI_TOOL.get());
			}
			@Override public boolean mayPickup(Player player) { return canModify(player); }
			@Override public int getMaxStackSize() { return 1; }
			// On the server a permitted change resyncs the loadout right away instead of waiting
			// for the next tick.
			@Override public void setChanged() {
				super.setChanged();
				if (station != null && !inventory.player.level().isClientSide && canModify(inventory.player))
					station.syncLoadout();
			}
		});
		// Index 0 is the dock, 1 to 27 the main inventory and 28 to 36 the hotbar; quickMoveStack
		// relies on this order.
		for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x + y * 9 + 9, 8 + x * 18, 107 + y * 18));
		for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x, 8 + x * 18, 165));
		// Values are split into 16-bit halves for syncing, e.g. 200000 (0x30D40) becomes low 3392
		// and high 3.
		data = inventory.player.level().isClientSide
				? new SimpleContainerData(6)
				: new ContainerData() {
					@Override public int getCount() { return 6; }
					@Override public int get(int index) {
						return switch (index) {
							case 0 -> station.fe() & 0xffff; case 1 -> station.fe() >>> 16;
							case 2 -> station.dockedFe() & 0xffff; case 3 -> station.dockedFe() >>> 16;
							case 4 -> station.charging() ? 1 : 0; default -> station.syncStatus();
						};
					}
					@Override public void set(int index, int value) { }
				};
		addDataSlots(data);
	}

	/**
	 * Masking each half undoes any sign extension before the halves are joined.
	 */
	public int fe() { return data.get(0) & 0xffff | (data.get(1) & 0xffff) << 16; }
	public int locatorFe() { return data.get(2) & 0xffff | (data.get(3) & 0xffff) << 16; }
	public boolean charging() { return data.get(4) != 0; }
	public String syncStatus() { return SurveyStationEntity.syncStatusText(data.get(5)); }

	private boolean canModify(Player player) {
		return player.level().isClientSide || player instanceof ServerPlayer serverPlayer && SecurityService.canModify(serverPlayer, pos);
	}
	@Override public void clicked(int slot, int button, ClickType type, Player player) {
		if (stillValid(player) && canModify(player)) super.clicked(slot, button, type, player);
	}

	@Override public boolean stillValid(Player player) {
		return station != null && player.isAlive() && player.level().getBlockEntity(pos) == station
				&& player.distanceToSqr(pos.getCenter()) <= 64;
	}

	/**
	 * A dock stack moves to player slots searched from the end; an OmniTool from the player goes
	 * to the dock; anything else does not move.
	 */
	@Override public ItemStack quickMoveStack(Player player, int index) {
		if (!stillValid(player) || !canModify(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem(), original = stack.copy();
		if (index == 0) {
			if (!moveItemStackTo(stack, 1, slots.size(), true)) return ItemStack.EMPTY;
		} else if (stack.is(OmniControl.OMNI_TOOL.get())) {
			if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
		} else return ItemStack.EMPTY;
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
		return original;
	}
}
