package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.api.nodeworks.OmniMachineBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Legacy cable connector: a conduit whose device faces carry taps of chosen colours. Its taps
 * travel with its item like any Omni machine's settings.
 */
public final class OmniConnectorBlock extends OmniMachineBlock implements EntityBlock {
    public OmniConnectorBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new OmniConnectorEntity(pos, state); }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same rubber geometry as a cable, with a socket on each device face.
        if (!(level.getBlockEntity(pos) instanceof OmniConnectorEntity connector)) return RubberCableGeometry.shape(0, 0);
        return connector.covers().shape(RubberCableGeometry.shape(connector.physicalMask(), connector.deviceMask()));
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos, boolean moved) {
        super.neighborChanged(state, level, pos, neighbor, neighborPos, moved);
        if (level instanceof ServerLevel server) CableRoutes.schedule(server, pos);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        CableRoutes.refresh(level, pos);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        return CableCovers.drops(super.getDrops(state, builder), builder);
    }

    /**
     * The device face whose socket holds the hit point, or null when the hit misses every socket.
     * Socket bounds are those of RubberCableGeometry.shape: 1.8 pixels deep, 4.55 to 11.45 across.
     */
    public static Direction targetTap(OmniConnectorEntity connector, BlockHitResult hit, BlockPos pos) {
        // Block-local hit point, 0 to 1 per axis, indexed like RubberCableGeometry.axis.
        double[] local = {hit.getLocation().x - pos.getX(), hit.getLocation().y - pos.getY(), hit.getLocation().z - pos.getZ()};
        // Tolerance for a hit lying exactly on a socket's surface.
        double slack = 1.0E-4;
        for (Direction face : Direction.values()) {
            if ((connector.deviceMask() & 1 << face.ordinal()) == 0) continue;
            int axis = RubberCableGeometry.axis(face);
            // Depth measured inward from the face, so 0 is the block's outer surface.
            double depth = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 - local[axis] : local[axis];
            boolean inside = depth >= -slack && depth <= 1.8 / 16 + slack;
            for (int k = 0; k < 3; k++)
                if (k != axis) inside &= local[k] >= 4.55 / 16 - slack && local[k] <= 11.45 / 16 + slack;
            if (inside) return face;
        }
        return null;
    }
}
