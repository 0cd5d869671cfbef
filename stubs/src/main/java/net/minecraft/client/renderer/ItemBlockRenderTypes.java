// Stand-in for Minecraft's net.minecraft.client.renderer.ItemBlockRenderTypes (host type): only what OmniControl calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;

public class ItemBlockRenderTypes {
    /** Blocks whose states cannot occlude are drawn in the cutout layer, the rest solid. */
    public static RenderType getChunkRenderType(BlockState state) {
        return state.canOcclude() ? RenderType.solid() : RenderType.cutout();
    }
}
