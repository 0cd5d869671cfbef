/*
 * Defines an invisible block that holds colored cable lanes, one per color, and reads its parts
 * and connection masks from CableCellEntity. The lane positions from laneX, laneY and laneZ drive
 * both the outline/collision shape and target. target picks the lane nearest a sneak-click, so
 * useWithoutItem can pull that part out as an item. Redstone queries go to the entity's signalTo,
 * neighbour changes drop its cached connections, and drops turn each remaining part into its own
 * item.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.network.CableColor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CableCellBlock extends Block implements EntityBlock {
    // Порядок дорожек по Z: соседние цвета разнесены, чтобы не стоять в одну линию.
    private static final int[] Z_LANE = {0, 4, 1, 5, 2, 6, 3, 7};

    /**
     * Spreads ordinals 0..7 evenly across x from 2/16 to 14/16 of the block: ordinal 0 gives
     * 0.125, ordinal 7 gives (2 + 12) / 16 = 0.875.
     */
    public static float laneX(CableColor color) {
        return (2f + 12f * color.ordinal() / 7f) / 16f;
    }

    public static float laneY(CableColor color) {
        // Two heights: ordinals 0..3 sit at 7/16 = 0.4375, the rest at 10/16 = 0.625.
        return (color.ordinal() < 4 ? 7f : 10f) / 16f;
    }

    /**
     * Same spread as laneX, but through Z_LANE, so ordinal 1 lands in slot 4 at z = (2 + 48/7) /
     * 16 ≈ 0.554. An ordinal of 8 or more would overrun the table and throw.
     */
    public static float laneZ(CableColor color) {
        return (2f + 12f * Z_LANE[color.ordinal()] / 7f) / 16f;
    }

    public CableCellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CableCellEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /**
     * Works in pixel units (0..16, as Block.box expects): a 2-pixel cube at each lane point, plus
     * an arm to every face set in that color's connection mask. Example: ordinal 0 sits at (2, 7,
     * 2), so a NORTH bit adds x 1..3, y 6..8, z 0..2.
     */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Without a cell entity, a fixed 14x4x14 slab keeps the block targetable.
        if (!(level.getBlockEntity(pos) instanceof CableCellEntity cell)) {
            return box(1, 6, 1, 15, 10, 15);
        }

        VoxelShape shape = Shapes.empty();
        for (CableColor color : cell.parts().keySet()) {
            double x = laneX(color) * 16;
            double z = laneZ(color) * 16;
            double y = laneY(color) * 16;
            shape = Shapes.or(shape, box(x - 1.0, y - 1.0, z - 1.0, x + 1.0, y + 1.0, z + 1.0));

            int mask = cell.connectionMask(color);
            if ((mask & 1 << Direction.NORTH.ordinal()) != 0) {
                shape = Shapes.or(shape, box(x - 1.0, y - 1.0, 0, x + 1.0, y + 1.0, z));
            }
            if ((mask & 1 << Direction.SOUTH.ordinal()) != 0) {
                shape = Shapes.or(shape, box(x - 1.0, y - 1.0, z, x + 1.0, y + 1.0, 16));
            }
            if ((mask & 1 << Direction.WEST.ordinal()) != 0) {
                shape = Shapes.or(shape, box(0, y - 1.0, z - 1.0, x, y + 1.0, z + 1.0));
            }
            if ((mask & 1 << Direction.EAST.ordinal()) != 0) {
                shape = Shapes.or(shape, box(x, y - 1.0, z - 1.0, 16, y + 1.0, z + 1.0));
            }
            // Vertical arms start at the cube's top or bottom, while horizontal arms start at the
            // lane point itself.
            if ((mask & 1 << Direction.UP.ordinal()) != 0) {
                shape = Shapes.or(shape, box(x - 1.0, y + 1.0, z - 1.0, x + 1.0, 16, z + 1.0));
            }
            if ((mask & 1 << Direction.DOWN.ordinal()) != 0) {
                shape = Shapes.or(shape, box(x - 1.0, 0, z - 1.0, x + 1.0, y - 1.0, z + 1.0));
            }
        }
        // With no parts the union stays empty, so a thin 2-pixel slab is returned instead.
        return shape.isEmpty() ? box(1, 7, 1, 15, 9, 15) : shape;
    }

    /**
     * Entities collide with the cables themselves rather than with a full cube.
     */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return true;
    }

    /**
     * The queried direction points from the asking neighbour toward this cell, so its opposite is
     * the cell face turned to that neighbour, which is what signalTo expects.
     */
    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return level.getBlockEntity(pos) instanceof CableCellEntity cell ? cell.signalTo(direction.getOpposite()) : 0;
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getSignal(state, level, pos, direction);
    }

    /**
     * A neighbour change may add or remove an adjacent cell, cable or controller, so the cached
     * masks are dropped and recomputed on next use.
     */
    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos, boolean moved) {
        super.neighborChanged(state, level, pos, neighbor, neighborPos, moved);
        if (level.getBlockEntity(pos) instanceof CableCellEntity cell) {
            cell.invalidateConnections();
        }
    }

    /**
     * Gives one item per installed color in enum order. Only the first item carries the facade
     * mask, so it is not duplicated. With no cell entity in the loot context, nothing drops.
     */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        BlockEntity entity = builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        if (!(entity instanceof CableCellEntity cell)) {
            return List.of();
        }

        List<CableColor> colors = cell.parts().keySet().stream().sorted().toList();
        return colors.stream().map(color -> cell.portablePart(color, color.equals(colors.getFirst()))).toList();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!player.isShiftKeyDown() || !(level.getBlockEntity(pos) instanceof CableCellEntity cell)) {
            return InteractionResult.PASS;
        }

        // The hit point is converted to block-local coordinates 0..1, the space that target works
        // in.
        CableColor color = target(cell, hit.getLocation().x - pos.getX(), hit.getLocation().y - pos.getY(), hit.getLocation().z - pos.getZ());
        if (color == null) {
            return InteractionResult.PASS;
        }

        // The item is built before remove, because remove discards this color's branch mask and,
        // for the last part, the block itself. Facades go with the item only when it is the last
        // part. Creative players get nothing back.
        if (!level.isClientSide) {
            ItemStack part = cell.portablePart(color, cell.parts().size() == 1);
            if (cell.remove(color) && !player.getAbilities().instabuild) {
                popResource(level, pos, part);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Scores each color by squared distance from the point to its lane point or to any connected
     * arm, treated as a segment from the lane point to that face. Returns null when there are no
     * parts. Example: ordinal 0 with a NORTH arm and point (0.125, 0.4375, 0.05): clamp gives
     * 0.05, so d = 0 and that color wins.
     */
    public static CableColor target(CableCellEntity cell, double localX, double localY, double localZ) {
        CableColor best = null;
        double distance = Double.MAX_VALUE;
        for (CableColor color : cell.parts().keySet()) {
            double x = laneX(color);
            double y = laneY(color);
            double z = laneZ(color);
            double dx = localX - x;
            double dy = localY - y;
            double dz = localZ - z;
            double d = dx * dx + dy * dy + dz * dz;

            int mask = cell.connectionMask(color);
            if ((mask & 1 << Direction.NORTH.ordinal()) != 0) {
                // Clamping along the arm finds the nearest point on the segment; dx and dy are the
                // perpendicular offsets.
                d = Math.min(d, dx * dx + dy * dy + square(localZ - Math.clamp(localZ, 0.0, z)));
            }
            if ((mask & 1 << Direction.SOUTH.ordinal()) != 0) {
                d = Math.min(d, dx * dx + dy * dy + square(localZ - Math.clamp(localZ, z, 1.0)));
            }
            if ((mask & 1 << Direction.WEST.ordinal()) != 0) {
                d = Math.min(d, dz * dz + dy * dy + square(localX - Math.clamp(localX, 0.0, x)));
            }
            if ((mask & 1 << Direction.EAST.ordinal()) != 0) {
                d = Math.min(d, dz * dz + dy * dy + square(localX - Math.clamp(localX, x, 1.0)));
            }
            if ((mask & 1 << Direction.DOWN.ordinal()) != 0) {
                d = Math.min(d, dx * dx + dz * dz + square(localY - Math.clamp(localY, 0.0, y)));
            }
            if ((mask & 1 << Direction.UP.ordinal()) != 0) {
                d = Math.min(d, dx * dx + dz * dz + square(localY - Math.clamp(localY, y, 1.0)));
            }
            if (d < distance) {
                distance = d;
                best = color;
            }
        }
        return best;
    }

    private static double square(double n) {
        return n * n;
    }
}
