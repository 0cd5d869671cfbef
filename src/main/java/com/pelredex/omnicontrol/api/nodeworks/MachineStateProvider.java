/*
 * Lets a block entity choose which saved NBT keys travel with its item. pickupState copies the
 * keys named by pickupFields out of a full save. restorePickup writes them over a fresh save
 * before reloading it. Both cast this to BlockEntity and need that entity to be in a level.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface MachineStateProvider {
	List<String> pickupFields();
	default CompoundTag migrateLegacyPickup(CompoundTag raw) { return raw; }

	default CompoundTag pickupState() {
		BlockEntity entity = (BlockEntity)this;
		CompoundTag source = entity.saveWithoutMetadata(
				entity.getLevel().registryAccess());
		CompoundTag result = new CompoundTag();
		for (String key : pickupFields()) if (source.contains(key))
			result.put(key, source.get(key).copy());
		return result;
	}

	default void restorePickup(CompoundTag saved) {
		BlockEntity entity = (BlockEntity)this;
		CompoundTag data = entity.saveWithoutMetadata(entity.getLevel().registryAccess());
		for (String key : pickupFields()) if (saved.contains(key))
			data.put(key, saved.get(key).copy());
		entity.loadWithComponents(data, entity.getLevel().registryAccess());
		entity.setChanged();
	}

	default List<String> pickupSummary() {
		return List.of("Configuration stored");
	}
}
