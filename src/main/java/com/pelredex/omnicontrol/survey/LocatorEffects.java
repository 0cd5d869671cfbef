/*
 * Runs delayed survey tasks and keeps per-player block highlights alive, both from the server
 * post-tick event. schedule queues a task for a level's game time and highlight records a marker
 * and notifies the client; each tick, due tasks run first, then markers are pruned and redrawn.
 * Both queues are static ArrayLists shared by every level, with no locking.
 */
package com.pelredex.omnicontrol.survey;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "omnicontrol")
public final class LocatorEffects {
    /**
     * at is an absolute game time of that level.
     */
    private record Pending(ServerLevel level, long at, Runnable task) {}
    private record Marker(ServerPlayer player, ServerLevel level, BlockPos pos, long until) {}

    private static final List<Pending> PENDING = new ArrayList<>();
    private static final List<Marker> MARKERS = new ArrayList<>();

    private LocatorEffects() {}

    static void schedule(ServerLevel level, int delay, Runnable task) {
        // A delay of 0 runs at the next post-tick event.
        PENDING.add(new Pending(level, level.getGameTime() + delay, task));
    }

    static void highlight(ServerPlayer player, BlockPos pos, int ticks) {
        MARKERS.add(new Marker(player, player.serverLevel(), pos, player.serverLevel().getGameTime() + ticks));
        PacketDistributor.sendToPlayer(player, new LocatorNet.Highlight(pos, ticks));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Due tasks are collected first and run after removeIf completes, so a task that schedules
        // another does not modify PENDING during the removal pass.
        ArrayList<Runnable> ready = new ArrayList<>();
        PENDING.removeIf(pending -> {
            // Tasks whose level belongs to another server than the one ticking stay queued.
            if (pending.level.getServer() != event.getServer()
                    || pending.level.getGameTime() < pending.at) return false;
            ready.add(pending.task); return true;
        });
        for (Runnable task : ready) task.run();
        // A marker ends when its player dies, leaves its level, or its level's game time reaches the expiry.
        MARKERS.removeIf(marker -> !marker.player.isAlive()
                || marker.player.serverLevel() != marker.level
                || marker.level.getGameTime() >= marker.until);
        for (Marker marker : MARKERS) {
            ServerPlayer p = marker.player;
            ServerLevel level = p.serverLevel();
            // Redraws every 5 game ticks, and only while the marked block's chunk is loaded.
            if (level.getGameTime() % 5L == 0L && level.hasChunkAt(marker.pos)) {
                BlockPos pos = marker.pos;
                // Bits 0, 1 and 2 of i choose the x, y and z corner, inset 0.06 from the block
                // edges; for example, i = 5 gives x+0.94, y+0.06, z+0.94. Particles are sent to
                // the marker's player only.
                for (int i = 0; i < 8; i++) {
                    double x = pos.getX() + ((i & 1) == 0 ? 0.06 : 0.94);
                    double y = pos.getY() + ((i & 2) == 0 ? 0.06 : 0.94);
                    double z = pos.getZ() + ((i & 4) == 0 ? 0.06 : 0.94);
                    level.sendParticles(p, ParticleTypes.END_ROD,
                            true, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }
    }
}
