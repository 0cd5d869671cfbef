// Stand-in for Minecraft's net.minecraft.world.item.BlockItem (host type): only what OmniControl calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    public Block getBlock() { return block; }

    @Override public String getDescriptionId() { return block.getDescriptionId(); }

    @Override public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /**
     * Places the block as the game does: the target must be replaceable, the block chooses its
     * state, the state is set, then setPlacedBy runs and one item is used (not in creative).
     */
    public InteractionResult place(BlockPlaceContext context) {
        // In this stub the chosen state gets no survival or collision check, and no place sound,
        // game event or advancement trigger follows, unlike the game.
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockPlaceContext placeContext = updatePlacementContext(context);
        if (placeContext == null) return InteractionResult.FAIL;
        BlockState state = getPlacementState(placeContext);
        if (state == null) return InteractionResult.FAIL;
        Level level = placeContext.getLevel();
        BlockPos pos = placeContext.getClickedPos();
        if (!placeBlock(placeContext, state)) return InteractionResult.FAIL;
        Player player = placeContext.getPlayer();
        ItemStack stack = placeContext.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        if (placed.is(state.getBlock())) {
            updateCustomBlockEntityTag(pos, level, player, stack, placed);
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) { return context; }

    protected BlockState getPlacementState(BlockPlaceContext context) {
        return block.getStateForPlacement(context);
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL_IMMEDIATE);
    }

    /**
     * Always false in this stub: block-entity data carried on the stack is never applied to the
     * placed block, unlike the game.
     */
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
        return false;
    }
}
