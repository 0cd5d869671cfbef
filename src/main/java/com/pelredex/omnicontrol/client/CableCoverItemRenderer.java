package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.CableCovers;
import com.pelredex.omnicontrol.OmniCableEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Item renderer of the cable cover: draws the stack's material as the plate a cover makes on a
 * north face, through the same mesh code as placed covers.
 */
public final class CableCoverItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * One level-less cable entity per material, holding a single north cover. Over 64 entries the
     * map is dropped whole, like the renderer's own caches.
     */
    private final Map<BlockState, OmniCableEntity> holders = new HashMap<>();

    public CableCoverItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet models) {
        super(dispatcher, models);
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        BlockState material = stack.get(CableCovers.MATERIAL.get());
        // A cover without material (as the creative tab hands it out) shows as stone.
        if (material == null || !CableCovers.eligible(material)) material = Blocks.STONE.defaultBlockState();
        if (holders.size() > 64) holders.clear();
        OmniCableEntity holder = holders.computeIfAbsent(material, state -> {
            OmniCableEntity entity = new OmniCableEntity(BlockPos.ZERO, state);
            entity.covers().add(Direction.NORTH, state);
            return entity;
        });
        CableCoverRenderer.render(holder, holder.covers(), pose, buffers, light, overlay);
    }
}
