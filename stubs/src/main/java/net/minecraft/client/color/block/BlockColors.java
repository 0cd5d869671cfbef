// Stand-in for Minecraft's net.minecraft.client.color.block.BlockColors (host type): only what OmniControl calls.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, BlockColor> colors = new HashMap<>();

    /** -1 (no tint) when no colour handler is registered for the block. */
    public int getColor(BlockState state, Level level, BlockPos pos, int tintIndex) {
        BlockColor color = colors.get(state.getBlock());
        return color == null ? -1 : color.getColor(state, level, pos, tintIndex);
    }
}
