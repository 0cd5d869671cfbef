/*
 * Renders a Survey Station block entity. It first draws the shared machine appearance, then, only
 * when dock slot 0 holds an Omni Tool, draws that item lying flat above the block and turned to
 * the block's horizontal facing. The push/pop pair keeps these transforms from leaking into later
 * rendering.
 */
package com.pelredex.omnicontrol.survey.client;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.client.MachineAppearanceRenderer;
import com.pelredex.omnicontrol.survey.SurveyStationEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Renders the docked Omni Tool over the Survey Station bed. */
public final class SurveyStationRenderer implements BlockEntityRenderer<SurveyStationEntity> {

    /**
     * Each renderer instance has its own appearance helper, and it runs before the docked tool is
     * considered.
     */
    private final MachineAppearanceRenderer<SurveyStationEntity> details = new MachineAppearanceRenderer<>("omnicontrol");
    @Override
    public void render(SurveyStationEntity blockEntity, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        details.render(blockEntity, partialTick, pose, buffer, packedLight, packedOverlay);
        ItemStack tool = blockEntity.dock().getStackInSlot(0);
        // An empty dock or any other item adds nothing beyond the machine appearance.
        if (!tool.is(OmniControl.OMNI_TOOL.get())) {
            return;
        }
        pose.pushPose();
        // Moves to the centre of the block, 0.035 above its top face.
        pose.translate(0.5, 1.035, 0.5);
        Direction facing = blockEntity.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Yaw by facing: north (the default) 0°, south 180°, east 90°, west 270°.
        pose.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case SOUTH -> 180F;
            case EAST -> 90F;
            case WEST -> 270F;
            default -> 0F;
        }));
        // Turning 90° about X lays the item flat on the bed, and scale 0.44 shrinks it to fit.
        pose.mulPose(Axis.XP.rotationDegrees(90F));
        pose.scale(0.44F, 0.44F, 0.44F);
        Minecraft mc = Minecraft.getInstance();
        // The fixed display context is used with seed 0.
        mc.getItemRenderer().renderStatic(tool, ItemDisplayContext.FIXED,
                packedLight, OverlayTexture.NO_OVERLAY, pose, buffer,
                mc.level, 0);
        pose.popPose();
    }
}
