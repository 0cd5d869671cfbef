package com.pelredex.omnicontrol.client;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Caption line naming the block face the player aims at. */
public final class AimedBlockFace {
    private AimedBlockFace() {}

    /** "" (never null) when nothing is aimed at or the hit is on another block. */
    public static String caption(BlockPos pos, BlockHitResult hit) {
        if (pos == null || hit == null || hit.getType() == HitResult.Type.MISS || !pos.equals(hit.getBlockPos())) return "";
        // Same upper-case wording as the overlay's "FRONT: NORTH" line.
        return "FACE: " + hit.getDirection().getName().toUpperCase(Locale.ROOT);
    }
}
