/*
 * Places or extends colour cables. Clicking an existing cable cell edits that cell on the server;
 * otherwise the block item places its jacket cable, and the new cell receives this colour. Both
 * paths call restorePart with a copy of the stack taken before any count change.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.network.CableColor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Item form of a single cable colour. Used on a cable cell it adds the colour, or toggles a branch
 * on the clicked face while sneaking; otherwise it places the jacket cable and adds the colour to
 * the resulting cell.
 */
public final class OmniCablePartItem extends BlockItem {
    private final CableColor color;

    public OmniCablePartItem(CableColor color, Item.Properties properties) {
        // The placed block is the jacket cable for this colour's jacket, looked up from the
        // registry when the item is built.
        super(OmniControl.JACKET_CABLES.get(CableJacket.from(color)).get(), properties);
        this.color = color;
    }

    public CableColor color() { return color; }

    @Override public InteractionResult useOn(UseOnContext context) {
        // Copied first because shrink and vanilla placement both change the held stack's count.
        ItemStack original = context.getItemInHand().copy();
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        if (level.getBlockEntity(clicked) instanceof CableCellEntity cell) {
            if (!level.isClientSide) {
                // Sneaking toggles a branch only when the cell already carries the colour;
                // otherwise it falls through to adding the colour.
                if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown() && cell.has(color)) {
                    cell.setBranch(color, context.getClickedFace(),
                        !cell.branch(color, context.getClickedFace()));
                } else if (cell.add(color)) {
                    cell.restorePart(color, original);
                    if (context.getPlayer() != null && !context.getPlayer().getAbilities().instabuild)
                        context.getItemInHand().shrink(1);
                }
            }
            // Returned on both sides, so vanilla placement never runs against a cell.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        InteractionResult result = super.useOn(context);
        if (result.consumesAction() && !level.isClientSide) {
            // The clicked position is the target when placement replaced the clicked block;
            // otherwise the new cell sits on the neighbour across the clicked face.
            BlockPos placed = level.getBlockState(clicked).is(OmniControl.CABLE_CELL.get())
                ? clicked : clicked.relative(context.getClickedFace());
            if (level.getBlockEntity(placed) instanceof CableCellEntity cell) {
                // There is no shrink here because the BlockItem placement already took one item,
                // unless the player is in creative.
                cell.add(color); cell.restorePart(color, original);
            }
        }
        return result;
    }
}
