package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.api.nodeworks.VisualMachineEntity;
import com.pelredex.omnicontrol.network.CableColor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Draws the appearance state a VisualMachineEntity syncs on the machine's front face: a strip of
 * eight network pixels near the top (lit in the cable colours of the networks the machine is on)
 * and eight bay lamps near the bottom (occupied bays, with their fill level).
 */
public final class MachineAppearanceRenderer<T extends VisualMachineEntity> implements BlockEntityRenderer<T> {
    private static final int DARK = 0xff292d33, EDGE = 0xff50565e, FILL = 0xfff29b38;
    /** Lifts the quads off the face so they do not z-fight with the block model. */
    private static final float LIFT = 0.002F;
    /** The namespace names the machine's texture set; the flat appearance drawn here needs none. */
    public MachineAppearanceRenderer(String namespace) {}

    @Override
    public void render(T entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockState state = entity.getBlockState();
        // Machines without a horizontal facing show the appearance on their north face.
        Direction front = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        VertexConsumer vertex = buffers.getBuffer(RenderType.textBackground());
        pose.pushPose();
        // Quads are laid out on the south face and turned about the block centre to the front,
        // with the same angles as the Survey Station's docked tool.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(switch (front) {
            case NORTH -> 180F;
            case EAST -> 90F;
            case WEST -> 270F;
            default -> 0F;
        }));
        pose.translate(-0.5, -0.5, -0.5);
        int pixels = entity.networkPixelMask();
        int bays = entity.visibleBayMask();
        int levels = entity.visibleBayFillLevels();
        for (int i = 0; i < 8; i++) {
            // Columns 4..11 of a 16 px face; bit i of the mask is colour i.
            float x = (4 + i) / 16F;
            quad(vertex, pose, x, 14 / 16F, x + 1 / 16F, 15 / 16F, (pixels & 1 << i) != 0 ? CableColor.values()[i].rgb : DARK, light, LIFT);
            // Bay lamps are two pixels high: grey when occupied, topped up in orange by the two
            // fill-level bits of that bay (0..3 of 3).
            boolean occupied = (bays & 1 << i) != 0;
            quad(vertex, pose, x, 1 / 16F, x + 1 / 16F, 3 / 16F, occupied ? EDGE : DARK, light, LIFT);
            int level = levels >> i * 2 & 3;
            // The fill sits a hair further out so it draws over its lamp.
            if (occupied && level > 0) quad(vertex, pose, x, 1 / 16F, x + 1 / 16F, (1 + level * 2 / 3F) / 16F, FILL, light, LIFT * 2);
        }
        pose.popPose();
    }

    /** One flat quad on the south face, counter-clockwise as seen from outside. */
    private static void quad(VertexConsumer v, PoseStack pose, float x0, float y0, float x1, float y1, int argb, int light, float lift) {
        float z = 1 + lift;
        int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255, a = argb >>> 24;
        var matrix = pose.last().pose();
        v.addVertex(matrix, x0, y0, z).setColor(r, g, b, a).setLight(light);
        v.addVertex(matrix, x1, y0, z).setColor(r, g, b, a).setLight(light);
        v.addVertex(matrix, x1, y1, z).setColor(r, g, b, a).setLight(light);
        v.addVertex(matrix, x0, y1, z).setColor(r, g, b, a).setLight(light);
    }
}
