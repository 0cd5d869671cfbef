/*
 * Turns a connector block into a plain cable, moving its per-face channel colors into the endpoint
 * settings of neighboring devices. Every face is validated first, and it returns an error message
 * before anything changes. Only then are settings written, covers carried over, and routing
 * rescheduled.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.EndpointNetworks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

public final class ConnectorMigration {
    private ConnectorMigration() {}

    public static String convert(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof OmniConnectorEntity old)) return "No legacy Connector here";
        var endpoints = EndpointNetworks.get(level);
        Map<BlockPos, EndpointNetworks.Settings> migrated = new HashMap<>();

        for (var side : Direction.values()) {
            int mask = old.channelMask(side);
            if (mask == 0) continue;
            var neighbor = pos.relative(side);
            if (!level.hasChunkAt(neighbor)) return "Load all Connector neighbors before conversion";
            if (level.getBlockEntity(neighbor) instanceof ControllerEntity controller) {
                // The tap must carry exactly one color equal to the controller's color. For
                // example, mask 0b100 requires cableColor ordinal 2. Matching controllers need no
                // endpoint settings.
                if (Integer.bitCount(mask) != 1
                        || controller.cableColor != CableColor.values()[Integer.numberOfTrailingZeros(mask)]) {
                    return "Controller color disagrees with legacy tap; correct it before conversion";
                }
                continue;
            }
            if (!CableRoutes.attachable(level, neighbor)) return "Legacy tap has no compatible device on " + side.getName();
            // Adds the tap's colors and the neighbor's face pointing back at the connector, the
            // opposite of side, to whatever that device already had.
            var previous = migrated.getOrDefault(neighbor, endpoints.at(level, neighbor));
            migrated.put(neighbor, new EndpointNetworks.Settings(previous.colors() | mask,
                    previous.faces() | 1 << side.getOpposite().ordinal(), previous.storageExposure()));
        }
        // Settings are applied only after the loop, so an early error return leaves all endpoints
        // unchanged.
        migrated.forEach((pos2, settings) -> endpoints.set(level, pos2, settings));

        // Covers are copied into a tag before setBlock replaces the block, then loaded into the
        // new cable's entity.
        CompoundTag covers = new CompoundTag();
        old.covers().save(covers);
        level.setBlock(pos, OmniControl.CABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(pos) instanceof CableCovers.Owner owner) {
            owner.covers().load(covers, level.registryAccess());
            level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_CLIENTS);
        }
        CableRoutes.scheduleAround(level, pos);
        // The count covers device neighbors only, not controllers.
        return "Converted legacy Connector to Omni Cable; " + migrated.size() + " endpoints migrated";
    }
}
