// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (host type): only what OmniControl calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Holds one renderer per block entity type, built from the registered providers. */
public class BlockEntityRenderDispatcher {
    private Map<?, BlockEntityRenderer<?>> renderers = Map.of();

    /** Builds the renderers from the providers registered so far (the game does this on resource reload). */
    public void onResourceManagerReload() {
        renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    /** Runs the block entity's renderer, if any, at full brightness; returns whether one ran. */
    public <E extends BlockEntity> boolean render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null) return false;
        renderer.render(blockEntity, partialTick, poseStack, bufferSource, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        return true;
    }
}
