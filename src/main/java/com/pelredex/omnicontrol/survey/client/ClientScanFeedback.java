/*
 * Client-side feedback for Omni Tool survey scans: a short HUD panel showing the latest scan
 * result, and block outlines in the world that fade out. receive stores one result with a
 * wall-clock deadline that the GUI overlay handler checks every frame. highlight adds a marker
 * whose expiry is counted in the level's game time. The level render handler drops expired markers
 * and draws the rest through one line render type. The static marker list is cleared on logout,
 * and also when a frame renders with no level loaded.
 */
package com.pelredex.omnicontrol.survey.client;

import com.pelredex.omnicontrol.survey.LocatorNet;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "omnicontrol", value = Dist.CLIENT)
public final class ClientScanFeedback {

    /**
     * Pending outlines: added by highlight, pruned and drawn by world, and emptied by loggingOut.
     */
    private static final List<Marker> MARKERS = new ArrayList<>();
    /**
     * Once set, last stays non-null, so the panel is hidden only by the until deadline, which is
     * in System milliseconds rather than game ticks.
     */
    private static LocatorNet.ScanFeedback last;
    private static long until;

    private record Marker(BlockPos pos, long until) {
    }

    /** Receive the latest Omni Tool scan response for the HUD panel. */
    public static void receive(LocatorNet.ScanFeedback feedback) {
        last = feedback;
        // The panel shows for 2.6 seconds of wall-clock time after each response, and a newer
        // response restarts that window.
        until = System.currentTimeMillis() + 2_600L;
    }

    public static void highlight(LocatorNet.Highlight marker) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level there is no game time to count the expiry from, so the highlight
        // is dropped.
        if (mc.level != null) {
            // The lifetime is clamped to 1..200 ticks: a requested 0 lasts 1 tick, and a requested
            // 500 lasts 200 ticks.
            MARKERS.add(new Marker(
                    marker.pos(),
                    mc.level.getGameTime() + Math.clamp(marker.ticks(), 1, 200)));
        }
    }

    /**
     * Lines are drawn with the depth test off and colour-only writes, so outlines show through
     * blocks and leave the depth buffer untouched; culling is off as well.
     */
    private static final RenderType OUTLINE = RenderType.create(
            "omni_locator_highlight",
            DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES,
            1536,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The panel is hidden after the deadline, while any screen is open, or when there is no
        // player.
        if (last == null || System.currentTimeMillis() > until
                || mc.screen != null || mc.player == null) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int cx = g.guiWidth() / 2;
        // A 210-pixel-wide panel centred on the screen between y 35 and 70; the 2-pixel strip at
        // its top is coloured by success.
        g.fill(cx - 105, 35, cx + 105, 70, 0xC8101418);
        g.fill(cx - 105, 35, cx + 105, 37,
                last.success() ? 0xFFE9912F : 0xFFD8584C);
        g.drawCenteredString(mc.font,
                last.success() ? "OMNITOOL SURVEY · SIGNAL"
                        : "OMNITOOL SURVEY · NO SIGNAL",
                cx, 41,
                last.success() ? 0xFFFFAA53 : 0xFFFF7770);
        g.drawCenteredString(mc.font,
                last.target() + "   " + last.direction(),
                cx, 55, 0xFFD9E2E7);
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Markers belong to the level being left, so none carry over into another level's game
        // time.
        MARKERS.clear();
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        // This event fires for several stages, so drawing only at AFTER_ENTITIES keeps it to one
        // pass per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            MARKERS.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Expiry compares game time, so a marker with until = now + 1 is drawn for exactly one
        // tick.
        MARKERS.removeIf(m -> now >= m.until);
        if (MARKERS.isEmpty()) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Boxes are built in world coordinates, so shifting by the negative camera position puts
        // them in camera-relative space.
        pose.translate(-camera.x, -camera.y, -camera.z);
        VertexConsumer buffer = mc.renderBuffers().bufferSource().getBuffer(OUTLINE);
        for (Marker marker : MARKERS) {
            BlockPos pos = marker.pos;
            // 4096 is 64 squared, so markers more than 64 blocks from the camera are skipped but
            // stay in the list.
            if (camera.distanceToSqr(pos.getCenter()) > 4096.0) {
                continue;
            }
            // Alpha fades linearly over the last 15 ticks: 30 ticks left gives 1.0, and 6 ticks
            // left gives 0.4.
            float alpha = Math.min(1F, (marker.until - now) / 15F);
            LevelRenderer.renderLineBox(pose, buffer,
                    new AABB(pos).inflate(0.025), 0.96F, 0.57F, 0.16F, alpha);
        }
        // Flushing here draws the outlines during this stage, before the pose is restored.
        mc.renderBuffers().bufferSource().endBatch(OUTLINE);
        pose.popPose();
    }
}
