// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderer (host type): only what OmniControl calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Only render is declared; the game's interface also has default methods such as getViewDistance
 * and shouldRender.
 */
public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                int packedOverlay);

}
