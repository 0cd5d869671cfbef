/*
 * Shows floating text on block faces on the client, as lines scaled to fit on a face of the
 * block's shape. While a labeler or omni tool is held, it asks the server every ten client ticks
 * for nearby label entries and, with an omni tool aimed at a block, for that block's details.
 * receive and receiveToolTarget store the replies in static fields with timestamps. render treats
 * label data older than 3 s, and target data older than 1 s, as stale. A wrench held with no omni
 * tool gets a facing hint on controllers and NodeWorks endpoints, while an omni tool in wrench
 * mode gets the same hint added to its target lines.
 */
package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksEndpoint;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.network.ToolMode;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

/**
 * Draws server-sent label text on machines as floating text on a block face while a labeler or
 * omni tool is held, plus wrench orientation hints. This class is presentation-only.
 */
@EventBusSubscriber(modid = "omnicontrol", value = Dist.CLIENT)
public final class ClientOverlay {
    /**
     * Entries from the latest snapshot; replaced on each reply and emptied whenever no labeler or
     * omni tool is held, so render never iterates null.
     */
    private static List<Net.OverlayEntry> visible = List.of();
    /**
     * Details of the aimed block from the last reply; null until one arrives and cleared with the
     * labels, and every reader checks for null.
     */
    private static Net.ToolTarget toolTarget;
    /**
     * Wall-clock milliseconds of the last target reply, compared against 1000 ms windows.
     */
    private static long toolTargetUpdated;
    /**
     * Counts client ticks up to 10 between requests; reset when the tool is put away.
     */
    private static int ticks;
    /**
     * Wall-clock milliseconds of the last snapshot; labels older than 3000 ms are not drawn.
     */
    private static long updated;

    static int visibleCount() {
        return visible.size();
    }

    /**
     * A null snapshot or a null entry list becomes an empty list, and the timestamp is refreshed
     * even then.
     */
    public static void receive(final Net.State state) {
        final Net.OverlaySnapshot snapshot = Program.JSON.fromJson(state.json(), Net.OverlaySnapshot.class);
        visible = snapshot == null || snapshot.entries() == null ? List.of() : snapshot.entries();
        updated = System.currentTimeMillis();
    }

    /**
     * The parsed value is stored as is, so a null result simply clears the target.
     */
    public static void receiveToolTarget(final Net.State state) {
        toolTarget = Program.JSON.fromJson(state.json(), Net.ToolTarget.class);
        toolTargetUpdated = System.currentTimeMillis();
    }

    /**
     * Returns the low 8 bits of the target's network colors, for example 0x1A3 gives 0xA3. This
     * happens only while the reply is at most 1000 ms old and the crosshair is on that same block;
     * otherwise it returns 0.
     */
    public static int aimedNetworkColors() {
        final Minecraft mc = Minecraft.getInstance();
        return toolTarget != null && mc.level != null && System.currentTimeMillis() - toolTargetUpdated <= 1000L
                && mc.hitResult instanceof BlockHitResult hit && hit.getBlockPos().equals(toolTarget.pos())
                ? toolTarget.networkColors() & 255
                : 0;
    }

    /**
     * Only the labeler and omni tool count, in either hand; a plain wrench does not enable labels
     * or target polling.
     */
    private static boolean holding(final Minecraft mc) {
        return mc.player != null && (mc.player.getMainHandItem().is(OmniControl.LABELER.get())
                || mc.player.getOffhandItem().is(OmniControl.LABELER.get())
                || mc.player.getMainHandItem().is(OmniControl.OMNI_TOOL.get())
                || mc.player.getOffhandItem().is(OmniControl.OMNI_TOOL.get()));
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // Clearing everything here means re-equipping starts from empty state and waits a full ten
        // ticks before asking again.
        if (mc.level == null || !holding(mc)) {
            visible = List.of();
            toolTarget = null;
            ticks = 0;
            return;
        }
        // On every tenth tick the label request is sent with the player's position. The target
        // request is sent only with an omni tool in a hand and the crosshair on a block. Replies
        // then refresh well within the 1 s and 3 s windows.
        if (++ticks >= 10) {
            ticks = 0;
            PacketDistributor.sendToServer(new Net.Action(mc.player.blockPosition(), "overlay", ""));
            if ((mc.player.getMainHandItem().is(OmniControl.OMNI_TOOL.get())
                    || mc.player.getOffhandItem().is(OmniControl.OMNI_TOOL.get()))
                    && mc.hitResult instanceof BlockHitResult hit) {
                PacketDistributor.sendToServer(new Net.Action(hit.getBlockPos(), "tool_target", ""));
            }
        }
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // Limiting drawing to one stage keeps the text from being drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.screen == null && mc.player != null
                && (mc.player.getMainHandItem().is(OmniControl.WRENCH.get())
                || mc.player.getOffhandItem().is(OmniControl.WRENCH.get())
                || (mc.player.getMainHandItem().is(OmniControl.OMNI_TOOL.get())
                && ToolMode.read(mc.player.getMainHandItem()) == ToolMode.WRENCH)
                || (mc.player.getOffhandItem().is(OmniControl.OMNI_TOOL.get())
                && ToolMode.read(mc.player.getOffhandItem()) == ToolMode.WRENCH))
                && mc.hitResult instanceof BlockHitResult hit) {
            final BlockState state = mc.level.getBlockState(hit.getBlockPos());
            // This hint is skipped when either hand has an omni tool, because the target panel
            // below adds its own hint. It is also limited to controllers and NodeWorks endpoints
            // that have a horizontal facing.
            if (!mc.player.getMainHandItem().is(OmniControl.OMNI_TOOL.get())
                    && !mc.player.getOffhandItem().is(OmniControl.OMNI_TOOL.get())
                    && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                    && (state.is(OmniControl.CONTROLLER.get())
                    || mc.level.getBlockEntity(hit.getBlockPos()) instanceof NodeWorksEndpoint)) {
                // The hint names the facing the click gives: the front turned toward the player.
                final Direction desired = mc.player.getDirection().getOpposite();
                final MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
                // The panel goes on the horizontal face nearest the camera, not the face hit.
                drawFace(
                        mc,
                        event.getPoseStack(),
                        buffer,
                        event.getCamera().getPosition(),
                        hit.getBlockPos(),
                        viewerFace(hit.getBlockPos(), event.getCamera().getPosition()),
                        List.of(
                                AimedBlockFace.caption(hit.getBlockPos(), hit),
                                "FRONT: " + state.getValue(BlockStateProperties.HORIZONTAL_FACING).getName()
                                        .toUpperCase(Locale.ROOT),
                                "CLICK -> " + desired.getName().toUpperCase(Locale.ROOT)));
                // Flushed at once because the early return below can skip the later flush.
                buffer.endBatch();
            }
        }
        // Because && binds tighter than ||, this returns only when the labels are older than 3 s
        // and the target is also older than 1 s, or when no labeler or omni tool is held.
        if (mc.level == null || mc.screen != null || !holding(mc)
                || System.currentTimeMillis() - updated > 3000L
                        && System.currentTimeMillis() - toolTargetUpdated > 1000L) {
            return;
        }
        final Vec3 camera = event.getCamera().getPosition();
        final MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        boolean drew = false;
        final Set<BlockPos> drawnPositions = new HashSet<>();
        for (final Net.OverlayEntry entry : visible) {
            // The age is checked again per entry so stale labels stop while a fresh target can
            // still be drawn.
            if (System.currentTimeMillis() - updated > 3000L) {
                break;
            }
            final BlockPos pos = entry.pos();
            // The block covered by a fresh target is skipped so the target panel is the only one
            // drawn there.
            if (pos == null || !mc.level.hasChunkAt(pos)
                    || toolTarget != null && pos.equals(toolTarget.pos())
                    && System.currentTimeMillis() - toolTargetUpdated < 1000L) {
                continue;
            }
            // A position is claimed before its labels are checked, so a later duplicate is skipped
            // even if the first entry had no usable text.
            if (!drawnPositions.add(pos)) {
                continue;
            }
            if (entry.labels() == null || entry.labels().isEmpty()) {
                continue;
            }
            // 256 is 16 blocks squared.
            if (camera.distanceToSqr(Vec3.atCenterOf(pos)) > 256) {
                continue;
            }
            final List<String> labels = new ArrayList<>();
            for (final Net.OverlayLabel label : entry.labels()) {
                if (label != null && label.text() != null && !label.text().isBlank()) {
                    labels.add(label.text());
                }
            }
            if (labels.isEmpty()) {
                continue;
            }
            // The caption, when non-empty, becomes the first line.
            final BlockHitResult hit = mc.hitResult instanceof BlockHitResult blockHit ? blockHit : null;
            final String aimed = AimedBlockFace.caption(pos, hit);
            if (!aimed.isEmpty()) {
                labels.addFirst(aimed);
            }
            drawFace(mc, event.getPoseStack(), buffer, camera, pos, labelFace(pos, camera, hit), labels);
            drew = true;
        }
        // The target panel needs a reply under 1 s old, the crosshair on that block, a loaded
        // chunk and a distance under 16 blocks.
        if (toolTarget != null && System.currentTimeMillis() - toolTargetUpdated < 1000L
                && mc.hitResult instanceof BlockHitResult hit && hit.getBlockPos().equals(toolTarget.pos())
                && mc.level.hasChunkAt(toolTarget.pos())
                && camera.distanceToSqr(Vec3.atCenterOf(toolTarget.pos())) < 256) {
            final List<String> lines = new ArrayList<>();
            lines.add(toolTarget.name());
            lines.add(AimedBlockFace.caption(toolTarget.pos(), hit));
            // LinkedHashSet drops repeated rows but keeps their first order.
            lines.addAll(new LinkedHashSet<>(toolTarget.rows()));
            final BlockState currentState = mc.level.getBlockState(toolTarget.pos());
            // Main hand wins when it holds the omni tool; otherwise the off-hand stack's mode is
            // read.
            final ItemStack tool = mc.player.getMainHandItem()
                    .is(OmniControl.OMNI_TOOL.get())
                    ? mc.player.getMainHandItem()
                    : mc.player.getOffhandItem();
            // In this hint the click shows the current front turned clockwise, for example NORTH
            // gives EAST.
            if (ToolMode.read(tool) == ToolMode.WRENCH
                    && currentState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                lines.add("FRONT: " + currentState.getValue(BlockStateProperties.HORIZONTAL_FACING)
                        .getName().toUpperCase(Locale.ROOT));
                lines.add("CLICK -> " + currentState.getValue(BlockStateProperties.HORIZONTAL_FACING)
                        .getClockWise().getName().toUpperCase(Locale.ROOT));
            }
            // This panel goes on the face the crosshair hit.
            drawFace(mc, event.getPoseStack(), buffer, camera, toolTarget.pos(), hit.getDirection(), lines);
            drew = true;
        }
        // Flushed only when something was queued.
        if (drew) {
            buffer.endBatch();
        }
    }

    /**
     * Picks a horizontal face along the larger offset; a tie goes to the z axis. For example, dx=3
     * and dz=-1 gives EAST.
     */
    private static Direction viewerFace(final BlockPos pos, final Vec3 viewer) {
        final double dx = viewer.x - (pos.getX() + 0.5);
        final double dz = viewer.z - (pos.getZ() + 0.5);
        return Math.abs(dx) > Math.abs(dz) ? dx >= 0 ? Direction.EAST : Direction.WEST
                : dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Uses the hit face when aiming at this block. Otherwise it picks UP or DOWN if the vertical
     * offset strictly dominates, and else a horizontal face as in viewerFace. For example, dx=1,
     * dy=-4, dz=2 gives DOWN.
     */
    static Direction labelFace(
            final BlockPos pos, final Vec3 camera, final BlockHitResult hit) {
        if (hit != null && hit.getBlockPos().equals(pos)) {
            return hit.getDirection();
        }
        final double dx = camera.x - (pos.getX() + 0.5);
        final double dy = camera.y - (pos.getY() + 0.5);
        final double dz = camera.z - (pos.getZ() + 0.5);
        if (Math.abs(dy) > Math.max(Math.abs(dx), Math.abs(dz))) {
            return dy >= 0 ? Direction.UP : Direction.DOWN;
        }
        return Math.abs(dx) > Math.abs(dz)
                ? dx >= 0 ? Direction.EAST : Direction.WEST
                : dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static void drawFace(
            final Minecraft mc,
            final PoseStack pose,
            final MultiBufferSource buffer,
            final Vec3 camera,
            final BlockPos pos,
            final Direction face,
            final List<String> text) {
        // At most 8 lines are kept, plus a count line; for example, 11 lines show 8 and "+3".
        final int visible = Math.min(8, text.size());
        final List<String> shown = new ArrayList<>(text.subList(0, visible));
        if (text.size() > visible) {
            shown.add("+" + (text.size() - visible));
        }
        // Starting at 1 keeps 0.84 / width finite even with no lines.
        int width = 1;
        for (final String line : shown) {
            width = Math.max(width, mc.font.width("[ " + line + " ]"));
        }
        // The scale is capped at 0.012 and shrunk so the widest bracketed line spans at most 0.84
        // of a block and the 11-unit lines stack to at most 0.78. For example, a width of 140
        // gives 0.006, which beats 0.78/33 for 3 lines.
        final float scale = (float) Math.min(0.012, Math.min(0.84 / width, 0.78 / (shown.size() * 11.0)));
        final VoxelShape shape =
                mc.level.getBlockState(pos).getShape(mc.level, pos);
        // An empty shape falls back to a full cube. The text is centred on the shape bounds and
        // pushed 0.014 off the chosen face so it sits just outside the surface.
        final AABB bounds = shape.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : shape.bounds();
        double x = (bounds.minX + bounds.maxX) / 2.0;
        double y = (bounds.minY + bounds.maxY) / 2.0;
        double z = (bounds.minZ + bounds.maxZ) / 2.0;
        if (face == Direction.EAST) {
            x = bounds.maxX + 0.014;
        }
        if (face == Direction.WEST) {
            x = bounds.minX - 0.014;
        }
        if (face == Direction.UP) {
            y = bounds.maxY + 0.014;
        }
        if (face == Direction.DOWN) {
            y = bounds.minY - 0.014;
        }
        if (face == Direction.SOUTH) {
            z = bounds.maxZ + 0.014;
        }
        if (face == Direction.NORTH) {
            z = bounds.minZ - 0.014;
        }
        // Offsets are made relative to the camera, as the pose stack here expects.
        x = pos.getX() + x - camera.x;
        y = pos.getY() + y - camera.y;
        z = pos.getZ() + z - camera.z;
        pose.pushPose();
        pose.translate(x, y, z);
        // Rotations turn the text plane toward the chosen face; SOUTH needs none.
        switch (face) {
            case NORTH -> pose.mulPose(new Quaternionf().rotationY((float) Math.PI));
            case EAST -> pose.mulPose(new Quaternionf().rotationY((float) Math.PI / 2));
            case WEST -> pose.mulPose(new Quaternionf().rotationY(-(float) Math.PI / 2));
            case UP -> pose.mulPose(new Quaternionf().rotationX(-(float) Math.PI / 2));
            case DOWN -> pose.mulPose(new Quaternionf().rotationX((float) Math.PI / 2));
            default -> {
            }
        }
        // The negative Y scale flips font coordinates, which grow downward.
        pose.scale(scale, -scale, scale);
        // This centres the block of lines vertically: for 3 lines, -(33-2)/2 = -15.5.
        final float firstY = -(shown.size() * 11 - 2) / 2f;
        for (int i = 0; i < shown.size(); i++) {
            final String value = "[ " + shown.get(i) + " ]";
            // Each line is centred on x, drawn with a shadow and at full brightness so light level
            // does not dim it.
            mc.font.drawInBatch(
                    value,
                    -mc.font.width(value) / 2f,
                    firstY + i * 11,
                    0xFFF4FFF9,
                    true,
                    pose.last().pose(),
                    buffer,
                    Font.DisplayMode.NORMAL,
                    0,
                    LightTexture.FULL_BRIGHT);
        }
        pose.popPose();
    }
}
